/*
 * Drives the main activity under Robolectric through whole conferences. Each test starts a local
 * ConferenceServer, Alice joins room 7 through a launch link, and other users join as TestPeer
 * socket clients that send protocol lines and wait for replies. Results are checked in three
 * places: the UI, the static Global state and the server's recorded room state. The tests cover
 * the roster, captain and rights handling, the quit, authority, participant, SIP and network
 * status dialogs, and the wait dialog. tearDown destroys the activity, closes every peer, stops
 * the server and resets debug mode, because that state is static and would leak into the next
 * test.
 */
package com.selvevo.VideoOffice;

import static org.junit.Assert.*;
import static com.selvevo.VideoOffice.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevo.VideoOffice.Common.CPUMonitor;
import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.UI.ChannelInfo;
import com.selvevo.VideoOffice_3_6.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ConferenceServer;
import standin.TestPeer;

/** A conference against the server stand-in and the in-call dialogs. Alice is the client, the others are TestPeers. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest
{
	private ConferenceServer m_Server;
	private ActivityController<VideoOfficeMain> m_Ctl;
	/**
	 * Every peer is recorded here so that tearDown closes it, even when a test fails partway
	 * through.
	 */
	private final List<TestPeer> m_Peers = new ArrayList<TestPeer>();

	@Before
	public void setUp() throws Exception
	{
		m_Server = TestUtil.startServer();
	}

	@After
	public void tearDown() throws Exception
	{
		// m_Ctl is still null when a test fails before launching the activity.
		if (m_Ctl != null)
			m_Ctl.pause().stop().destroy();
		for (TestPeer p : m_Peers)
			p.close();
		m_Server.stop();
		// Debug mode is a static flag; resetting it stops the debug panel tests from affecting
		// later ones.
		StartupParam.m_bDebugMode = false;
	}

	/** Alice logs in to room 7 through the launch link and sees nUsers participants. */
	private VideoOfficeMain start(String strExtra, int nUsers)
	{
		// Blocks until Global shows room 7 with exactly nUsers channels, so callers can rely on
		// login and roster being complete. strExtra is appended to the link as extra query
		// parameters.
		m_Ctl = TestUtil.launchMain(TestUtil.link(m_Server, "Alice", "7") + strExtra);
		waitFor(() -> "7".equals(Global.g_RoomNO) && Global.g_pVideoMain.GetChannelInfoArrayList().size() == nUsers);
		return m_Ctl.get();
	}

	private TestPeer peer(String strName) throws Exception
	{
		TestPeer p = new TestPeer().connect("127.0.0.1", m_Server.getConfPort()).login(strName, "2", "1", "7", "");
		m_Peers.add(p);
		// Waiting for SLOGIN ensures the server has accepted the peer before the test goes on; no
		// reply within 5000 fails the test.
		assertNotNull(p.waitFor("SLOGIN", 5000));
		return p;
	}

	private static Dialog click(VideoOfficeMain pMain, int nID)
	{
		pMain.findViewById(nID).performClick();
		TestUtil.waitUntil(() -> true, 0);
		return ShadowDialog.getLatestDialog();
	}

	private static List<String> names()
	{
		List<String> arr = new ArrayList<String>();
		// Names come out in roster order, so list comparisons also check the order in which users
		// joined.
		for (ChannelInfo p : Global.g_pVideoMain.GetChannelInfoArrayList())
			arr.add(p.m_strName);
		return arr;
	}

	private static void back(VideoOfficeMain pMain)
	{
		// A full key press is a down event followed by an up event.
		pMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	// ------------------------------------------------------------------ main paths

	@Test
	public void startClientShowsParticipantsAndServerRights() throws Exception
	{
		TestPeer bob = peer("Bob");	// first in: captain; lets General change the share mode
		// This sends the rights change described above.
		bob.send("CCRS", "TT" + ConferenceServer.DEFAULT_RIGHT_STATE.substring(2));
		// Waiting for the SRS echo means the new rights are in place before Alice logs in and
		// reads them.
		assertNotNull(bob.waitFor("SRS", 5000));

		VideoOfficeMain main = start("", 2);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_conference).getVisibility());
		assertEquals(Arrays.asList("Bob", "Alice"), names());
		// Index 0 is Bob, the first to join, who holds Captain.
		assertEquals("Captain", Global.g_pVideoMain.GetChannelInfoArrayList().get(0).m_strRight);
		assertEquals(2, Global.g_nCurrChannelNum);
		assertNotNull(Global.g_ChannelLayout[1]);
		assertEquals("General", Global.g_MyRight);
		assertFalse(Global.g_bIsCaptain);
		// Share mode change follows the TT prefix Bob sent, while video mode change stays off.
		assertTrue(Global.g_MyAuthority.bShareModeChange);
		assertFalse(Global.g_MyAuthority.bVideoModeChange);
		// For a General, the authority and SIP buttons stay hidden until the rights allow them.
		assertEquals(View.GONE, main.findViewById(R.id.btn_authority).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btn_sip_call).getVisibility());

		// a rights change reaches my screen: General may now make SIP calls
		bob.send("CCRS", "TT" + ConferenceServer.DEFAULT_RIGHT_STATE.substring(2, 29) + "T" + ConferenceServer.DEFAULT_RIGHT_STATE.substring(30));
		// The rights arrive asynchronously, so the test polls the button instead of asserting at
		// once.
		waitFor(() -> main.findViewById(R.id.btn_sip_call).getVisibility() == View.VISIBLE);
		// the captain leaves with the first choice: the right passes on to me
		bob.send("COA", "0", "");
		waitFor(() -> main.findViewById(R.id.btn_authority).getVisibility() == View.VISIBLE);
		// The server's state confirms the hand-over, not only the UI.
		assertEquals("Alice", m_Server.getRoomCaptain("7"));
	}

	@Test
	public void authoritySettingsOkSendsRightsCancelSendsNothing() throws Exception
	{
		VideoOfficeMain main = start("", 1);
		TestPeer bob = peer("Bob");
		// This is the state the OK path should send: the default state with its first two
		// characters set to T.
		String strExpected = "TT" + ConferenceServer.DEFAULT_RIGHT_STATE.substring(2);

		Dialog d = click(main, R.id.btn_authority);
		ListView list = d.findViewById(R.id.function_list);
		// Row 0 is share mode change; its participant box starts unchecked, and clicking it
		// produces strExpected.
		View row = list.getAdapter().getView(0, null, list);	// share mode change
		assertTrue(((CheckBox)row.findViewById(R.id.speaker_check)).isChecked());
		assertFalse(((CheckBox)row.findViewById(R.id.participant_check)).isChecked());
		row.findViewById(R.id.participant_check).performClick();
		d.findViewById(R.id.btn_ok).performClick();
		assertEquals(strExpected, bob.waitFor("SRS", 5000)[1]);
		waitFor(() -> Global.g_AuthorityTbl.get("General").bShareModeChange);

		d = click(main, R.id.btn_authority);
		list = d.findViewById(R.id.function_list);
		assertTrue(((CheckBox)list.getAdapter().getView(0, null, list).findViewById(R.id.participant_check)).isChecked());
		// Row 1 is toggled and then cancelled, so no SRS may follow.
		list.getAdapter().getView(1, null, list).findViewById(R.id.participant_check).performClick();
		d.findViewById(R.id.btn_cancel).performClick();
		main.ChangeView("DOCMIN", "S2", null, true);	// a later line on the same connection
		// Lines on one connection arrive in order, so once SWS is seen any SRS from the cancel
		// would already be there; that makes the zero wait check below conclusive.
		assertNotNull(bob.waitFor("SWS", 5000));
		assertNull(bob.waitFor("SRS", 0));
		assertEquals(strExpected, m_Server.getRoomRightState("7"));
	}

	@Test
	public void participantsDialogCountsJoinsAndLeaves() throws Exception
	{
		VideoOfficeMain main = start("", 1);
		Dialog d = click(main, R.id.btn_userinfo);
		TextView title = d.findViewById(R.id.title_user);
		ListView list = d.findViewById(R.id.user_info_list);
		String strTitle = Utility.getString(R.string.participant_list);
		// The title carries the count in parentheses: "(1)" while only Alice is present.
		waitFor(() -> title.getText().toString().equals(strTitle + " (1)"));

		TestPeer bob = peer("Bob");
		waitFor(() -> title.getText().toString().equals(strTitle + " (2)") && list.getAdapter().getCount() == 2);
		// Row 1 is Bob, who joined after Alice and is shown with the General right.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Bob", ((TextView)row.findViewById(R.id.item_user_name)).getText().toString());
		assertEquals(Utility.getString(R.string.right_general), ((TextView)row.findViewById(R.id.item_user_right)).getText().toString());

		// Closing Bob's connection counts as leaving, and both the count and the list shrink.
		bob.close();
		waitFor(() -> title.getText().toString().equals(strTitle + " (1)") && list.getAdapter().getCount() == 1);
	}

	@Test
	public void captainQuitByBackKeyHandsCaptainToPicked() throws Exception
	{
		VideoOfficeMain main = start("", 1);
		TestPeer bob = peer("Bob");
		waitFor(() -> Global.g_nCurrChannelNum == 2);

		// Alice was first in and is captain, so back opens the quit dialog instead of leaving at
		// once.
		back(main);
		assertTrue(Global.g_pQuitDialog.IsOpen());
		Dialog d = ShadowDialog.getLatestDialog();
		// authority_decide followed by OK hands the captain right to the chosen user; Bob is the
		// only other user, and SMR tells him his new right.
		d.findViewById(R.id.authority_decide).performClick();
		d.findViewById(R.id.btn_ok).performClick();
		assertEquals("Captain", bob.waitFor("SMR", 5000)[1]);
		assertTrue(main.isFinishing());
		assertEquals("Bob", m_Server.getRoomCaptain("7"));
		// Alice has left the server's room, leaving only Bob.
		assertEquals(Arrays.asList("Bob"), m_Server.getRoomUsers("7"));
	}

	@Test
	public void captainClosesRoomForEveryone() throws Exception
	{
		VideoOfficeMain main = start("", 1);
		TestPeer bob = peer("Bob");
		waitFor(() -> Global.g_nCurrChannelNum == 2);

		Dialog d = click(main, R.id.btn_quit);
		// authority_force_close ends the room for all: Bob gets SCLOSE, Alice's screen finishes,
		// and the server drops room 7.
		d.findViewById(R.id.authority_force_close).performClick();
		d.findViewById(R.id.btn_ok).performClick();
		assertNotNull(bob.waitFor("SCLOSE", 5000));
		assertTrue(main.isFinishing());
		assertFalse(m_Server.getRoomNos().contains("7"));
	}

	@Test
	public void sipCallDialogSendsAddressAndSipParticipantJoins() throws Exception
	{
		String strURL = "http://127.0.0.1:" + m_Server.getHttpPort() + "/sip";
		// The device list URL and web ID come in as launch link parameters; the dialog loads the
		// URL with userid appended.
		VideoOfficeMain main = start("&sIPDeviceListURL=" + strURL + "&webID=alice", 1);
		Dialog d = click(main, R.id.btn_sip_call);
		WebView web = d.findViewById(R.id.webview);
		assertEquals(strURL + "?userid=alice", shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// The page callbacks are called directly: a started page shows the wait dialog and a
		// finished page hides it.
		client.onPageStarted(web, strURL, null);
		waitFor(() -> Global.g_pProgressManager.isWaitDialogShowing());
		client.onPageFinished(web, strURL);
		waitFor(() -> !Global.g_pProgressManager.isWaitDialogShowing());

		// A select=address_info link is handled by the app, which returns true, closes the dialog
		// and adds 1001 to the room; both the roster and the server reflect this.
		assertTrue(client.shouldOverrideUrlLoading(web, strURL + "?select=address_info:1001"));
		assertFalse(Global.g_pSipCallDialog.IsOpen());
		waitFor(() -> names().equals(Arrays.asList("Alice", "1001")));
		assertEquals(Arrays.asList("Alice", "1001"), m_Server.getRoomUsers("7"));
	}

	@Test
	public void networkStatusShowsSocketRatesAndCpu() throws Exception
	{
		VideoOfficeMain main = start("", 1);
		TestPeer bob = peer("Bob");
		Dialog d = click(main, R.id.btn_network_status);
		TextView tx = d.findViewById(R.id.text_tx), rx = d.findViewById(R.id.text_rx), cpu = d.findViewById(R.id.text_cpu);
		// Bob sends from inside the condition so traffic keeps flowing while the rates are
		// sampled; each rate must show a nonzero Kbps or Mbps figure.
		waitFor(() -> {
			try
			{
				bob.send("CWS", "VIDEO", "S2");	// something for Alice to receive
			}
			catch (Exception e)
			{
				return false;
			}
			return tx.getText().toString().matches("[0-9.]+ [KM]bps") && rx.getText().toString().matches("[0-9.]+ [KM]bps")
					&& !tx.getText().toString().startsWith("0.0 ") && !rx.getText().toString().startsWith("0.0 ");
		});
		// The CPU text must match the monitor's current values cast to int; 12 and 40 give "12 % (
		// 40 % ) ".
		waitFor(() -> CPUMonitor.m_cPUTotalP > 0 && cpu.getText().toString().equals(
				String.format("%d %% ( %d %% ) ", (int)CPUMonitor.m_cPUVOA, (int)CPUMonitor.m_cPUTotalP)));

		// one tap on the popup switches the rates to KB/s
		View popup = ((ViewGroup)d.findViewById(android.R.id.content)).getChildAt(0);
		// A down and an up at the same point form one tap on the popup's root view.
		popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor(() -> tx.getText().toString().endsWith(" KB/s"));

		// A second click on the same button closes the dialog, and the CPU monitor global is
		// cleared with it.
		click(main, R.id.btn_network_status);
		assertFalse(Global.g_pNetworkStatusDialog.IsOpen());
		assertNull(Global.g_pCPUMonitor);
	}

	@Test
	public void debugPanelTakesHostAuthorityAndViewChangeReachesOthers() throws Exception
	{
		// Bob joins first so he is captain, and Alice starts as General.
		TestPeer bob = peer("Bob");
		VideoOfficeMain main = start("", 2);
		// Debug mode is switched on after login; tearDown resets it.
		StartupParam.m_bDebugMode = true;

		// Taking host authority makes Alice captain, and Bob is told he is now General.
		click(main, R.id.btn_debug).findViewById(R.id.btn_get_host_authority).performClick();
		waitFor(() -> Global.g_bIsCaptain && main.findViewById(R.id.btn_authority).getVisibility() == View.VISIBLE);
		assertEquals("General", bob.waitFor("SMR", 5000)[1]);
		assertEquals("Alice", m_Server.getRoomCaptain("7"));

		click(main, R.id.btn_debug).findViewById(R.id.btn_select_file).performClick();
		// The select file button sends a DOCMIN view change to the others.
		assertEquals("DOCMIN", bob.waitFor("SWS", 5000)[1]);
		// A view change from Bob must update Alice's whiteboard state and video mode.
		bob.send("CWS", "VIDEO", "S4");
		waitFor(() -> "VIDEO".equals(main.m_strWBState) && "S4".equals(Global.g_strVideoModeM));
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void wrongRoomPasswordShowsServerError() throws Exception
	{
		// Bob creates room 7 with a password, so Alice's wrong password is rejected with the
		// server's message and the room keeps only Bob.
		m_Peers.add(new TestPeer().connect("127.0.0.1", m_Server.getConfPort()).login("Bob", "2", "1", "7", "secret"));
		waitFor(() -> m_Server.getRoomNos().contains("7"));
		m_Ctl = TestUtil.launchMain(TestUtil.link(m_Server, "Alice", "7") + "&password=wrong");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Wrong password for room 7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(Arrays.asList("Bob"), m_Server.getRoomUsers("7"));
	}

	@Test
	public void captainTakenAwayClosesAuthoritySettings() throws Exception
	{
		VideoOfficeMain main = start("", 1);
		TestPeer bob = peer("Bob");
		click(main, R.id.btn_authority);
		assertTrue(Global.g_pAuthoritySettingDialog.IsOpen());

		// Bob sends CAA with his own socket handle and name and takes the captain right; the open
		// authority dialog has to close with it.
		bob.send("CAA", String.valueOf(m_Server.getUserSocketH("Bob")), "Bob");
		waitFor(() -> !Global.g_bIsCaptain && !Global.g_pAuthoritySettingDialog.IsOpen());
		assertEquals(View.GONE, main.findViewById(R.id.btn_authority).getVisibility());

		// a Speaker made Observer keeps no authority
		Global.SetMyRight("Speaker");
		// A Speaker has authority and an Observer has none, and setting the right recomputes the
		// flag each time.
		assertTrue(Global.g_bAuthority);
		Global.SetMyRight("Observer");
		assertFalse(Global.g_bAuthority);
	}

	@Test
	public void waitDialogLeftAloneByOldAutoHideAndOtherManager() throws Exception
	{
		VideoOfficeMain main = start("", 1);
		ProgressDialogManager pManager = Global.g_pProgressManager;
		// hidden directly before its auto-hide: the next wait dialog stays
		pManager.showWaitDialog(R.string.msg_server_connect_wait, 300, true);
		waitFor(pManager::isWaitDialogShowing);
		pManager.hideWaitDialog(true);
		pManager.showWaitDialog(R.string.main_msg_connecting, 0, false);
		waitFor(pManager::isWaitDialogShowing);
		// Idling the main looper for a second lets the earlier auto-hide run if it is still
		// scheduled; the later dialog must survive it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(pManager.isWaitDialogShowing());
		pManager.hideWaitDialog(true);

		// cancelled by the user after another screen made its manager: this one shows again
		new ProgressDialogManager(main, android.R.style.Theme_Holo);
		pManager.showWaitDialog(R.string.msg_server_connect_wait, 0, true);
		waitFor(pManager::isWaitDialogShowing);
		// Cancelling stands in for the user dismissing the dialog; the first manager must still
		// show the next one.
		ShadowDialog.getLatestDialog().cancel();
		TestUtil.waitUntil(() -> true, 0);
		pManager.showWaitDialog(R.string.msg_server_connect_wait, 0, true);
		waitFor(pManager::isWaitDialogShowing);
	}

	@Test
	public void hostAuthorityOutsideDebugModeSendsNothing() throws Exception
	{
		TestPeer bob = peer("Bob");
		VideoOfficeMain main = start("", 2);
		// Outside debug mode the button only shows the no authority toast.
		click(main, R.id.btn_debug).findViewById(R.id.btn_get_host_authority).performClick();
		waitFor(() -> Utility.getString(R.string.msg_authority_no_authority).equals(ShadowToast.getTextOfLatestToast()));
		main.ChangeView("DOCMIN", "S2", null, true);
		// The later SWS shows the connection still works, and the captain stays Bob.
		assertNotNull(bob.waitFor("SWS", 5000));
		assertEquals("Bob", m_Server.getRoomCaptain("7"));
	}

	@Test
	public void othersLeaveAtOnceAndFinishWhenRoomCloses() throws Exception
	{
		TestPeer bob = peer("Bob");
		VideoOfficeMain main = start("", 2);
		// Alice is not captain, so back leaves at once without opening the quit dialog.
		back(main);
		assertFalse(Global.g_pQuitDialog.IsOpen());
		assertTrue(main.isFinishing());
		waitFor(() -> Arrays.asList("Bob").equals(m_Server.getRoomUsers("7")));
		// The first activity is destroyed before a second login rejoins the same room.
		m_Ctl.pause().stop().destroy();

		main = start("", 2);
		// Bob, the captain, sends COA with these values, and the test expects Alice's screen to
		// finish as it does when the room closes.
		bob.send("COA", "2", "-1");
		// Copied into an effectively final local so the lambda can use it.
		VideoOfficeMain pMain = main;
		waitFor(() -> pMain.isFinishing());
	}
}
