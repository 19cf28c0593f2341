package com.selvevo.VideoOffice.UI.Dialog;

/**
 * One row of the authority settings: a function and whether speakers and general users have it.
 * m_nIndex is the function's speaker position in the rights string; the general flag follows it.
 */
public class AuthoritySettingItem
{
	public String m_strFunction;
	public int m_nIndex;
	public boolean m_bSpeakerAuthority;
	public boolean m_bGeneralAuthority;

	public AuthoritySettingItem(String strFunction, int nIndex, boolean bSpeaker, boolean bGeneral)
	{
		m_strFunction = strFunction;
		m_nIndex = nIndex;
		m_bSpeakerAuthority = bSpeaker;
		m_bGeneralAuthority = bGeneral;
	}
}
