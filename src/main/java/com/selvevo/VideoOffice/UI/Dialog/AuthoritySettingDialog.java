/*
 * Shows a popup listing conference functions, each with a speaker checkbox and a general checkbox,
 * and sends an edited rights string when OK is pressed. OpenDialog builds rows from the shared
 * authority table, but only for features enabled in StartupParam. It then copies the startup
 * rights string into m_strRight and writes each row's two flags into it as 'T' or 'F' at the row's
 * index and index+1. The rows go to AuthoritySettingListAdapter, whose checkboxes change the row
 * objects in place. The OK handler writes the rows into m_strRight again and passes it to
 * Send_CCRS. Closing goes through CloseDialog, which drops the dialog, rows and buffer, so the
 * next OpenDialog starts fresh.
 */
package com.selvevo.VideoOffice.UI.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvevo.VideoOffice.Authority;
import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.StartupParam;
import com.selvevo.VideoOffice_3_6.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * One popup per instance: OpenDialog does nothing while m_PopupDialog is set, and CloseDialog
 * clears it.
 */
public class AuthoritySettingDialog extends DialogBase
{
	
	/**
	 * Looked up only on tablets, where it gets the shadowed border background.
	 */
	private RelativeLayout m_DialogLayout = null;
	
	private ImageView m_CloseButton = null;
	private ImageView m_TitleIcon = null;
	private TextView m_TitleText = null;
	private ViewGroup m_ParentView = null;
	private ListView m_FunctionListView = null;
	private Button m_OKButton = null;
	private Button m_CancelButton = null;

	/**
	 * Rows in display order. The same list object is handed to the adapter, so checkbox edits land
	 * here directly. It is null until OpenDialog finds an authority table, and null again after
	 * CloseDialog.
	 */
	private ArrayList<AuthoritySettingItem> m_ArrFunction = null;
	private AuthoritySettingListAdapter m_AuthoritySettingListAdapter = null;

	private boolean m_bIsOpen = false;
	/**
	 * True on phones, where the dialog fills the screen instead of taking its measured size and
	 * being draggable.
	 */
	private boolean m_bIsFullScreen = false;
	/**
	 * Working copy of the rights string with two characters per row: speaker at m_nIndex and
	 * general at m_nIndex+1, each 'T' or 'F'.
	 */
	private StringBuffer m_strRight = null;
	
	public AuthoritySettingDialog(ViewGroup parentView)
	{
		m_ParentView = parentView;
		m_bIsFullScreen = !Utility.isTabletDevice();
	}

	/**
	 * Can be called repeatedly. The dismiss runs only while a dialog exists, and the list and
	 * buffer are cleared on every call. Since the list is shared with the adapter, clearing it
	 * also empties the adapter's rows.
	 */
	public void CloseDialog()
	{
		if (m_PopupDialog != null)
		{
			m_PopupDialog.dismiss();
			m_PopupDialog = null;
			m_bIsOpen = false;
		}

		if (m_ArrFunction != null)
		{
			m_ArrFunction.clear();
			m_ArrFunction = null;
		}
		m_strRight = null;
	}
	
	public boolean IsOpen()
	{
		return m_bIsOpen;
	}
	
