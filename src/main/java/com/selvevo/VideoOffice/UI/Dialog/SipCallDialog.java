/*
 * Shows a popup holding a WebView that loads a device list page, and turns a tapped
 * "address_info:" link into a call to Send_CSIP_CONNECT on the global manager. The constructor
 * builds the page URL once from the global startup parameters. OpenDialog inflates the layout,
 * sets up the WebView and the window, and shows them. CloseDialog dismisses the dialog and clears
 * the reference, so the next OpenDialog builds everything again. On phones the window fills the
 * screen; on tablets it is sized to its measured content and can be dragged. The inner
 * WebViewClient shows a wait message on the first page start of each opening, hides it when a page
 * finishes, and closes the dialog once an address has been sent.
 */
package com.selvevo.VideoOffice.UI.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice_3_6.R;

import java.net.URLEncoder;

public class SipCallDialog extends DialogBase {

    /************************************************************************
     ** Private Field																									**
     *************************************************************************/ 
    private RelativeLayout	m_DialogLayout = null;
	
    private ImageView 		m_CloseButton		= null; //Close Btn
    private ImageView		m_TitleIcon			= null; //Dialog Title
    private TextView		m_TitleText			= null; //Dialog Title

    private ViewGroup		m_ParentView		= null;
    private WebView			m_WebView			= null;
    /**
     * Stays null when either startup parameter is missing or encoding throws; OpenDialog then
     * skips loadUrl and the WebView stays blank.
     */
    private String			m_strURL			= null;
    /**
     * Set back to true by each OpenDialog and cleared by the first onPageStarted, so the wait
     * message appears once per opening and not on every later navigation.
     */
    private boolean			m_bIsFirstConnect	= true; 

    /**
     * Tracks whether m_PopupDialog is non-null: set true right after show() and false in
     * CloseDialog.
     */
    private boolean	m_bIsOpen		= false;
    /**
     * Fixed once in the constructor; true on non-tablet devices, where the dialog takes the whole
     * screen instead of a sized, draggable window.
     */
    private boolean m_bIsFullScreen	= false;
	
