package com.selvevo.VideoOffice.FileShare;

import com.selvevo.VideoOffice.Network.AVSocketRingBuffer;

/**
 * The file-share socket's send queue: nCount slots of nSize bytes (text lines and file chunks, no
 * header). nWaitMS as in AVSocketRingBuffer.
 */
public class FSSocketRingBuffer extends AVSocketRingBuffer
{
	public FSSocketRingBuffer(int nSize, int nCount, int nWaitMS)
	{
		super(nSize, nCount, nWaitMS);
	}
}