	public void OpenDialog() 
	{
		// While a dialog is already shown, a second call keeps that dialog and its unsaved
		// checkbox edits.
		if (m_PopupDialog == null)
		{
			final LayoutInflater inflater = (LayoutInflater)m_ParentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_PopupWindowView = inflater.inflate(R.layout.dialog_authority_setting, m_ParentView, false);
			try
			{
				m_PopupWindowView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				// UNSPECIFIED specs let the layout report its natural size, which later sets the
				// window width and height on tablets.
				int specWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				int specHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				m_PopupWindowView.measure(specWidth, specHeight);
				m_PopupWindowView.layout(0, 0, m_PopupWindowView.getMeasuredWidth(), m_PopupWindowView.getMeasuredHeight());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			if (!m_bIsFullScreen)
			{
				m_DialogLayout = (RelativeLayout) m_PopupWindowView.findViewById(R.id.layout_dialog);
				m_DialogLayout.setBackgroundResource(R.drawable.dialog_border_shadow);
			}

			m_TitleText = (TextView) m_PopupWindowView.findViewById(R.id.popup_title);
			m_TitleText.setText(Utility.getString(R.string.MLMSG_759));
			
			m_FunctionListView = (ListView)m_PopupWindowView.findViewById(R.id.function_list);
			m_FunctionListView.setOnItemClickListener(new MenuClickListener());
			
			Map<String, Authority> authorityTbl = Global.g_AuthorityTbl;
			// Without an authority table, no rows, adapter or rights buffer are created and the
			// list stays empty.
			if (authorityTbl != null)
			{
				Authority authoritySpeaker = authorityTbl.get("Speaker");
				Authority authorityGeneral = authorityTbl.get("General");
				
				m_ArrFunction = new ArrayList<AuthoritySettingItem>();
				
				// Counts the enabled sharing kinds; the share-mode row at index 0 only appears
				// when there is a choice. For example, video and web on gives 2 and adds the row,
				// while video alone gives 1 and skips it.
				int nSharingMaxCount = 0;
				if (StartupParam.m_bUseVideoSharing)
					nSharingMaxCount++;
				if (StartupParam.m_bUseWhiteboardSharing)
					nSharingMaxCount++;
				if (StartupParam.m_bUseWebSharing)
					nSharingMaxCount++;
				if (StartupParam.m_bUseMediaSharing)
					nSharingMaxCount++;
				
				if (nSharingMaxCount > 1) 
				{
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_763), 0, authoritySpeaker.bShareModeChange, authorityGeneral.bShareModeChange);	
					m_ArrFunction.add(item);	
				}
							
				// Indexes rise by 2 per row because each row owns two characters in the rights
				// string.
				if (StartupParam.m_bUseVideoSharing || StartupParam.m_bUseSmallVideo)
				{
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_764), 2, authoritySpeaker.bVideoModeChange, authorityGeneral.bVideoModeChange);		
					m_ArrFunction.add(item);	
				}
				
