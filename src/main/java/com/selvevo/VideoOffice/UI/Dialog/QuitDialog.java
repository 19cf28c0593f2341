/*
 * Shows an exit prompt that offers three ways to finish through radio buttons, plus a spinner of
 * channel names used by one of them. OpenDialog builds and shows the dialog once, takes the first
 * listed channel's m_nTextSockH as the default pick and updates it as the spinner selection
 * changes. The OK button closes the dialog, then calls PreFinish on Global.g_pVOMain with
 * arguments chosen by the checked radio button. Opening and closing keep
 * Global.g_pVOMain.m_bOpenQuitDialog in step with the dialog, and on non-tablet devices the window
 * fills its parent.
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.UI.ChannelInfo;
import com.selvevo.VideoOffice_3_6.R;

import java.util.ArrayList;

public class QuitDialog {

	private Dialog				m_PopupDialog = null;
	private View 				m_PopupWindowView = null;
	private View				m_ParentView = null;
	
	private ImageView			m_CloseButton = null;
	private TextView			m_TitleText = null;
	
	private Button				m_OKButton = null;
	private Button				m_CancelButton = null;
	
	private ArrayAdapter<String>	m_arrUserInfo = null;
	private Spinner					m_UserSelectSpinner = null;
	private RadioButton				m_RadioButtonAuthorityAuto = null;
	private RadioButton				m_RadioButtonAuthorityDecide = null;
	private RadioButton				m_RadioButtonAuthorityForceClose = null;
	
	/**
	 * Channel handle for the "decide" option; it starts at 0, is set to the first list entry on
	 * open and by spinner selections, and keeps its old value when a reopening gets an empty list.
	 */
	private int						m_nSelectedTSockH = 0;
	
	private	boolean				m_bIsOpen = false;
	
	/**
	 * Chosen once in the constructor: true on non-tablet devices, where the window is stretched to
	 * fill its parent.
	 */
	private	boolean				m_bIsFullScreen = false;
		
	public	QuitDialog(View parent) {
		m_ParentView = parent;
		
		if(!Utility.isTabletDevice())
			m_bIsFullScreen = true;
	}
	
	/**
	 * If no radio button is checked, none of the branches runs and PreFinish is not called.
	 */
	private void OnOK() {
		
		if(m_RadioButtonAuthorityAuto.isChecked()) {
			Global.g_pVOMain.PreFinish();
		}
		else if(m_RadioButtonAuthorityDecide.isChecked()) {
			ChannelInfo pInfo = null;
			// A handle of 0 or below, or one GetChannel cannot resolve, falls back to the plain
			// PreFinish() call.
			if(m_nSelectedTSockH > 0)
				pInfo = Global.g_pVideoMain.GetChannel(m_nSelectedTSockH);
			
			if(pInfo != null) {
				// The resolved channel's own handle is sent as decimal text, so an m_nTextSockH of
				// 12 becomes "12".
				String strReason = Integer.toString(pInfo.m_nTextSockH);
				Global.g_pVOMain.PreFinish("1", strReason);
			}
			else {
				Global.g_pVOMain.PreFinish();
			}
		}
		else if(m_RadioButtonAuthorityForceClose.isChecked()) {
			// This option always passes "2" with the fixed reason "-1" and never consults the
			// spinner.
			String strReason = "-1";
			Global.g_pVOMain.PreFinish("2", strReason);
		}
	}
		
	private	View.OnClickListener m_ButtonListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Closing first also clears m_bOpenQuitDialog before PreFinish runs; the cancel and
			// close controls only close.
			if (v == m_OKButton) {
				CloseDialog();
				OnOK();
			}
			
			else if (v == m_CancelButton || v == m_CloseButton) {
				CloseDialog();
			}
		}
	};
	
	/**
	 * The global flag is cleared on every call, even when no dialog is shown; the buttons, the
	 * back key and the cancel listener all end up here.
	 */
	public void	CloseDialog() {
		if (m_PopupDialog != null) {
			m_PopupDialog.dismiss();
			m_PopupDialog = null;
			m_bIsOpen = false;
		}
		
		Global.g_pVOMain.m_bOpenQuitDialog = false;
	}
	
	public boolean IsOpen() {
		return m_bIsOpen;
	}
	
	@SuppressLint("InflateParams")
	public void OpenDialog(final ArrayList<ChannelInfo> userInfoList) {
		
		// While a dialog exists, a second call does nothing, and the new list is ignored.
		if (m_PopupDialog == null) {
			LayoutInflater inflater = (LayoutInflater) m_ParentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			m_PopupWindowView = inflater.inflate(R.layout.dialog_quit, null, false);				
			try {
				m_PopupWindowView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				m_PopupWindowView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				m_PopupWindowView.layout(0, 0, m_PopupWindowView.getMeasuredWidth() , m_PopupWindowView.getMeasuredHeight());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			m_UserSelectSpinner = (Spinner)m_PopupWindowView.findViewById(R.id.user_select);
			// The spinner starts disabled; only the "decide" radio button enables it, and the
			// other two disable it again.
			m_UserSelectSpinner.setEnabled(false);
			if(userInfoList != null && !userInfoList.isEmpty())
				m_nSelectedTSockH = userInfoList.get(0).m_nTextSockH;
			
			if(m_UserSelectSpinner != null && userInfoList != null) {
				
				ArrayList<String>	arrNameList = new ArrayList<String>();
				
				for(int i = 0; i < userInfoList.size(); i++) {
					ChannelInfo pUserInfo = userInfoList.get(i);
					// Null entries are skipped, so after one of them the adapter positions no
					// longer match the indices in userInfoList.
					if(pUserInfo != null) {
						arrNameList.add(pUserInfo.m_strName);
					}
				}
				
				// The adapter takes the main activity as its context, not the parent view's
				// context.
				m_arrUserInfo = new ArrayAdapter<String>(Global.getMainActivity(), android.R.layout.simple_spinner_item, arrNameList);
				m_arrUserInfo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				m_UserSelectSpinner.setAdapter(m_arrUserInfo);
				m_UserSelectSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						try {
							String str = m_arrUserInfo.getItem(position);
							// The name comparison accepts a handle only when the adapter position
							// and the list index still refer to the same channel; an out-of-range
							// or null entry throws and is caught, leaving the previous handle.
							if(userInfoList.get(position).m_strName.equals(str)) {
								m_nSelectedTSockH = userInfoList.get(position).m_nTextSockH;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
												
					}
				});
			}
			
			m_RadioButtonAuthorityAuto = (RadioButton)m_PopupWindowView.findViewById(R.id.authority_auto);
			m_RadioButtonAuthorityAuto.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					m_UserSelectSpinner.setEnabled(false);
				}
			});
			
			m_RadioButtonAuthorityDecide = (RadioButton)m_PopupWindowView.findViewById(R.id.authority_decide);
			m_RadioButtonAuthorityDecide.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					m_UserSelectSpinner.setEnabled(true);
				}
			});
			
			m_RadioButtonAuthorityForceClose = (RadioButton)m_PopupWindowView.findViewById(R.id.authority_force_close);
			m_RadioButtonAuthorityForceClose.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					m_UserSelectSpinner.setEnabled(false);
				}
			});
			
			m_TitleText = (TextView) m_PopupWindowView.findViewById(R.id.popup_title);
			m_TitleText.setText(Utility.getString(R.string.MLMSG_699));
			
			// 닫기
			m_CloseButton = (ImageView) m_PopupWindowView.findViewById(R.id.img_chat_close);
			m_CloseButton.setOnClickListener(m_ButtonListener);
			// The close icon is hidden, though its click listener stays attached.
			m_CloseButton.setVisibility(View.GONE);
			
			m_OKButton = (Button) m_PopupWindowView.findViewById(R.id.btn_ok);
			m_OKButton.setOnClickListener(m_ButtonListener);
			
			m_CancelButton = (Button) m_PopupWindowView.findViewById(R.id.btn_cancel);
			m_CancelButton.setOnClickListener(m_ButtonListener);
			
			m_PopupDialog = new Dialog(m_ParentView.getContext());

			m_PopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_PopupDialog.setContentView(m_PopupWindowView);
			m_PopupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			m_PopupDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
			// Tablets get a window sized to the measured content; other devices fill the parent in
			// both directions.
			if(m_bIsFullScreen == false) {
				LayoutParams params = m_PopupDialog.getWindow().getAttributes();
				params.width = m_PopupWindowView.getMeasuredWidth();
				params.height = m_PopupWindowView.getMeasuredHeight();
				m_PopupDialog.getWindow().setAttributes(params);
			}
			else {
				m_PopupDialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
			}
			
			m_PopupDialog.show();
			m_bIsOpen = true;
			// Set together with m_bIsOpen; CloseDialog clears both.
			Global.g_pVOMain.m_bOpenQuitDialog = true;
			
			// The dialog is left cancelable, so a platform cancel also runs CloseDialog and resets
			// the global flag.
			m_PopupDialog.setOnCancelListener(new OnCancelListener() {	
				@Override
				public void onCancel(DialogInterface dialog) {
					CloseDialog();
				}
			});			

			m_PopupDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			    @Override
			    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				    // Volume keys are consumed on both press and release; only presses reach the
				    // audio manager, and only when it exists.
				    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				        if(Global.g_pAudioDeviceManager != null)
				        {
				        	if(event.getAction() == KeyEvent.ACTION_DOWN)
				        		Global.g_pAudioDeviceManager.onKeyVolume(keyCode, event);
				        }
				        return true;
				    }
				    
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// Back on press closes without calling OnOK, so it acts like the cancel
						// button.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							CloseDialog();
						}
					}				    	
					
			        return false;
			    }	     
			});
			
			m_PopupDialog.setVolumeControlStream(Global.g_nOutputStreamType);
			Utility.TextView_SetText(m_PopupWindowView, R.id.text_prompt_message, R.string.MLMSG_294);
			Utility.TextView_SetText(m_PopupWindowView, R.id.text_select_method, R.string.MLMSG_700);
			Utility.RadioButton_SetText(m_PopupWindowView, R.id.authority_auto, R.string.MLMSG_701);
			Utility.RadioButton_SetText(m_PopupWindowView, R.id.authority_decide, R.string.MLMSG_702);
			Utility.RadioButton_SetText(m_PopupWindowView, R.id.authority_force_close, R.string.MLMSG_703);
			Utility.Button_SetText(m_PopupWindowView, R.id.btn_ok, R.string.MLMSG_OK);
			Utility.Button_SetText(m_PopupWindowView, R.id.btn_cancel, R.string.MLMSG_CANCEL);
		}
	}
}
