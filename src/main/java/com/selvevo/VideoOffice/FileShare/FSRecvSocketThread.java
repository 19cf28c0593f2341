package com.selvevo.VideoOffice.FileShare;

import com.selvevo.VideoOffice.Network.SocketUtility;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The file-share socket's receive side. The server sends bytes on this socket only as announced
 * downloads, which SocketFSThread's download task reads itself; this holds the selector it polls
 * (registered for reads on the channel).
 */
public class FSRecvSocketThread
{
	private SocketChannel	m_Socket;
	private Selector		m_Selector = null;
	private AtomicInteger	m_ErrorCount;

	public FSRecvSocketThread(SocketChannel pSocket, int nBufferSize, AtomicInteger nErrorCount)
	{
		m_Socket = pSocket;
		m_ErrorCount = nErrorCount;
	}

	public void Start()
	{
		m_Selector = SocketUtility.OpenReadSelector(m_Socket);
		if (m_Selector == null)
			m_ErrorCount.incrementAndGet();
	}

	public void Stop()
	{
		try
		{
			if (m_Selector != null)
				m_Selector.close();
		}
		catch (Exception e)
		{
		}
		m_Selector = null;
	}

	public Selector GetSelector()
	{
		return m_Selector;
	}
}
