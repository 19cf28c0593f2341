/*
 * Works as a one-screen file browser. onCreate reads the intent extras, wires the cancel button
 * and the list, then calls ShowDirectory. ShowDirectory refills m_ArrFiles, the list that both the
 * click listener and FileListAdapter read, with the parent folder, then sorted folders, then
 * sorted filtered files. Tapping a folder calls ShowDirectory again. Tapping a file ends the
 * activity with RESULT_OK. m_CurrentDir is set before each refresh so the adapter can tell which
 * row is the parent.
 */
package com.selvevo.VideoOffice.Common.UI;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice_3_6.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Lists the files of "StartDirectory" (default: external storage), only those with a "FilterListed"
 * extension when given. A folder opens on tap ("..", the parent); a file is returned as the result's
 * data (a file: URI). The cancel button is shown with "EnableCancelButton".
 */
public class FilePickerActivity extends Activity
{
	/**
	 * Set by ShowDirectory before the adapter refreshes; getView compares each entry with this
	 * folder's parent to find the ".." row.
	 */
	private File				m_CurrentDir = null;
	/**
	 * Null or empty means every file is listed; entries are compared with the extension without
	 * its dot.
	 */
	private String[]			m_arrFilter = null;
	/**
	 * Backs the adapter; a list position is used directly as an index here.
	 */
	private ArrayList<File>		m_ArrFiles = new ArrayList<File>();
	private FileListAdapter		m_Adapter = null;
	private TextView			m_PathText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_file_picker);

		Intent pIntent = getIntent();
		m_arrFilter = pIntent.getStringArrayExtra("FilterListed");
		String strStart = pIntent.getStringExtra("StartDirectory");
		// A start path that is missing or not a folder, e.g. "/nonexistent", fails isDirectory on
		// the next line and falls back to external storage; that fallback is not checked again.
		File pStart = (strStart != null) ? new File(strStart) : Environment.getExternalStorageDirectory();
		if (pStart == null || !pStart.isDirectory())
			pStart = Environment.getExternalStorageDirectory();

		TextView pCancel = (TextView)findViewById(R.id.btn_cancel);
		pCancel.setText(Utility.getString(this, R.string.MLMSG_CANCEL));
		pCancel.setVisibility(pIntent.getBooleanExtra("EnableCancelButton", false) ? View.VISIBLE : View.GONE);
		pCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		m_PathText = (TextView)findViewById(R.id.text_current_path);
		ListView pList = (ListView)findViewById(R.id.file_list);
		m_Adapter = new FileListAdapter();
		pList.setAdapter(m_Adapter);
		pList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The list has no header rows and getItemId is the position, so position indexes
				// m_ArrFiles directly.
				File pFile = m_ArrFiles.get(position);
				// The parent entry is a folder too, so tapping ".." goes up through this same
				// branch.
				if (pFile.isDirectory())
				{
					ShowDirectory(pFile);
				}
				else
				{
					setResult(RESULT_OK, new Intent().setData(Uri.fromFile(pFile)));
					finish();
				}
			}
		});

		// Has to come after m_PathText and m_Adapter are assigned, because ShowDirectory uses
		// both.
		ShowDirectory(pStart);
	}

	private void ShowDirectory(File pDir)
	{
		m_CurrentDir = pDir;
		m_PathText.setText(pDir.getAbsolutePath());
		m_ArrFiles.clear();

		ArrayList<File> arrDirs = new ArrayList<File>();
		ArrayList<File> arrFiles = new ArrayList<File>();
		// listFiles returns null for a folder that cannot be read; the list then holds at most the
		// parent entry.
		File[] arrList = pDir.listFiles();
		if (arrList != null)
		{
			for (File pFile : arrList)
			{
				if (pFile.isHidden())
					continue;
				// The extension filter applies only to files, so every visible folder is listed
				// even if it holds no matching file.
				if (pFile.isDirectory())
					arrDirs.add(pFile);
				else if (IsListed(pFile.getName()))
					arrFiles.add(pFile);
			}
		}
		// File's natural order compares path names, and on Android that comparison is
		// case-sensitive, so "B.mp4" sorts before "a.mp4".
		Collections.sort(arrDirs);
		Collections.sort(arrFiles);

		// The ".." entry is added only for a readable parent; at "/" getParentFile is null and
		// there is none.
		File pParent = pDir.getParentFile();
		if (pParent != null && pParent.canRead())
			m_ArrFiles.add(pParent);
		m_ArrFiles.addAll(arrDirs);
		m_ArrFiles.addAll(arrFiles);
		m_Adapter.notifyDataSetChanged();
	}

	/**
	 * Compares the text after the last dot without regard to case: with filter {"mp4"}, "Clip.MP4"
	 * passes, "README" fails for lack of a dot, and "a.tar.gz" is checked as "gz". A filter
	 * written as ".mp4" never matches.
	 */
	private boolean IsListed(String strName)
	{
		if (m_arrFilter == null || m_arrFilter.length == 0)
			return true;
		int nDot = strName.lastIndexOf('.');
		if (nDot < 0)
			return false;
		String strExt = strName.substring(nDot + 1).toLowerCase(Locale.US);
		for (String strFilter : m_arrFilter)
		{
			if (strFilter.toLowerCase(Locale.US).equals(strExt))
				return true;
		}
		return false;
	}

	private class FileListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return m_ArrFiles.size();
		}

		@Override
		public Object getItem(int position)
		{
			return m_ArrFiles.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View pView = convertView;
			// A recycled row is reused and only its text and icon are replaced.
			if (pView == null)
				pView = getLayoutInflater().inflate(R.layout.list_item_file, parent, false);

			File pFile = m_ArrFiles.get(position);
			boolean bParent = pFile.equals(m_CurrentDir.getParentFile());
			((TextView)pView.findViewById(R.id.item_file_name)).setText(bParent ? ".." : pFile.getName());
			((ImageView)pView.findViewById(R.id.item_file_icon)).setImageResource(pFile.isDirectory() ? R.drawable.ic_folder : R.drawable.ic_file);
			return pView;
		}
	}
}
