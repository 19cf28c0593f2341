/*
 * Covers the home screen's channel list, the web-login WebView that turns the app's link into a
 * client start, the APK update download, and the lobby's room list, password dialog, meeting
 * creation, one-to-one chat requests and debug switches. Small helpers find the showing dialog
 * that holds a view, click or type into it, and pause briefly so posted work runs. lobbyAs
 * launches the client with a link that has no room number and waits until the lobby is open. Each
 * test starts its own ConferenceServer; tearDown destroys the activity, stops the server and
 * clears the APK-version and observer-mode globals.
 */
package com.selvevo.VideoOffice;

import static org.junit.Assert.*;
import static com.selvevo.VideoOffice.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.selvevo.VideoOffice.Common.StorageInfo;
import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.UI.Dialog.PasswordInputDialog;
import com.selvevo.VideoOffice_3_6.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.ConferenceServer;
import standin.TestPeer;

/** Home, web login, update, the lobby, lobby chat and the lobby's debug switches. */
@RunWith(RobolectricTestRunner.class)
public class HomeLobbyTest
{
	private ConferenceServer m_Server;
	private ActivityController<VideoOfficeMain> m_Ctl;

	@After
	public void tearDown()
	{
		if (m_Ctl != null)
			m_Ctl.destroy();
		if (m_Server != null)
			m_Server.stop();
		Global.g_strAPKVersion = null;
		StartupParam.m_bObserverMode = false;
	}

