package com.selvevo.VideoOffice.FileShare;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Network.AVRingBufferItem;
import com.selvevo.VideoOffice.Network.SocketUtility;

import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes what SendMsg and SendData queue in the ring buffer to the file-share socket, in order, on
 * a thread of its own. A failed write counts in the shared error counter and ends the thread.
 */
public class FSSendSocketThread
{
	private SocketChannel		m_Socket;
	private FSSocketRingBuffer	m_RingBuffer;
	private AtomicInteger		m_ErrorCount;
	private Thread				m_Thread = null;
	private volatile boolean	m_bRunning = false;

	public FSSendSocketThread(SocketChannel pSocket, FSSocketRingBuffer pRingBuffer, AtomicInteger nErrorCount)
	{
		m_Socket = pSocket;
		m_RingBuffer = pRingBuffer;
		m_ErrorCount = nErrorCount;
	}

	public void Start()
	{
		m_bRunning = true;
		m_Thread = new Thread(new Runnable()
		{
			public void run()
			{
				while (m_bRunning)
				{
					AVRingBufferItem pItem = m_RingBuffer.del(true);
					if (pItem == null)
						continue;
					if (SocketUtility.Write(m_Socket, pItem.data, 0, pItem.nSize) < 0)
					{
						m_ErrorCount.incrementAndGet();
						VOALogger.error("FSSendSocketThread", "run", "write failed");
						m_bRunning = false;
					}
				}
			}
		}, "FSSendSocketThread");
		m_Thread.start();
	}

	public void Stop()
	{
		m_bRunning = false;
		m_RingBuffer.clearAll();
		m_Thread = null;
	}

	/**
	 * Queues one text line (a "\n" is added).
	 */
	public void SendMsg(String strMsg)
	{
		byte[] pData = (strMsg + "\n").getBytes(StandardCharsets.UTF_8);
		SendData(pData, pData.length);
	}

	/**
	 * Queues nSize bytes, waiting while the queue is full. Returns nSize, or -1 once the thread has
	 * stopped.
	 */
	public int SendData(byte[] pData, int nSize)
	{
		int nOffset = 0;
		byte[] pChunk = null;
		while (nOffset < nSize)
		{
			if (!m_bRunning)
				return -1;

			int nChunk = Math.min(nSize - nOffset, 8192);
			if (nOffset > 0 || nChunk < nSize)
			{
				if (pChunk == null)
					pChunk = new byte[8192];
				System.arraycopy(pData, nOffset, pChunk, 0, nChunk);
			}
			if (m_RingBuffer.add((pChunk != null) ? pChunk : pData, nChunk, null, false))
				nOffset += nChunk;
			else
				Utility.Sleep(1);
		}
		return nSize;
	}
}
