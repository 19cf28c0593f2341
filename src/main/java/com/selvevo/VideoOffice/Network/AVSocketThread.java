package com.selvevo.VideoOffice.Network;

import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Define;
import com.selvevo.VideoOffice.Global;

import java.nio.channels.SocketChannel;

/**
 * Shared part of SocketVideoThread and SocketAudioThread: one socket to the server that starts with
 * "AV1 kind socketH" and then carries AVHeader + payload packets both ways. Packets to send are
 * queued in a ring buffer and written by a send thread; a receive thread reads the server's packets
 * off the socket (the client plays none of them).
 */
abstract class AVSocketThread
{
	private static final int	MAX_RECV_SIZE = 8 * 1024 * 1024;

	private final String		m_strKind;
	private final String		m_strTag;
	private SocketChannel		m_Socket = null;
	private AVSocketRingBuffer	m_SendBuffer = null;
	private Thread				m_SendThread = null;
	private Thread				m_RecvThread = null;
	private volatile boolean	m_bRunning = false;
	private int					m_nBufferSize;
	private int					m_nBufferCount;

	AVSocketThread(String strKind, String strTag, int nBufferSize, int nBufferCount)
	{
		m_strKind = strKind;
		m_strTag = strTag;
		m_nBufferSize = nBufferSize;
		m_nBufferCount = nBufferCount;
	}

	/**
	 * Connects to StartupParam.mwAddress, identifies the socket and starts both threads. False when
	 * the connection fails or the socket is already running.
	 */
	public synchronized boolean Start()
	{
		if(m_bRunning || Global.g_pStartupParam == null)
			return false;

		m_Socket = SocketUtility.Connect(Global.g_pStartupParam.mwAddress, Define.DEFAULT_SOCKET_TIMEOUT, false, true);
		if(m_Socket == null)
			return false;

		if(!SocketUtility.WriteLine(m_Socket, "AV1\t" + m_strKind + "\t" + Global.g_nMySocketH))
		{
			SocketUtility.Close(m_Socket);
			m_Socket = null;
			return false;
		}

		VOALogger.info(m_strTag, "Start", "connected");
		m_SendBuffer = new AVSocketRingBuffer(m_nBufferSize, m_nBufferCount, 0);
		m_bRunning = true;

		final SocketChannel pSocket = m_Socket;
		final AVSocketRingBuffer pBuffer = m_SendBuffer;
		m_SendThread = new Thread(new Runnable()
		{
			public void run()
			{
				SendLoop(pSocket, pBuffer);
			}
		}, m_strTag + "-send");
		m_RecvThread = new Thread(new Runnable()
		{
			public void run()
			{
				RecvLoop(pSocket);
			}
		}, m_strTag + "-recv");
		m_SendThread.start();
		m_RecvThread.start();
		return true;
	}

	public synchronized void Stop()
	{
		m_bRunning = false;
		if(m_SendBuffer != null)
			m_SendBuffer.clearAll();
		SocketUtility.Close(m_Socket);
		m_Socket = null;
		m_SendBuffer = null;
		m_SendThread = null;
		m_RecvThread = null;
	}

	public boolean IsRunning()
	{
		return m_bRunning;
	}

	/**
	 * Queues one packet (a copy of the header with nDataSize = nSize, the payload's first nSize
	 * bytes). The oldest queued
	 * packet is dropped when the queue is full. False when not running.
	 */
	public boolean SendData(byte[] pData, int nSize, AVHeader pHeader)
	{
		AVSocketRingBuffer pBuffer = m_SendBuffer;
		if(!m_bRunning || pBuffer == null)
			return false;
		return pBuffer.add(pData, nSize, pHeader, true);
	}

	/**
	 * Packets queued and not yet written.
	 */
	public int GetSendCount()
	{
		AVSocketRingBuffer pBuffer = m_SendBuffer;
		return (pBuffer != null) ? pBuffer.count() : 0;
	}

	/**
	 * Called after a packet was written.
	 */
	protected void OnSent(AVHeader pHeader)
	{
	}

	private void SendLoop(SocketChannel pSocket, AVSocketRingBuffer pBuffer)
	{
		byte[] pPacket = new byte[AVHeader.SIZE + m_nBufferSize];
		while(m_bRunning && !Global.g_bWantClose)
		{
			AVRingBufferItem pItem = pBuffer.del(true);
			if(pItem == null)
				continue;

			pItem.header.nDataSize = pItem.nSize;
			pItem.header.Pack(pPacket, 0);
			System.arraycopy(pItem.data, 0, pPacket, AVHeader.SIZE, pItem.nSize);
			if(SocketUtility.Write(pSocket, pPacket, 0, AVHeader.SIZE + pItem.nSize) < 0)
			{
				if(m_bRunning)
					VOALogger.error(m_strTag, "SendLoop", "write failed");
				break;
			}
			OnSent(pItem.header);
		}
	}

	private void RecvLoop(SocketChannel pSocket)
	{
		byte[] pHead = new byte[AVHeader.SIZE];
		byte[] pData = new byte[m_nBufferSize];
		AVHeader pHeader = new AVHeader(true);
		while(m_bRunning && !Global.g_bWantClose)
		{
			if(!SocketUtility.ReadFully(pSocket, pHead, 0, AVHeader.SIZE))
				break;
			pHeader.Parse(pHead, 0);
			if(pHeader.nDataSize < 0 || pHeader.nDataSize > MAX_RECV_SIZE)
				break;
			if(pHeader.nDataSize > pData.length)
				pData = new byte[pHeader.nDataSize];
			if(!SocketUtility.ReadFully(pSocket, pData, 0, pHeader.nDataSize))
				break;
		}

		if(m_bRunning)
			VOALogger.error(m_strTag, "RecvLoop", "connection closed");
	}
}