	/** The showing dialog that holds view nId (the last one shown). */
	private static Dialog shown(int nId)
	{
		Dialog pFound = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(nId) != null)
				pFound = d;
		return pFound;
	}

	/**
	 * The toasts are reset first, so a later getTextOfLatestToast reflects only this click; the 30
	 * ms pause lets posted work run.
	 */
	private static void click(int nId)
	{
		ShadowToast.reset();
		shown(nId).findViewById(nId).performClick();
		TestUtil.waitUntil(() -> false, 30);
	}

	/**
	 * Fails with a NullPointerException when no showing dialog holds the field.
	 */
	private static void type(int nId, String s)
	{
		((EditText)shown(nId).findViewById(nId)).setText(s);
	}

	/**
	 * Clicks the row without a view, passing the position as the id, then pauses 30 ms.
	 */
	private static void tap(AdapterView<?> pList, int nPos)
	{
		pList.performItemClick(null, nPos, nPos);
		TestUtil.waitUntil(() -> false, 30);
	}

	private static void press(AlertDialog d, int nWhich)
	{
		d.getButton(nWhich).performClick();
		TestUtil.waitUntil(() -> false, 30);
	}

	/**
	 * The message of the latest alert dialog; this fails if no alert has been shown yet.
	 */
	private static String notice()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String str(int nId)
	{
		return Utility.getString(nId);
	}

	/**
	 * strExtra is appended to the link as extra query parameters, for example "&lobbyMode=1".
	 */
	private VideoOfficeMain lobbyAs(String strUser, String strExtra) throws Exception
	{
		m_Ctl = TestUtil.launchMain(TestUtil.link(m_Server, strUser, null) + strExtra);
		waitFor(() -> Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen());
		return m_Ctl.get();
	}

	private static AdapterView<?> lobbyList(int nId)
	{
		return (AdapterView<?>)shown(nId).findViewById(nId);
	}

	/**
	 * Registering an address rejects an empty field and a URL with a space, showing the URL toast,
	 * and accepts a bare host:port. A site needs a name and then a valid URL. The login dialog
	 * closes on cancel. After a full restart the list holds the two saved channels. Tapping row 0,
	 * the direct address, opens the lobby, and the server records a login under Build.MODEL.
	 */
	@Test
	public void homeChannelsSurviveRestartAndDirectAddressStartsClient() throws Exception
	{
		m_Server = TestUtil.startServer();
		m_Ctl = TestUtil.launchMain(null);
		VideoOfficeMain main = m_Ctl.get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_home).getVisibility());

		main.findViewById(R.id.btn_register_address).performClick();
		click(R.id.btn_ok);
		assertEquals(str(R.string.channel_err_msg_channel_url), ShadowToast.getTextOfLatestToast());
		type(R.id.edit_channel_url, "http://bad address");
		click(R.id.btn_ok);
		assertEquals(str(R.string.channel_err_msg_channel_url), ShadowToast.getTextOfLatestToast());
		type(R.id.edit_channel_url, "127.0.0.1:" + m_Server.getConfPort());
		click(R.id.btn_ok);
		assertNull(shown(R.id.edit_channel_url));

		main.findViewById(R.id.btn_register_site).performClick();
		type(R.id.edit_channel_url, "http://example.test/login");
		click(R.id.btn_ok);
		assertEquals(str(R.string.channel_err_msg_channel_name), ShadowToast.getTextOfLatestToast());
		type(R.id.edit_channel_name, "Site");
		type(R.id.edit_channel_url, "not a url");
		click(R.id.btn_ok);
		assertEquals(str(R.string.channel_err_msg_channel_url), ShadowToast.getTextOfLatestToast());
		type(R.id.edit_channel_url, "http://example.test/login");
		click(R.id.btn_ok);
		assertNull(shown(R.id.edit_channel_name));

		main.findViewById(R.id.btn_login).performClick();
		assertNotNull(shown(R.id.text_max_person));
		click(R.id.btn_cancel);
		assertNull(shown(R.id.text_max_person));

		// The activity is fully destroyed, so the relaunch has to read the channels from storage
		// rather than from the old screen.
		m_Ctl.pause().stop().destroy();
		m_Ctl = TestUtil.launchMain(null);
		AdapterView<?> list = m_Ctl.get().findViewById(R.id.list_channel);
		assertEquals(2, list.getAdapter().getCount());
		tap(list, 0);
		waitFor(() -> Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen());
		assertNotNull(m_Server.getLastLogin(Build.MODEL));
	}

	@Test
	public void webLoginParsesLinkUpdatesAndStartsClient() throws Exception
	{
		m_Server = TestUtil.startServer();
		m_Server.setUpdateFile("APK-BYTES".getBytes());
		RuntimeEnvironment.getApplication().getSharedPreferences("VideoOffice", 0).edit()
				.putString("ChannelList", "[{\"direct\":false,\"name\":\"Site\",\"url\":\"http://example.test/login\",\"webParam\":\"?id=7\"}]").commit();
		Global.g_strAPKVersion = "3.6";
		m_Ctl = TestUtil.launchMain(null);
		AdapterView<?> list = m_Ctl.get().findViewById(R.id.list_channel);
		String strBase = TestUtil.link(m_Server, "Alice", null);

		// a link without userName: the reason is shown
		tap(list, 0);
		WebView web = (WebView)shown(R.id.webview).findViewById(R.id.webview);
		assertEquals("http://example.test/login?id=7", shadowOf(web).getLastLoadedUrl());
		// a page that only names the app's link is a page like any other
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.test/next?to=" + strBase));
		assertNotNull(shown(R.id.webview));
		assertEquals(0, m_Server.getConnectionCount("CLOGIN"));
		// With userName removed from the link, the client shows the invalid-parameters notice
		// naming the missing field and does not log in.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, strBase.replace("&userName=Alice", ""));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(notice().startsWith(str(R.string.err_msg_invalid_web_parameters_title)));
		assertTrue(notice().contains("userName is missing"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// a newer apkVersion asks to update; yes downloads from the stand-in and starts the installer
		tap(list, 0);
		web = (WebView)shown(R.id.webview).findViewById(R.id.webview);
		String strUpdate = "http://127.0.0.1:" + m_Server.getHttpPort() + "/update.apk";
		// apkVersion 3.7 is newer than 3.6, so the client asks to update. Yes downloads update.apk
		// into the download directory, starts the package installer through the FileProvider, and
		// still sends no CLOGIN.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TestUtil.link(m_Server, "Alice", "6") + "&apkVersion=3.7&updateURL=" + strUpdate);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.err_msg_not_match_version_update), shadowOf(ask).getMessage().toString());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		Application app = RuntimeEnvironment.getApplication();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("com.selvevo.VideoOffice_3_6.fileprovider", install.getData().getAuthority());
		assertEquals("APK-BYTES", new String(Files.readAllBytes(new File(StorageInfo.GetDownloadDirectory(false), "update.apk").toPath())));
		assertEquals(0, m_Server.getConnectionCount("CLOGIN"));

		// a good link with none of the last one's apkVersion and roomNo starts the client with its own
		// values (Carol, into the lobby, no update asked) and the web login closes
		tap(list, 0);
		web = (WebView)shown(R.id.webview).findViewById(R.id.webview);
		// A valid link is intercepted (true). Carol logs in with that link's own values into the
		// lobby, the web-login dialog closes, and Alice has never logged in.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TestUtil.link(m_Server, "Carol", null) + "&updateURL=" + strUpdate));
		waitFor(() -> Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen());
		assertNull(shown(R.id.webview));
		assertEquals("2", m_Server.getLastLogin("Carol")[0]);
		assertNull(m_Server.getLastLogin("Alice"));

		// the debug panel's update shows its progress
		click(R.id.btn_debug);
		click(R.id.btn_download_install_apk);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		ProgressDialog progress = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				progress = (ProgressDialog)d;
		assertEquals(str(R.string.update_downloading), shadowOf(progress).getMessage().toString());
		assertFalse(progress.isShowing());
		assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
	}

	/**
	 * The peer creates a locked room with password pw and a third user waits in the lobby. The
	 * client lists room 1001 and two lobby users.
	 */
	@Test
	public void lobbyListsRoomsAndCreatesMeeting() throws Exception
	{
		m_Server = TestUtil.startServer();
		TestPeer bob = new TestPeer().connect("127.0.0.1", m_Server.getConfPort()).login("Bob", "2", "1", "", "");
		bob.send("CCREATE", "Locked", "10", "pw", "0", "M10");
		assertNotNull(bob.waitFor("SUSERS", 5000));
		TestPeer carol = new TestPeer().connect("127.0.0.1", m_Server.getConfPort()).login("Carol", "2", "1", "", "");
		lobbyAs("Alice", "");
		AdapterView<?> rooms = lobbyList(R.id.room_list);
		AdapterView<?> users = lobbyList(R.id.lobby_user_list);
		waitFor(() -> rooms.getAdapter().getCount() == 1 && users.getAdapter().getCount() == 2);
		assertEquals("[1001, Locked, 1]", Arrays.toString((String[])rooms.getAdapter().getItem(0)));

		// a locked room asks for its password; a wrong one shows the server's error
		tap(rooms, 0);
		type(R.id.edit_password, "nope");
		click(R.id.btn_ok);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Wrong password for room 1001", notice());
		assertNull(Global.g_RoomNO);

		// a listener that asks again on OK hears the second answer too
		String[] arrAnswer = new String[1];
		// Opens the dialog again from inside onOK. The assertion shows the second OK reaches the
		// inner listener, so the new listener must survive the outer callback returning.
		Global.g_pPasswordInputDialog.OpenDialog(new PasswordInputDialog.OnResultListener()
		{
			public void onOK(String strPassword)
			{
				Global.g_pPasswordInputDialog.OpenDialog(new PasswordInputDialog.OnResultListener()
				{
					public void onOK(String strAgain)
					{
						arrAnswer[0] = strAgain;
					}

					public void onCancel()
					{
					}
				});
			}

			public void onCancel()
			{
			}
		});
		// The first OK sends whatever the field still holds; only the inner answer is recorded.
		click(R.id.btn_ok);
		type(R.id.edit_password, "again");
		click(R.id.btn_ok);
		assertEquals("again", arrAnswer[0]);

		// create meeting: empty title, then a ticked password box without a password, toast
		click(R.id.btn_create_meeting);
		click(R.id.btn_ok);
		assertEquals(str(R.string.MLMSG_1), ShadowToast.getTextOfLatestToast());
		type(R.id.edit_meeting_title, "Team");
		click(R.id.checkbox_set_password);
		click(R.id.btn_ok);
		assertEquals(str(R.string.MLMSG_364), ShadowToast.getTextOfLatestToast());
		type(R.id.edit_password, "secret");
		click(R.id.btn_ok);
		waitFor(() -> "1002".equals(Global.g_RoomNO));
		assertEquals("Captain", Global.g_MyRight);
		assertFalse(Global.g_pVideoOfficeLobby.IsOpen());
		assertEquals("[Team, 50, secret, 1, M10]", Arrays.toString(m_Server.getRoomInfo("1002")));
		bob.close();
		carol.close();
	}

	@Test
	public void lobbyChatAsRequester() throws Exception
	{
		m_Server = TestUtil.startServer();
		TestPeer bob = new TestPeer().connect("127.0.0.1", m_Server.getConfPort()).login("Bob", "2", "1", "", "");
		lobbyAs("Alice", "");
		AdapterView<?> users = lobbyList(R.id.lobby_user_list);
		waitFor(() -> users.getAdapter().getCount() == 2);
		int nBob = m_Server.getUserSocketH("Bob"), nAlice = m_Server.getUserSocketH("Alice");
		// Picks the peer's row by its text socket handle, since the order of the two users in the
		// adapter is not fixed.
		int nPos = ((com.selvevo.VideoOffice.UI.ChannelInfo)users.getAdapter().getItem(0)).m_nTextSockH == nBob ? 0 : 1;

		// cancel on our request dialog withdraws it
		tap(users, nPos);
		assertNotNull(bob.waitFor("SPCR", 5000));
		AlertDialog req = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(req.isShowing());
		assertTrue(Global.g_pLobbyChatRequestDialog.IsOpen());
		// The negative button on the client's own request dialog sends SPCR with SenderCancel in
		// field 5.
		press(req, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("SenderCancel", bob.waitFor("SPCR", 5000)[5]);

		// the other side declines: our dialog closes with a toast
		tap(users, nPos);
		assertNotNull(bob.waitFor("SPCR", 5000));
		AlertDialog req2 = ShadowAlertDialog.getLatestAlertDialog();
		// A Cancel answer from the peer closes the request dialog and shows a toast containing the
		// reason.
		bob.send("CPCR", "" + nAlice, "Alice", "" + nBob, "Bob", "Cancel");
		waitFor(() -> !req2.isShowing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Cancel"));

		// accepted: both join the 1:1 room
		tap(users, nPos);
		assertNotNull(bob.waitFor("SPCR", 5000));
		// After OK, the peer joins room P<client handle>. The client enters the same room, and the
		// request dialog's global is cleared.
		bob.send("CPCR", "" + nAlice, "Alice", "" + nBob, "Bob", "OK");
		bob.send("CJOIN", "P" + nAlice, "");
		waitFor(() -> ("P" + nAlice).equals(Global.g_RoomNO));
		waitFor(() -> m_Server.getRoomUsers("P" + nAlice).size() == 2);
		assertNull(Global.g_pLobbyChatRequestDialog);
		bob.close();
	}

	/**
	 * The peer sends the same request three times. A declined request answers Cancel. An
	 * unanswered one closes by itself within 12 s and answers Timeout. An accepted one answers OK
	 * and moves the client alone into room P<peer handle>, since the peer never sends CJOIN here.
	 */
	@Test
	public void lobbyChatAsResponder() throws Exception
	{
		m_Server = TestUtil.startServer();
		TestPeer bob = new TestPeer().connect("127.0.0.1", m_Server.getConfPort()).login("Bob", "2", "1", "", "");
		lobbyAs("Alice", "");
		int nBob = m_Server.getUserSocketH("Bob"), nAlice = m_Server.getUserSocketH("Alice");
		String[] request = { "CPCR", "" + nBob, "Bob", "" + nAlice, "Alice", "Request" };

		bob.send(request);
		waitFor(() -> Global.g_pLobbyChatResponseDialog != null);
		assertTrue(Global.g_pLobbyChatResponseDialog.IsOpen());
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Cancel", bob.waitFor("SPCR", 5000)[5]);

		bob.send(request);
		waitFor(() -> Global.g_pLobbyChatResponseDialog != null);
		AlertDialog resp = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(TestUtil.waitUntil(() -> !resp.isShowing(), 12000));
		assertEquals("Timeout", bob.waitFor("SPCR", 5000)[5]);

		bob.send(request);
		waitFor(() -> Global.g_pLobbyChatResponseDialog != null);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("OK", bob.waitFor("SPCR", 5000)[5]);
		waitFor(() -> ("P" + nBob).equals(Global.g_RoomNO));
		assertEquals(Arrays.asList("Alice"), m_Server.getRoomUsers("P" + nBob));
		bob.close();
	}

	/**
	 * Each switch makes the client log in again and reopen the lobby. The PC user type sends 0 as
	 * the first login field. The observer level sends 98 as the second and keeps the first at 0;
	 * it also gives the Observer right and hides the create-meeting button.
	 */
	@Test
	public void debugPanelSwitchesRestartClient() throws Exception
	{
		m_Server = TestUtil.startServer();
		lobbyAs("Alice", "");
		click(R.id.btn_debug);
		assertEquals(View.VISIBLE, shown(R.id.layout_user_type).findViewById(R.id.layout_user_type).getVisibility());
		click(R.id.user_type_pc);
		waitFor(() -> "0".equals(m_Server.getLastLogin("Alice")[0]) && Global.g_pVideoOfficeLobby.IsOpen());
		click(R.id.btn_debug);
		click(R.id.user_level_observer);
		waitFor(() -> "98".equals(m_Server.getLastLogin("Alice")[1]) && Global.g_pVideoOfficeLobby.IsOpen());
		assertEquals("0", m_Server.getLastLogin("Alice")[0]);
		assertEquals("Observer", Global.g_MyRight);
		assertEquals(View.GONE, shown(R.id.btn_create_meeting).findViewById(R.id.btn_create_meeting).getVisibility());
	}

	/**
	 * The second saved channel is a direct address foo without a port, which gives a notice.
	 * apkVersion 4.0 is newer than 3.6; with no update URL, only the version notice appears. With
	 * an update URL the server has no file for, accepting the update shows HTTP 404. In neither
	 * case does an installer start or a login happen.
	 */
	@Test
	public void homeAndWebLoginErrorPaths() throws Exception
	{
		m_Server = TestUtil.startServer();
		RuntimeEnvironment.getApplication().getSharedPreferences("VideoOffice", 0).edit().putString("ChannelList",
				"[{\"direct\":false,\"name\":\"Site\",\"url\":\"http://example.test/\"},{\"direct\":true,\"name\":\"foo\",\"url\":\"foo\"}]").commit();
		Global.g_strAPKVersion = "3.6";
		m_Ctl = TestUtil.launchMain(null);
		AdapterView<?> list = m_Ctl.get().findViewById(R.id.list_channel);
		String strLink = TestUtil.link(m_Server, "Alice", null) + "&apkVersion=4.0";

		// a direct address that is not host:port
		tap(list, 1);
		assertTrue(notice().contains("mwAddress is not host:port: foo"));

		// a newer version without an update URL only tells so
		tap(list, 0);
		WebView web = (WebView)shown(R.id.webview).findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, strLink);
		waitFor(() -> str(R.string.err_msg_not_match_version).equals(notice()));

		// an update URL the server has no file for: the error, no installer
		tap(list, 0);
		web = (WebView)shown(R.id.webview).findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, strLink + "&updateURL=http://127.0.0.1:" + m_Server.getHttpPort() + "/update.apk");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "HTTP 404".equals(notice()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(0, m_Server.getConnectionCount("CLOGIN"));
	}

	/**
	 * With lobbyMode=1 only the client is listed, and tapping its own row opens no request dialog.
	 * The debug panel hides the user-type and user-level groups.
	 */
	@Test
	public void lobbyModeOneHidesSwitchesAndSelfTapSendsNothing() throws Exception
	{
		m_Server = TestUtil.startServer();
		lobbyAs("Alice", "&lobbyMode=1");
		AdapterView<?> users = lobbyList(R.id.lobby_user_list);
		waitFor(() -> users.getAdapter().getCount() == 1);
		tap(users, 0);
		assertNull(Global.g_pLobbyChatRequestDialog);
		click(R.id.btn_debug);
		assertEquals(View.GONE, shown(R.id.layout_user_type).findViewById(R.id.layout_user_type).getVisibility());
		assertEquals(View.GONE, shown(R.id.layout_user_level).findViewById(R.id.layout_user_level).getVisibility());
	}
}
