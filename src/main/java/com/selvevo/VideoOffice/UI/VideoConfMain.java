package com.selvevo.VideoOffice.UI;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selvevo.VideoOffice.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The conference area of the main screen: the participants the server lists, one ChannelLayout
 * tile each, in rows of a grid. Global.g_ChannelLayout[i] is the tile at position i.
 */
public class VideoConfMain
{
	private ViewGroup					m_ParentView;
	private LinearLayout				m_GridLayout;
	private ArrayList<ChannelInfo>		m_ArrChannelInfo = new ArrayList<ChannelInfo>();
	private HashMap<Integer, ChannelLayout>	m_MapLayout = new HashMap<Integer, ChannelLayout>();

	/**
	 * Redraws each participant's tile with the current texts.
	 */
	public Handler m_hUpdateAllChannelView = new Handler(Looper.getMainLooper(), new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			for (ChannelLayout pLayout : m_MapLayout.values())
			{
				pLayout.UpdateText();
				pLayout.invalidate();
			}
			return true;
		}
	});

	public VideoConfMain(ViewGroup pParent)
	{
		m_ParentView = pParent;
		m_GridLayout = new LinearLayout(pParent.getContext());
		m_GridLayout.setOrientation(LinearLayout.VERTICAL);
		pParent.addView(m_GridLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Replaces the participants (UI thread) and lays the tiles out again; a participant keeps
	 * its tile.
	 */
	public void SetChannelInfo(List<ChannelInfo> arrChannelInfo)
	{
		m_ArrChannelInfo = new ArrayList<ChannelInfo>(arrChannelInfo);

		HashMap<Integer, ChannelLayout> pOldMap = m_MapLayout;
		m_MapLayout = new HashMap<Integer, ChannelLayout>();
		for (int i = 0; i < Global.g_ChannelLayout.length; i++)
			Global.g_ChannelLayout[i] = null;

		for (ChannelLayout pLayout : pOldMap.values())
		{
			if (pLayout.getParent() != null)
				((ViewGroup)pLayout.getParent()).removeView(pLayout);
		}
		m_GridLayout.removeAllViews();

		int nCount = m_ArrChannelInfo.size();
		int nColumns = Math.max(1, (int)Math.ceil(Math.sqrt(nCount)));
		LinearLayout pRow = null;
		for (int i = 0; i < nCount; i++)
		{
			ChannelInfo pInfo = m_ArrChannelInfo.get(i);
			ChannelLayout pLayout = pOldMap.get(pInfo.m_nTextSockH);
			if (pLayout == null)
				pLayout = new ChannelLayout(m_ParentView.getContext(), pInfo);
			else
				pLayout.SetChannelInfo(pInfo);
			m_MapLayout.put(pInfo.m_nTextSockH, pLayout);
			if (i < Global.g_ChannelLayout.length)
				Global.g_ChannelLayout[i] = pLayout;
			if (pInfo.m_nTextSockH == Global.g_nMySocketH)
				pLayout.AttachCamera(i);

			if (i % nColumns == 0)
			{
				pRow = new LinearLayout(m_ParentView.getContext());
				pRow.setOrientation(LinearLayout.HORIZONTAL);
				m_GridLayout.addView(pRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
			}
			LinearLayout.LayoutParams pParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			pParams.setMargins(2, 2, 2, 2);
			pRow.addView(pLayout, pParams);
		}
		m_ParentView.setVisibility(View.VISIBLE);
	}

	/**
	 * The participant with that text socket handle, null when not listed.
	 */
	public ChannelInfo GetChannel(int nTextSockH)
	{
		for (ChannelInfo pInfo : m_ArrChannelInfo)
		{
			if (pInfo.m_nTextSockH == nTextSockH)
				return pInfo;
		}
		return null;
	}

	/**
	 * A new list each call.
	 */
	public ArrayList<ChannelInfo> GetChannelInfoArrayList()
	{
		return new ArrayList<ChannelInfo>(m_ArrChannelInfo);
	}
}
