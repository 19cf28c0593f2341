/*
 * Shows a popup that lists participants from the channel info list of the global video main
 * object, with the participant count in its header. OpenDialog builds the view and window once per
 * opening, using the same tablet and phone rules as the other dialogs: a sized, draggable window
 * or a full-screen one. It then posts to m_hRefreshUI to write the count. Other code can post to
 * m_hRefreshUserInfo to reload the list from the global and redraw it, or to m_hRefreshUI to
 * rewrite only the count. The OK button, the close image and the back key all end in CloseDialog,
 * which drops the dialog so the next opening rebuilds it.
 */
package com.selvevo.VideoOffice.UI.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.UI.ChannelInfo;
import com.selvevo.VideoOffice_3_6.R;

import java.util.ArrayList;

public class UserInfoDialog extends DialogBase {

    /************************************************************************
     ** Private Field																									**
     *************************************************************************/ 
    private RelativeLayout	m_DialogLayout = null;
	
    private ImageView 		m_CloseButton		= null; //Close Btn
    private ImageView	 	m_TitleIcon			= null; //Dialog Title
    private TextView	 	m_TitleText			= null; //Dialog Title
    private TextView	 	m_TitleUser			= null; //User
    private ViewGroup		m_ParentView		= null;
    private ListView		m_UserListView		= null;
    private Button			m_OKButton			= null;

    /**
     * Filled in OpenDialog and handed to the adapter; the refresh handler updates this list in
     * place and then notifies the adapter.
     */
    private ArrayList<ChannelInfo> m_ArrChannelInfo = null;
    private UserInfoListAdapter m_UserListAdapter = null;
	
    private boolean	m_bIsOpen		= false;
    /**
     * Fixed in the constructor: true on non-tablet devices, where the dialog fills the screen.
     */
    private boolean m_bIsFullScreen	= false;
	
    public UserInfoDialog(ViewGroup parent) {
        m_ParentView = parent;
        m_bIsFullScreen = !Utility.isTabletDevice();	
    }	

    /************************************************************************
     ** CloseDialog																													**
     *************************************************************************/ 
    public void CloseDialog() {
        // The null check makes repeated closes from the buttons, the back key or the cancel
        // listener harmless, and clearing the reference lets OpenDialog rebuild.
        if(m_PopupDialog != null) {
            m_PopupDialog.dismiss(); 
            m_PopupDialog = null;	
            m_bIsOpen = false;

        }  
    }

    public boolean IsOpen() {
        return m_bIsOpen;
    }



    public void OnMenuButtonCliecked(int nPos) {
        ChannelInfo uInfo = m_ArrChannelInfo.get(nPos);
    }

