/*
 * Shows, updates and hides a single ProgressDialog for an activity. The public methods lock the
 * most recently constructed instance and post messages to Handlers, and those Handlers build,
 * relabel, update or dismiss the dialog on the thread that constructed the manager.
 * m_bShowProgressDialog records that a dialog has been requested, from before it exists until it
 * is hidden. m_ProgressDialog is set only once a Handler has built the dialog. Hiding happens
 * either directly in hideWaitDialog, or later through a delayed message to the auto-hide Handler,
 * which showWaitDialog and hideWaitDialog reschedule.
 */
package com.selvevo.VideoOffice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.selvevo.VideoOffice.Common.Utility;

public class ProgressDialogManager {

    /**
     * Each constructor overwrites this, and getInstance returns it. Every synchronized block locks
     * on it, so a manager must exist before any public method runs; synchronizing on null throws
     * NullPointerException.
     */
    private static ProgressDialogManager m_pThis = null;

    private Activity m_pActivity = null;

    private int m_nContextTheme = android.R.style.Theme_Holo;

    /**
     * Assigned only on the Handler thread when the build message runs, and set back to null when
     * the dialog is dismissed.
     */
    private ProgressDialog m_ProgressDialog = null;

    /**
     * Set true as soon as a show is requested, before the dialog exists. showWaitDialog checks it
     * to choose between building a dialog and relabelling one, and both hide paths check it before
     * acting.
     */
    private boolean m_bShowProgressDialog = false;

    public ProgressDialogManager(Activity activity, int nContextTheme) {
        m_pThis = this;

        m_pActivity = activity;
        m_nContextTheme = nContextTheme;
    }

    public static ProgressDialogManager getInstance()
    {
        return m_pThis;
    }

    /**
     * A Handler made without a Looper binds to the constructing thread's looper, so the manager
     * must be built on a thread that has one, and the dialog is created and shown there.
     */
    private Handler m_hShowProgressDialog = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String strMsg = (String)msg.obj;

            String title = msg.getData().getString("title");
            String numberFormat = msg.getData().getString("number_format");
            boolean setCancelable = msg.getData().getBoolean("set_cancelable");

            // arg1 carries the auto-hide delay and arg2 the progress style: horizontal from
            // showProgressDialog, spinner from showWaitDialog.
            int nDelayMS = msg.arg1;
            int nStyle = msg.arg2;

            // A hide that ran between posting and handling has already cleared the flag, so the
            // build is skipped and the dialog never appears.
            if(m_bShowProgressDialog == false)
                return false;

