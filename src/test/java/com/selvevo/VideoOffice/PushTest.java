/*
 * Checks what FcmMessagingService does with a delivered push message under Robolectric. A data
 * payload with a "param" link should open PushAlertActivity, a payload without one should open
 * PushAlertDialog, and a payload that arrives while VideoOfficeMain runs should open nothing. The
 * deliver helper first fakes the system's running tasks from the live activities and then hands
 * the message to the service. The opened helper takes the intent the service started and brings up
 * that activity. Every activity a test opens is recorded so that tearDown can destroy it.
 */
package com.selvevo.VideoOffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.firebase.messaging.RemoteMessage;
import com.selvevo.VideoOffice_3_6.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push messages delivered to FcmMessagingService and the alerts they open. */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	/**
	 * The join test expects this exact string to reach VideoOfficeIntro unchanged as the intent
	 * data.
	 */
	private static final String LINK = "com.selvevo.videooffice://start?mwAddress=127.0.0.1:9&userName=Bob&roomNo=7";

	private final Application m_App = RuntimeEnvironment.getApplication();
	/**
	 * tearDown pauses, stops and then destroys each of these that is not already destroyed, so the
	 * lifecycle runs in order.
	 */
	private final List<ActivityController<? extends Activity>> m_Controllers = new ArrayList<>();

	@After
	public void tearDown()
	{
		for (ActivityController<? extends Activity> pController : m_Controllers)
			if (!pController.get().isDestroyed())
				pController.pause().stop().destroy();
	}

	/**
	 * The "param" key is left out entirely when strParam is null; the dialog test relies on that
	 * to get PushAlertDialog rather than the alert with a join button.
	 */
	private static Map<String, String> data(String strTitle, String strMsg, String strParam)
	{
		Map<String, String> data = new HashMap<>();
		data.put("title", strTitle);
		data.put("msg", strMsg);
		if (strParam != null)
			data.put("param", strParam);
		return data;
	}

	/** The service the manifest declares for the action, created as the platform would. */
	private <T extends Service> T service(String strAction, Class<T> cls)
	{
		Intent pIntent = new Intent(strAction).setPackage(m_App.getPackageName());
		// Fails the test if the manifest no longer routes this action to cls, so deliver exercises
		// the same routing the platform would use.
		assertEquals(cls.getName(), m_App.getPackageManager().resolveService(pIntent, 0).serviceInfo.name);
		return Robolectric.buildService(cls, pIntent).create().get();
	}

	/**
	 * Delivers a message as the push service does. Robolectric keeps no task list, so the system's
	 * running tasks are first filled from the program's activities that are not destroyed.
	 */
	private void deliver(Map<String, String> data, String strBody)
	{
		List<ActivityManager.RunningTaskInfo> arrTasks = new ArrayList<>();
		// In Stage's declaration order this range ends just before DESTROYED, so every activity
		// that is alive in any state becomes one task and destroyed ones are skipped.
		for (Stage stage : EnumSet.range(Stage.PRE_ON_CREATE, Stage.RESTARTED))
			for (Activity pActivity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage))
			{
				ActivityManager.RunningTaskInfo pTask = new ActivityManager.RunningTaskInfo();
				pTask.baseActivity = pActivity.getComponentName();
				arrTasks.add(pTask);
			}
		// setTasks replaces the list from any earlier call, so each delivery sees only the
		// activities alive at that moment; with none alive the list is empty.
		shadowOf((ActivityManager) m_App.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(arrTasks);
		// In the RemoteMessage stub, a null strBody gives a message whose getNotification returns
		// null.
		service("com.google.firebase.MESSAGING_EVENT", FcmMessagingService.class)
				.onMessageReceived(new RemoteMessage("/topics/notice", data, strBody));
	}

	/** The activity the last message started (null if none), brought up as the platform would. */
	private <T extends Activity> T opened(Class<T> cls)
	{
		// getNextStartedActivity consumes the intent it returns, so null here means the service
		// started no activity.
		Intent pIntent = shadowOf(m_App).getNextStartedActivity();
		if (pIntent == null)
			return null;
		assertEquals(cls.getName(), pIntent.getComponent().getClassName());
		// A service context can only start an activity with FLAG_ACTIVITY_NEW_TASK, so a missing
		// flag would fail on a device.
		assertTrue((pIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		ActivityController<T> pController = Robolectric.buildActivity(cls, pIntent);
		m_Controllers.add(pController);
		// setup runs create, start, resume and visible, so the returned activity has its views
		// laid out for findViewById.
		return pController.setup().get();
	}

	private static String text(Activity pActivity, int nId)
	{
		return ((TextView) pActivity.findViewById(nId)).getText().toString();
	}

	private static boolean logged(String strMsg)
	{
		// Only ERROR-level entries with exactly this text count; the same text under another level
		// or tag does not match.
		for (ShadowLog.LogItem pItem : ShadowLog.getLogsForTag("FcmMessagingService"))
			if (pItem.type == Log.ERROR && pItem.msg.equals(strMsg))
				return true;
		return false;
	}

	@Test
	public void dataWithParamOpensPushAlertWhoseJoinStartsIntro()
	{
		deliver(data("Meeting", "Room 7 starts", LINK), null);
		PushAlertActivity pAlert = opened(PushAlertActivity.class);
		// Creating the alert must register it in Global.g_pPushAlertActivity.
		assertSame(pAlert, Global.g_pPushAlertActivity);
		assertEquals("Meeting", text(pAlert, R.id.text_push_title));
		assertEquals("Room 7 starts", text(pAlert, R.id.text_push_message));

		pAlert.findViewById(R.id.btn_join).performClick();
		// Join must hand LINK to VideoOfficeIntro as the intent data and finish the alert.
		Intent pIntro = shadowOf(pAlert).getNextStartedActivity();
		assertEquals(VideoOfficeIntro.class.getName(), pIntro.getComponent().getClassName());
		assertEquals(LINK, pIntro.getDataString());
		assertTrue(pAlert.isFinishing());
	}

	@Test
	public void dataWithoutParamOpensPushAlertDialogClosedByOk()
	{
		deliver(data("Notice", "Server maintenance", null), null);
		PushAlertDialog pDialog = opened(PushAlertDialog.class);
		assertEquals("Notice", text(pDialog, R.id.text_push_title));
		assertEquals("Server maintenance", text(pDialog, R.id.text_push_message));

		pDialog.findViewById(R.id.btn_ok).performClick();
		assertTrue(pDialog.isFinishing());
		// OK only closes the dialog; it starts no other screen.
		assertNull(shadowOf(pDialog).getNextStartedActivity());
	}

	@Test
	public void whileAppRunsDataOpensNothingAndNotificationIsOnlyLogged()
	{
		ActivityController<VideoOfficeMain> pMain = TestUtil.launchMain(null);
		m_Controllers.add(pMain);
		assertSame(pMain.get(), Global.g_pVOMain);
		// Drains every intent the main screen started at launch, so the later opened call sees
		// only what the push delivery starts.
		while (shadowOf(m_App).getNextStartedActivity() != null)
			;

		// VideoOfficeMain is alive here, so deliver lists it as a running task; the message also
		// carries a notification body.
		deliver(data("Meeting", "Room 7 starts", LINK), "Room 7 starts");
		assertNull(opened(PushAlertActivity.class));
		// With the app running, the notification body is expected only in the ERROR log under the
		// service's tag.
		assertTrue(logged("Message Notification Body: Room 7 starts"));
	}
}
