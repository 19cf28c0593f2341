/*
 * Shows a full-screen web login page in a dialog and turns the page's navigation to the app's own
 * URI scheme into a client start. OpenDialog inflates the layout, configures the WebView and
 * installs the two clients, but only while no dialog exists. Navigations pass through
 * WebViewClientImpl: a scheme link is placed on the main activity's intent, parsed through
 * Global.g_pStartupParam, and checked against the installed version before the client is started,
 * an update is offered, or an error is shown. CloseDialog tears down the dialog, and every path
 * that closes it also clears Global.g_pVideoOfficeWebLogin.
 */
package com.selvevo.VideoOffice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevo.VideoOffice.Common.UI.SmoothProgressBar;
import com.selvevo.VideoOffice.Common.UpdateApp;
import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice_3_6.R;

public class VideoOfficeWebLogin {

    /**
     * Non-null exactly between OpenDialog and CloseDialog; it is the guard that stops OpenDialog
     * from building a second dialog.
     */
    private Dialog m_PopupDialog = null;
    private View m_PopupWindowView = null;
    private View m_ParentView = null;
    private TextView m_TitleText = null;
    private ImageView m_CloseButton = null;
    private SmoothProgressBar m_ProgressBar = null;
    private WebView m_WebView = null;
    private boolean m_bIsOpen = false;

    /**
     * Only the view is stored; its context later supplies the layout inflater and the dialog, and
     * nothing is built until OpenDialog.
     */
    public VideoOfficeWebLogin(View ParentView) {
        m_ParentView = ParentView;
    }

    /**
     * Each step checks for null, so a second call does nothing harmful; the chrome client is
     * detached first so page scripts no longer reach it.
     */
    public void CloseDialog() {
        if (m_WebView != null) {
            m_WebView.setWebChromeClient( null );
        }
        if( m_ProgressBar != null ) {
            m_ProgressBar.progressiveStop();
            m_ProgressBar = null;
        }
        if( m_PopupDialog != null ) {
            m_PopupDialog.dismiss();
            m_PopupDialog = null;
            m_bIsOpen = false;
        }
    }

