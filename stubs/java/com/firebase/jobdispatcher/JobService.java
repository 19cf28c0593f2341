/*
 * Stand-in for Firebase JobDispatcher's JobService, not the real library (which is not served
 * here). Only what the client calls: a Service with the two job callbacks.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service
{
	/**
	 * True while work for the job goes on in the background.
	 */
	public abstract boolean onStartJob(JobParameters job);

	/**
	 * True when the stopped job is to be retried.
	 */
	public abstract boolean onStopJob(JobParameters job);

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
