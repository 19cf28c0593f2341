package com.selvevo.VideoOffice.Common;

import android.content.Context;

import com.selvevo.VideoOffice.Global;

import java.io.File;

/**
 * Folders of the client under the app's external files directory. Each path ends with a
 * separator.
 */
public class StorageInfo
{
	public static String GetDownloadDirectory(boolean bCreate)
	{
		return GetDirectory("Download", bCreate);
	}

	public static String GetRecordDirectory(boolean bCreate)
	{
		return GetDirectory("Record", bCreate);
	}

	public static String GetTempDirectory(boolean bCreate)
	{
		return GetDirectory("Temp", bCreate);
	}

	private static String GetDirectory(String strName, boolean bCreate)
	{
		Context pContext = Global.getMainActivity();
		if (pContext == null)
			return null;

		// Without external storage the app's internal files directory is used.
		File pBase = pContext.getExternalFilesDir(null);
		if (pBase == null)
			pBase = pContext.getFilesDir();

		File pDir = new File(pBase, strName);
		if (bCreate && !pDir.exists())
			pDir.mkdirs();

		return pDir.getAbsolutePath() + File.separator;
	}
}
