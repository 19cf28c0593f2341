/*
 * Holds the launch parameters that Parse reads from the query of the main activity's intent link.
 * Per-launch fields such as the server address, user and room live on the instance. The feature
 * switches, observer mode and app-wide settings are static. Parse resets the fields, copies each
 * query parameter of the same name over its default and derives observer mode from userLevel. It
 * then checks the required address and user name, leaving a reason for getParamsError when it
 * fails.
 */
package com.selvevo.VideoOffice;

import android.net.Uri;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Common.VOALogger;

/**
 * The start parameters of the client, read from the launch link
 * (com.selvevo.videooffice://start?...), one query parameter per field name.
 */
public class StartupParam
{
	// Feature switches: on by default, each also read from a parameter of its own name.
	public static boolean m_bUseVideoSharing = true;
	public static boolean m_bUseSmallVideo = true;
	public static boolean m_bUseWhiteboardSharing = true;
	public static boolean m_bUseWebSharing = true;
	public static boolean m_bUseMediaSharing = true;
	public static boolean m_bUseDesktopShare = true;
	public static boolean m_bUseRecording = true;
	public static boolean m_bUseMessage = true;
	public static boolean m_bUseFileSharing = true;
	public static boolean m_bUseSIPCall = true;
	public static boolean m_bUseIPPBXCall = true;
	public static boolean m_bUsePantilt = true;
	public static boolean m_bUseAudioVBR = true;

	public static boolean m_bObserverMode = false;			///< userLevel "98"
	public static boolean m_bDebugMode = false;
	public static int m_nTartgetSDKVersion = 0;
	public static String m_strLanguage = "ko";
	public static String m_strCountry = "";
	public static long MAXSHAREFILE_SIZE = 1000000000L;

	public String mwAddress;			///< "host:port", required
	public String userName;			///< required
	public String roomNo;
	public String password;
	public String userType;
	public String userLevel;
	public String rightState;
	public String maxPerson;
	public String defaultVideoModeEx;
	public String langID;
	public String sIPDeviceListURL;
	public String webID;
	public String updateURL;
	public String apkVersion;
	public String lobbyMode;

	/**
	 * Parse clears this at its start and fills it only when it fails.
	 */
	private String m_strParamsError = "";

	public StartupParam()
	{
		// A new instance also resets the static switches, so they start on even if an earlier link
		// turned some off.
		SetDefault(true);
	}

	/**
	 * The link's fields take their defaults; bSwitches also resets the static feature switches.
	 */
	private void SetDefault(boolean bSwitches)
	{
		// Null marks the required fields and the optional values that have no default; the others
		// start as empty text or fixed codes.
		mwAddress = null;
		userName = null;
		roomNo = "";
		password = "";
		userType = "2";
		userLevel = "1";
		rightState = "";
		maxPerson = "";
		defaultVideoModeEx = "";
		langID = null;
		sIPDeviceListURL = null;
		webID = null;
		updateURL = null;
		apkVersion = null;
		lobbyMode = "0";
		// Without bSwitches, the static switches keep the values an earlier link gave them.
		if (!bSwitches)
			return;

		m_bUseVideoSharing = true;
		m_bUseSmallVideo = true;
		m_bUseWhiteboardSharing = true;
		m_bUseWebSharing = true;
		m_bUseMediaSharing = true;
		m_bUseDesktopShare = true;
		m_bUseRecording = true;
		m_bUseMessage = true;
		m_bUseFileSharing = true;
		m_bUseSIPCall = true;
		m_bUseIPPBXCall = true;
		m_bUsePantilt = true;
		m_bUseAudioVBR = true;
		m_bObserverMode = false;
	}

	public String getParamsError()
	{
		return m_strParamsError;
	}

