/*
 * Shows a cancel-only prompt to the user who sent a lobby chat request, while they wait for the
 * other user to answer. Pressing Cancel, or cancelling the dialog with the back key or an outside
 * touch, closes it. Either path then sends a "SenderCancel" reply through Send_CPCR, with this
 * user's handle and name first and the target's second. Closing also clears
 * Global.g_pLobbyChatRequestDialog, so after that the instance is no longer reachable through
 * Global.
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

public class LobbyChatRequestDialog
{
	/**
	 * Non-null only from show() until CloseDialog(), which is the only place m_bIsOpen goes back
	 * to false.
	 */
	private AlertDialog m_AlertDlg = null;
	private Builder m_AlertDialogBuilder = null;
	
	private boolean m_bIsOpen = false;
	
	private String m_strTextSockH = null;
	private String m_strUserName = null;
	
	/**
	 * Clears the builder so a later OpenDialog on this instance builds the dialog again instead of
	 * skipping it.
	 */
	public void CloseDialog()
	{
		if (m_AlertDlg != null)
		{
			m_AlertDlg.dismiss();
			m_AlertDlg = null;
			m_bIsOpen = false;
		}
		
		m_AlertDialogBuilder = null;
		Global.g_pLobbyChatRequestDialog = null;
	}
	
	public boolean IsOpen()
	{
		return m_bIsOpen;
	}
	
	/**
	 * The dialog is built only when no builder exists. A repeat call while open only overwrites
	 * the stored handle and name, which the cancel listener reads.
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
			m_AlertDialogBuilder.setMessage(String.format(Utility.getString(R.string.MLMSG_597), strUserName));
			// The button reads the handle and name copied into the listener when it was built, not
			// the fields OpenDialog may overwrite later.
			m_AlertDialogBuilder.setNegativeButton(Utility.getString(R.string.MLMSG_CANCEL), new DialogClickListener(strTextSockH, strUserName)
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Closes before sending, so the prompt goes away and the global is cleared
					// even when no network manager exists.
					CloseDialog();
					
					VONetManager vom = Global.g_pVOManager;
					if (vom != null)
						vom.Send_CPCR(Global.g_MyTSockH, Global.g_pStartupParam.userName, m_TextSockH, m_UserName, "SenderCancel");
				}
			});
			if (m_AlertDialogBuilder != null)
			{
				m_AlertDlg = m_AlertDialogBuilder.create();
				m_AlertDlg.show();
				m_bIsOpen = true;
				
				// Attached after show(). It handles back-key and outside-touch cancellation, which
				// do not go through the Cancel button.
				m_AlertDlg.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						CloseDialog();
						
						VONetManager vom = Global.g_pVOManager;
						if (vom != null)
							vom.Send_CPCR(Global.g_MyTSockH, Global.g_pStartupParam.userName, m_strTextSockH, m_strUserName, "SenderCancel");
					}
				});
			}
		}
	}
	
	/**
	 * Its onClick does nothing; each anonymous subclass overrides it and reads the handle and name
	 * fixed at construction.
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
