package com.selvevo.VideoOffice.Network;

/**
 * Header in front of every audio/video packet: 18 bytes, big-endian. nTextSockH int32, nWidth
 * int16, nHeight int16, lTimeStamp int32 (ms), nDataSize int32, cFrameType int16 (1 key frame,
 * 2 other; audio 0). nImageFormat stays local: it tells the encoder thread which buffer a queued
 * frame is in and is not sent.
 */
public class AVHeader
{
	public static final int SIZE = 18;

	public int		nTextSockH;
	public int		nWidth;
	public int		nHeight;
	public long		lTimeStamp;
	public int		nDataSize;
	public short	cFrameType;
	public int		nImageFormat;

	/**
	 * Audio and video packets share this header: bVideo changes nothing in it.
	 */
	public AVHeader(boolean bVideo)
	{
	}

	public void CopyFrom(AVHeader pHeader)
	{
		nTextSockH = pHeader.nTextSockH;
		nWidth = pHeader.nWidth;
		nHeight = pHeader.nHeight;
		lTimeStamp = pHeader.lTimeStamp;
		nDataSize = pHeader.nDataSize;
		cFrameType = pHeader.cFrameType;
		nImageFormat = pHeader.nImageFormat;
	}

	/**
	 * Writes the 18 header bytes at nOffset.
	 */
	public void Pack(byte[] pBuffer, int nOffset)
	{
		PutInt(pBuffer, nOffset, nTextSockH);
		PutShort(pBuffer, nOffset + 4, nWidth);
		PutShort(pBuffer, nOffset + 6, nHeight);
		PutInt(pBuffer, nOffset + 8, (int)lTimeStamp);
		PutInt(pBuffer, nOffset + 12, nDataSize);
		PutShort(pBuffer, nOffset + 16, cFrameType);
	}

	/**
	 * Reads the 18 header bytes at nOffset. Width, height and time stamp are read unsigned.
	 */
	public void Parse(byte[] pBuffer, int nOffset)
	{
		nTextSockH = GetInt(pBuffer, nOffset);
		nWidth = GetShort(pBuffer, nOffset + 4) & 0xFFFF;
		nHeight = GetShort(pBuffer, nOffset + 6) & 0xFFFF;
		lTimeStamp = GetInt(pBuffer, nOffset + 8) & 0xFFFFFFFFL;
		nDataSize = GetInt(pBuffer, nOffset + 12);
		cFrameType = (short)GetShort(pBuffer, nOffset + 16);
	}

	private static void PutInt(byte[] b, int n, int v)
	{
		b[n] = (byte)(v >>> 24);
		b[n + 1] = (byte)(v >>> 16);
		b[n + 2] = (byte)(v >>> 8);
		b[n + 3] = (byte)v;
	}

	private static void PutShort(byte[] b, int n, int v)
	{
		b[n] = (byte)(v >>> 8);
		b[n + 1] = (byte)v;
	}

	private static int GetInt(byte[] b, int n)
	{
		return ((b[n] & 0xFF) << 24) | ((b[n + 1] & 0xFF) << 16) | ((b[n + 2] & 0xFF) << 8) | (b[n + 3] & 0xFF);
	}

	private static int GetShort(byte[] b, int n)
	{
		return (short)(((b[n] & 0xFF) << 8) | (b[n + 1] & 0xFF));
	}
}
