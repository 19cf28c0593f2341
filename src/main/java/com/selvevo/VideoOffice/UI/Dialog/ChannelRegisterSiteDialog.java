/*
 * Shows a popup that collects a channel name and a web address together and returns both through a
 * one-shot listener once they pass checks. OpenDialog builds the view tree, measures it, sizes a
 * platform Dialog to that measurement and wires buttons and keys. OK requires a non-empty name
 * first, then an address that is non-empty and matches Patterns.WEB_URL, showing one toast for the
 * first failed check and keeping the popup open. Cancel and the close icon dismiss first and
 * report afterwards. The listener is cleared after its first callback, and CloseDialog drops the
 * Dialog so the next open inflates fresh views.
 */
package com.selvevo.VideoOffice.UI.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.StartupParam;
import com.selvevo.VideoOffice.VideoOfficeActivity;
import com.selvevo.VideoOffice_3_6.R;

/**
 * No Dialog exists until OpenDialog runs; after CloseDialog both the Dialog and its views are
 * rebuilt on the next open, so typed values are not kept.
 */
public class ChannelRegisterSiteDialog {
    /**
     * The OK callback receives the name and the address in that order; each listener is used for
     * one result at most, and back-key or platform-cancel closes reach neither method.
     */
    public interface OnSiteResultListener {
        void onOK(String szName, String szAddress);

        void onCancel();
    }

    /**
     * Overwritten by every OpenDialog call and set to null after its first callback.
     */
    private OnSiteResultListener m_Listener = null;
    private Dialog m_PopupDialog = null;
    private View m_PopupWindowView = null;
    private View m_ParentView = null;
    private ImageView m_CloseButton = null;
    private TextView m_TitleText = null;
    private Button m_OKButton = null;
    private EditText m_ChannelNameEditText = null;
    private EditText m_AddressEditText = null;
    private Button m_CancelButton = null;
    /**
     * Set true right after show() and false only inside CloseDialog.
     */
    private boolean m_bIsOpen = false;
    /**
     * Only assigned at its declaration, so the window always uses the measured content size below.
     */
    private boolean m_bIsFullScreen = false;

    /**
     * The parent view is used only for its Context, both for the inflater and the Dialog.
     */
    public ChannelRegisterSiteDialog(View parent) {
        m_ParentView = parent;
    }

