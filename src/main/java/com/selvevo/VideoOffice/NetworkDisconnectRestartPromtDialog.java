/*
 * Shows a yes/no alert with the reconnect-and-restart prompt from an activity that has no title
 * and no layout of its own. Yes starts VideoOfficeIntro as a new task and passes on the
 * "Parameters" string extra as its data URI, when that extra was supplied. The yes button, the no
 * button and a cancel all finish this activity.
 */
package com.selvevo.VideoOffice;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selvevo.VideoOffice_3_6.R;

public final class NetworkDisconnectRestartPromtDialog extends AppCompatActivity {

    /**
     * Holds the "Parameters" extra read in onCreate. It is null when the extra is absent, and then
     * the restart intent carries no data.
     */
    private String m_strParameters = null;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before any content is set, so it comes right after
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        m_strParameters = intent.getStringExtra("Parameters");

        // The wrapper makes the builder use the DefaultMaterialAlertDialog style instead of the
        // activity's own theme.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.DefaultMaterialAlertDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(NetworkDisconnectRestartPromtDialog.this, VideoOfficeIntro.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(m_strParameters != null){
                    // The string is passed on unchanged as a URI, so the started activity reads it
                    // through getData().
                    intent.setData(Uri.parse(m_strParameters));
                }
                NetworkDisconnectRestartPromtDialog.this.startActivity(intent);
                // Finishing after startActivity keeps this prompt off the back stack once the
                // restart is under way.
                NetworkDisconnectRestartPromtDialog.this.finish();
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                NetworkDisconnectRestartPromtDialog.this.finish();
            }
        });

        // Back or a tap outside the prompt answers no.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                NetworkDisconnectRestartPromtDialog.this.finish();
            }
        });

        builder.setTitle(R.string.crash_dialog_title);
        builder.setMessage(getText(R.string.crash_dialog_prompt_reconnect_restart));
        // show() builds and displays the dialog in one step; with no content view set, the dialog
        // is the only thing this activity shows.
        builder.show();
    }
}
