/*
 * Shows a modal password prompt built from an inflated layout and reports the outcome once to a
 * listener the caller supplies. OpenDialog stores the listener, then builds and shows the dialog
 * only when none exists, so a call while it is open just swaps the listener. The OK, cancel and
 * close controls and the back key all close the dialog first, then pass the typed text or a cancel
 * to the listener, which is cleared before each report. The last confirmed text stays readable
 * through GetPassword after the dialog is gone.
 */
package com.selvevo.VideoOffice.UI.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice_3_6.R;

public class PasswordInputDialog {

	/**
	 * Set from construction in OpenDialog until CloseDialog; while it is set, OpenDialog skips
	 * building and only replaces the listener.
	 */
	private Dialog				m_PopupDialog = null;
	private View 				m_PopupWindowView = null;
	/**
	 * Used only for its Context, which serves both the inflater and the dialog.
	 */
	private View				m_ParentView = null;
	
	private ImageView			m_CloseButton = null;
	private TextView			m_TitleText = null;
	
	private Button				m_OKButton = null;
	private Button				m_CancelButton = null;
	
	private EditText			m_PasswordEdit = null;
	/**
	 * Holds the text from the last OK; it is null until the first OK and is not cleared by a
	 * cancel.
	 */
	private String				m_strPassword = null;
	
	private	boolean				m_bIsOpen = false;
	
	/**
	 * One-shot: OnOK and OnCancel take it and set the field to null before calling it.
	 */
	private OnResultListener 	m_Listener = null;
	
	public PasswordInputDialog(View parent) {
		m_ParentView = parent;
	}
	
	/**
	 * Dropping the listener before the call keeps a second click or key event from reporting the
	 * result again, and keeps a listener given by a reopening OpenDialog.
	 */
	private void OnOK() {
		m_strPassword = m_PasswordEdit.getText().toString();
		if (null == m_strPassword)
			m_strPassword = "";
		
		OnResultListener listener = m_Listener;
		m_Listener = null;
		if (listener != null) {
			listener.onOK(m_strPassword);
		}
	}
	
	private void OnCancel() {
		OnResultListener listener = m_Listener;
		m_Listener = null;
		if (listener != null) {
			listener.onCancel();
		}
	}
	
	private	View.OnClickListener m_ButtonListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Closing before the callback leaves m_PopupDialog null, so a listener that calls
			// OpenDialog gets a freshly built dialog rather than a listener swap; m_PasswordEdit
			// is still set, so OnOK can still read the text.
			if (v == m_OKButton) {
				CloseDialog();
				OnOK();
			}
			
			else if (v == m_CancelButton || v == m_CloseButton) {
				CloseDialog();
				OnCancel();
			}
		}
	};
	
	public void	CloseDialog() {
		if (m_PopupDialog != null) {
			m_PopupDialog.dismiss();
			m_PopupDialog = null;
			m_bIsOpen = false;
		}
	}
	
	/**
	 * Still returns the last confirmed value after the dialog has closed.
	 */
	public String GetPassword() {
		return m_strPassword;
	}
	
	public boolean IsOpen() {
		return m_bIsOpen;
	}
	
	@SuppressLint("InflateParams")
	public void OpenDialog(OnResultListener listener) {
		m_Listener = listener;
		
		if (m_PopupDialog == null) {
			LayoutInflater inflater = (LayoutInflater) m_ParentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			m_PopupWindowView = inflater.inflate(R.layout.dialog_passward_input, null, false);				
			try {
				m_PopupWindowView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				// Measures the layout at its natural size with no bounds, so the window can be
				// given those measured dimensions further down.
				m_PopupWindowView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				m_PopupWindowView.layout(0, 0, m_PopupWindowView.getMeasuredWidth() , m_PopupWindowView.getMeasuredHeight());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			m_TitleText = (TextView) m_PopupWindowView.findViewById(R.id.popup_title);
			m_TitleText.setText(Utility.getString(R.string.MLMSG_283));
			
			// 닫기
			m_CloseButton = (ImageView) m_PopupWindowView.findViewById(R.id.img_chat_close);
			m_CloseButton.setOnClickListener(m_ButtonListener);
			
			m_OKButton = (Button) m_PopupWindowView.findViewById(R.id.btn_ok);
			m_OKButton.setOnClickListener(m_ButtonListener);
			
			m_CancelButton = (Button) m_PopupWindowView.findViewById(R.id.btn_cancel);
			m_CancelButton.setOnClickListener(m_ButtonListener);
			
			m_PasswordEdit = (EditText)m_PopupWindowView.findViewById(R.id.edit_password);
			
			m_PopupDialog = new Dialog(m_ParentView.getContext());

			// FEATURE_NO_TITLE removes the title bar and must be requested before setContentView.
			m_PopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_PopupDialog.setContentView(m_PopupWindowView);
			m_PopupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			m_PopupDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
			// The window is sized to the measured content instead of the platform's default dialog
			// width.
			LayoutParams params = m_PopupDialog.getWindow().getAttributes();
			params.width = m_PopupWindowView.getMeasuredWidth();
			params.height = m_PopupWindowView.getMeasuredHeight();
			m_PopupDialog.getWindow().setAttributes(params);
			
			// Non-cancelable, so back presses and outside taps do not cancel on their own; back is
			// handled in the key listener below, which still reports a cancel.
			m_PopupDialog.setCancelable(false);
			m_PopupDialog.show();
			m_bIsOpen = true;
			
			m_PopupDialog.setOnCancelListener(new OnCancelListener() {	
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});

			m_PopupDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			    @Override
			    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				    // Volume keys are consumed on both press and release so the dialog does
				    // nothing else with them; only presses are forwarded, and only when the audio
				    // manager exists.
				    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				        if(Global.g_pAudioDeviceManager != null)
				        {
				        	if(event.getAction() == KeyEvent.ACTION_DOWN)
				        		Global.g_pAudioDeviceManager.onKeyVolume(keyCode, event);
				        }
				        return true;
				    }
				    
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// Back on press closes the dialog and reports a cancel; returning false
						// leaves any further handling to the dialog.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							CloseDialog();
							OnCancel();
						}
					}				    	
					
			        return false;
			    }	     
			});
			
			m_PopupDialog.setVolumeControlStream(Global.g_nOutputStreamType);
			Utility.TextView_SetText(m_PopupWindowView, R.id.text_prompt_message, R.string.MLMSG_45);
			Utility.Button_SetText(m_PopupWindowView, R.id.btn_ok, R.string.MLMSG_OK);
			Utility.Button_SetText(m_PopupWindowView, R.id.btn_cancel, R.string.MLMSG_CANCEL);
		}
	}
	
	public interface OnResultListener {
		void	onOK(String strPassword);
		void	onCancel();
	}

}
