/*
 * Handles incoming Firebase messages: each one briefly wakes the screen, and a data payload's
 * title, msg and param values are shown in an alert activity, but only when no running task has
 * this app's package as its base. PushAlertActivity is used when param is present and
 * PushAlertDialog otherwise; the notification payload is only logged.
 */
package com.selvevo.VideoOffice;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

public class FcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FcmMessagingService";

    private void showNotification(String title, String strMessage, String strParam)
    {
        showPushNotificationDialog(title, strMessage, strParam);
    }

    private void showPushNotificationDialog(String title, String msg, String strParam)
    {
        Intent pIntent = null;
        // A message without a "param" key arrives here as null, which selects PushAlertDialog.
        if( strParam != null )
            pIntent = new Intent(this, PushAlertActivity.class);
        else
            pIntent = new Intent(this, PushAlertDialog.class);

        Bundle extras = new Bundle();
        extras.putString("title", title);
        extras.putString("msg", msg);
        extras.putString("param", strParam);
        pIntent.putExtras(extras);
        // Required because the activity is started from a service Context, which has no task of
        // its own.
        pIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(pIntent);
    }

    public boolean isRunning(Context pContext) {
        ActivityManager pActivityManager = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every task the platform will report; the app counts as
        // running if any task's base activity belongs to this package, compared
        // case-insensitively.
        List<ActivityManager.RunningTaskInfo> pList = pActivityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : pList) {
            if (pContext.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }

        return false;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) 
    {
        PowerManager pPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock pWakeLock = pPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        // The timed acquire releases the lock by itself after 3000 ms, so no release call is
        // needed here.
        pWakeLock.acquire(3000);

        Log.e(TAG, "From: " + remoteMessage.getFrom());
        
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
            final String title = remoteMessage.getData().get("title");
            final String msg = remoteMessage.getData().get("msg");
            final String strParam = remoteMessage.getData().get("param");

            boolean bRunning = isRunning(this);
            // While the app is running, the message goes no further than the log lines.
            if (!bRunning) {
                showNotification(title, msg, strParam);
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

}
