/*
 * Opens a socket to the startup parameter's address and identifies it with a WB1 line carrying
 * this client's socket handle. It then streams queued slide files over that socket from a
 * background thread of its own. InsertSlide queues only after Start has succeeded. Stop empties
 * the queue, posts a marker to wake the blocked sender, and closes the socket. The sender ends on
 * the marker, on a failed write, or on any exception.
 */
package com.selvevo.VideoOffice.Whiteboard;

import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Define;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.Network.SocketUtility;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The whiteboard socket ("WB1 socketH"). Slides are sent as "SLIDE fileName length" followed by
 * the file's bytes, one after another by a thread of its own.
 */
public class SocketWBThread
{
	public static boolean m_bShowDebugLog = false;

	/**
	 * A sentinel compared by reference in SendLoop; offering it wakes the blocking take() so the
	 * sender thread can end.
	 */
	private static final File STOP_MARK = new File("");

	private SocketChannel					m_Socket = null;
	private final LinkedBlockingQueue<File>	m_SlideQueue = new LinkedBlockingQueue<File>();
	private volatile boolean				m_bRunning = false;

	/**
	 * Connects and identifies the socket; false when that fails.
	 */
	public boolean Start()
	{
		// Refuses a second start while running; without startup parameters there is no address to
		// connect to.
		if (m_bRunning || Global.g_pStartupParam == null)
			return false;

		m_Socket = SocketUtility.Connect(Global.g_pStartupParam.mwAddress, Define.DEFAULT_SOCKET_TIMEOUT, false, true);
		if (m_Socket == null)
			return false;
		if (!SocketUtility.WriteLine(m_Socket, "WB1\t" + Global.g_nMySocketH))
		{
			SocketUtility.Close(m_Socket);
			m_Socket = null;
			return false;
		}

		m_bRunning = true;
		// The thread keeps its own reference to the channel, so Stop setting m_Socket to null does
		// not affect the loop.
		final SocketChannel pSocket = m_Socket;
		new Thread(new Runnable()
		{
			public void run()
			{
				SendLoop(pSocket);
			}
		}, "SocketWBThread").start();
		return true;
	}

	public void Stop()
	{
		m_bRunning = false;
		// Clearing first drops pending slides, so the marker is the next item taken rather than
		// one waiting behind a backlog.
		m_SlideQueue.clear();
		m_SlideQueue.offer(STOP_MARK);
		SocketUtility.Close(m_Socket);
		m_Socket = null;
	}

	/**
	 * Queues the image file to be sent as a slide.
	 */
	public void InsertSlide(File pFile)
	{
		if (m_bRunning && pFile != null)
			m_SlideQueue.offer(pFile);
	}

	private void SendLoop(SocketChannel pSocket)
	{
		try
		{
			while (m_bRunning)
			{
				File pFile = m_SlideQueue.take();
				// m_bRunning is checked again because a slide taken after Stop must not be written
				// to the closed channel.
				if (pFile == STOP_MARK || !m_bRunning)
					break;

				byte[] pData = Files.readAllBytes(pFile.toPath());
				// Tabs separate the fields of the SLIDE line, so a tab in the name would shift the
				// length field; "a\tb.png" is sent as "a b.png".
				String strName = pFile.getName().replace('\t', ' ');
				if (m_bShowDebugLog)
					VOALogger.debug("SocketWBThread", "SendLoop", "SLIDE " + strName + " " + pData.length);
				// The header line carries the byte count ahead of the raw bytes, which marks where
				// the file data ends; a failed write ends the loop with no retry.
				if (!SocketUtility.WriteLine(pSocket, "SLIDE\t" + strName + "\t" + pData.length)
						|| SocketUtility.Write(pSocket, pData, 0, pData.length) < 0)
				{
					VOALogger.error("SocketWBThread", "SendLoop", "write failed");
					break;
				}
			}
		}
		catch (Exception e)
		{
			VOALogger.error("SocketWBThread", "SendLoop", e.toString());
		}
	}
}
