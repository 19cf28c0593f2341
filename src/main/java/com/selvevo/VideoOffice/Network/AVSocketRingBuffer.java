package com.selvevo.VideoOffice.Network;

/**
 * Fixed ring of nCount slots of nBufferSize bytes between one producer and one consumer thread.
 * add copies the data in; del hands out the oldest slot, which stays the consumer's until its next
 * del (a spare slot takes its place in the ring). nWaitMS bounds each wait of del(true) and
 * threadWait; 0 waits until an item arrives or threadNotifyAll is called.
 */
public class AVSocketRingBuffer
{
	private AVRingBufferItem[]	m_Items;
	private AVRingBufferItem	m_Spare;
	private int					m_nHead = 0;
	private int					m_nCount = 0;
	private int					m_nBufferSize;
	private int					m_nWaitMS;
	private int					m_nWakeUp = 0;

	public AVSocketRingBuffer(int nBufferSize, int nCount, int nWaitMS)
	{
		m_nBufferSize = nBufferSize;
		m_nWaitMS = nWaitMS;
		m_Items = new AVRingBufferItem[nCount];
		for(int i = 0; i < nCount; i++)
			m_Items[i] = new AVRingBufferItem(nBufferSize);
		m_Spare = new AVRingBufferItem(nBufferSize);
	}

	/**
	 * Queues a copy of nSize bytes with a copy of the header (may be null). When the ring is full
	 * the oldest item is dropped if bOverwrite, else nothing is queued and false is returned.
	 */
	public synchronized boolean add(byte[] pData, int nSize, AVHeader pHeader, boolean bOverwrite)
	{
		if(pData == null || nSize < 0 || nSize > m_nBufferSize)
			return false;

		if(m_nCount == m_Items.length)
		{
			if(!bOverwrite)
				return false;
			m_nHead = (m_nHead + 1) % m_Items.length;
			m_nCount--;
		}

		AVRingBufferItem pItem = m_Items[(m_nHead + m_nCount) % m_Items.length];
		System.arraycopy(pData, 0, pItem.data, 0, nSize);
		pItem.nSize = nSize;
		if(pHeader != null)
			pItem.header.CopyFrom(pHeader);
		m_nCount++;
		notifyAll();
		return true;
	}

	/**
	 * Takes the oldest item, or null when none is queued (after waiting when bWait).
	 */
	public synchronized AVRingBufferItem del(boolean bWait)
	{
		if(m_nCount == 0 && bWait)
			waitLocked();

		if(m_nCount == 0)
			return null;

		AVRingBufferItem pItem = m_Items[m_nHead];
		m_Items[m_nHead] = m_Spare;
		m_Spare = pItem;
		m_nHead = (m_nHead + 1) % m_Items.length;
		m_nCount--;
		notifyAll();
		return pItem;
	}

	public synchronized int count()
	{
		return m_nCount;
	}

	/**
	 * Drops every queued item.
	 */
	public synchronized void clear()
	{
		m_nHead = 0;
		m_nCount = 0;
		notifyAll();
	}

	/**
	 * Drops every queued item and wakes every waiting thread.
	 */
	public synchronized void clearAll()
	{
		clear();
		threadNotifyAll();
	}

	/**
	 * Waits while nothing is queued (see nWaitMS).
	 */
	public synchronized void threadWait()
	{
		if(m_nCount == 0)
			waitLocked();
	}

	public synchronized void threadNotifyAll()
	{
		m_nWakeUp++;
		notifyAll();
	}

	private void waitLocked()
	{
		int nWakeUp = m_nWakeUp;
		long lEnd = System.currentTimeMillis() + m_nWaitMS;
		try
		{
			while(m_nCount == 0 && nWakeUp == m_nWakeUp)
			{
				if(m_nWaitMS > 0)
				{
					long lLeft = lEnd - System.currentTimeMillis();
					if(lLeft <= 0)
						break;
					wait(lLeft);
				}
				else
				{
					wait();
				}
			}
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
