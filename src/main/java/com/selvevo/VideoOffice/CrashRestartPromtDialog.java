/*
 * Shows a restart prompt in an Activity whose whole layout is built in code: a scrolling message
 * above a row of two equal buttons. onCreate keeps the "Parameters" extra from the launching
 * intent. Yes starts VideoOfficeIntro in a new task, passing those parameters as the intent data,
 * and then closes this screen; No only closes it.
 */
package com.selvevo.VideoOffice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvevo.VideoOffice_3_6.R;

public final class CrashRestartPromtDialog extends Activity
{
	/**
	 * Kept so the click listeners below can use the activity as their Context, since inside an
	 * anonymous class this refers to the listener.
	 */
	Activity	m_pThis = null;
	String		m_strParameters = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        m_pThis = this;
        
        Intent pIntent = this.getIntent();
        
		m_strParameters = pIntent.getStringExtra("Parameters");
        
        // Window features must be requested before setContentView, so this comes ahead of building
        // the layout; the icon itself is set only after the content view.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        
        // Make scrollable view
        LinearLayout.LayoutParams pParams;
        LinearLayout pLayout = new LinearLayout(this);
        pLayout.setOrientation(LinearLayout.VERTICAL);
        pLayout.setPadding(10, 10, 10, 10);
        pLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        ScrollView pScroll = new ScrollView(this);
        // Weight 1 with fill height lets the scroll area take all the space left over, keeping the
        // button row at the bottom while long text scrolls.
        pParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
        pLayout.addView(pScroll, pParams);
        
        TextView pMessageView = new TextView(this);
        pMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        pMessageView.setText(getText(R.string.crash_dialog_prompt_restart));
        pScroll.addView(pMessageView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        // Make Button
        LinearLayout pButtonLayout = new LinearLayout(this);
        pButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // Only the top padding changes, to 10 pixels, separating the buttons from the message; the
        // other three sides keep their current values.
        pButtonLayout.setPadding(pButtonLayout.getPaddingLeft(), 10, pButtonLayout.getPaddingRight(), pButtonLayout.getPaddingBottom());
        
        Button pButton = new Button(this);
        pButton.setText(android.R.string.yes);
        pButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				Intent pIntent = new Intent(m_pThis, VideoOfficeIntro.class);
				pIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Without parameters the intent carries no data Uri.
				if( m_strParameters != null )
					pIntent.setData(Uri.parse(m_strParameters));
				startActivity(pIntent);
				finish();
			}
		});
        pParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
        pButtonLayout.addView(pButton, pParams);
        
        pButton = new Button(this);
        pButton.setText(android.R.string.no);
        pButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
        pParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
        pButtonLayout.addView(pButton, pParams);
        pLayout.addView(pButtonLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        // Set view
        setContentView(pLayout);
        setTitle(R.string.crash_dialog_title);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
