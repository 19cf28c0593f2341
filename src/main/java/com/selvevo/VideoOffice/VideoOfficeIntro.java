/*
 * Splash screen that makes its window full screen, hides the on-screen navigation keys when the
 * device has them, shows the installed version with a fixed build timestamp and, in debug mode, a
 * "DEBUG" label. onCreate ends by posting a delayed message to m_hLaunch, whose callback hands the
 * launch intent's data URI to PermissionCheckActivity and finishes. onDestroy removes that
 * message, and the DateUtils helpers format times for the version text.
 */
package com.selvevo.VideoOffice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.selvevo.VideoOffice.Common.UI.LabelView;
import com.selvevo.VideoOffice_3_6.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class VideoOfficeIntro  extends Activity {
	
	/**
	 * Runs on the main thread when the delayed message arrives; the launch URI is copied only when
	 * present, so a plain launch starts the next screen without data, and the zero transition
	 * makes the splash vanish without animation.
	 */
	public Handler m_hLaunch= new Handler( new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Uri intentData = getIntent().getData();

                Intent permissionIntent = new Intent(getInstance(), PermissionCheckActivity.class);
                if (intentData != null) {
                    permissionIntent.setData(intentData);
                }
                startActivity(permissionIntent);
                overridePendingTransition(0, 0);
                finish();
                return true;
            }        	
        });
	
	/**
	 * Set in onCreate and never cleared here, so it holds the most recently created instance.
	 */
	private static VideoOfficeIntro g_ActivityInstance = null;	
	public static VideoOfficeIntro getInstance() {		
		return g_ActivityInstance;
	}
	
	Thread m_Thread = null;
	TextView m_VersionText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Stored before the delayed message is posted, so getInstance() is non-null when the
		// launch handler builds its intent.
		g_ActivityInstance = this;
		
        super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Must come before setContentView below, because the framework rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION);
		setContentView(R.layout.activity_intro);
		try {
		// Lets the splash show over the lock screen and wake the display; the try keeps a failure
		// here from aborting onCreate.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
        catch( Exception e ) {
        	e.printStackTrace();
        }

		try {
			// Reset first so devices below API 14 always count as having hardware keys.
			Global.g_bHaveSoftkey = false;
			if( Build.VERSION.SDK_INT >= 14 )	{
				Resources res = getResources();
				// An id of 0 means the framework resource does not exist, which sends the code to
				// the key-probing fallback.
				int id = res.getIdentifier("config_showNavigationBar", "bool", "android");

				if (id > 0) {
					Global.g_bHaveSoftkey = res.getBoolean(id);
				}
				else {
					boolean bHasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
					boolean bHasBackKey = KeyCharacterMap.deviceHasKey( KeyEvent.KEYCODE_BACK );
					// Soft keys are assumed only when there is neither a permanent menu key nor a
					// hardware back key.
					Global.g_bHaveSoftkey = !bHasMenuKey && !bHasBackKey;
				}
			}

			if( Global.g_bHaveSoftkey ) {
				int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN;
				if( Build.VERSION.SDK_INT >= 19 )	// 19 이상에서 추가 플래그 필요
				{
					// Without IMMERSIVE, the first touch clears the hide flags; with it, the bars
					// return only on an edge swipe.
					visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE;
				}
				ViewGroup v = findViewById(R.id.layout_main);
				if( v != null )
					v.setSystemUiVisibility(visibility);
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}

		// apk 버전 가져오기 ( use app pkg name to get pkg version )
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			Global.g_strAPKVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A null version leaves the version text unset.
			Global.g_strAPKVersion = null;
		}

		// apk 버전 설정 ( set apk version )
		m_VersionText = (TextView) findViewById( R.id.version_text );
		if (Global.g_strAPKVersion != null) {
			// fixed build timestamp
			String build_date = DateUtils.getDate( "yyyyMMddHHmm", 1587616423894L );
			m_VersionText.setText( String.format("Version %s ( build %s )", Global.g_strAPKVersion, build_date) );
		}

		// Add Debug Label
		if( StartupParam.m_bDebugMode )
		{
			LabelView label = new LabelView( this );
			label.setText("DEBUG");
			label.setBackgroundColor(0xFFE91E63);
			label.setTargetView( findViewById(R.id.layout_main), 15, LabelView.Gravity.LEFT_TOP);
		}

		// Debug mode waits 1000 ms and other runs wait 1500 ms; what=0 is the value onDestroy
		// removes.
		m_hLaunch.sendEmptyMessageDelayed(0, StartupParam.m_bDebugMode ? 1000 : 1500);

	}

	@Override
	protected void onDestroy() {
		// Leaving the splash screen early launches nothing after it.
		m_hLaunch.removeMessages(0);
		super.onDestroy();
	}

	static class DateUtils {

		/**
		 * Returns the classes.dex entry time from the installed package file in epoch
		 * milliseconds, or 0 if any step throws.
		 */
		public static long getBuildDate(Context context) {
			try {

				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);

				ZipFile zf = new ZipFile(ai.sourceDir);
				ZipEntry ze = zf.getEntry("classes.dex");
				long time = ze.getTime();
				zf.close();

				return time;
			} catch (Exception e) {
			}
			return 0;
		}

		public static String getDate(String format) {
			return new SimpleDateFormat(format
					, Locale.getDefault()).format( Calendar.getInstance().getTime() );
		}

		/**
		 * The long is boxed and formatted as epoch milliseconds; with "yyyyMMddHHmm" the result is
		 * always 12 digits, year through minute.
		 */
		public static String getDate( String format, long date ) {
			return new SimpleDateFormat(format
					, Locale.getDefault()).format(date);
		}
	}
}
