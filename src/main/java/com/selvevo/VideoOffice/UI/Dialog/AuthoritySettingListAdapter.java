/*
 * Binds the authority rows to list item views, each showing the function name and two checkboxes.
 * The list is the dialog's own instance, so checking a box writes straight into the row's
 * m_bSpeakerAuthority or m_bGeneralAuthority, which the dialog's OK handler later reads.
 */
package com.selvevo.VideoOffice.UI.Dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice_3_6.R;

import java.util.ArrayList;

public class AuthoritySettingListAdapter extends BaseAdapter
{
	private ArrayList<AuthoritySettingItem> m_ArrAuthoritySettingItem = null;

	public AuthoritySettingListAdapter(ArrayList<AuthoritySettingItem> arrAuthoritySettingItem)
	{
		m_ArrAuthoritySettingItem = arrAuthoritySettingItem;
	}

	@Override
	public int getCount()
	{
		return m_ArrAuthoritySettingItem.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_ArrAuthoritySettingItem.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the item id.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// Recycled views are reused, and only new ones are inflated. They are inflated with no
		// parent because the ListView attaches them itself.
		if (view == null)
		{
			final LayoutInflater li = (LayoutInflater) Global.getMainActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    view = li.inflate(R.layout.list_item_authority_setting, null);
		}

		try {

		    final AuthoritySettingItem item = m_ArrAuthoritySettingItem.get(position);
		    
			TextView functionText = (TextView) view.findViewById(R.id.function_text);
			functionText.setText(item.m_strFunction);
			CheckBox speakerCheck = (CheckBox) view.findViewById(R.id.speaker_check);
			// The listener is replaced before setChecked. On a recycled view, setting the box then
			// fires this row's listener instead of the previous row's, which would otherwise
			// overwrite that row's flag.
			speakerCheck.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					item.m_bSpeakerAuthority = isChecked;
				}
				
			});
			speakerCheck.setChecked(item.m_bSpeakerAuthority);
			
			CheckBox generalCheck = (CheckBox) view.findViewById(R.id.participant_check);
			generalCheck.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					item.m_bGeneralAuthority = isChecked;
				}
				
			});
			generalCheck.setChecked(item.m_bGeneralAuthority);
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return view;
	}
}