    /**
     * Shared by the close icon and both buttons; the clicked view is matched by reference against
     * the stored fields.
     */
    private View.OnClickListener m_ButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == m_OKButton) {
                OnOK();
            } else if (v == m_CancelButton || v == m_CloseButton) {
                // Dismissal happens before the cancel callback, so the listener observes IsOpen
                // already false.
                CloseDialog();
                OnCancel();
            }
        }
    };

    private void OnCancel() {
        if (m_Listener != null) {
            m_Listener.onCancel();
            // Clearing the field stops a second click from reporting again.
            m_Listener = null;
        }
    }

    /**
     * A field that was never bound leaves its value as an empty string, which then fails the
     * checks below.
     */
    private void OnOK() {
        String szName = "";
        String szAddress = "";
        if (m_ChannelNameEditText != null) {
            szName = m_ChannelNameEditText.getText().toString();
        }
        if (m_AddressEditText != null) {
            szAddress = m_AddressEditText.getText().toString();
        }
        // The name is checked first, so each press shows one toast: with both fields empty the
        // user sees only the name message.
        if (szName == null || szName.isEmpty()) {
            VideoOfficeActivity mainActivity = Global.getMainActivity();
            mainActivity.toastMsg(Utility.getString(R.string.channel_err_msg_channel_name), Toast.LENGTH_LONG, false);
        }
        else if (szAddress == null || szAddress.isEmpty() || !isValidUrl(szAddress)) {
            VideoOfficeActivity mainActivity = Global.getMainActivity();
            mainActivity.toastMsg(Utility.getString(R.string.channel_err_msg_channel_url), Toast.LENGTH_LONG, false);
        }
        else {
            if (m_Listener != null) {
                // Both values reach the listener before the popup is dismissed.
                m_Listener.onOK(szName, szAddress);
                m_Listener = null;
            }
            CloseDialog();
        }
    }

    /**
     * Repeat calls are no-ops once the Dialog is null, which lets OK, the cancel listener and the
     * back key all use it.
     */
    public void CloseDialog() {
        if (m_PopupDialog != null) {
            m_PopupDialog.dismiss();
            m_PopupDialog = null;
            m_bIsOpen = false;
        }
    }

    public boolean IsOpen() {
        return m_bIsOpen;
    }

    @SuppressLint("InflateParams")
    public void OpenDialog(final OnSiteResultListener listener) {
        // Assigned ahead of the null check, so a call while showing replaces the listener without
        // rebuilding the popup.
        m_Listener = listener;
        if (m_PopupDialog == null) {
            LayoutInflater inflater = (LayoutInflater)m_ParentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            m_PopupWindowView = inflater.inflate(R.layout.dialog_channel_register_site, null, false);

            try {
                m_PopupWindowView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
                // Measuring with UNSPECIFIED lets the content report its natural size, which later
                // sets the window's width and height.
                m_PopupWindowView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                m_PopupWindowView.layout(0, 0, m_PopupWindowView.getMeasuredWidth(), m_PopupWindowView.getMeasuredHeight());
            } catch (Exception e) {
                // Errors are logged only; the measured size may then be zero and is applied to the
                // window anyway.
                e.printStackTrace();
            }
            m_TitleText = (TextView)m_PopupWindowView.findViewById(R.id.popup_title);
            m_TitleText.setText(Utility.getString(R.string.channel_register));

            m_CloseButton = (ImageView)m_PopupWindowView.findViewById(R.id.img_chat_close);
            m_CloseButton.setOnClickListener(m_ButtonListener);

            m_OKButton = (Button)m_PopupWindowView.findViewById(R.id.btn_ok);
            m_OKButton.setOnClickListener(m_ButtonListener);

            m_CancelButton = (Button)m_PopupWindowView.findViewById(R.id.btn_cancel);
            m_CancelButton.setOnClickListener(m_ButtonListener);

            m_ChannelNameEditText = (EditText)m_PopupWindowView.findViewById(R.id.edit_channel_name);
            // Debug mode prefills both fields with sample values.
            if (StartupParam.m_bDebugMode) {
                m_ChannelNameEditText.setText("디버그 채널");
            }

            m_AddressEditText = (EditText)m_PopupWindowView.findViewById(R.id.edit_channel_url);
            if (StartupParam.m_bDebugMode) {
                m_AddressEditText.setText("http://test.example/VO/linkage/demo_680.asp");
            }

            m_PopupDialog = new Dialog(m_ParentView.getContext());
            m_PopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_PopupDialog.setContentView(m_PopupWindowView);
            m_PopupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            m_PopupDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (!m_bIsFullScreen) {
                WindowManager.LayoutParams param = m_PopupDialog.getWindow().getAttributes();
                // The window is set to the content's measured pixel width and height.
                param.width = m_PopupWindowView.getMeasuredWidth();
                param.height = m_PopupWindowView.getMeasuredHeight();
                m_PopupDialog.getWindow().setAttributes(param);
            } else {
                m_PopupDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            m_PopupDialog.show();
            m_bIsOpen = true;

            // A platform cancel dismisses through CloseDialog so the stored Dialog and open flag
            // stay consistent; no result callback fires.
            m_PopupDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    CloseDialog();
                }
            });

            m_PopupDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    // 볼륨 이벤트 Skip
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        if (Global.g_pAudioDeviceManager != null) {
                            // 볼륨값 변경 처리
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                Global.g_pAudioDeviceManager.onKeyVolume(keyCode, event);
                            }
                        }
                        // Volume keys are consumed for both actions, but only ACTION_DOWN is
                        // forwarded, and only when the audio manager exists.
                        return true;
                    }
                    // 종료 이벤트 처리
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // Back closes without a result callback; returning false leaves the
                            // event to the Dialog's default handling.
                            CloseDialog();
                        }
                    }
                    return false;
                }
            });
            m_PopupDialog.setVolumeControlStream(Global.g_nOutputStreamType);

            // UI 텍스트 다국어 처리
            Utility.TextView_SetText(m_PopupWindowView, R.id.text_channel_name, R.string.channel_name);
            // Each label and its edit hint share one localized string.
            Utility.EditText_SetHint(m_PopupWindowView, R.id.edit_channel_name, R.string.channel_name);
            Utility.TextView_SetText(m_PopupWindowView, R.id.text_channel_url, R.string.channel_url);
            Utility.EditText_SetHint(m_PopupWindowView, R.id.edit_channel_url, R.string.channel_url);
        }
    }

    public boolean isValidUrl(String url) {
        try {
            // The whole string must fit the pattern; a null argument throws inside the try, so the
            // result is false.
            return Patterns.WEB_URL.matcher(url).matches();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
