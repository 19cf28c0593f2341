package com.selvevo.VideoOffice.UI;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Define;
import com.selvevo.VideoOffice_3_6.R;

/**
 * One participant as the server lists it (SUSERS): text socket handle, name and right.
 */
public class ChannelInfo
{
	public int		m_nTextSockH;
	public String	m_strName;
	public String	m_strRight;

	public ChannelInfo(int nTextSockH, String strName, String strRight)
	{
		m_nTextSockH = nTextSockH;
		m_strName = strName;
		m_strRight = strRight;
	}

	/**
	 * The right as the user list shows it, in the current display language.
	 */
	public String GetRightText()
	{
		if (Define.RIGHT_CAPTAIN.equalsIgnoreCase(m_strRight))
			return Utility.getString(R.string.right_captain);
		if (Define.RIGHT_SPEAKER.equalsIgnoreCase(m_strRight))
			return Utility.getString(R.string.right_speaker);
		if (Define.RIGHT_OBSERVER.equalsIgnoreCase(m_strRight))
			return Utility.getString(R.string.right_observer);
		return Utility.getString(R.string.right_general);
	}
}
