/*
 * Builds a popup form for creating a meeting, with a title, a maximum number of people, an
 * optional password, an automatic voice-authority box and a meeting-mode spinner. OK checks the
 * input, turns it into strings and hands them to the caller's OnResultListener.onOK before
 * closing. The Cancel and close buttons close the form and call onCancel. The listener is cleared
 * after either callback, so it gets at most one. The back key and dialog cancellation only close
 * the form and call neither callback. The view tree is inflated and wired once per open dialog;
 * reopening after CloseDialog builds it again.
 */
package com.selvevo.VideoOffice.UI.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.StartupParam;
import com.selvevo.VideoOffice_3_6.R;

@SuppressWarnings("deprecation")
public class MeetingCreateDialog
{
	/**
	 * onOK receives every value as a string: the password is "" when the password box is
	 * unchecked, auto is "1" or "0", and the mode is a video-mode code picked in OnOK.
	 */
	public interface OnResultListener
	{
		void onOK(String title, String nummax, String password, String auto, String ModeSelect);
		void onCancel();
	}
	
	/**
	 * Set on each OpenDialog call and nulled after onOK or onCancel fires.
	 */
	private OnResultListener m_Listener = null;
	
	private Dialog m_PopupDialog = null;
	private View m_PopupWindowView = null;
	private View m_ParentView = null;
	
	private ImageView m_CloseButton = null;
	private TextView m_TitleText = null;
	private Button m_OKButton = null;

	private EditText m_TitleEditText = null;
	private EditText m_UserNumEditText = null;
	private EditText m_PasswordEditText = null;
	private Button m_CancelButton = null;
	private ArrayAdapter<CharSequence> m_arrMeetingMode = null;
	private Spinner m_ModeSelectSpinner = null;
	
	private CheckBox m_AutoRightCheckBox = null;
	private CheckBox m_PasswordCheckBox = null;
	private boolean m_bIsOpen = false;
	/**
	 * True on non-tablet devices; chooses a full-screen window over one sized to the measured
	 * content.
	 */
	private boolean m_bIsFullScreen = false;
	
	/**
	 * Holds the spinner position, which OnOK maps to a mode code; it is forced to 1 whenever video
	 * sharing is off.
	 */
	private byte m_btMeetingType = 0;
	
	public MeetingCreateDialog(View parentView)
	{
		m_ParentView = parentView;
		m_bIsFullScreen = !Utility.isTabletDevice();
	}
	
	/**
	 * Does not notify the listener. The back key and dialog cancellation call only this, so in
	 * those cases the caller hears nothing.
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

	/**
	 * Fires at most once per listener, because the listener is cleared after the callback.
	 */
	private void OnCancel()
	{
		if (m_Listener != null)
		{
			m_Listener.onCancel();
			m_Listener = null;
		}
	}
	
	/**
	 * Checks the input in a fixed order: the title is required, an empty maximum gets a default,
	 * and a password is required only when its box is checked. Each failed check shows a toast and
	 * returns with the form still open and the listener still set, so the user can correct the
	 * input and press OK again.
	 */
	private void OnOK()
	{
		String title = "";
		if (m_TitleEditText != null)
			title = m_TitleEditText.getText().toString();
		
		String user_max = "";
		if (m_UserNumEditText != null)
			user_max = m_UserNumEditText.getText().toString();
		
		if (title == null || title.isEmpty())
		{
			Global.getMainActivity().toastMsg(Utility.getString(R.string.MLMSG_1), Toast.LENGTH_LONG, false);
			return;
		}
		
		// An empty maximum takes the startup maxPerson, or "50" when that is missing or empty. For
		// example, with no startup value the field is set to "50" and "50" is what gets sent.
		if (user_max == null || user_max.isEmpty())
		{
			if (Global.g_pStartupParam != null && !Global.g_pStartupParam.maxPerson.isEmpty())
				user_max = Global.g_pStartupParam.maxPerson;
			else
				user_max = "50";
			
			m_UserNumEditText.setText(user_max);
		}
		
		String password = "";
		// Text typed into the password field is ignored unless the box is checked; the password
		// then stays "".
		if ((m_PasswordCheckBox != null) && (m_PasswordCheckBox.isChecked()))
		{
			if (m_PasswordEditText != null)
				password = m_PasswordEditText.getText().toString();
			
			if (password == null || password.isEmpty())
			{
				Global.getMainActivity().toastMsg(Utility.getString(R.string.MLMSG_364), Toast.LENGTH_LONG, false);
				return;
			}
		}
		
		String auto = "0";
		if ((m_AutoRightCheckBox != null) && (m_AutoRightCheckBox.isChecked()))
			auto = "1";

		String strVideoMode = "M10";
		// Position 0 uses the startup defaultVideoModeEx, or "M10" when that is empty. Positions 1
		// to 4 map to fixed codes; for example, position 3 gives "M1P1". Any other position gives
		// "".
		switch(m_btMeetingType)
		{
		case 0:
			strVideoMode = Global.g_pStartupParam.defaultVideoModeEx;
			if (strVideoMode.isEmpty())
				strVideoMode = "M10";
			break;
		case 1: strVideoMode = "S9";
			break;
		case 2: strVideoMode = "M10";
			break;
		case 3: strVideoMode = "M1P1";
			break;
		case 4: strVideoMode = "S2";
			break;
		default: strVideoMode = "";
			break;
		}
		
		// The listener is called before CloseDialog and then cleared, so a second OK press on the
		// same open form would reach no listener.
		if (m_Listener != null)
		{
			m_Listener.onOK(title, user_max, password, auto, strVideoMode);
			m_Listener = null;
		}
		
		CloseDialog();
	}
    
