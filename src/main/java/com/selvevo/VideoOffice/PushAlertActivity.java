/*
 * Shows a push message's title and text from the intent extras. The join button opens
 * VideoOfficeIntro with the "param" link as its intent data and then closes the alert. While it
 * exists, the activity is registered in Global.g_pPushAlertActivity.
 */
package com.selvevo.VideoOffice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selvevo.VideoOffice_3_6.R;

/**
 * A push message that carries a launch link ("param"): title and message, a join button that
 * starts VideoOfficeIntro with the link as data.
 */
public class PushAlertActivity extends Activity
{
	private String m_strParam = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_push_alert);
		Global.g_pPushAlertActivity = this;

		// Kept for the click handler; null when the push carried no link.
		m_strParam = getIntent().getStringExtra("param");
		((TextView)findViewById(R.id.text_push_title)).setText(getIntent().getStringExtra("title"));
		((TextView)findViewById(R.id.text_push_message)).setText(getIntent().getStringExtra("msg"));

		findViewById(R.id.btn_join).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Without a link, the button only closes the alert.
				if (m_strParam != null)
				{
					Intent pIntent = new Intent(PushAlertActivity.this, VideoOfficeIntro.class);
					pIntent.setData(Uri.parse(m_strParam));
					pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(pIntent);
				}
				finish();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Cleared only if no newer alert has registered itself since.
		if (Global.g_pPushAlertActivity == this)
			Global.g_pPushAlertActivity = null;
		super.onDestroy();
	}
}
