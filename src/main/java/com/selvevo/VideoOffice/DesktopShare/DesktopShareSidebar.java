/*
 * Holds a main-looper handler that MyDesktopSharing creates in StartDesktopShare and clears in
 * StopDesktopShare. Any message to m_hDSSocketReconnect replaces Global.g_pSocketDSThread with a
 * fresh socket for the same room.
 */
package com.selvevo.VideoOffice.DesktopShare;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Global;

/**
 * Exists while our desktop sharing runs (Global.g_pDesktopShareSidebar).
 */
public class DesktopShareSidebar
{
	/**
	 * Closes and reopens the desktop-share socket for the same room.
	 */
	public Handler m_hDSSocketReconnect = new Handler(Looper.getMainLooper(), new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// The new thread keeps the socket's Stop and Start off the main looper.
			new Thread(new Runnable()
			{
				public void run()
				{
					SocketDSThread pOld = Global.g_pSocketDSThread;
					if (pOld == null)
						return;
					pOld.Stop();
					SocketDSThread pNew = new SocketDSThread();
					boolean bResult = pNew.Start(pOld.GetRoomNo());
					// The new socket is published even when Start fails; SendFrame on it then
					// returns false until the next reconnect.
					Global.g_pSocketDSThread = pNew;
					VOALogger.info("DesktopShareSidebar", "m_hDSSocketReconnect", bResult ? "reconnected" : "reconnect failed");
				}
			}, "DesktopShareSidebar-reconnect").start();
			return true;
		}
	});
}
