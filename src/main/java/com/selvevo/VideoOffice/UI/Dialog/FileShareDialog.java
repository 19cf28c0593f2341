/*
 * Shows a non-cancelable progress dialog for a file transfer, driven by messages to one
 * main-looper handler so that every view change runs on the UI thread. A message with what 0
 * carries the current byte count in arg1 and the total in arg2; what 1 only closes. OpenDialog
 * builds the dialog on the first progress message, and later messages reuse it until CloseDialog
 * drops it.
 */
package com.selvevo.VideoOffice.UI.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice_3_6.R;

/**
 * Progress of a file upload or download. setProgressValue may be called from any thread; it opens
 * the dialog when needed and closes it once the transfer is complete.
 */
public class FileShareDialog
{
	private Context		m_Context;
	private Dialog		m_PopupDialog = null;
	private ProgressBar	m_ProgressBar = null;
	private TextView	m_ProgressText = null;

	/**
	 * Messages are handled in the order they were queued, so a close posted after the last
	 * progress update lands after it.
	 */
	private Handler m_hProgress = new Handler(Looper.getMainLooper(), new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				CloseDialog();
				return true;
			}

			int nValue = msg.arg1;
			int nMax = msg.arg2;
			OpenDialog();
			// A zero or negative total becomes 1, so the bar never gets a zero max; with nMax 0
			// the check below closes the dialog at once.
			m_ProgressBar.setMax(Math.max(1, nMax));
			m_ProgressBar.setProgress(nValue);
			// Integer division by 1024: 1536 of 4096 bytes reads "1 / 4 KB", and any count under
			// 1024 shows 0.
			m_ProgressText.setText(String.format("%d / %d KB", nValue / 1024, nMax / 1024));
			// For example arg1 2048 and arg2 2048 fill the bar and close it in the same message.
			if (nValue >= nMax)
				CloseDialog();
			return true;
		}
	});

	public FileShareDialog(Context context)
	{
		m_Context = context;
	}

	public void setProgressValue(int nValue, int nMaxValue)
	{
		m_hProgress.obtainMessage(0, nValue, nMaxValue).sendToTarget();
	}

	/**
	 * Closes now when called on the UI thread, else as soon as it runs.
	 */
	public void CloseDialog()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			// The queued what 1 reaches handleMessage, which calls back here on the main thread.
			m_hProgress.sendEmptyMessage(1);
			return;
		}
		if (m_PopupDialog != null)
		{
			m_PopupDialog.dismiss();
			m_PopupDialog = null;
		}
	}

	private void OpenDialog()
	{
		// The view lookups and the title run only when a dialog is built, so repeated updates just
		// move the bar.
		if (m_PopupDialog != null)
			return;

		View pView = LayoutInflater.from(m_Context).inflate(R.layout.dialog_file_share, null, false);
		m_ProgressBar = (ProgressBar)pView.findViewById(R.id.progress_file_share);
		m_ProgressText = (TextView)pView.findViewById(R.id.text_progress);
		Utility.TextView_SetText(pView, R.id.popup_title, R.string.file_share_title);

		m_PopupDialog = new Dialog(m_Context);
		m_PopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_PopupDialog.setContentView(pView);
		m_PopupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		m_PopupDialog.setCancelable(false);
		m_PopupDialog.show();
	}
}
