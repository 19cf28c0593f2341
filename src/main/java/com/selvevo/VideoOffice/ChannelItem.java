/*
 * Plain data holder for one channel entry: direct-connect flag, name, URL, web parameter, icon URL
 * and icon resource id, all set once by the constructor.
 */
package com.selvevo.VideoOffice;

import com.selvevo.VideoOffice_3_6.R;

class ChannelItem {
	boolean m_bDirectConnect = false;
	String  m_strChannelName = null;
	String	m_strChannelURL  = null;
	String  m_strIconURL     = null;
	String  m_strWebParam    = null;
	
	int		m_nIconIndex = R.drawable.icon_chrome;
	ChannelItem( boolean bDirectConnect, String strName, String strURL, String strWebParam, String strIconURL, int nIconIndex )
	{
		m_bDirectConnect = bDirectConnect;
		m_strChannelName = strName;
		m_strChannelURL  = strURL;
		m_strWebParam    = strWebParam;
		m_strIconURL	 = strIconURL;
		m_nIconIndex	 = nIconIndex;
	}
    
};
