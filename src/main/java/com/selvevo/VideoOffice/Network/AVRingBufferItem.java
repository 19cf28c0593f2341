package com.selvevo.VideoOffice.Network;

/**
 * One slot of AVSocketRingBuffer: a copy of the header, the payload buffer and the payload size.
 */
public class AVRingBufferItem
{
	public AVHeader	header = new AVHeader(true);
	public byte[]	data;
	public int		nSize = 0;

	public AVRingBufferItem(int nBufferSize)
	{
		data = new byte[nBufferSize];
	}
}
