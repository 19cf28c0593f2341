/*
 * Collects stateless helpers. They cover string lookup that prefers ResourceHandler's language
 * table over Android resources, text setters built on that lookup, number and version parsing,
 * unit and device queries, MIME lookup, Base64, and a screenshot writer that saves under
 * StorageInfo's record directory. Several helpers go through Global.getMainActivity(), so they
 * need the main activity to exist.
 */
package com.selvevo.VideoOffice.Common;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.ResourceHandler;
import com.selvevo.VideoOffice.VideoOfficeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the whole client.
 */
public class Utility
{
	/**
	 * The text of a string id: the loaded language table first, else the main activity's
	 * resources.
	 */
	public static String getString(int nResID)
	{
		// Unless the table holds the id, this needs a main activity to read its resources from.
		return getString(Global.getMainActivity(), nResID);
	}

	/**
	 * The table string wins even when a context is given, so a loaded language overrides the app's
	 * resources.
	 */
	public static String getString(Context context, int nResID)
	{
		String strText = ResourceHandler.GetTableString(nResID);
		if (strText != null)
			return strText;

		return context.getResources().getString(nResID);
	}

	/**
	 * Each setter here does nothing when the id is not found under parent, and its cast requires
	 * the view to be of the named type.
	 */
	public static void TextView_SetText(View parent, int nViewID, int nStrID)
	{
		TextView pView = (TextView)parent.findViewById(nViewID);
		if (pView != null)
			pView.setText(getString(nStrID));
	}

	public static void Button_SetText(View parent, int nViewID, int nStrID)
	{
		Button pView = (Button)parent.findViewById(nViewID);
		if (pView != null)
			pView.setText(getString(nStrID));
	}

	public static void CheckBox_SetText(View parent, int nViewID, int nStrID)
	{
		CheckBox pView = (CheckBox)parent.findViewById(nViewID);
		if (pView != null)
			pView.setText(getString(nStrID));
	}

	public static void RadioButton_SetText(View parent, int nViewID, int nStrID)
	{
		RadioButton pView = (RadioButton)parent.findViewById(nViewID);
		if (pView != null)
			pView.setText(getString(nStrID));
	}

	public static void EditText_SetHint(View parent, int nViewID, int nStrID)
	{
		EditText pView = (EditText)parent.findViewById(nViewID);
		if (pView != null)
			pView.setHint(getString(nStrID));
	}

	public static void Sleep(int nMS)
	{
		try
		{
			Thread.sleep(nMS);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so a caller's loop can still see it; the sleep ends
			// early.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 'T' and '1' are true, every other character false.
	 */
	public static boolean charToBoolean(char c)
	{
		return (c == 'T' || c == '1');
	}

	public static boolean deleteFile(String strPath)
	{
		File pFile = new File(strPath);
		// Returns false both for a missing file and for a failed delete.
		if (pFile.exists())
			return pFile.delete();
		return false;
	}

	public static float dipToPixels(float fDip)
	{
		// Uses the main activity's density: 16 dp at density 2.0 gives 32.0 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fDip, Global.getMainActivity().getResources().getDisplayMetrics());
	}

	public static int dipToPixels(int nDip)
	{
		// Rounds to the nearest pixel: 1 dp at density 1.5 gives 1.5, rounded to 2.
		return Math.round(dipToPixels((float)nDip));
	}

	/**
	 * The MIME type of a file by its extension, or null when it is not known.
	 */
	public static String getMimeType(String strPath)
	{
		String strType = null;
		String strExt = MimeTypeMap.getFileExtensionFromUrl(strPath);
		// When the platform parser yields no extension, the text after the last dot is taken
		// instead; it is lowercased before lookup, so "X.MP4" and "x.mp4" map to the same type.
		if ((strExt == null || strExt.isEmpty()) && strPath.lastIndexOf('.') >= 0)
			strExt = strPath.substring(strPath.lastIndexOf('.') + 1);
		if (strExt != null && !strExt.isEmpty())
			strType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strExt.toLowerCase(Locale.US));
		// A second chance from Java's own table of file names.
		if (strType == null)
			strType = URLConnection.guessContentTypeFromName(strPath);
		return strType;
	}

	public static boolean isTabletDevice()
	{
		Configuration pConfig = Global.getMainActivity().getResources().getConfiguration();
		// Only the screen-size bits are compared, so both the large and the xlarge size classes
		// count as a tablet.
		int nSize = pConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return (nSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	/**
	 * 0 for null or malformed text.
	 */
	public static int parseInt(String strValue)
	{
		try
		{
			// Trims first, so " 42 " gives 42. Null, "abc" and an overflowing "99999999999" all
			// throw and give 0.
			return Integer.parseInt(strValue.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Compares dotted version numbers part by part; a missing part counts as 0. Less than 0 when
	 * the first is older, 0 when equal, greater than 0 when newer.
	 */
	public static int compareVersions(String strVersion1, String strVersion2)
	{
		// Splits on a literal dot. "3.6.10" against "3.6.9" gives 1 at the third part, and "3.6"
		// against "3.6.0" gives 0. A non-numeric part such as "a" counts as 0. The result is
		// exactly -1, 0 or 1.
		String[] arrParts1 = strVersion1.trim().split("\\.");
		String[] arrParts2 = strVersion2.trim().split("\\.");
		int nCount = Math.max(arrParts1.length, arrParts2.length);
		for (int i = 0; i < nCount; i++)
		{
			int n1 = (i < arrParts1.length) ? parseInt(arrParts1[i]) : 0;
			int n2 = (i < arrParts2.length) ? parseInt(arrParts2[i]) : 0;
			if (n1 != n2)
				return (n1 < n2) ? -1 : 1;
		}
		return 0;
	}

	public static String base64Encoding(String strValue)
	{
		// Encodes the UTF-8 bytes, so non-ASCII text stays intact, and NO_WRAP keeps the output on
		// one line.
		return Base64.encodeToString(strValue.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * Draws the main activity's window into a PNG in the record directory. Returns the file name,
	 * or null on failure.
	 */
	public static String screenCapture()
	{
		try
		{
			VideoOfficeActivity pActivity = Global.getMainActivity();
			View pRoot = pActivity.getWindow().getDecorView();
			int nWidth = pRoot.getWidth();
			int nHeight = pRoot.getHeight();
			// Before the first layout the size is 0, and createBitmap would throw for it.
			if (nWidth <= 0 || nHeight <= 0)
			{
				VOALogger.error("Utility", "screenCapture", "window has no size");
				return null;
			}

			Bitmap pBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
			pRoot.draw(new Canvas(pBitmap));

			// Milliseconds in the name keep two captures in the same second apart.
			String strFileName = "capture_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".png";
			File pFile = new File(StorageInfo.GetRecordDirectory(true), strFileName);
			try (FileOutputStream pOut = new FileOutputStream(pFile))
			{
				if (!pBitmap.compress(Bitmap.CompressFormat.PNG, 100, pOut))
					return null;
			}
			finally
			{
				// Frees the bitmap both when compress fails and when it succeeds.
				pBitmap.recycle();
			}

			VOALogger.info("Utility", "screenCapture", "saved " + pFile.getAbsolutePath());
			// Only the name is returned; the caller finds the file in GetRecordDirectory.
			return strFileName;
		}
		catch (Exception e)
		{
			VOALogger.error("Utility", "screenCapture", e.toString());
		}
		return null;
	}
}
