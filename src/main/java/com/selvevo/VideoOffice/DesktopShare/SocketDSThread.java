package com.selvevo.VideoOffice.DesktopShare;

import com.selvevo.VideoOffice.Define;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.Network.SocketUtility;

import java.nio.channels.SocketChannel;

/**
 * The desktop-share socket ("DS1 socketH roomNo"): each frame is "FRAME width height length"
 * followed by that many JPEG bytes.
 */
public class SocketDSThread
{
	private SocketChannel		m_Socket = null;
	private volatile boolean	m_bRunning = false;
	private int					m_nRoomNo = 0;

	/**
	 * Connects and identifies the socket for the room; false when that fails.
	 */
	public synchronized boolean Start(int nRoomNo)
	{
		if (m_bRunning || Global.g_pStartupParam == null)
			return false;

		m_nRoomNo = nRoomNo;
		m_Socket = SocketUtility.Connect(Global.g_pStartupParam.mwAddress, Define.DEFAULT_SOCKET_TIMEOUT, false, true);
		if (m_Socket == null)
			return false;
		if (!SocketUtility.WriteLine(m_Socket, "DS1\t" + Global.g_nMySocketH + "\t" + nRoomNo))
		{
			SocketUtility.Close(m_Socket);
			m_Socket = null;
			return false;
		}
		m_bRunning = true;
		return true;
	}

	public synchronized void Stop()
	{
		m_bRunning = false;
		SocketUtility.Close(m_Socket);
		m_Socket = null;
	}

	public int GetRoomNo()
	{
		return m_nRoomNo;
	}

	/**
	 * Sends one JPEG frame; false when the socket is down or the write fails.
	 */
	public synchronized boolean SendFrame(byte[] pJpeg, int nSize, int nWidth, int nHeight)
	{
		if (!m_bRunning || m_Socket == null)
			return false;
		if (!SocketUtility.WriteLine(m_Socket, "FRAME\t" + nWidth + "\t" + nHeight + "\t" + nSize)
				|| SocketUtility.Write(m_Socket, pJpeg, 0, nSize) < 0)
		{
			m_bRunning = false;
			return false;
		}
		return true;
	}
}
