package com.selvevo.VideoOffice.Common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Samples /proc once a second: m_cPUVOA is this process's share of all CPU time in %, m_cPUTotalP
 * the whole machine's busy share in %. Both stay 0 where /proc cannot be read.
 */
public class CPUMonitor
{
	public static volatile double m_cPUVOA = 0;
	public static volatile double m_cPUTotalP = 0;

	private volatile boolean	m_bRunning = false;
	private Thread				m_Thread = null;

	public void Start()
	{
		if (m_bRunning)
			return;
		m_bRunning = true;
		m_Thread = new Thread(new Runnable()
		{
			public void run()
			{
				long[] arrPrev = ReadTotal();
				long lPrevProcess = ReadProcess();
				while (m_bRunning)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						break;
					}
					long[] arrTotal = ReadTotal();
					long lProcess = ReadProcess();
					if (arrTotal != null && arrPrev != null)
					{
						long lTotal = arrTotal[0] - arrPrev[0];
						long lIdle = arrTotal[1] - arrPrev[1];
						if (lTotal > 0)
						{
							m_cPUTotalP = 100.0 * (lTotal - lIdle) / lTotal;
							if (lProcess >= 0 && lPrevProcess >= 0)
								m_cPUVOA = 100.0 * (lProcess - lPrevProcess) / lTotal;
						}
					}
					arrPrev = arrTotal;
					lPrevProcess = lProcess;
				}
			}
		}, "CPUMonitor");
		m_Thread.setDaemon(true);
		m_Thread.start();
	}

	public void Stop()
	{
		m_bRunning = false;
		if (m_Thread != null)
		{
			m_Thread.interrupt();
			m_Thread = null;
		}
	}

	/**
	 * {all jiffies, idle + iowait jiffies} from the "cpu" line of /proc/stat, null on failure.
	 */
	private static long[] ReadTotal()
	{
		String strLine = ReadFirstLine("/proc/stat");
		if (strLine == null || !strLine.startsWith("cpu "))
			return null;
		String[] arrFields = strLine.trim().split("\\s+");
		long lTotal = 0;
		long lIdle = 0;
		try
		{
			for (int i = 1; i < arrFields.length && i <= 8; i++)
			{
				long lValue = Long.parseLong(arrFields[i]);
				lTotal += lValue;
				if (i == 4 || i == 5)
					lIdle += lValue;
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return new long[] { lTotal, lIdle };
	}

	/**
	 * utime + stime of this process from /proc/self/stat, -1 on failure.
	 */
	private static long ReadProcess()
	{
		String strLine = ReadFirstLine("/proc/self/stat");
		if (strLine == null)
			return -1;
		// The command name in parentheses may hold spaces; the fields after it are fixed.
		String[] arrFields = strLine.substring(strLine.lastIndexOf(')') + 2).split("\\s+");
		try
		{
			return Long.parseLong(arrFields[11]) + Long.parseLong(arrFields[12]);
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	private static String ReadFirstLine(String strPath)
	{
		try (BufferedReader pReader = new BufferedReader(new FileReader(strPath)))
		{
			return pReader.readLine();
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
