package com.selvevo.VideoOffice.UI.Dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvevo.VideoOffice.UI.ChannelInfo;
import com.selvevo.VideoOffice_3_6.R;

import java.util.ArrayList;

/**
 * Rows of UserInfoDialog's list and of the lobby's user list: name and right of each participant,
 * over the very list given.
 */
public class UserInfoListAdapter extends BaseAdapter
{
	private ArrayList<ChannelInfo>	m_ArrChannelInfo;

	/**
	 * pDialog is the list's owner; the rows need nothing of it (the lobby passes null).
	 */
	public UserInfoListAdapter(UserInfoDialog pDialog, ArrayList<ChannelInfo> arrChannelInfo)
	{
		m_ArrChannelInfo = arrChannelInfo;
	}

	@Override
	public int getCount()
	{
		return m_ArrChannelInfo.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_ArrChannelInfo.get(position);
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
		if (pView == null)
			pView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user_info, parent, false);

		ChannelInfo pInfo = m_ArrChannelInfo.get(position);
		((TextView)pView.findViewById(R.id.item_user_name)).setText(pInfo.m_strName);
		((TextView)pView.findViewById(R.id.item_user_right)).setText(pInfo.GetRightText());
		return pView;
	}
}
