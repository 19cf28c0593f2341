/*
 * Runs as an AsyncTask. onPreExecute opens the dialog. doInBackground streams the URL into a file
 * on a worker thread and publishes kilobyte counts, which onProgressUpdate forwards to the dialog.
 * onPostExecute, on the UI thread, closes the dialog and either reports m_strError or hands the
 * file to the installer.
 */
package com.selvevo.VideoOffice.Common;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.VideoOfficeActivity;
import com.selvevo.VideoOffice_3_6.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the file of execute(url) into the download directory and starts the installer on it.
 * With bShowProgress the download shows its progress through Global.g_pProgressManager.
 */
public class UpdateApp extends AsyncTask<String, Integer, File>
{
	private boolean m_bShowProgress;
	/**
	 * Written only on the failure paths of doInBackground; onPostExecute reads it when the result
	 * is null.
	 */
	private String m_strError = null;

	public UpdateApp(boolean bShowProgress)
	{
		m_bShowProgress = bShowProgress;
	}

	@Override
	protected void onPreExecute()
	{
		if (m_bShowProgress && Global.g_pProgressManager != null)
			Global.g_pProgressManager.showProgressDialog(Utility.getString(R.string.update_downloading), null, "%1d / %2d KB", 0, false);
	}

	@Override
	protected File doInBackground(String... arrURL)
	{
		HttpURLConnection pConnection = null;
		try
		{
			URL pURL = new URL(arrURL[0]);
			String strName = new File(pURL.getPath()).getName();
			if (strName.isEmpty())
				strName = "update.apk";
			File pFile = new File(StorageInfo.GetDownloadDirectory(true), strName);

			pConnection = (HttpURLConnection)pURL.openConnection();
			pConnection.setConnectTimeout(15000);
			pConnection.setReadTimeout(15000);
			// Any status but 200, e.g. 404, ends the download with "HTTP 404" as the error and no
			// file.
			if (pConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				m_strError = "HTTP " + pConnection.getResponseCode();
				return null;
			}

			// -1 when the server sends no length; the Math.max below then uses the bytes read so
			// far as the total.
			int nLength = pConnection.getContentLength();
			int nTotal = 0;
			try (InputStream pIn = pConnection.getInputStream(); FileOutputStream pOut = new FileOutputStream(pFile))
			{
				byte[] pBuffer = new byte[8192];
				int nRead;
				while ((nRead = pIn.read(pBuffer)) > 0)
				{
					pOut.write(pBuffer, 0, nRead);
					nTotal += nRead;
					// Values are whole kilobytes: after 20000 of 3000000 bytes this publishes (19,
					// 2929).
					publishProgress(nTotal / 1024, Math.max(nLength, nTotal) / 1024);
				}
			}
			VOALogger.info("UpdateApp", "doInBackground", "downloaded " + nTotal + " bytes to " + pFile);
			return pFile;
		}
		catch (Exception e)
		{
			// Any exception, such as a malformed URL or a failed write, becomes the error text
			// shown to the user.
			m_strError = e.toString();
			return null;
		}
		finally
		{
			// Runs on every path, including the early return for a non-200 status.
			if (pConnection != null)
				pConnection.disconnect();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... arrValues)
	{
		if (m_bShowProgress && Global.g_pProgressManager != null)
			Global.g_pProgressManager.setProgressValue(arrValues[0], arrValues[1]);
	}

	/**
	 * Starts the package installer on the downloaded file, or tells why there is none.
	 */
	@Override
	protected void onPostExecute(File pFile)
	{
		// Closes the dialog opened in onPreExecute whether or not the download succeeded.
		if (m_bShowProgress && Global.g_pProgressManager != null)
			Global.g_pProgressManager.hideWaitDialog(true);

		VideoOfficeActivity pActivity = Global.getMainActivity();
		if (pActivity == null)
			return;

		if (pFile == null)
		{
			VOALogger.error("UpdateApp", "onPostExecute", m_strError);
			pActivity.showNotice(R.string.MLMSG_ERROR, m_strError, false);
			return;
		}

		// getUriForFile throws unless a provider with this authority is declared and covers the
		// download directory.
		Uri pUri = FileProvider.getUriForFile(pActivity, "com.selvevo.VideoOffice_3_6.fileprovider", pFile);
		Intent pIntent = new Intent(Intent.ACTION_VIEW);
		pIntent.setDataAndType(pUri, "application/vnd.android.package-archive");
		// The read grant lets the installer open the content URI.
		pIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		pActivity.startActivity(pIntent);
	}
}