				// The whiteboard flag gates four rows, at indexes 4, 6, 8 and 10.
				if (StartupParam.m_bUseWhiteboardSharing)
				{
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_765), 4, authoritySpeaker.bDocumentShare, authorityGeneral.bDocumentShare);
					m_ArrFunction.add(item);
				}
				
				if (StartupParam.m_bUseWhiteboardSharing)
				{
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_766), 6, authoritySpeaker.bWhiteboardDraw, authorityGeneral.bWhiteboardDraw);
					m_ArrFunction.add(item);
				}
				
				if (StartupParam.m_bUseWhiteboardSharing)
				{
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_767), 8, authoritySpeaker.bWhiteboardSave, authorityGeneral.bWhiteboardSave);
					m_ArrFunction.add(item);
				}
				
				if (StartupParam.m_bUseWhiteboardSharing)
				{
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_768), 10, authoritySpeaker.bWhiteboardPrint, authorityGeneral.bWhiteboardPrint);
					m_ArrFunction.add(item);
				}
				
				if (StartupParam.m_bUseWebSharing)
				{
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_769), 12, authoritySpeaker.bShareWeb, authorityGeneral.bShareWeb);
					m_ArrFunction.add(item);
				}
				
				if (StartupParam.m_bUseMediaSharing)
				{
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_770), 14, authoritySpeaker.bShareMedia, authorityGeneral.bShareMedia);
					m_ArrFunction.add(item);
				}
					
				// Desktop sharing gates both the row at 16 and the row at 18.
				if (StartupParam.m_bUseDesktopShare)
				{
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_771), 16, authoritySpeaker.bMediaDesktop, authorityGeneral.bMediaDesktop);
					m_ArrFunction.add(item);
				}
				
				if (StartupParam.m_bUseDesktopShare)
				{
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_772), 18, authoritySpeaker.bRemoteControl, authorityGeneral.bRemoteControl);
					m_ArrFunction.add(item);
				}
				
				if (StartupParam.m_bUseRecording)
				{
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_773), 20, authoritySpeaker.bRecord, authorityGeneral.bRecord);
					m_ArrFunction.add(item);
				}
				
				{
					// The row at 22 has no feature check, so it is always listed when the table
					// exists.
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_774), 22, authoritySpeaker.bSendChat, authorityGeneral.bSendChat);
					m_ArrFunction.add(item);
				}
				
				if (StartupParam.m_bUseMessage)
				{
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_775), 24, authoritySpeaker.bSendMessage, authorityGeneral.bSendMessage);
					m_ArrFunction.add(item);
				}
				
				if (StartupParam.m_bUseFileSharing)
				{
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_776), 26, authoritySpeaker.bFileUpload, authorityGeneral.bFileUpload);
					m_ArrFunction.add(item);
				}

				if (StartupParam.m_bUseSIPCall)
				{
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_777), 28, authoritySpeaker.bCallPolycom, authorityGeneral.bCallPolycom);
					m_ArrFunction.add(item);
				}
				
				if (StartupParam.m_bUseIPPBXCall)
				{
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_778), 30, authoritySpeaker.bCallTelephone, authorityGeneral.bCallTelephone);
					m_ArrFunction.add(item);
				}

				// Index 32 uses characters 32 and 33, so this row is written only into a rights
				// string of at least 34 characters.
				if (StartupParam.m_bUsePantilt)
				{
					AuthoritySettingItem item = new AuthoritySettingItem(Utility.getString(R.string.MLMSG_827), 32, authoritySpeaker.bUsePantilt, authorityGeneral.bUsePantilt);
					m_ArrFunction.add(item);
				}
				
				// StringBuffer copies the startup string, so edits here leave
				// Global.g_pStartupParam.rightState unchanged.
				m_strRight = new StringBuffer(Global.g_pStartupParam.rightState);
				
				for (int i=0; i<m_ArrFunction.size(); i++)
				{
					AuthoritySettingItem item = m_ArrFunction.get(i);
					if (item != null)
					{
						// Rows whose pair falls past the end are skipped. With a 32-character
						// string, the row at 32 needs a length above 33 and is left out, while the
						// row at 30 fits. Characters of rows not listed keep their startup values.
						if (m_strRight.length() > item.m_nIndex + 1)
						{
							m_strRight.setCharAt(item.m_nIndex, item.m_bSpeakerAuthority ? 'T' : 'F');
							m_strRight.setCharAt(item.m_nIndex + 1, item.m_bGeneralAuthority ? 'T' : 'F');
						}
					}
				}
				// The adapter receives the same list, not a copy, which is how checkbox changes
				// reach the OK handler.
				m_AuthoritySettingListAdapter = new AuthoritySettingListAdapter(m_ArrFunction);
				m_FunctionListView.setAdapter(m_AuthoritySettingListAdapter);
			}
			
			m_CloseButton = (ImageView)m_PopupWindowView.findViewById(R.id.img_chat_close);
			m_CloseButton.setOnClickListener(m_ButtonListener);
			
			m_TitleIcon = (ImageView) m_PopupWindowView.findViewById(R.id.img_chat_icon);
			m_TitleIcon.setImageResource(R.drawable.menu_07);
			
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
				// On tablets the screen behind is not dimmed, and the window is sized to the
				// measured layout rather than filling the screen.
				m_PopupDialog.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
				LayoutParams param = m_PopupDialog.getWindow().getAttributes(); 
			    param.width = m_PopupWindowView.getMeasuredWidth();    
			    param.height = m_PopupWindowView.getMeasuredHeight();            
			    m_PopupDialog.getWindow().setAttributes(param);
			    
				// Lets the user drag the tablet dialog by moving its window to follow the finger.
				m_PopupWindowView.setOnTouchListener(new OnTouchListener() 
				{    
			        // Touch offset inside the view, taken at ACTION_DOWN and kept for the
			        // following MOVE events.
			        private int dx, dy;    
			        @SuppressLint({ "ClickableViewAccessibility", "RtlHardcoded" })    
			        @Override    
			        public boolean onTouch(View v, MotionEvent event) {     
			            switch (event.getAction()) {    
			            case MotionEvent.ACTION_DOWN:    
			                dx = (int)event.getX();
			                dy = (int)event.getY();    
			                break;    
			            case MotionEvent.ACTION_MOVE:    
			                int x = (int)event.getRawX();    
			                int y = (int)event.getRawY();    
			                // The window corner is the finger's screen position minus the grab
			                // offset. For example, grabbed at (30, 10) and moved to (400, 300),
			                // the window goes to (370, 290).
			                int left = x - dx;    
			                int top = y - dy;    
	    
			                WindowManager.LayoutParams lp = m_PopupDialog.getWindow().getAttributes();    
			                // LEFT|TOP makes x and y offsets from the screen's top-left corner
			                // rather than from its centre.
			                lp.gravity = Gravity.LEFT | Gravity.TOP;    
			                lp.x = left;    
			                lp.y = top;    	
			                m_PopupDialog.getWindow().setAttributes(lp);	
			        		
			                break;    
			            }
			            // Consuming every event keeps the MOVE events arriving after DOWN.
			            return true;    
			        }    
			    });
			}
			else
			{
				m_PopupDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			}
			// Not cancelable, so the popup closes through its buttons or the back key handled
			// below.
			m_PopupDialog.setCancelable(false);
			m_PopupDialog.show();
			m_bIsOpen = true;
			
			// Routes any cancel through CloseDialog so the fields are reset together with the
			// dismiss.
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
			    	// Volume keys are always consumed. Only ACTION_DOWN is forwarded, so one press
			    	// changes the volume once rather than on both down and up.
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
			    		// Back on key down closes through CloseDialog, which discards unsaved
			    		// edits, then falls through to return false.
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
			
			// While the dialog has focus, hardware volume keys adjust the stream the app plays on.
			m_PopupDialog.setVolumeControlStream(Global.g_nOutputStreamType);
			
			// Localised header and button captions are filled in after the dialog is shown.
			Utility.TextView_SetText(m_PopupWindowView, R.id.title_function, R.string.MLMSG_760);
			Utility.TextView_SetText(m_PopupWindowView, R.id.title_authority_speaker, R.string.MLMSG_761);
			Utility.TextView_SetText(m_PopupWindowView, R.id.title_authority_participant, R.string.MLMSG_762);
			Utility.Button_SetText(m_PopupWindowView, R.id.btn_ok, R.string.MLMSG_OK);
			Utility.Button_SetText(m_PopupWindowView, R.id.btn_cancel, R.string.MLMSG_CANCEL);
		}
		
	}
	
	/******************************popup event listener******************************/	
    private OnClickListener m_ButtonListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Copies the checkbox state into the rights buffer again, since edits only changed the
			// items. Without an authority table there are no rows and nothing is sent.
			if (v == m_OKButton)
			{
				for (int i=0; m_ArrFunction != null && i<m_ArrFunction.size(); i++)
				{
					AuthoritySettingItem item = m_ArrFunction.get(i);
					if (item != null && m_strRight.length() > item.m_nIndex + 1)
					{
						m_strRight.setCharAt(item.m_nIndex, item.m_bSpeakerAuthority ? 'T' : 'F');
						m_strRight.setCharAt(item.m_nIndex + 1, item.m_bGeneralAuthority ? 'T' : 'F');
					}
				}
				if (Global.g_pVOManager != null && m_strRight != null)
				{
					// The rights string is sent only at 32 or 34 characters; any other length
					// sends nothing, and the dialog still closes.
					if (m_strRight.length() == 32 || m_strRight.length() == 34)
						Global.g_pVOManager.Send_CCRS(m_strRight.toString());
				}
				CloseDialog();
			}
			else if (v == m_CancelButton)
			{
				// Cancel and the close icon discard edits: CloseDialog clears the rows and buffer
				// without sending anything.
				CloseDialog();
			}
			else if (v == m_CloseButton)
			{
				CloseDialog();
			}
		}
	};
	
	/******************************List Item Listenters******************************/

	private class MenuClickListener implements OnItemClickListener 
	{

		/**
		 * Row taps do nothing; values change only through the checkboxes inside each row.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
		}

	}

}
