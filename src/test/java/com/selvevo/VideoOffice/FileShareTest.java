/*
 * Checks file upload and download over the client's FS1 file-share socket against a local
 * ConferenceServer, with a TestPeer as the second member of room 5. joinConference has to run
 * first in each test: it starts the server, launches the client and waits for both the FS1
 * connection and the peer's arrival. Uploads start from the debug panel's file-list button, and
 * the picker's result is fed back by hand. Downloads are offered by the peer with CFUS and
 * streamed over a second FS1 connection. tearDown restores the size limit and the last-path global
 * that tests change.
 */
package com.selvevo.VideoOffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvevo.VideoOffice.Common.StorageInfo;
import com.selvevo.VideoOffice.Common.UI.FilePickerActivity;
import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice_3_6.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import standin.ConferenceServer;
import standin.TestPeer;

@RunWith(RobolectricTestRunner.class)
public class FileShareTest
{
	/**
	 * Gives each test a fresh folder, removed after the test, for the files it picks or uploads.
	 */
	@Rule
	public TemporaryFolder m_Tmp = new TemporaryFolder();

	private ConferenceServer m_Server;
	private TestPeer m_Bob;
	private VideoOfficeMain m_Main;

	/**
	 * The activity controller is not kept, so the client is finished through Global.g_pVOMain,
	 * followed by a 100 ms pause before the peer and server close.
	 */
	@After
	public void tearDown() throws Exception
	{
		if (Global.g_pVOMain != null)
			Global.g_pVOMain.PreFinish();
		TestUtil.waitUntil(() -> false, 100);
		if (m_Bob != null)
			m_Bob.close();
		if (m_Server != null)
			m_Server.stop();
		// Puts back the limit that uploadOverLimitShowsNoticeAndSendsNothing lowers to 99.
		StartupParam.MAXSHAREFILE_SIZE = 1000000000L;
		Global.g_strLastFilePath = null;
	}

	/** Alice in room 5 with her file-share socket up, Bob (a TestPeer) in the same room. */
	private void joinConference() throws Exception
	{
		m_Server = TestUtil.startServer();
		m_Main = TestUtil.launchMain(TestUtil.link(m_Server, "Alice", "5")).get();
		assertTrue(TestUtil.waitUntil(() -> m_Server.getConnectionCount("FS1") == 1, 10000));
		m_Bob = new TestPeer().connect("127.0.0.1", m_Server.getConfPort()).login("Bob", "2", "1", "5", "");
		assertNotNull(m_Bob.waitFor("SLOGIN", 5000));
		// Waiting until Global.g_nCurrChannelNum is 2 ensures the client has seen the peer before
		// any transfer starts.
		assertTrue(TestUtil.waitUntil(() -> Global.g_nCurrChannelNum == 2, 10000));
	}

	/**
	 * The size seeds the generator, so the same size always gives the same bytes; two calls with
	 * 50000 produce equal arrays.
	 */
	private static byte[] randomBytes(int nSize)
	{
		byte[] data = new byte[nSize];
		new Random(nSize).nextBytes(data);
		return data;
	}

	/** Opens the debug panel from the main screen's button, taps one of its buttons and returns the activity it started. */
	private Intent tapDebugButton(int nButtonId)
	{
		m_Main.findViewById(R.id.btn_debug).performClick();
		ShadowDialog.getLatestDialog().findViewById(nButtonId).performClick();
		return shadowOf(m_Main).getNextStartedActivity();
	}

	/**
	 * Builds each row's view through the adapter and reads its file-name text, giving the names in
	 * list order.
	 */
	private static String[] listed(FilePickerActivity pPicker)
	{
		ListView pList = pPicker.findViewById(R.id.file_list);
		String[] arrNames = new String[pList.getAdapter().getCount()];
		for (int i = 0; i < arrNames.length; i++)
			arrNames[i] = ((TextView)pList.getAdapter().getView(i, null, pList).findViewById(R.id.item_file_name)).getText().toString();
		return arrNames;
	}

	/**
	 * Clicks a row of the picker's file list through its shadow, which runs the list's item-click
	 * listener.
	 */
	private static void tap(FilePickerActivity pPicker, int nPosition)
	{
		shadowOf((ListView)pPicker.findViewById(R.id.file_list)).performItemClick(nPosition);
	}