    private class MenuClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    }

    public void OpenDialog() {

        // While a dialog exists this does nothing, so a second call does not open another window.
        if (m_PopupDialog == null) {

            LayoutInflater inflater = (LayoutInflater)m_ParentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            m_PopupWindowView = inflater.inflate(R.layout.dialog_userinfo, m_ParentView, false);

            try{
                m_PopupWindowView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));

                // An UNSPECIFIED measure gives the layout's natural size, which becomes the tablet
                // window size below.
                int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                m_PopupWindowView.measure(measureSpec, measureSpec);

                m_PopupWindowView.layout(0, 0, m_PopupWindowView.getMeasuredWidth(), m_PopupWindowView.getMeasuredHeight());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (m_bIsFullScreen == false) {

                m_DialogLayout  = (RelativeLayout)	    m_PopupWindowView.findViewById (R.id.layout_dialog);
                m_DialogLayout.setBackgroundResource (R.drawable.dialog_border_shadow);
            }

            m_TitleText 	= (TextView) m_PopupWindowView.findViewById (R.id.popup_title); 
            m_TitleText.setText(Utility.getString(R.string.dialog_title_user_info));

            m_UserListView	= (ListView)				m_PopupWindowView.findViewById (R.id.user_info_list);
            m_UserListView.setOnItemClickListener(new MenuClickListener());

            // The list is read from the global when the dialog opens and is shared with the
            // adapter built on the next line.
            m_ArrChannelInfo = Global.g_pVideoMain.GetChannelInfoArrayList();
            m_UserListAdapter = new UserInfoListAdapter(this, m_ArrChannelInfo);

            m_UserListView.setAdapter(m_UserListAdapter);

            m_CloseButton	= (ImageView)			    (m_PopupWindowView.findViewById (R.id.img_chat_close));
            m_CloseButton.setOnClickListener(m_ButtonListener);

            m_TitleIcon		= (ImageView)				m_PopupWindowView.findViewById (R.id.img_chat_icon);
            m_TitleIcon.setImageResource(R.drawable.menu_01);

            m_TitleUser 	= (TextView) m_PopupWindowView.findViewById (R.id.title_user);

            m_OKButton =  (Button)	 (m_PopupWindowView.findViewById (R.id.btn_ok));
            m_OKButton.setOnClickListener(m_ButtonListener);


            m_PopupDialog = new Dialog(m_ParentView.getContext()) ;
            m_PopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_PopupDialog.setContentView(m_PopupWindowView);
            m_PopupDialog.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));
            m_PopupDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Tablet path: no dim behind, window sized to the measured layout, and dragging by the
            // root view.
            if (m_bIsFullScreen == false) {

                m_PopupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                WindowManager.LayoutParams layout = m_PopupDialog.getWindow().getAttributes();
                layout.width 	= m_PopupWindowView.getMeasuredWidth();
                layout.height 	= m_PopupWindowView.getMeasuredHeight();

                m_PopupDialog.getWindow().setAttributes(layout);

                // Drag keeps the grab point under the finger: for example, a press at (20,5) in
                // the view and a finger at raw (300,200) puts the window's top-left at (280,195).
                m_PopupWindowView.setOnTouchListener(new View.OnTouchListener() {
                    private int dx = 0;
                    private int dy = 0;

                    @SuppressLint({"RtlHardcoded", "ClickableViewAccessibility"})
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                dx = (int) event.getX();
                                dy = (int) event.getY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                int x = (int) event.getRawX() - dx;
                                int y = (int) event.getRawY() - dy;

                                WindowManager.LayoutParams lp = m_PopupDialog.getWindow().getAttributes();
                                lp.gravity = Gravity.LEFT | Gravity.TOP;
                                lp.x = x;
                                lp.y = y;

                                m_PopupDialog.getWindow().setAttributes(lp);
                        }

                        // All touches on the root view are consumed.
                        return true;
                    }
                });
            } else {
                m_PopupDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }

            // Not cancelable, so the back key is handled by the key listener below rather than by
            // cancel.
            m_PopupDialog.setCancelable(false);
            m_PopupDialog.show();
            m_bIsOpen = true;

            m_PopupDialog.setOnCancelListener(new 	DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Sends any cancel through CloseDialog so the dialog reference and m_bIsOpen
                    // are reset.
                    CloseDialog();
                }});

            m_PopupDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @         Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Volume keys go to the audio device manager on key-down only, and both down
                    // and up events are consumed.
                    if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                        keyCode == KeyEvent.KEYCODE_VOLUME_UP){
                        if(Global.g_pAudioDeviceManager != null){
                            if(event.getAction() == KeyEvent.ACTION_DOWN){
                                Global.g_pAudioDeviceManager.onKeyVolume(keyCode, event);
                            }
                        }
                        return true; // 상위 레이어에서 받지 않도록
                    } else if(event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                        CloseDialog();
                    }


                    return false;
                }
            });

            // While the dialog has focus, the hardware volume keys adjust the global output stream
            // type.
            m_PopupDialog.setVolumeControlStream(Global.g_nOutputStreamType);

            // Labels are set after show(); the title_user text set here is then replaced with the
            // counted form by the message sent below.
            Utility.TextView_SetText(m_PopupWindowView, R.id.title_user, R.string.participant_list);
            Utility.TextView_SetText(m_PopupWindowView, R.id.title_authority, R.string.right);
            Utility.TextView_SetText(m_PopupWindowView, R.id.title_username, R.string.name_position);
            Utility.Button_SetText(m_PopupWindowView, R.id.btn_ok, R.string.MLMSG_OK);

            // The count is written on a later turn of the handler's looper, after the dialog is
            // shown.
            m_hRefreshUI.sendEmptyMessage(0);
        }
    }

    /**
     * Created when the dialog object is built, so it runs on the looper of the constructing
     * thread. Posting any message reloads the list and the count.
     */
    public Handler m_hRefreshUserInfo = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // The list view exists only after OpenDialog has run once; before that, messages are
            // ignored.
            if(m_UserListView != null){
                m_ArrChannelInfo.clear();
                // Clearing and refilling the same list object keeps the adapter's list up to date,
                // and notifyDataSetChanged then redraws the rows.
                m_ArrChannelInfo.addAll(Global.g_pVideoMain.GetChannelInfoArrayList());
                m_UserListAdapter.notifyDataSetChanged();

                if(m_TitleUser != null){
                    // Example: three entries give "<participant_list text> (3)".
                    m_TitleUser.setText(String.format("%s (%d)", Utility.getString(R.string.participant_list), m_ArrChannelInfo.size()));
                }

            }
            return true;
        }
    });


    public Handler m_hRefreshUI = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // m_TitleUser is set in the same OpenDialog pass that fills m_ArrChannelInfo, so the
            // list is non-null whenever this check passes.
            if(m_TitleUser != null){
                m_TitleUser.setText(String.format("%s (%d)", Utility.getString(R.string.participant_list), m_ArrChannelInfo.size()));
            }

            return true;
        }
    });
	
    /**
     * Shared by the OK button and the close image; both simply close the dialog.
     */
    private View.OnClickListener m_ButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == m_OKButton) {
                CloseDialog();
            } else if (v == m_CloseButton) {
                CloseDialog();
            }
        }
    };

}
