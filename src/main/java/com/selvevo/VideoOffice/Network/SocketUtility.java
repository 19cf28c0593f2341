package com.selvevo.VideoOffice.Network;

import com.selvevo.VideoOffice.Common.VOALogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/**
 * Socket helpers shared by every connection of the client. Each read and write adds its byte count
 * to m_ulRecvDataSize / m_ulSentDataSize, which NetworkStatusDialog reads and resets.
 */
public class SocketUtility
{
	public static long m_ulSentDataSize = 0;
	public static long m_ulRecvDataSize = 0;

	private static final Object m_Lock = new Object();

	/**
	 * Connects to "host:port" within nTimeoutMS. The channel is left non-blocking when
	 * bNonBlocking is set; bNoDelay switches Nagle off. Returns null on any failure.
	 */
	public static SocketChannel Connect(String strAddress, int nTimeoutMS, boolean bNonBlocking, boolean bNoDelay)
	{
		SocketChannel pChannel = null;
		try
		{
			int nPos = strAddress.lastIndexOf(':');
			String strHost = strAddress.substring(0, nPos);
			int nPort = Integer.parseInt(strAddress.substring(nPos + 1).trim());

			pChannel = SocketChannel.open();
			pChannel.socket().connect(new InetSocketAddress(strHost, nPort), nTimeoutMS);
			pChannel.socket().setTcpNoDelay(bNoDelay);
			pChannel.configureBlocking(!bNonBlocking);
			return pChannel;
		}
		catch(Exception e)
		{
			VOALogger.error("SocketUtility", "Connect", "Connect to " + strAddress + " failed: " + e);
			Close(pChannel);
		}
		return null;
	}

	public static void Close(SocketChannel pChannel)
	{
		try
		{
			if(pChannel != null)
				pChannel.close();
		}
		catch(IOException e)
		{
		}
	}

	/**
	 * Reads at most nSize bytes into pBuffer. Returns the count read, 0 when nothing is waiting on a
	 * non-blocking channel, -1 when the peer closed or the read failed.
	 */
	public static int Read(SocketChannel pChannel, byte[] pBuffer, int nSize)
	{
		try
		{
			int nRead = pChannel.read(ByteBuffer.wrap(pBuffer, 0, nSize));
			if(nRead > 0)
				AddRecvSize(nRead);
			return nRead;
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	/**
	 * Reads exactly nSize bytes (waiting on a non-blocking channel). Returns false on close or
	 * error.
	 */
	public static boolean ReadFully(SocketChannel pChannel, byte[] pBuffer, int nOffset, int nSize)
	{
		try
		{
			ByteBuffer pBuf = ByteBuffer.wrap(pBuffer, nOffset, nSize);
			while(pBuf.hasRemaining())
			{
				int nRead = pChannel.read(pBuf);
				if(nRead < 0)
					return false;
				if(nRead == 0)
					Thread.sleep(1);
				else
					AddRecvSize(nRead);
			}
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Writes all nSize bytes (waiting on a non-blocking channel). Returns the count written, or -1
	 * on error.
	 */
	public static int Write(SocketChannel pChannel, byte[] pBuffer, int nOffset, int nSize)
	{
		try
		{
			ByteBuffer pBuf = ByteBuffer.wrap(pBuffer, nOffset, nSize);
			while(pBuf.hasRemaining())
			{
				int nWritten = pChannel.write(pBuf);
				if(nWritten == 0)
					Thread.sleep(1);
				else
					AddSentSize(nWritten);
			}
			return nSize;
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	/**
	 * Writes one text line: the fields joined by a tab, ended by "\n".
	 */
	public static boolean WriteLine(SocketChannel pChannel, String strLine)
	{
		byte[] pData = (strLine + "\n").getBytes(StandardCharsets.UTF_8);
		return Write(pChannel, pData, 0, pData.length) == pData.length;
	}

	/**
	 * True when a channel registered on the selector has bytes to read (or was closed by the peer).
	 */
	public static boolean IsSocketReadable(Selector pSelector)
	{
		try
		{
			if(pSelector == null || !pSelector.isOpen())
				return false;
			if(pSelector.selectNow() > 0)
			{
				pSelector.selectedKeys().clear();
				return true;
			}
		}
		catch(Exception e)
		{
		}
		return false;
	}

	public static Selector OpenReadSelector(SocketChannel pChannel)
	{
		try
		{
			if(pChannel.isBlocking())
				pChannel.configureBlocking(false);
			Selector pSelector = Selector.open();
			pChannel.register(pSelector, SelectionKey.OP_READ);
			return pSelector;
		}
		catch(Exception e)
		{
			VOALogger.error("SocketUtility", "OpenReadSelector", e.toString());
			return null;
		}
	}

	public static void AddSentSize(long nSize)
	{
		synchronized(m_Lock)
		{
			m_ulSentDataSize += nSize;
		}
	}

	public static void AddRecvSize(long nSize)
	{
		synchronized(m_Lock)
		{
			m_ulRecvDataSize += nSize;
		}
	}
}