            try {
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(m_pActivity, m_nContextTheme);
                m_ProgressDialog = new ProgressDialog(contextThemeWrapper);
                m_ProgressDialog.setMessage(strMsg);
                m_ProgressDialog.setProgressStyle(nStyle);
                m_ProgressDialog.setCancelable(setCancelable);
                // Touching outside never dismisses the dialog; the back key cancels it only when
                // setCancelable was requested.
                m_ProgressDialog.setCanceledOnTouchOutside(false);
                if (numberFormat != null && numberFormat.isEmpty() == false)
                    m_ProgressDialog.setProgressNumberFormat(numberFormat);
                if (title != null && title.isEmpty() == false) {
                    m_ProgressDialog.setTitle(title);
                }
                /**
                 * volume up/down key는 대기상태창 대신 오디오 볼륨 조절에 사용
                 */
                m_ProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                        {
                            if (Global.g_pAudioDeviceManager != null) {
                                int nAction = event.getAction();
                                if (nAction == KeyEvent.ACTION_DOWN) {
                                    Global.g_pAudioDeviceManager.onKeyVolume(keyCode, event);
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                });
                m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            // Cancelling with the back key goes through this manager's direct
                            // hide, so its flag and field are cleared as well.
                            ProgressDialogManager.this.hideWaitDialog(true);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // FLAG_NOT_FOCUSABLE keeps the dialog window from taking input focus.
                m_ProgressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE , WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                // Volume keys pressed while the dialog is up then adjust
                // Global.g_nOutputStreamType.
                m_ProgressDialog.setVolumeControlStream(Global.g_nOutputStreamType);
                m_ProgressDialog.show();

                // A positive delay schedules message 0 on the auto-hide Handler. Zero or a
                // negative delay leaves the dialog up until hideWaitDialog is called.
                if(nDelayMS > 0) {
                    m_hAutoHideWaitDialog.sendEmptyMessageDelayed(0, nDelayMS);
                }
            } catch (Exception e) {}
            return true;
        }
    });

    private Handler m_hShowProgressValue = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // setMax runs only when the maximum changes. For example, setProgressValue(30, 120)
            // sets the max to 120 once and then the progress to 30.
            synchronized (m_pThis) {
                int nValue = msg.getData().getInt("value");
                int nMaxValue = msg.getData().getInt("max_value");

                if (m_ProgressDialog != null) {
                    if (m_ProgressDialog.getMax() != nMaxValue)
                        m_ProgressDialog.setMax(nMaxValue);
                    m_ProgressDialog.setProgress(nValue);
                }
            }
            return true;
        }
    });

    private Handler m_hChangeProgressDialog = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String strMsg = (String)msg.obj;

            // A relabel that arrives when no dialog is showing is dropped.
            if(m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
                m_ProgressDialog.setMessage(strMsg);
            }
            return true;
        }
    });

    private Handler m_hAutoHideWaitDialog = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            synchronized (m_pThis) {
                try {
                    if (m_bShowProgressDialog) {
                        // Polls up to 100 times, 10 ms apart, for a dialog that is showing, and
                        // clears the flag whether or not it found one.
                        for (int i = 0; i < 100; i++) {
                            if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
                                m_ProgressDialog.dismiss();
                                m_ProgressDialog = null;
                                break;
                            }
                            Utility.Sleep(10);
                        }

                        m_bShowProgressDialog = false;
                    }
                } catch (Exception e) {}
            }

            return true;
        }
    });

    /**
     * Posts a build on every call, whatever the flag says, with a horizontal bar rather than a
     * spinner.
     */
    public void showProgressDialog(String strMsg, String title, String number_format, int nDelayMS, boolean setCancelable) {

        synchronized (m_pThis) {

            m_bShowProgressDialog = true;
            Message msg = m_hShowProgressDialog.obtainMessage();
            msg.what = 0;
            msg.obj = strMsg;
            msg.arg1 = nDelayMS;
            msg.arg2 = ProgressDialog.STYLE_HORIZONTAL;

            Bundle bundle = new Bundle();
            // Empty strings are left out of the bundle, so the Handler reads null and keeps the
            // dialog's defaults.
            if (title != null && title.isEmpty() == false) {
                bundle.putString("title", title);
            }
            if (number_format != null && number_format.isEmpty() == false) {
                bundle.putString("number_format", number_format);
            }
            bundle.putBoolean("set_cancelable", setCancelable);
            msg.setData(bundle);
            m_hShowProgressDialog.sendMessage(msg);
        }
    }

    /**
     * Only acts while a dialog exists and is showing, so values sent before the build message has
     * run are dropped.
     */
    public void setProgressValue(int nValue, int nMaxValue) {
        synchronized (m_pThis) {
            if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
                Message msg = m_hShowProgressDialog.obtainMessage();

                Bundle bundle = new Bundle();
                bundle.putInt("value", nValue);
                bundle.putInt("max_value", nMaxValue);
                msg.setData(bundle);

                m_hShowProgressValue.sendMessage(msg);
            }
        }
    }

    /**
     * The first call builds a spinner; later calls while the flag is set only replace the text and
     * restart the auto-hide timer. Example: a 5000 ms call, then a 3000 ms call two seconds later,
     * hides the dialog at 5 s; a second call with 0 cancels the auto-hide.
     */
    public void showWaitDialog(int nResIDMsg, int nDelayMS, boolean setCancelable) {

        synchronized (m_pThis) {

            if (m_bShowProgressDialog == false) {
                m_bShowProgressDialog = true;

                Message msg = m_hShowProgressDialog.obtainMessage();
                msg.what = 0;
                msg.obj = Utility.getString(m_pActivity, nResIDMsg);
                msg.arg1 = nDelayMS;
                msg.arg2 = ProgressDialog.STYLE_SPINNER;

                Bundle bundle = new Bundle();
                bundle.putBoolean("set_cancelable", setCancelable);
                msg.setData(bundle);

                m_hShowProgressDialog.sendMessage(msg);
            }
            else {
                if(m_hAutoHideWaitDialog.hasMessages(0) == true) {
                    m_hAutoHideWaitDialog.removeMessages(0);
                }
                if(nDelayMS > 0) {
                    m_hAutoHideWaitDialog.sendEmptyMessageDelayed(0, nDelayMS);
                }

                Message msg = m_hChangeProgressDialog.obtainMessage();
                msg.what = 0;
                msg.obj = Utility.getString(m_pActivity, nResIDMsg);
                m_hChangeProgressDialog.sendMessage(msg);
            }
        }
    }

    /**
     * With bDirect true, dismisses now and drops a pending auto-hide, waiting up to about 1 s for
     * the dialog to be made. With bDirect false, replaces any pending timer with an auto-hide after
     * 1000 ms. Returns true only when this call dismissed a showing dialog.
     */
    public boolean hideWaitDialog(boolean bDirect) {

        boolean bRet = false;

        synchronized (m_pThis) {
            try {
                // With the flag clear, the call does nothing and returns false.
                if (m_bShowProgressDialog) {
                    if (bDirect) {
                        m_hAutoHideWaitDialog.removeMessages(0);
                        for (int i = 0; i < 100; i++) {
                            // A dialog already cancelled by the user is no longer showing; it is
                            // only dropped.
                            if (m_ProgressDialog != null) {
                                bRet = m_ProgressDialog.isShowing();
                                m_ProgressDialog.dismiss();
                                m_ProgressDialog = null;
                                break;
                            }
                            Utility.Sleep(10);
                        }
                        m_bShowProgressDialog = false;
                    } else {
                        if (m_hAutoHideWaitDialog.hasMessages(0) == true) {
                            m_hAutoHideWaitDialog.removeMessages(0);
                        }
                        // This path returns false at once; the auto-hide Handler dismisses the
                        // dialog about a second later.
                        m_hAutoHideWaitDialog.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    public boolean isWaitDialogShowing() {
        // Stays false while a build message is still pending, even though the flag already says a
        // dialog was requested.
        boolean bShow = false;

        synchronized (m_pThis) {
            try {
                if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
                    bShow = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bShow;
    }
}