	/**
	 * Reads the parameters of the main activity's intent data: each link describes one launch, so a
	 * field the link lacks takes its default. bInit also resets the feature switches; otherwise
	 * switches the link lacks keep their values. False, with a message for getParamsError, when a
	 * required parameter is missing or malformed.
	 */
	public boolean Parse(boolean bInit)
	{
		// Defaults go in first, so a field this link lacks does not keep the previous link's
		// value.
		SetDefault(bInit);
		m_strParamsError = "";

		Uri pUri = null;
		try
		{
			pUri = Global.getMainActivity().getIntent().getData();
			// An opaque link has no query part to read, so it counts as having no parameters.
			if (pUri == null || !pUri.isHierarchical())
			{
				m_strParamsError = "no parameters";
				return false;
			}

			// Each field keeps the default just set when the link lacks its name; a name given
			// with an empty value yields empty text.
			mwAddress = GetParam(pUri, "mwAddress", mwAddress);
			userName = GetParam(pUri, "userName", userName);
			roomNo = GetParam(pUri, "roomNo", roomNo);
			password = GetParam(pUri, "password", password);
			userType = GetParam(pUri, "userType", userType);
			userLevel = GetParam(pUri, "userLevel", userLevel);
			rightState = GetParam(pUri, "rightState", rightState);
			maxPerson = GetParam(pUri, "maxPerson", maxPerson);
			defaultVideoModeEx = GetParam(pUri, "defaultVideoModeEx", defaultVideoModeEx);
			langID = GetParam(pUri, "langID", langID);
			sIPDeviceListURL = GetParam(pUri, "sIPDeviceListURL", sIPDeviceListURL);
			webID = GetParam(pUri, "webID", webID);
			updateURL = GetParam(pUri, "updateURL", updateURL);
			apkVersion = GetParam(pUri, "apkVersion", apkVersion);
			lobbyMode = GetParam(pUri, "lobbyMode", lobbyMode);

			// Each switch falls back to its current value, which bInit has reset or which carries
			// over from the last parse.
			m_bUseVideoSharing = GetSwitch(pUri, "m_bUseVideoSharing", m_bUseVideoSharing);
			m_bUseSmallVideo = GetSwitch(pUri, "m_bUseSmallVideo", m_bUseSmallVideo);
			m_bUseWhiteboardSharing = GetSwitch(pUri, "m_bUseWhiteboardSharing", m_bUseWhiteboardSharing);
			m_bUseWebSharing = GetSwitch(pUri, "m_bUseWebSharing", m_bUseWebSharing);
			m_bUseMediaSharing = GetSwitch(pUri, "m_bUseMediaSharing", m_bUseMediaSharing);
			m_bUseDesktopShare = GetSwitch(pUri, "m_bUseDesktopShare", m_bUseDesktopShare);
			m_bUseRecording = GetSwitch(pUri, "m_bUseRecording", m_bUseRecording);
			m_bUseMessage = GetSwitch(pUri, "m_bUseMessage", m_bUseMessage);
			m_bUseFileSharing = GetSwitch(pUri, "m_bUseFileSharing", m_bUseFileSharing);
			m_bUseSIPCall = GetSwitch(pUri, "m_bUseSIPCall", m_bUseSIPCall);
			m_bUseIPPBXCall = GetSwitch(pUri, "m_bUseIPPBXCall", m_bUseIPPBXCall);
			m_bUsePantilt = GetSwitch(pUri, "m_bUsePantilt", m_bUsePantilt);
			m_bUseAudioVBR = GetSwitch(pUri, "m_bUseAudioVBR", m_bUseAudioVBR);
		}
		catch (Exception e)
		{
			// Any exception while reading fails the parse, with the exception text as the error.
			VOALogger.error("StartupParam", "Parse", e.toString());
			m_strParamsError = e.toString();
			return false;
		}

		// Set after reading, so it follows this link's userLevel, or the default "1", which turns
		// it off.
		m_bObserverMode = "98".equals(userLevel);

		if (mwAddress == null || mwAddress.isEmpty())
		{
			m_strParamsError = "mwAddress is missing";
			return false;
		}
		// The port is taken after the last colon and must be 1 to 65535. "host:8080" passes;
		// "host" and ":80" give port 0 and fail; "host:70000" fails.
		int nColon = mwAddress.lastIndexOf(':');
		int nPort = (nColon > 0) ? Utility.parseInt(mwAddress.substring(nColon + 1)) : 0;
		if (nPort <= 0 || nPort > 65535)
		{
			m_strParamsError = "mwAddress is not host:port: " + mwAddress;
			return false;
		}
		if (userName == null || userName.isEmpty())
		{
			m_strParamsError = "userName is missing";
			return false;
		}

		VOALogger.info("StartupParam", "Parse", "mwAddress=" + mwAddress + " userName=" + userName + " roomNo=" + roomNo);
		return true;
	}

	private static String GetParam(Uri pUri, String strName, String strCurrent)
	{
		// getQueryParameter returns the decoded value, and null only when the name is absent.
		String strValue = pUri.getQueryParameter(strName);
		return (strValue != null) ? strValue : strCurrent;
	}

	/**
	 * "1", "T" and "true" switch a feature on; any other value switches it off.
	 */
	private static boolean GetSwitch(Uri pUri, String strName, boolean bCurrent)
	{
		String strValue = pUri.getQueryParameter(strName);
		if (strValue == null)
			return bCurrent;
		// Case is ignored for "true". An empty value switches the feature off without looking at
		// any character.
		return strValue.equalsIgnoreCase("true") || (!strValue.isEmpty() && Utility.charToBoolean(strValue.charAt(0)));
	}
}
