/*
 * Startup gate that obtains storage, camera and microphone runtime permissions, then starts
 * VideoOfficeMain with the launching intent's data URI and closes itself. onCreate sets up a
 * full-screen window, initializes Global and the logger, detects soft navigation keys so it can
 * hide the system bars, and records the APK version. It then calls checkPermission, and if nothing
 * is missing it moves on at once. Otherwise the system's reply arrives in
 * onRequestPermissionsResult, which updates three per-permission flags and then either proceeds or
 * asks again; after the third failed round it shows an error notice instead.
 */
package com.selvevo.VideoOffice;

import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice_3_6.R;

import java.util.ArrayList;

public class PermissionCheckActivity extends VideoOfficeActivity {

    /**
     * Becomes true only when all three permission flags hold. PreFinish starts the main activity
     * only when it is set, and otherwise just finishes.
     */
    private boolean m_bHavePermission = false;
    /**
     * The three flags start true and stay true below Marshmallow. checkPermission clears each one
     * whose permission is missing, and onRequestPermissionsResult sets it from the grant result.
     */
    private boolean m_bHavePermissionStorage = true;
    private boolean m_bHavePermissionCamera = true;
    private boolean m_bHavePermissionMic = true;

    /**
     * Counts failed result rounds; it never exceeds 3 before the notice is shown, so a byte is
     * enough.
     */
    private byte m_nPermissionRetryCount = 0;
    /**
     * Returns true only when a request was sent, meaning the answer will come later through
     * onRequestPermissionsResult. False means nothing is missing, or the device is below
     * Marshmallow, where permissions are granted at install time.
     */
    @SuppressLint("NewApi")
    private boolean checkPermission()
    {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // Marshmallow
        {
            ArrayList<String> perms = new ArrayList<String>();
            /**
             * WRITE_EXTERNAL_STORAGE permission 요청
             */
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The rationale toast appears only when the system reports that one should be
                // shown, which is after an earlier denial.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    toastMsg(getString(R.string.check_permission_external_memory), Define.TOAST_KIND_INFORMATION, false);
                m_bHavePermissionStorage = false;
                perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            /**
             * CAMERA permission 요청
             */
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                    toastMsg(getString(R.string.check_permission_camera), Define.TOAST_KIND_INFORMATION, false);
                m_bHavePermissionCamera = false;
                perms.add(Manifest.permission.CAMERA);
            }
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))
                    toastMsg(getString(R.string.check_permission_mic), Define.TOAST_KIND_INFORMATION, false);
                m_bHavePermissionMic = false;
                perms.add(Manifest.permission.RECORD_AUDIO);
            }

            // Only missing permissions are requested: if camera alone is denied, permlist is
            // {CAMERA}. Request code 100 is the one the result callback switches on.
            if (perms.size() > 0) {
                String[] permlist = new String[perms.size()];
                for (int i = 0; i < perms.size(); i++) {
                    permlist[i] = perms.get(i);
                }
                requestPermissions(permlist, 100);
                result = true;
            }
        }
        return result;
    }

    public void PreFinish() {
        if (m_bHavePermission) {
            Uri uri = getIntent().getData();
            String uriParams = "";
            if (uri != null)
                uriParams = uri.toString();

            Intent intent = new Intent(this, VideoOfficeMain.class);
            // An absent or empty URI leaves the new intent without data instead of parsing an
            // empty string.
            if (!uriParams.isEmpty())
                intent.setData(Uri.parse(uriParams));
            startActivity(intent);
            // Passing 0 for both animations switches to the main activity without a transition.
            overridePendingTransition(0, 0);
        }
        // Runs in both branches, so without permission the activity simply closes.
        finish();
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_FULLSCREEN hides the status bar; requestWindowFeature still comes before
        // setContentView, as it has to.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION);

        setContentView(R.layout.activity_permission_check);

        Global.Init();
        VOALogger.startVOALogger();

        // sflag lays the content out under the status and navigation bars and hides both.
        int sflag = SYSTEM_UI_FLAG_LAYOUT_STABLE |
                SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                SYSTEM_UI_FLAG_FULLSCREEN |
                SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide navigation bar

        try {
            Global.g_bHaveSoftkey = false;
            if (Build.VERSION.SDK_INT >= 14) {
                boolean hasMenuKey = true;
                Resources resources = getResources();
                // If the framework defines config_showNavigationBar, its value decides: true means
                // an on-screen bar, so hasMenuKey becomes false and g_bHaveSoftkey becomes true.
                // Otherwise a permanent menu key or a hardware back key counts as physical keys.
                int id = resources.getIdentifier("config_showNavigationBar","bool", "android");
                if (id > 0) {
                    hasMenuKey = !resources.getBoolean(id);
                } else {
                    hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
                    hasMenuKey = hasMenuKey || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                }
                Global.g_bHaveSoftkey = !hasMenuKey;
            }
            if (Global.g_bHaveSoftkey) {
                int nFlag = sflag;
                // SYSTEM_UI_FLAG_IMMERSIVE exists only from API 19, so it is added only there.
                if (Build.VERSION.SDK_INT >= 19) {
                    nFlag = sflag | SYSTEM_UI_FLAG_IMMERSIVE;
                }
                ViewGroup pLayout = (ViewGroup)findViewById(R.id.layout_main);
                if (pLayout != null) {
                    pLayout.setSystemUiVisibility(nFlag);
                }
            }
        }catch (Exception e)  {
            e.printStackTrace();
        }
        try
        {
            // versionName is read from this app's own package info; NameNotFoundException leaves
            // g_strAPKVersion null.
            Global.g_strAPKVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Global.g_strAPKVersion = null;
        }
        try
        {
            if (Global.g_bHaveSoftkey) {
                int nFlag = sflag;
                if (android.os.Build.VERSION.SDK_INT >= 19)
                {
                    nFlag |= SYSTEM_UI_FLAG_IMMERSIVE;
                }
                ViewGroup pLayout = (ViewGroup)findViewById(R.id.layout_main);
                if (pLayout != null) {
                    pLayout.setSystemUiVisibility(nFlag);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // false means no request is pending, so there is no callback to wait for and the activity
        // moves on at once.
        if(checkPermission() == false)
        {
            m_bHavePermission = true;
            PreFinish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty grantResults array means the request was interrupted. The flags then keep the
        // false values checkPermission set, so the round counts as a failure below.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 100: {
                    // Results are matched by permission name, not by position, so their order in
                    // the arrays doesn't matter.
                    for (int i=0; i<grantResults.length; i++) {
                        if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                m_bHavePermissionStorage = true;
                            } else {
                                m_bHavePermissionStorage = false;
                            }
                        }
                        if (permissions[i].equals(Manifest.permission.CAMERA)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                m_bHavePermissionCamera = true;
                            } else {
                                m_bHavePermissionCamera = false;
                            }
                        }
                        if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                m_bHavePermissionMic = true;
                            } else {
                                m_bHavePermissionMic = false;
                            }
                        }
                    }
                    break;
                }
            }
        }

        if(m_bHavePermissionStorage == true && m_bHavePermissionCamera == true && m_bHavePermissionMic == true)
        {
            m_bHavePermission = true;
            PreFinish();
        }
        else
        {
            // The counter is pre-incremented, so rounds 1 and 2 ask again and round 3 shows the
            // error notice.
            if(++m_nPermissionRetryCount > 2)
            {
                showNotice(R.string.MLMSG_ERROR, Utility.getString(this, R.string.err_msg_failed_to_permission), true);
            }
            else
            {
                checkPermission();
            }
        }
    }
}
