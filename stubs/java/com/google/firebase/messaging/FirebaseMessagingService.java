/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, not the real library (which
 * cannot be had here). Only what the client calls: a Service whose onMessageReceived gets each
 * delivered message.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
	/**
	 * A message delivered by the push service; subclasses handle it.
	 */
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
