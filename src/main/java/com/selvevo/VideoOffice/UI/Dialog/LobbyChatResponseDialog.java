/*
 * Asks the receiving user whether to accept an incoming lobby chat request from the named user and
 * sends the answer through Send_CPCR. In each call the requester's handle and name come first and
 * this user's second. Yes replies "OK" and posts message 1 to the start-client handler. No and
 * dialog cancellation both reply "Cancel". A one-shot timer replies "Timeout" if the prompt is
 * still open. Every path calls CloseDialog first, which stops the timer, dismisses the dialog and
 * clears Global.g_pLobbyChatResponseDialog.
 */
package com.selvevo.VideoOffice.UI.Dialog;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.view.ContextThemeWrapper;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.Network.VONetManager;
import com.selvevo.VideoOffice_3_6.R;

import java.util.Timer;
import java.util.TimerTask;

public class LobbyChatResponseDialog
{
	private AlertDialog m_AlertDlg = null;
	/**
	 * Created only by OpenDialog and cancelled and nulled only by CloseDialog, so at most one
	 * timeout is pending per instance.
	 */
	private Timer m_TimeoutTimer = null;
	private Builder m_AlertDialogBuilder = null;
	
	private boolean m_bIsOpen = false;
	
	private String m_strTextSockH = null;
	private String m_strUserName = null;
	
	/**
	 * Cancels the timer before dismissing, so a button answer stops a pending timeout. A timeout
	 * already queued on the UI thread then sees m_bIsOpen false and returns.
	 */
	public void CloseDialog()
	{
		if (m_TimeoutTimer != null)
		{
			m_TimeoutTimer.cancel();
			m_TimeoutTimer = null;
		}
		
		if (m_AlertDlg != null)
		{
			m_AlertDlg.dismiss();
			m_AlertDlg = null;
			m_bIsOpen = false;
		}
		
		m_AlertDialogBuilder = null;
		Global.g_pLobbyChatResponseDialog = null;
	}
	
	public boolean IsOpen()
	{
		return m_bIsOpen;
	}
	
	/**
	 * Builds and shows the prompt only when no builder exists; a repeat call while open only
	 * updates the fields that the cancel and timeout paths read.
	 */
	public void OpenDialog(String strTextSockH, String strUserName)
	{
		m_strTextSockH = strTextSockH;
		m_strUserName = strUserName;
		
		if (m_AlertDialogBuilder == null)
		{
			Context context = new ContextThemeWrapper(Global.getMainActivity(), android.R.style.Theme_Holo);
			m_AlertDialogBuilder = new Builder(context);
			m_AlertDialogBuilder.setTitle(Utility.getString(R.string.MLMSG_87));
			// The user name and three message strings are joined with single spaces into one line.
			final String strMsg = String.format("%s %s %s %s", strUserName, Utility.getString(R.string.MLMSG_112), Utility.getString(R.string.MLMSG_114), Utility.getString(R.string.MLMSG_115));
			m_AlertDialogBuilder.setMessage(strMsg);
			m_AlertDialogBuilder.setPositiveButton(Utility.getString(R.string.select_yes), new DialogClickListener(strTextSockH, strUserName)
			{
				public void onClick(DialogInterface dialog, int which)
				{
					CloseDialog();
					
					VONetManager vom = Global.g_pVOManager;
					// This argument order is the reverse of the request side's SenderCancel call,
					// because this user is the one replying.
					if (vom != null)
						vom.Send_CPCR(m_TextSockH, m_UserName, Global.g_MyTSockH, Global.g_pStartupParam.userName, "OK");
					
					// Posted after closing and replying, and regardless of whether a network
					// manager existed.
					Global.g_pVOMain.m_hStartClient.sendEmptyMessage(1);
				}
			});
			m_AlertDialogBuilder.setNegativeButton(Utility.getString(R.string.select_no), new DialogClickListener(strTextSockH, strUserName)
			{
				public void onClick(DialogInterface dialog, int which)
				{
					CloseDialog();
					
					VONetManager vom = Global.g_pVOManager;
					if (vom != null)
						vom.Send_CPCR(m_TextSockH, m_UserName, Global.g_MyTSockH, Global.g_pStartupParam.userName, "Cancel");
				}
			});
			if (m_AlertDialogBuilder != null)
			{
				m_AlertDlg = m_AlertDialogBuilder.create();
				m_AlertDlg.show();
				m_bIsOpen = true;
				
				// Back-key and outside-touch cancellation is treated the same as No, and reads the
				// stored fields rather than listener copies.
				m_AlertDlg.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						CloseDialog();
						
						VONetManager vom = Global.g_pVOManager;
						if (vom != null)
							vom.Send_CPCR(m_strTextSockH, m_strUserName, Global.g_MyTSockH, Global.g_pStartupParam.userName, "Cancel");
					}
				});
				
				// 10000 ms = 10 s without an answer closes the prompt and replies "Timeout". The
				// Timer's thread hands this to the UI thread, where the buttons answer too, so a
				// prompt already answered sends no second reply.
				if (m_TimeoutTimer == null)
				{
					m_TimeoutTimer = new Timer();
					// schedule with a single delay runs the task once. The Timer's thread lives
					// until cancel(), which CloseDialog calls on every reply path.
					m_TimeoutTimer.schedule(new TimerTask() {
						@Override
						public void run()
						{
							Global.getMainActivity().runOnUiThread(new Runnable() {
								public void run()
								{
									if (!m_bIsOpen)
										return;
									CloseDialog();
									
									VONetManager vom = Global.g_pVOManager;
									if (vom != null)
										vom.Send_CPCR(m_strTextSockH, m_strUserName, Global.g_MyTSockH, Global.g_pStartupParam.userName, "Timeout");
								}
							});
						}
					}, 10000);
				}
			}
		}
	}
	
	/**
	 * The base onClick does nothing; the Yes and No subclasses override it and read the handle and
	 * name fixed at construction.
	 */
	private class DialogClickListener implements DialogInterface.OnClickListener
	{
		public String m_TextSockH;
		public String m_UserName;
		
		DialogClickListener(String strTextSockH, String strUserName)
		{
			m_TextSockH = strTextSockH;
			m_UserName = strUserName;
		}
		
		public void onClick(DialogInterface dialog, int which)
		{			
		}
	}
}