    public boolean IsOpen() {
        return m_bIsOpen;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void OpenDialog(String title, String url) {
        // While a dialog is open, the call does nothing and its title and url are ignored.
        if( m_PopupDialog == null ) {
            LayoutInflater layoutInflater = (LayoutInflater) m_ParentView.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE  );
            m_PopupWindowView = layoutInflater.inflate( R.layout.dialog_web_login, null, false );

            m_TitleText = (TextView)m_PopupWindowView.findViewById( R.id.popup_title );
            m_TitleText.setText( title );

            m_ProgressBar = (SmoothProgressBar)m_PopupWindowView.findViewById( R.id.progressbar );

            m_CloseButton = (ImageView)m_PopupWindowView.findViewById(R.id.img_chat_close);
            m_CloseButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloseDialog();
                    // Clears the global reference as well, so the owner can create a fresh
                    // instance next time.
                    Global.g_pVideoOfficeWebLogin = null;
                }
            });

            m_WebView = (WebView) m_PopupWindowView.findViewById(R.id.webview);
            if( m_WebView != null ) {
                // A null url leaves the web view blank.
                if (url != null) {
                    m_WebView.loadUrl(url);
                }
                // Routes every navigation through shouldOverrideUrlLoading below, where the scheme
                // link is intercepted.
                m_WebView.setWebViewClient(new WebViewClientImpl());
                m_WebView.setWebChromeClient(new WebChromeClientImpl());

                WebSettings webSettings = m_WebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setSupportMultipleWindows(false);
                webSettings.setSupportZoom(true);
                webSettings.setBlockNetworkImage(false);
                webSettings.setLoadsImagesAutomatically(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);
                // Every page is fetched from the network and never from the cache.
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            }

            m_PopupDialog = new Dialog( m_ParentView.getContext() );
            m_PopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_PopupDialog.setContentView(m_PopupWindowView);
            m_PopupDialog.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );
            m_PopupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            m_PopupDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            m_PopupDialog.getWindow().setLayout( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT );
            // Not cancelable, so the back key does not dismiss the dialog by itself; the key
            // listener below decides what back does.
            m_PopupDialog.setCancelable( false );
            m_PopupDialog.show();
            m_bIsOpen = true;

            m_PopupDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( DialogInterface dialog ) {
                }
            } );

            m_PopupDialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
                    // Volume keys are always consumed on both down and up events, but only
                    // ACTION_DOWN is forwarded, so one press adjusts the volume once.
                    switch( keyCode ) {
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            if( Global.g_pAudioDeviceManager != null ) {
                                if( event.getAction() == KeyEvent.ACTION_DOWN ) {
                                    Global.g_pAudioDeviceManager.onKeyVolume( keyCode, event );
                                }
                            }
                            return true;
                    }

                    if( event.getAction() == KeyEvent.ACTION_DOWN ) {
                        // Back first walks the page history and closes the dialog only when there
                        // is no earlier page; returning false leaves the event unconsumed.
                        if( keyCode == KeyEvent.KEYCODE_BACK ) {
                            if (m_WebView != null && m_WebView.canGoBack()) {
                                m_WebView.goBack();
                            }
                            else {
                                CloseDialog();
                                Global.g_pVideoOfficeWebLogin = null;
                            }
                        }
                    }
                    return false;
                }
            } );

            // Volume keys pressed while this dialog has focus adjust the output stream type the
            // app uses elsewhere.
            m_PopupDialog.setVolumeControlStream(Global.g_nOutputStreamType);
        }
    }

    private class WebChromeClientImpl extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    }

    private class WebViewClientImpl extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url) {
            // Only the app's own launch link (com.selvevo.videooffice://...) starts the client.
            Uri pUri = Uri.parse( url );
            // The comparison ignores case, and a URL with no scheme gives null, which never
            // matches, so it falls through to default handling.
            if( "com.selvevo.videooffice".equalsIgnoreCase( pUri.getScheme() ) ) {
                Global.getMainActivity().getIntent().setData( pUri );
                if( Global.g_pStartupParam != null ) {

                    Global.getMainActivity().getIntent().setData( pUri );
                    // A failed Parse leads to the invalid-parameters notice, with getParamsError()
                    // appended.
                    if( Global.g_pStartupParam.Parse( false ) ) {

                        // The client starts when either version is unknown or
                        // compareVersions(installed, required) returns zero or more; this path
                        // returns true before the CloseDialog call below.
                        if( Global.g_strAPKVersion == null || Global.g_pStartupParam.apkVersion == null
                                || Utility.compareVersions( Global.g_strAPKVersion, Global.g_pStartupParam.apkVersion ) >= 0 ) {
                            Global.g_pVOMain.m_hStartClient.sendEmptyMessage(0);
                            return true;
                        }

                        // 업데이트를 위한 URL이 없다면 일률적으로 기존 메시지 뿌림.
                        if (Global.g_pStartupParam.updateURL == null || Global.g_pStartupParam.updateURL.isEmpty()) {
                            Global.getMainActivity().showNoticeHandler(R.string.MLMSG_ERROR, Utility.getString(R.string.err_msg_not_match_version), false);
                        } else {
                            // 버전이 일치하지 않을 경우 통화 요청 하기 전에 업데이트 물어보기.
                            ContextThemeWrapper ctw = new ContextThemeWrapper(Global.getMainActivity(), android.R.style.Theme_Holo);
                            AlertDialog.Builder b = new AlertDialog.Builder(ctw);
                            b.setTitle(Utility.getString(R.string.err_msg_alarm));
                            b.setMessage(Utility.getString(R.string.err_msg_not_match_version_update));
                            b.setPositiveButton(Utility.getString(R.string.select_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Yes downloads from the update URL carried in the launch
                                    // link; No only dismisses the question.
                                    final UpdateApp mUpdateApp = new UpdateApp(false);
                                    mUpdateApp.execute(Global.g_pStartupParam.updateURL);
                                }
                            });
                            b.setNegativeButton(Utility.getString(R.string.select_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog ad = b.create();
                            ad.show();
                        }
                    } else {
                        Global.getMainActivity().showNoticeHandler(R.string.MLMSG_ERROR, Utility.getString(R.string.err_msg_invalid_web_parameters_title) + Global.g_pStartupParam.getParamsError(), false);
                    }

                    // Reached after every outcome except a client start, so the dialog and its
                    // global reference are cleared, and false hands the URL back to the WebView's
                    // default handling.
                    CloseDialog();
                    Global.g_pVideoOfficeWebLogin = null;

                    return false;
                }
            }

            return super.shouldOverrideUrlLoading( view, url );
        }

        @Override
        public void onPageStarted( WebView view, String url, Bitmap favicon ) {
            // After CloseDialog the bar reference is null, so late page callbacks skip it.
            if( m_ProgressBar != null ) {
                m_ProgressBar.setVisibility( View.VISIBLE );
                m_ProgressBar.progressiveStart();
            }
        }

        @Override
        public void onPageFinished( WebView view, String url ) {
            // Flushes the login page's cookies to persistent storage once each page finishes
            // loading.
            CookieSyncManager.getInstance().sync();

            if( m_ProgressBar != null ) {
                m_ProgressBar.progressiveStop();
                // INVISIBLE rather than GONE keeps the bar's space in the layout, so the page does
                // not shift when loading ends.
                m_ProgressBar.setVisibility( View.INVISIBLE );
            }
        }

        @Override
        public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
        }

    }

}