	@Test
	public void uploadFromDebugPanelPicker() throws Exception
	{
		joinConference();
		File pDir = m_Tmp.newFolder("pick");
		File pSub = new File(pDir, "sub");
		pSub.mkdir();
		byte[] data = randomBytes(50000);
		Files.write(new File(pSub, "up.bin").toPath(), data);
		Global.g_strLastFilePath = pDir.getAbsolutePath();

		Intent pPick = tapDebugButton(R.id.btn_show_file_list);
		assertEquals(FilePickerActivity.class.getName(), pPick.getComponent().getClassName());
		assertEquals(pDir.getAbsolutePath(), pPick.getStringExtra("StartDirectory"));
		FilePickerActivity pPicker = Robolectric.buildActivity(FilePickerActivity.class, pPick).setup().get();
		// Row 0 is the parent entry "..", as the listing inside sub shows, so row 1 is the only
		// child folder.
		tap(pPicker, 1);	// sub
		assertArrayEquals(new String[] { "..", "up.bin" }, listed(pPicker));
		// Tapping a file finishes the picker with a result, which is copied to the main activity
		// by hand, since activities are not linked here.
		tap(pPicker, 1);
		shadowOf(m_Main).receiveResult(pPick, shadowOf(pPicker).getResultCode(), shadowOf(pPicker).getResultIntent());

		assertTrue(TestUtil.waitUntil(() -> Arrays.equals(data, m_Server.getFiles().get("up.bin")), 10000));
		// The peer is told the uploaded file's name and its size in bytes through SFDS.
		assertArrayEquals(new String[] { "SFDS", "up.bin", "50000" }, m_Bob.waitFor("SFDS", 5000));
		assertTrue(TestUtil.waitUntil(() -> ShadowToast.showedToast("File upload completed. (up.bin)"), 5000));
		// Finds the progress dialog among every dialog shown so far; if several hold the bar, the
		// last one shown is used.
		Dialog pProgress = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.progress_file_share) != null)
				pProgress = d;
		ProgressBar pBar = pProgress.findViewById(R.id.progress_file_share);
		// Maximum and progress both equal the 50000-byte size, and the dialog has been closed
		// after completion.
		assertEquals(50000, pBar.getMax());
		assertEquals(50000, pBar.getProgress());
		assertFalse(pProgress.isShowing());

		// The picked folder is the next start folder, also after a restart (preference).
		assertEquals(pSub.getAbsolutePath(), Global.g_Preferences.getString("LastSelectedFilePath", null));
		// The debug panel's next picker starts in the folder the file came from.
		pPick = tapDebugButton(R.id.btn_show_file_list);
		assertEquals(pSub.getAbsolutePath(), pPick.getStringExtra("StartDirectory"));
		// Cancel picks nothing and keeps the start folder.
		pPicker = Robolectric.buildActivity(FilePickerActivity.class, pPick).setup().get();
		pPicker.findViewById(R.id.btn_cancel).performClick();
		assertTrue(pPicker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pPicker).getResultCode());
		shadowOf(m_Main).receiveResult(pPick, Activity.RESULT_CANCELED, null);
		assertEquals(pSub.getAbsolutePath(), Global.g_strLastFilePath);
	}

	/**
	 * A 100-byte file against a 99-byte limit is one byte over. The expected notice is MLMSG_581
	 * formatted with 0. No SFDS reaches the peer within 1 s, and the server stores nothing.
	 */
	@Test
	public void uploadOverLimitShowsNoticeAndSendsNothing() throws Exception
	{
		joinConference();
		File pFile = m_Tmp.newFile("big.txt");
		Files.write(pFile.toPath(), new byte[100]);
		StartupParam.MAXSHAREFILE_SIZE = 99;
		// Answers the picker request taken from the queue with a file Uri directly, without
		// running the picker.
		shadowOf(m_Main).receiveResult(tapDebugButton(R.id.btn_show_file_list), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pFile)));

		String strNotice = String.format(Utility.getString(R.string.MLMSG_581), 0);
		assertTrue(TestUtil.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& strNotice.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000));
		assertNull(m_Bob.waitFor("SFDS", 1000));
		assertFalse(m_Server.getFiles().containsKey("big.txt"));
	}

	@Test
	public void downloadOfferedFileAndOpenIt() throws Exception
	{
		joinConference();
		// An older file with the same name already sits in the download directory; the later read
		// shows it is replaced in full.
		File pOld = new File(StorageInfo.GetDownloadDirectory(true), "dl.txt");
		Files.write(pOld.toPath(), "an older file of the same name".getBytes());
		TestPeer pBobFS = new TestPeer().connect("127.0.0.1", m_Server.getConfPort());
		// The second connection identifies itself on FS1 with the peer's socket handle and carries
		// the file bytes.
		pBobFS.send("FS1", "" + m_Server.getUserSocketH("Bob"));
		// A name that leaves the download directory comes first and is refused.
		m_Bob.send("CFUS", "../evil.txt", "3");
		assertNotNull(m_Bob.waitFor("SFUS", 5000));
		// The three bytes announced for the refused name are still sent, so the good file's bytes
		// follow them on the same connection.
		pBobFS.sendBytes("bad".getBytes());
		byte[] data = randomBytes(20000);
		m_Bob.send("CFUS", "dl.txt", "20000");
		assertNotNull(m_Bob.waitFor("SFUS", 5000));
		pBobFS.sendBytes(data);

		String strDir = StorageInfo.GetDownloadDirectory(false);
		File pFile = new File(strDir, "dl.txt");
		String strPrompt = Utility.getString(R.string.MLMSG_120);
		assertTrue(TestUtil.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& strPrompt.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000));
		// The saved file holds exactly the 20000 bytes sent, with none of the older content.
		assertArrayEquals(data, Files.readAllBytes(pFile.toPath()));
		assertFalse(new File(strDir, "../evil.txt").exists());
		pBobFS.close();

		// Accepting the open prompt starts ACTION_VIEW on a content Uri from the app's
		// FileProvider, with a read grant and the text/plain type.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestUtil.waitUntil(() -> shadowOf(m_Main).peekNextStartedActivity() != null, 5000));
		Intent pView = shadowOf(m_Main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pView.getAction());
		assertEquals("text/plain", pView.getType());
		assertEquals("content", pView.getData().getScheme());
		assertEquals("com.selvevo.VideoOffice_3_6.fileprovider", pView.getData().getAuthority());
		assertTrue((pView.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertTrue(pView.getData().getPath().endsWith("/Download/dl.txt"));
	}
}
