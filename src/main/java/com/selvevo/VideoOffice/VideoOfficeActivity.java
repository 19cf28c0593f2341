package com.selvevo.VideoOffice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Common.VOALogger;

/**
 * Base of the client's activities: notices, toasts, the shared preferences and the crash
 * handler.
 */
public class VideoOfficeActivity extends Activity
{
	public static final int REQ_CODE_PICK_FILE = 1001;
	public static final int REQ_CODE_PICK_FILE_VIDEO = 1002;

	private static VideoOfficeActivity g_ActivityInstance = null;

	/**
	 * The VideoOfficeActivity most recently created or resumed.
	 */
	public static VideoOfficeActivity getInstance()
	{
		return g_ActivityInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		g_ActivityInstance = this;
		super.onCreate(savedInstanceState);

		// Global.Init reads both of these first.
		Global.g_Preferences = getSharedPreferences("VideoOffice", Context.MODE_PRIVATE);
		StartupParam.m_nTartgetSDKVersion = getApplicationInfo().targetSdkVersion;

		InstallCrashHandler();
	}

	@Override
	protected void onResume()
	{
		g_ActivityInstance = this;
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		if (g_ActivityInstance == this)
			g_ActivityInstance = null;
		super.onDestroy();
	}

	/**
	 * An uncaught exception on any thread offers a restart with the launch link
	 * (CrashRestartPromtDialog) and ends the process.
	 */
	private static void InstallCrashHandler()
	{
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				VOALogger.error("VideoOfficeActivity", "uncaughtException", thread.getName() + ": " + android.util.Log.getStackTraceString(ex));
				try
				{
					VideoOfficeActivity pActivity = Global.getMainActivity();
					if (pActivity != null)
					{
						pActivity.StartRestartPrompt(CrashRestartPromtDialog.class);
						pActivity.finish();
					}
				}
				catch (Throwable e)
				{
					VOALogger.error("VideoOfficeActivity", "uncaughtException", e.toString());
				}
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	/**
	 * Starts a restart prompt activity with extra "Parameters" = this activity's launch link.
	 */
	protected void StartRestartPrompt(Class<?> pPromptClass)
	{
		Intent pIntent = new Intent(this, pPromptClass);
		pIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri pUri = getIntent().getData();
		if (pUri != null)
			pIntent.putExtra("Parameters", pUri.toString());
		startActivity(pIntent);
	}

	/**
	 * A toast; nKind is a Define.TOAST_KIND_* and errors are also logged as such.
	 */
	public void toastMsg(final String strMsg, final int nKind, final boolean bLong)
	{
		if (nKind == Define.TOAST_KIND_ERROR)
			VOALogger.error(getClass().getSimpleName(), "toastMsg", strMsg);
		else
			VOALogger.info(getClass().getSimpleName(), "toastMsg", strMsg);

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(VideoOfficeActivity.this, strMsg, bLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * An alert with one OK button; OK finishes the activity when bFinish.
	 */
	public void showNotice(int nTitleRes, String strMsg, final boolean bFinish)
	{
		VOALogger.info(getClass().getSimpleName(), "showNotice", strMsg);
		if (isFinishing())
			return;

		AlertDialog.Builder pBuilder = new AlertDialog.Builder(this);
		pBuilder.setTitle(Utility.getString(this, nTitleRes));
		pBuilder.setMessage(strMsg);
		pBuilder.setCancelable(false);
		pBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				if (bFinish)
					finish();
			}
		});
		pBuilder.show();
	}

	private Handler m_hShowNotice = new Handler(Looper.getMainLooper(), new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			showNotice(msg.arg1, (String)msg.obj, msg.arg2 != 0);
			return true;
		}
	});

	/**
	 * showNotice posted to the UI thread.
	 */
	public void showNoticeHandler(int nTitleRes, String strMsg, boolean bFinish)
	{
		Message msg = m_hShowNotice.obtainMessage(0, nTitleRes, bFinish ? 1 : 0, strMsg);
		m_hShowNotice.sendMessage(msg);
	}
}