	/**
	 * One handler serves all three buttons. The close icon behaves like Cancel: it closes first,
	 * then calls OnCancel.
	 */
	private View.OnClickListener m_ButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v == m_OKButton)
				OnOK();
			else if ((v == m_CancelButton) || (v == m_CloseButton))
			{
				CloseDialog();
				OnCancel();
			}
		}
	};
	
	@SuppressLint("InflateParams")
	public void OpenDialog(OnResultListener listener)
	{
		m_Listener = listener;
		
		// Matches the spinner handler, which also forces type 1 when video sharing is off.
		if (!StartupParam.m_bUseVideoSharing)
			m_btMeetingType = 1;
		else
			m_btMeetingType = 0;
		
		if (m_PopupDialog == null)
		{
			LayoutInflater lInflater = (LayoutInflater)m_ParentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            m_PopupWindowView = lInflater.inflate(R.layout.dialog_create_meeting, null, false);
            try
            {
            	// Measures with unspecified sizes to get the layout's natural width and height,
            	// which the tablet window uses later. If this throws, the stack trace is printed
            	// and the build goes on with whatever size was measured.
            	m_PopupWindowView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            	m_PopupWindowView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            	m_PopupWindowView.layout(0, 0, m_PopupWindowView.getMeasuredWidth(), m_PopupWindowView.getMeasuredHeight());
            }
            catch (Exception e)
            {
            	e.printStackTrace();
			}
            
            m_TitleText = ((TextView)(m_PopupWindowView.findViewById(R.id.popup_title)));
            m_TitleText.setText(Utility.getString(R.string.MLMSG_80));
            
            m_CloseButton = ((ImageView)(m_PopupWindowView.findViewById(R.id.img_chat_close)));
            m_CloseButton.setOnClickListener(m_ButtonListener);
            
            m_OKButton = ((Button)(m_PopupWindowView.findViewById(R.id.btn_ok)));
            m_OKButton.setOnClickListener(m_ButtonListener);
            
            m_CancelButton = ((Button)(m_PopupWindowView.findViewById(R.id.btn_cancel)));
            m_CancelButton.setOnClickListener(m_ButtonListener);
            
            //Meeting title
            m_TitleEditText = ((EditText)(m_PopupWindowView.findViewById(R.id.edit_meeting_title)));
            m_TitleEditText.setTextColor(Color.WHITE);
            // TYPE_NULL stops the keyboard from opening on focus. The first tap switches the field
            // to text input and shows the soft keyboard; later taps skip this because the type is
            // no longer TYPE_NULL.
            m_TitleEditText.setInputType(InputType.TYPE_NULL);
            m_TitleEditText.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v)
            	{
            		if (m_TitleEditText.getInputType() == InputType.TYPE_NULL)
            		{
            			m_TitleEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            			InputMethodManager imm = (InputMethodManager)Global.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            			imm.showSoftInput(m_TitleEditText, 0);
            		}
            	}
            });
            
            // Debug mode pre-fills the title with fixed sample text so OK passes the title check
            // at once.
            if (StartupParam.m_bDebugMode)
            	m_TitleEditText.setText("테스트");
            
            //Max Person
            m_UserNumEditText = ((EditText)(m_PopupWindowView.findViewById(R.id.edit_max_person)));
            // The field starts with the startup maximum; OnOK falls back to the same value when
            // the field is left empty.
            if (Global.g_pStartupParam != null && !Global.g_pStartupParam.maxPerson.isEmpty())
            	m_UserNumEditText.setText(Global.g_pStartupParam.maxPerson);
            
            //Password
            m_PasswordEditText = ((EditText)(m_PopupWindowView.findViewById(R.id.edit_password)));
            // Stays disabled until the password box is checked.
            m_PasswordEditText.setEnabled(false);
            
            m_ModeSelectSpinner = ((Spinner)(m_PopupWindowView.findViewById(R.id.spinner_mode_select)));
            if (m_ModeSelectSpinner != null)
            {
            	// The adapter draws from meeting_mode when video sharing is enabled and from
            	// meeting_mode_presenter when it is not.
            	if (StartupParam.m_bUseVideoSharing)
            		m_arrMeetingMode = ArrayAdapter.createFromResource(Global.getMainActivity(), R.array.meeting_mode,
                		android.R.layout.simple_spinner_item);
            	else
            		m_arrMeetingMode = ArrayAdapter.createFromResource(Global.getMainActivity(), R.array.meeting_mode_presenter,
                		android.R.layout.simple_spinner_item);
            	
        		m_arrMeetingMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        		m_ModeSelectSpinner.setAdapter(m_arrMeetingMode);
        		
            	m_ModeSelectSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						String strMode = m_arrMeetingMode.getItem(position).toString();
						// The position becomes the meeting type; for example, position 2 gives
						// "M10" in OnOK. With sharing off, any position is forced to 1, which
						// gives "S9".
						m_btMeetingType = (byte)position;
						if (!StartupParam.m_bUseVideoSharing)
							m_btMeetingType = 1;
						
						VOALogger.info("MeetingCreateDialog", "onItemSelected", String.format("MeetingType: %s (%s)", strMode, m_btMeetingType));
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
            	
            	// Starts on the first entry. OpenDialog has already set the type to 0 or 1 to
            	// match this choice.
            	m_ModeSelectSpinner.setSelection(0);
            }
            
            //Voice Authority
            m_AutoRightCheckBox = ((CheckBox)(m_PopupWindowView.findViewById(R.id.checkbox_get_voice_authority)));
            // Checked by default, so OnOK sends auto "1" unless the user unchecks it.
            m_AutoRightCheckBox.setChecked(true);
            m_AutoRightCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {}
			});
            
            //Set Password
            m_PasswordCheckBox = ((CheckBox)(m_PopupWindowView.findViewById(R.id.checkbox_set_password)));
            m_PasswordCheckBox.setChecked(false);
            // Keeps the password field's enabled state in step with the checkbox.
            m_PasswordCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (m_PasswordEditText != null)
					{
						if (m_PasswordCheckBox.isChecked())
							m_PasswordEditText.setEnabled(true);
						else
							m_PasswordEditText.setEnabled(false);
					}
				}
			});
            
            // No title bar and a transparent background, so only the inflated layout is drawn; the
            // fullscreen flag hides the status bar.
            m_PopupDialog = new Dialog(m_ParentView.getContext());
            m_PopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_PopupDialog.setContentView(m_PopupWindowView);
            m_PopupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            m_PopupDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            
            // On a tablet the window takes the size measured above; otherwise it fills the screen.
            if (!m_bIsFullScreen)
            {
            	WindowManager.LayoutParams params = m_PopupDialog.getWindow().getAttributes();
            	params.width = m_PopupWindowView.getMeasuredWidth();
                params.height = m_PopupWindowView.getMeasuredHeight();
                m_PopupDialog.getWindow().setAttributes(params);
            }
            else
            	m_PopupDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            
            m_PopupDialog.show();
            m_bIsOpen = true;
            
            // Only closes the form; as with the back key, the listener gets neither callback.
            m_PopupDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					CloseDialog();
				}
			});
            
            // Volume keys are consumed (return true) and passed to the audio device manager on
            // key-down only, so each press adjusts once. Back on key-down closes the form, and
            // returning false lets default handling run as well.
            m_PopupDialog.setOnKeyListener(new Dialog.OnKeyListener()
    	    {
    	        @Override
    	        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
    	        {
    	        	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
    	        	{
    	        		if (Global.g_pAudioDeviceManager != null)
    	        		{
    	        			if (event.getAction() == KeyEvent.ACTION_DOWN)
    	        				Global.g_pAudioDeviceManager.onKeyVolume(keyCode, event);
    	        		}
    	        		
    	        		return true;
    	        	}
    	        	else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
    	        		CloseDialog();
    	        	
    	            return false;
    	        }
    	    });
            
            // Sets which audio stream the hardware volume keys adjust while this dialog is shown.
            m_PopupDialog.setVolumeControlStream(Global.g_nOutputStreamType);
            
            // Labels are filled from string resources after the dialog is shown, so they override
            // any text in the layout.
            Utility.TextView_SetText(m_PopupWindowView, R.id.text_general_setting, R.string.MLMSG_64);
            Utility.TextView_SetText(m_PopupWindowView, R.id.text_max_person, R.string.MLMSG_66);
            Utility.TextView_SetText(m_PopupWindowView, R.id.text_mode_select, R.string.MLMSG_67);
            Utility.TextView_SetText(m_PopupWindowView, R.id.text_security_setting, R.string.MLMSG_75);
            Utility.CheckBox_SetText(m_PopupWindowView, R.id.checkbox_get_voice_authority, R.string.MLMSG_278);
            Utility.CheckBox_SetText(m_PopupWindowView, R.id.checkbox_set_password, R.string.MLMSG_79);
            Utility.TextView_SetText(m_PopupWindowView, R.id.text_password, R.string.MLMSG_83);
            Utility.Button_SetText(m_PopupWindowView, R.id.btn_ok, R.string.MLMSG_OK);
            Utility.Button_SetText(m_PopupWindowView, R.id.btn_cancel, R.string.MLMSG_CANCEL);
		}
	}
}
