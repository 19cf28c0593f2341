/*
 * Sends info, debug and error through one formatter to logcat under a single tag, then to
 * WriteFile, which appends a timestamped line to m_LogFile once startVOALogger has set it. Before
 * that, or without a record directory, lines reach logcat only.
 */
package com.selvevo.VideoOffice.Common;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logcat logger of the client. After startVOALogger every line is also appended to a log file in
 * the record directory.
 */
public class VOALogger
{
	private static final String TAG = "VideoOffice";

	/**
	 * Null until startVOALogger succeeds; WriteFile does nothing while it is null.
	 */
	private static File m_LogFile = null;

	public static void startVOALogger()
	{
		try
		{
			String strDir = StorageInfo.GetRecordDirectory(true);
			if (strDir != null)
			{
				m_LogFile = new File(strDir, "VOALog.txt");
				info("VOALogger", "startVOALogger", "log file " + m_LogFile.getAbsolutePath());
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "startVOALogger", e);
		}
	}

	public static void info(String strClass, String strMethod, String strMsg)
	{
		String strLine = Format(strClass, strMethod, strMsg);
		Log.i(TAG, strLine);
		WriteFile("I", strLine);
	}

	public static void debug(String strClass, String strMethod, String strMsg)
	{
		String strLine = Format(strClass, strMethod, strMsg);
		Log.d(TAG, strLine);
		WriteFile("D", strLine);
	}

	public static void error(String strClass, String strMethod, String strMsg)
	{
		String strLine = Format(strClass, strMethod, strMsg);
		Log.e(TAG, strLine);
		WriteFile("E", strLine);
	}

	private static String Format(String strClass, String strMethod, String strMsg)
	{
		// E.g. "[UpdateApp::doInBackground] downloaded 2048 bytes to ...".
		return "[" + strClass + "::" + strMethod + "] " + strMsg;
	}

	/**
	 * Synchronized so that lines from several threads do not interleave; the file is opened and
	 * closed for each line, so every line is written out before the call returns.
	 */
	private static synchronized void WriteFile(String strLevel, String strLine)
	{
		if (m_LogFile == null)
			return;

		try (FileWriter pWriter = new FileWriter(m_LogFile, true))
		{
			String strTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			pWriter.write(strTime + " " + strLevel + " " + strLine + "\n");
		}
		catch (Exception e)
		{
			// A write failure goes to logcat only and never reaches the caller.
			Log.e(TAG, "WriteFile", e);
		}
	}
}