    /**
     * Compares view identity, so only clicks on the close image dismiss the dialog.
     */
    private View.OnClickListener m_CloseButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == m_CloseButton) {
                CloseDialog();
            }
        }
    };

    public SipCallDialog(ViewGroup parent) {
        m_ParentView = parent;
        m_bIsFullScreen = !Utility.isTabletDevice();

        // The URL needs both the list address and the web ID; without either, no URL is built.
        if (Global.g_pStartupParam.sIPDeviceListURL != null 
            && Global.g_pStartupParam.webID != null) {

            try {

                String strTemp;
                // Version 5 and later sends the web ID Base64-encoded under EncodedUserID, with an
                // optional language tag; older versions send the raw ID under userid.
                if(Global.g_nProductVersion >= 5){
                    String strLangID = null;

                    // A null langID, or a value not listed below (for example "6" or "8"), leaves
                    // strLangID null, so the Use_Language parameter is left out.
                    if(Global.g_pStartupParam.langID != null){
                        if(Global.g_pStartupParam.langID.equals("1")){	// KOREAN
                            strLangID = "KOR";
                        } else if(Global.g_pStartupParam.langID.equals("2")){	// ENGLISH(US)
                            strLangID = "ENG";
						} else if(Global.g_pStartupParam.langID.equals("3")){	//Japan
                            strLangID = "JPN";
						} else if(Global.g_pStartupParam.langID.equals("4")){	// China
                            strLangID = "CHN";
						} else if(Global.g_pStartupParam.langID.equals("5")){	// Taiwan
                            strLangID = "TWN";
						} else if(Global.g_pStartupParam.langID.equals("7")){	// Thai
                            strLangID = "THA";
						}else if(Global.g_pStartupParam.langID.equals("9")){ // Vietnam
                            strLangID = "VNM";
                        }
					}

                    if(strLangID != null){
                        // Example: langID "2" gives "<list
                        // URL>?Use_Language=ENG&EncodedUserID=<ID>", where <ID> is the Base64 of
                        // webID, URL-encoded so that '+', '/' and '=' survive as a query value.
                        strTemp =  String.format("%s?Use_Language=%s&EncodedUserID=%s",
                            Global.g_pStartupParam.sIPDeviceListURL,
                            strLangID,
                            URLEncoder.encode(Utility.base64Encoding(Global.g_pStartupParam.webID), "utf-8"));
                    }else{
                        strTemp =  String.format("%s?EncodedUserID=%s",
                            Global.g_pStartupParam.sIPDeviceListURL,
                            URLEncoder.encode(Utility.base64Encoding(Global.g_pStartupParam.webID), "utf-8"));
                    }
                }else{
                    strTemp =  String.format("%s?userid=%s",
                        Global.g_pStartupParam.sIPDeviceListURL,
                        URLEncoder.encode(Global.g_pStartupParam.webID, "utf-8"));
                }

                m_strURL = strTemp;

            } catch (Exception e) {
                // Any failure while encoding leaves m_strURL unassigned (null), and the dialog
                // still opens.
                e.printStackTrace();
            }

        }

    }	


    /************************************************************************
     ** CloseDialog																													**
     *************************************************************************/ 
    public void CloseDialog() {
        // The null check makes repeated calls harmless. The back key and a tapped address link can
        // both reach this method.
        if(m_PopupDialog != null) {
            m_PopupDialog.dismiss(); 
            // Clearing the reference is what lets the next OpenDialog rebuild the view and window
            // instead of returning early.
            m_PopupDialog = null;	
            m_bIsOpen = false;
        }  
    }

    public boolean IsOpen() {
        return m_bIsOpen;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void OpenDialog() {

        // While a dialog exists this method does nothing, so calling it twice does not stack
        // windows.
        if (m_PopupDialog == null) {
            m_bIsFirstConnect = true;

            LayoutInflater inflater = (LayoutInflater)m_ParentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            m_PopupWindowView = inflater.inflate(R.layout.dialog_sip_call, m_ParentView, false);

            try{
                m_PopupWindowView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));

                // An UNSPECIFIED measure lets the content report its natural size. That size later
                // becomes the window width and height on tablets.
                int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                m_PopupWindowView.measure(measureSpec, measureSpec);

                m_PopupWindowView.layout(0, 0, m_PopupWindowView.getMeasuredWidth(), m_PopupWindowView.getMeasuredHeight());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (m_bIsFullScreen == false) {

                m_DialogLayout  = (RelativeLayout)	    m_PopupWindowView.findViewById (R.id.layout_dialog);
                // Only the windowed tablet form gets the shadowed border background.
                m_DialogLayout.setBackgroundResource (R.drawable.dialog_border_shadow);
            }

            m_TitleText 	= (TextView) m_PopupWindowView.findViewById (R.id.popup_title); 
            m_TitleText.setText(Utility.getString(R.string.menu_sip_call));

            m_CloseButton	= (ImageView)			    (m_PopupWindowView.findViewById (R.id.img_chat_close));
            m_CloseButton.setOnClickListener(m_CloseButtonListener);

            m_WebView		= (WebView) m_PopupWindowView.findViewById (R.id.webview);
            if(m_WebView != null) {
                if (m_strURL != null) {
                    // The URL is loaded only when the constructor managed to build it.
                    m_WebView.loadUrl(m_strURL);
                }
                // This client intercepts address_info links and drives the wait message; without
                // it, those links would be handled as ordinary navigation.
                m_WebView.setWebViewClient(new WebViewClientImpl());

                //WebView 설정을 담당하는 WebSettings
                WebSettings settings = m_WebView.getSettings();

                // 무조건 JavaScript를 가동한다.
                settings.setJavaScriptEnabled(true);
                // Together with setSupportMultipleWindows below, this lets page script ask to open
                // new windows.
                settings.setJavaScriptCanOpenWindowsAutomatically(true);

                // Zoom Control
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);  

                // Window Open
                settings.setSupportMultipleWindows(true);

                // Zoom
                settings.setSupportZoom(true);
                settings.setBlockNetworkImage(false);
                settings.setLoadsImagesAutomatically(true);
                // The list page is fetched from the network on every opening instead of from
                // cache.
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            }

            m_TitleIcon		= (ImageView)				m_PopupWindowView.findViewById (R.id.img_chat_icon);
            m_TitleIcon.setImageResource(R.drawable.menu_09);

            m_PopupDialog = new Dialog(m_ParentView.getContext()) ;
            m_PopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_PopupDialog.setContentView(m_PopupWindowView);
            m_PopupDialog.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));
            // FLAG_FULLSCREEN is applied in both modes, hiding the status bar while the dialog is
            // focused.
            m_PopupDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (m_bIsFullScreen == false) {	
                m_PopupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // FLAG_NOT_TOUCH_MODAL passes touches outside the tablet popup to the windows
                // behind it, so the rest of the screen stays usable.
                m_PopupDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

                WindowManager.LayoutParams layout = m_PopupDialog.getWindow().getAttributes();
                // Uses the size from the measure pass above, so the window wraps the inflated
                // layout.
                layout.width 	= m_PopupWindowView.getMeasuredWidth();
                layout.height 	= m_PopupWindowView.getMeasuredHeight();

                m_PopupDialog.getWindow().setAttributes(layout);

                // Drag handling: dx/dy store where inside the view the finger went down, and each
                // move places the window's top-left at the raw screen point minus that offset.
                // Example: press at (30,10) in the view, finger at raw (400,300) puts the window
                // at (370,290).
                m_PopupWindowView.setOnTouchListener(new View.OnTouchListener() {
                    private int dx = 0;
                    private int dy = 0;

                    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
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
                                // LEFT|TOP gravity makes lp.x and lp.y absolute offsets from the
                                // screen's top-left corner instead of offsets from the centre.
                                lp.gravity = Gravity.LEFT | Gravity.TOP;
                                lp.x = x;
                                lp.y = y;

                                m_PopupDialog.getWindow().setAttributes(lp);
                        }

                        // Every touch on the root view is consumed, including those not handled
                        // above.
                        return true;
                    }
                });
            } else {
                m_PopupDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }

            // Not cancelable, so the back key does not cancel the dialog on its own; the key
            // listener below closes it instead.
            m_PopupDialog.setCancelable(false);
            m_PopupDialog.show();
            m_bIsOpen = true;

            m_PopupDialog.setOnCancelListener(new 	DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }});

            m_PopupDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @         Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Volume keys are forwarded to the audio device manager on key-down only, and
                    // both down and up events are consumed.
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
        }
    }

    /**
     * Hooks WebView callbacks to show and hide the global wait message and to catch address_info
     * links in both resource requests and navigations.
     */
    private class WebViewClientImpl extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs on every finished page, so the wait message disappears even when it was not
            // shown for this page.
            Global.g_pProgressManager.hideWaitDialog(false);

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Logs every resource URL at error level.
            VOALogger.error("WebViewClientImpl", "shouldInterceptRequest", String.format("url: %s", url));
            
            // Example: "…/address_info:abc" gives idx at the marker, and idx + 13 (the length of
            // "address_info:") starts the substring at "abc". Everything after the first marker is
            // taken, including any query text.
            if(url != null && url.contains("address_info:")) {
                int idx = url.indexOf("address_info:");
                if (idx >= 0) {
                    int keyOffset = 13;
                    // Substring never returns null; when the URL ends right at the marker, the
                    // address is empty and is still sent.
                    String address = url.substring(idx + keyOffset, url.length());
                    if (address != null) {
                        
                        VOALogger.error("WebViewClientImpl", "shouldInterceptRequest", String.format("%s", address));
                        if (Global.g_pVOManager != null)
                            Global.g_pVOManager.Send_CSIP_CONNECT(address);
                        // This hook runs on a WebView thread; the dialog closes on the UI thread.
                        Global.getMainActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                CloseDialog();
                            }
                        });
                    }
                }
            }

            // The request itself still goes to default handling; this hook only reads it.
            return super.shouldInterceptRequest(view, url);
            
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Loading 창 표시
            if(m_bIsFirstConnect) {
                // Shown only for the first page start after OpenDialog, and the flag is cleared
                // right after.
                Global.g_pProgressManager.showWaitDialog(R.string.msg_server_connect_wait, 5000, true);

                m_bIsFirstConnect = false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Same marker parsing as shouldInterceptRequest. This callback runs on the UI thread,
            // so CloseDialog is called directly below.
            VOALogger.error("WebViewClientImpl", "shouldOverrideUrlLoading", String.format("%s", url));

            if(url != null && url.contains("address_info:")) {
                int idx = url.indexOf("address_info:");
                if (idx >= 0) {
                    int keyOffset = 13;
                    String address = url.substring(idx + keyOffset, url.length());
                    if (address != null) {
                        
                        VOALogger.error("WebViewClientImpl", "shouldInterceptRequest", String.format("%s", address));
                        if (Global.g_pVOManager != null)
                            Global.g_pVOManager.Send_CSIP_CONNECT(address);
                        CloseDialog();
                        // Returning true stops the WebView from navigating to the marker URL.
                        return true;
                    }
                }
            }

            // URLs without the marker get the default behaviour, so the WebView loads them itself.
            return super.shouldOverrideUrlLoading(view, url);
            
            
        }
    }

}
