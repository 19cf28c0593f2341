/*
 * Shows a popup with OK, Cancel and close controls, titled with the channel-register string.
 * OpenDialog stores the listener, then builds, measures and shows the dialog once; later calls
 * while it is open only replace the listener. Cancel and close dismiss the dialog and then call
 * the listener's onCancel once, while OK and the back key only dismiss it. Volume keys are passed
 * to the audio device manager as in the other dialogs.
 */
package com.selvevo.VideoOffice.UI.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice_3_6.R;

public class ChannelLoginDialog
{
	/**
	 * Callbacks to the opener; within this class only onCancel is invoked.
	 */
	public interface OnResultListener
	{
		public void onOK(String filePath, String fileName);
		public void onCancel();	
	}
	private OnResultListener m_Listener = null;
	
	private Dialog m_PopupDialog = null;
	private View m_PopupWindowView = null;
	
	private View m_ParentView = null;
	private ImageView m_CloseButton = null;
	private TextView m_TitleText = null;
	private Button m_OKButton = null;
	private Button m_CancelButton = null;
	
	
	private boolean m_bIsOpen = false;
	private boolean m_bIsFullScreen = false;
	
	public ChannelLoginDialog(View parentView)
	{
		m_ParentView = parentView;
		// Fixed at false, so the window is sized to the measured layout.
		m_bIsFullScreen = false;
	}
	
	/**
	 * Repeated calls do nothing once the dialog is gone, and the listener is not touched here.
	 */
	public void CloseDialog()
	{
		if (m_PopupDialog != null)
		{
			m_PopupDialog.dismiss();
			m_PopupDialog = null;
			m_bIsOpen = false;
		}
	}
	
	public boolean IsOpen()
	{
		return m_bIsOpen;
	}
	
	@SuppressLint("InflateParams")
	public void OpenDialog(OnResultListener listener) 
	{
		m_Listener = listener;
	     
   		// While a dialog exists, only the listener is replaced and the dialog is not rebuilt.
   		if (m_PopupDialog == null)
   		{
			final LayoutInflater inflater = (LayoutInflater)m_ParentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so layout params are set by hand before measuring.
			m_PopupWindowView = inflater.inflate(R.layout.dialog_channel_login, null, false);
			try
			{
				m_PopupWindowView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				// UNSPECIFIED specs give the layout's natural size, which becomes the window width
				// and height below.
				int specWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				int specHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				m_PopupWindowView.measure(specWidth, specHeight);
				m_PopupWindowView.layout(0, 0, m_PopupWindowView.getMeasuredWidth(), m_PopupWindowView.getMeasuredHeight());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			m_TitleText = (TextView) m_PopupWindowView.findViewById(R.id.popup_title);
			m_TitleText.setText(Utility.getString(R.string.channel_register));
			
			m_CloseButton = (ImageView)m_PopupWindowView.findViewById(R.id.img_chat_close);
			m_CloseButton.setOnClickListener(m_ButtonListener);
			
			m_OKButton = (Button)m_PopupWindowView.findViewById(R.id.btn_ok);
			m_OKButton.setOnClickListener(m_ButtonListener);
			m_CancelButton = (Button)m_PopupWindowView.findViewById(R.id.btn_cancel);
			m_CancelButton.setOnClickListener(m_ButtonListener);
			
			m_PopupDialog = new Dialog(m_ParentView.getContext());
			m_PopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_PopupDialog.setContentView(m_PopupWindowView);
			m_PopupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			m_PopupDialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
			
			if (!m_bIsFullScreen)
			{
				LayoutParams param = m_PopupDialog.getWindow().getAttributes();
			    param.width = m_PopupWindowView.getMeasuredWidth();    
			    param.height = m_PopupWindowView.getMeasuredHeight();
			    m_PopupDialog.getWindow().setAttributes(param);
			}
			else
			{
				m_PopupDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			}
			
			m_PopupDialog.show();
			// Set only after show, and cleared again by CloseDialog.
			m_bIsOpen = true;
			
			// Routes any cancel through CloseDialog so m_PopupDialog and m_bIsOpen are reset with
			// the dismiss.
			m_PopupDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog) 
				{
		    		CloseDialog();
			    }
			});
			
			m_PopupDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
			{    
			    @Override    
			    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			    {    
			    	// Volume keys are always consumed, but only ACTION_DOWN reaches the audio
			    	// manager, so one press counts once.
			    	if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
			    			|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) 
			    	{ 
			    		if (Global.g_pAudioDeviceManager != null) {
			    			if (event.getAction() == KeyEvent.ACTION_DOWN) {
			    				Global.g_pAudioDeviceManager.onKeyVolume(keyCode, event);
			    			}
			    		}
			    		return true;      
			    	} 
			    	else 
			    	{ 
			    		// Back closes the dialog through CloseDialog without calling the listener,
			    		// unlike the Cancel button.
			    		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) 
			    		{ 
				    		CloseDialog();
			    		} 
			    		else
				    	{ 
			    			return false; //默认返回 false
			    		} 
			    	} 
			    	return false;    
			    }    
			});
			
			m_PopupDialog.setVolumeControlStream(Global.g_nOutputStreamType);
			
			Utility.TextView_SetText(m_PopupWindowView, R.id.text_general_setting, R.string.MLMSG_64);
			Utility.TextView_SetText(m_PopupWindowView, R.id.text_max_person, R.string.MLMSG_66);
			
		}
	}
	
	/**
	 * Dismisses the dialog only; the listener stays set and receives no call.
	 */
	private void OnOK() {
		CloseDialog();
	}
	
	private void OnCancel() {
		// Cleared after the call so onCancel reaches the listener at most once per OpenDialog.
		if (m_Listener != null) {
			m_Listener.onCancel();
			m_Listener = null;
		}
	}

	
	/******************************popup event listener******************************/	
    private OnClickListener m_ButtonListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v == m_OKButton)
			{
				OnOK();
			}
			else if (v == m_CancelButton || v == m_CloseButton)
			{
				// The dialog is dismissed first, so IsOpen() already returns false when the
				// listener's onCancel runs.
				CloseDialog();
				OnCancel();
			}
		}
	};

}
