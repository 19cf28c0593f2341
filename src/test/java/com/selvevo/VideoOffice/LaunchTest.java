/*
 * Drives the app's start-up under Robolectric: VideoOfficeIntro hands the launch link to
 * PermissionCheckActivity, which hands it to VideoOfficeMain, and each hop's intent, the parsed
 * StartupParam fields, the intro's delay, the permission retry rounds and the crash and
 * lost-connection restart prompts are asserted. Time moves only when the helpers idle the paused
 * main looper, so delayed posts fire without real waiting. startIntro records the creation time
 * that handedOn measures its delays from, so the two must be used as a pair. Tests that build a
 * server or main activity leave them in the fields for tearDown, which also clears the static
 * debug switch that would otherwise leak into later tests.
 */
package com.selvevo.VideoOffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.selvevo.VideoOffice.Common.StorageInfo;
import com.selvevo.VideoOffice.Common.UI.LabelView;
import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice_3_6.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;

import standin.ConferenceServer;

/** The launch chain, the permission gate, debug mode, the launch link and the restart prompts. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	/**
	 * Set only by tests that need a ConferenceServer; left null otherwise so tearDown skips it.
	 */
	private ConferenceServer m_Server;
	/**
	 * The last VideoOfficeMain built; throughGate overwrites it, so a test building a second one
	 * must destroy the first itself.
	 */
	private ActivityController<VideoOfficeMain> m_Main;

	@After
	public void tearDown()
	{
		// Each check is needed because only some tests set these fields.
		if (m_Main != null)
			m_Main.pause().stop().destroy();
		if (m_Server != null)
			m_Server.stop();
		// A static switch survives between tests in the same run; without this reset a debug-mode
		// test would change the intro's delay for every later test.
		StartupParam.m_bDebugMode = false;
	}

	private static void idle(long lMs)
	{
		// idleFor advances the looper's virtual clock by lMs and runs each task that falls due
		// within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lMs));
	}

	/**
	 * Uptime when the intro under test was created; handedOn measures its delays from here rather
	 * than from its own call.
	 */
	private static long s_lIntroCreated;

	private static VideoOfficeIntro startIntro(String strLink)
	{
		// Taken before setup() so the intro's onCreate, and any delay it starts, comes no earlier
		// than this mark.
		s_lIntroCreated = SystemClock.uptimeMillis();
		// A null link gives an ACTION_VIEW intent with no data, which the debug-mode test expects
		// to arrive at the gate as getData() == null.
		Intent pIntent = new Intent(Intent.ACTION_VIEW, strLink == null ? null : Uri.parse(strLink));
		return Robolectric.buildActivity(VideoOfficeIntro.class, pIntent).setup().get();
	}

	/** What the intro has started lMs after its onCreate (null if nothing yet). */
	private static Intent handedOn(VideoOfficeIntro pIntro, long lMs)
	{
		// Idles only the remainder up to lMs after creation: created at 1000, now 1200, lMs 1500
		// gives 1300 ms. Calls are cumulative, so handedOn(1499) then handedOn(1500) idles just 1
		// ms more; max(0) keeps an already-passed mark from going negative.
		idle(Math.max(0, s_lIntroCreated + lMs - SystemClock.uptimeMillis()));
		// getNextStartedActivity consumes the intent it returns, so a second call yields the next
		// start or null.
		return shadowOf(pIntro).getNextStartedActivity();
	}

	/** PermissionCheckActivity (permissions held) hands the link on; the started VideoOfficeMain. */
	private ActivityController<VideoOfficeMain> throughGate(String strLink)
	{
		// The same shape the intro sends: an explicit intent for the gate carrying the link as
		// data.
		return throughGate(new Intent(RuntimeEnvironment.getApplication(), PermissionCheckActivity.class).setData(Uri.parse(strLink)));
	}

	private ActivityController<VideoOfficeMain> throughGate(Intent pIntent)
	{
		// Granting first lets the gate pass straight through with no permission request round.
		TestUtil.grantPermissions();
		PermissionCheckActivity pGate = Robolectric.buildActivity(PermissionCheckActivity.class, pIntent).setup().get();
		Intent pNext = shadowOf(pGate).getNextStartedActivity();
		// The gate must both start VideoOfficeMain and finish itself.
		assertEquals(VideoOfficeMain.class.getName(), pNext.getComponent().getClassName());
		assertTrue(pGate.isFinishing());
		// setup() runs create, start and resume with the gate's intent, so main reads the link
		// from getIntent().
		m_Main = Robolectric.buildActivity(VideoOfficeMain.class, pNext).setup();
		return m_Main;
	}

	private static void clickOk(AlertDialog pDialog)
	{
		pDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's handlers are posted to the main looper; idle(0) runs what is already due so
		// their effects can be asserted.
		idle(0);
	}

	@Test
	public void launchChainHandsTheLinkToMain() throws Exception
	{
		m_Server = TestUtil.startServer();
		String strLink = TestUtil.link(m_Server, "Alice", "7") + "&password=pw";
		VideoOfficeIntro pIntro = startIntro(strLink);
		String strVersion = ((TextView) pIntro.findViewById(R.id.version_text)).getText().toString();
		assertTrue(strVersion, strVersion.matches("Version 3\\.6\\.0 \\( build \\d{12} \\)"));
		// Without debug mode the intro hands on at 1500 ms after onCreate, with the link
		// unchanged.
		Intent pNext = handedOn(pIntro, 1500);
		assertEquals(PermissionCheckActivity.class.getName(), pNext.getComponent().getClassName());
		assertEquals(strLink, pNext.getDataString());
		assertTrue(pIntro.isFinishing());

		VideoOfficeMain pMain = throughGate(pNext).get();
		assertTrue(Global.g_bGlobalInitialized);
		assertTrue(new File(StorageInfo.GetRecordDirectory(false), "VOALog.txt").length() > 0);
		assertSame(pMain, Global.g_pVOMain);
		assertEquals(strLink, pMain.getIntent().getDataString());
		assertEquals("127.0.0.1:" + m_Server.getConfPort(), Global.g_pStartupParam.mwAddress);
		assertEquals("7", Global.g_pStartupParam.roomNo);
		// Room entry arrives over the network, so it is polled rather than checked once.
		assertTrue(TestUtil.waitUntil(() -> "7".equals(Global.g_RoomNO), 10000));
		// The fourth field of Alice's last login carries the password given in the link.
		assertEquals("pw", m_Server.getLastLogin("Alice")[3]);
	}

	/** The system's answer to the gate's pending permission request; returns the permissions it asked for. */
	private static String[] answerPermissions(PermissionCheckActivity pGate, String strDenied)
	{
		// The gate's permission request shows up as an activity started for result with request
		// code 100.
		ShadowActivity.IntentForResult pAsk = shadowOf(pGate).getNextStartedActivityForResult();
		assertEquals(100, pAsk.requestCode);
		String[] arrNames = pAsk.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		int[] arrResults = new int[arrNames.length];
		for (int i = 0; i < arrNames.length; i++)
		{
			// A null strDenied denies every permission; otherwise every permission but strDenied
			// is granted.
			boolean bGranted = strDenied != null && !arrNames[i].equals(strDenied);
			arrResults[i] = bGranted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			if (bGranted)
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(arrNames[i]);
		}
		// Delivers the answer in the platform's result extras, as the system's permission activity
		// would.
		shadowOf(pGate).receiveResult(pAsk.intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrNames)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", arrResults));
		return arrNames;
	}

	@Test
	public void refusedPermissionsAskAgainThenNoticeFinishes()
	{
		PermissionCheckActivity pGate = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
		// Round one denies all three; the gate asks for all three again without showing a notice.
		assertEquals(3, answerPermissions(pGate, null).length);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// the second round grants all but the microphone: the third asks for that alone
		assertEquals(3, answerPermissions(pGate, Manifest.permission.RECORD_AUDIO).length);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Round three denies the microphone again; the gate then stops asking and shows the error
		// notice.
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, answerPermissions(pGate, null));
		assertNull(shadowOf(pGate).getNextStartedActivityForResult());

		AlertDialog pNotice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Utility.getString(pGate, R.string.MLMSG_ERROR), shadowOf(pNotice).getTitle().toString());
		assertEquals(Utility.getString(pGate, R.string.err_msg_failed_to_permission), shadowOf(pNotice).getMessage().toString());
		// The notice alone does not finish the gate; only its OK does.
		assertFalse(pGate.isFinishing());
		clickOk(pNotice);
		assertTrue(pGate.isFinishing());
		// it started nothing but the three requests
		for (Intent pStarted; (pStarted = shadowOf(pGate).getNextStartedActivity()) != null; )
			assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", pStarted.getAction());
	}

	@Test
	public void debugModeShowsRibbonAndHandsOnSooner()
	{
		VideoOfficeIntro pIntro = startIntro(null);
		// Without debug mode the intro carries no LabelView ribbon.
		assertTrue(views(pIntro.findViewById(R.id.layout_main), LabelView.class).isEmpty());
		assertNull(handedOn(pIntro, 1499));
		assertNotNull(handedOn(pIntro, 1500));
		// left before the delay: nothing is handed on
		ActivityController<VideoOfficeIntro> pLeft = Robolectric.buildActivity(VideoOfficeIntro.class).setup();
		// The activity was built directly, not through startIntro, so its creation time is
		// recorded here.
		s_lIntroCreated = SystemClock.uptimeMillis();
		pLeft.pause().stop().destroy();
		// Destroyed before 1500 ms, the intro must drop its pending hand-on.
		assertNull(handedOn(pLeft.get(), 1500));

		StartupParam.m_bDebugMode = true;
		pIntro = startIntro(null);
		LabelView pLabel = views(pIntro.findViewById(R.id.layout_main), LabelView.class).get(0);
		assertEquals("DEBUG", pLabel.getText().toString());
		assertEquals(View.VISIBLE, pLabel.getVisibility());
		// In debug mode the delay shrinks from 1500 to 1000 ms.
		assertNull(handedOn(pIntro, 999));
		Intent pNext = handedOn(pIntro, 1000);
		assertEquals(PermissionCheckActivity.class.getName(), pNext.getComponent().getClassName());
		assertNull(pNext.getData());
	}

	@Test
	public void parseFillsFieldsAndNamesWhatIsMissing()
	{
		m_Main = TestUtil.launchMain("com.selvevo.videooffice://start?userName=Bob");
		VideoOfficeMain pMain = m_Main.get();
		AlertDialog pNotice = ShadowAlertDialog.getLatestAlertDialog();
		// A link missing mwAddress shows the invalid-parameters title followed by the first
		// missing field, and no VOManager is made.
		assertEquals(Utility.getString(R.string.err_msg_invalid_web_parameters_title) + "mwAddress is missing", shadowOf(pNotice).getMessage().toString());
		assertNull(Global.g_pVOManager);

		// Parse reads the main activity's current intent data, so changing that data and calling
		// Parse again checks a new link.
		StartupParam pParam = Global.g_pStartupParam;
		pMain.getIntent().setData(Uri.parse("com.selvevo.videooffice://start?mwAddress=127.0.0.1:9&userName=Bob&roomNo=12"
				+ "&password=x&userLevel=98&maxPerson=8&lobbyMode=1&m_bUseSIPCall=F&m_bUseRecording=1"));
		assertTrue(pParam.Parse(true));
		// No userType is in the link; userType 2 and observer mode below come with userLevel 98.
		// Switch values parse as 1 for true and F for false.
		assertEquals("127.0.0.1:9 Bob 12 x 2 98 8 1", pParam.mwAddress + " " + pParam.userName + " " + pParam.roomNo + " "
				+ pParam.password + " " + pParam.userType + " " + pParam.userLevel + " " + pParam.maxPerson + " " + pParam.lobbyMode);
		assertTrue(StartupParam.m_bObserverMode && StartupParam.m_bUseRecording);
		assertFalse(StartupParam.m_bUseSIPCall);

		pMain.getIntent().setData(Uri.parse("com.selvevo.videooffice://start?mwAddress=127.0.0.1:9&roomNo=3&m_bUseRecording=0"));
		// roomNo is present but userName is not, so Parse fails and names it.
		assertFalse(pParam.Parse(true));
		assertEquals("userName is missing", pParam.getParamsError());
		// bInit resets what the last link set, the switches included
		assertEquals("1", pParam.userLevel);
		assertTrue(StartupParam.m_bUseSIPCall && !StartupParam.m_bObserverMode);
		// without bInit the link's missing fields take their defaults, its missing switches stay (VideoOfficeWebLogin's parse)
		pMain.getIntent().setData(Uri.parse("com.selvevo.videooffice://start?mwAddress=h:2&userName=B"));
		// No roomNo gives an empty one; m_bUseRecording stays false from the previous link's 0.
		assertTrue(pParam.Parse(false));
		assertEquals("h:2 B ", pParam.mwAddress + " " + pParam.userName + " " + pParam.roomNo);
		assertFalse(StartupParam.m_bUseRecording);
		pMain.getIntent().setData(Uri.parse("com.selvevo.videooffice://start?mwAddress=127.0.0.1&userName=B"));
		// An address without a port is rejected even when every other field is present.
		assertFalse(pParam.Parse(true));
		assertEquals("mwAddress is not host:port: 127.0.0.1", pParam.getParamsError());

		// The notice shown at launch is still up; its OK finishes the main activity.
		clickOk(pNotice);
		assertTrue(pMain.isFinishing());
	}

	@Test
	public void newerRequiredVersionIsRefusedNumerically() throws Exception
	{
		m_Server = TestUtil.startServer();
		// installed 3.6.0: 3.10 is newer (compared as numbers, not text)
		VideoOfficeMain pMain = throughGate(TestUtil.link(m_Server, "Alice", null) + "&apkVersion=3.10").get();
		assertEquals(Utility.getString(R.string.err_msg_not_match_version), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(Global.g_pVOManager);
		// Destroyed here because the second throughGate replaces m_Main, leaving tearDown only the
		// second one.
		m_Main.pause().stop().destroy();
		// 3.6 is the installed 3.6.0
		throughGate(TestUtil.link(m_Server, "Alice", null) + "&apkVersion=3.6");
		// An equal required version goes on to log in.
		assertTrue(TestUtil.waitUntil(() -> m_Server.getLastLogin("Alice") != null, 10000));
	}

	@Test
	public void crashOffersRestartWithTheLink() throws Exception
	{
		m_Server = TestUtil.startServer();
		String strLink = TestUtil.link(m_Server, "Alice", "3");
		VideoOfficeMain pMain = throughGate(strLink).get();
		assertTrue(TestUtil.waitUntil(() -> "3".equals(Global.g_RoomNO), 10000));
		// An uncaught exception on another thread reaches the process's default uncaught-exception
		// handler.
		Thread pThread = new Thread(() -> { throw new IllegalStateException("crash test"); });
		pThread.start();
		// join makes sure the handler has run before its effects are asserted.
		pThread.join();
		Intent pPrompt = shadowOf(pMain).getNextStartedActivity();
		assertEquals(CrashRestartPromtDialog.class.getName(), pPrompt.getComponent().getClassName());
		assertEquals(strLink, pPrompt.getStringExtra("Parameters"));
		assertTrue(pMain.isFinishing());
		// The handler also kills the process, which ShadowProcess records.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// The same prompt intent is built twice so the yes and no paths each start from a fresh
		// activity.
		CrashRestartPromtDialog pYes = Robolectric.buildActivity(CrashRestartPromtDialog.class, pPrompt).setup().get();
		assertEquals(pYes.getString(R.string.crash_dialog_prompt_restart), views(pYes.findViewById(android.R.id.content), TextView.class).get(0).getText().toString());
		clickButton(pYes, 0);
		assertRestart(pYes, strLink);

		CrashRestartPromtDialog pNo = Robolectric.buildActivity(CrashRestartPromtDialog.class, pPrompt).setup().get();
		clickButton(pNo, 1);
		assertTrue(pNo.isFinishing());
		assertNull(shadowOf(pNo).getNextStartedActivity());
	}

	@Test
	public void lostConnectionOffersRestartWithTheLink() throws Exception
	{
		m_Server = TestUtil.startServer();
		String strLink = TestUtil.link(m_Server, "Alice", "4");
		VideoOfficeMain pMain = throughGate(strLink).get();
		assertTrue(TestUtil.waitUntil(() -> "4".equals(Global.g_RoomNO), 10000));
		m_Server.stop();
		// Stopping the server is what makes the main activity finish and start the reconnect
		// prompt.
		assertTrue(TestUtil.waitUntil(() -> pMain.isFinishing(), 10000));
		Intent pPrompt = shadowOf(pMain).getNextStartedActivity();
		assertEquals(NetworkDisconnectRestartPromtDialog.class.getName(), pPrompt.getComponent().getClassName());
		assertEquals(strLink, pPrompt.getStringExtra("Parameters"));

		// A fresh prompt activity per button, since each click finishes the one it is on.
		for (int nButton : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
		{
			NetworkDisconnectRestartPromtDialog pDialog = Robolectric.buildActivity(NetworkDisconnectRestartPromtDialog.class, pPrompt).setup().get();
			// This prompt uses an androidx AlertDialog, while the crash prompt is clicked through
			// plain buttons.
			androidx.appcompat.app.AlertDialog pAlert = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(pAlert.isShowing());
			pAlert.getButton(nButton).performClick();
			idle(0);
			if (nButton == DialogInterface.BUTTON_POSITIVE)
				assertRestart(pDialog, strLink);
			else
			{
				assertTrue(pDialog.isFinishing());
				assertNull(shadowOf(pDialog).getNextStartedActivity());
			}
		}
	}

	private static void assertRestart(Activity pPrompt, String strLink)
	{
		// A restart goes back to the intro with the link as data, so the whole launch chain runs
		// again.
		Intent pIntro = shadowOf(pPrompt).getNextStartedActivity();
		assertEquals(VideoOfficeIntro.class.getName(), pIntro.getComponent().getClassName());
		assertEquals(strLink, pIntro.getDataString());
		assertTrue(pPrompt.isFinishing());
	}

	/** Presses the prompt's yes (0) or no (1) button. */
	private static void clickButton(Activity pActivity, int nIndex)
	{
		// The text check guards against the two buttons' order changing.
		Button pButton = views(pActivity.findViewById(android.R.id.content), Button.class).get(nIndex);
		assertEquals(pActivity.getString(nIndex == 0 ? android.R.string.yes : android.R.string.no), pButton.getText().toString());
		pButton.performClick();
	}

	/** The views of that type under pView, depth first. */
	static <T extends View> java.util.List<T> views(View pView, Class<T> pType)
	{
		java.util.List<T> arrViews = new java.util.ArrayList<T>();
		// The root itself is included when it matches, and children follow in tree order, so index
		// 0 is the first match depth first.
		if (pType.isInstance(pView))
			arrViews.add(pType.cast(pView));
		if (pView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++)
				arrViews.addAll(views(((ViewGroup) pView).getChildAt(i), pType));
		return arrViews;
	}
}
