/*
 * Shows a push message's title and text from the "title" and "msg" extras, with an OK button that
 * only closes the activity. It carries no link and does not register itself in Global.
 */
package com.selvevo.VideoOffice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selvevo.VideoOffice_3_6.R;

/**
 * A push message without a launch link: title and message with OK.
 */
public class PushAlertDialog extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_push_alert_dialog);

		((TextView)findViewById(R.id.text_push_title)).setText(getIntent().getStringExtra("title"));
		((TextView)findViewById(R.id.text_push_message)).setText(getIntent().getStringExtra("msg"));
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
