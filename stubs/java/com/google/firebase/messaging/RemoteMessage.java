/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, not the real library (which cannot be had
 * here). Built from the fields a delivered message carries: the sender, the data payload and the
 * notification body (no notification when the body is null).
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
	public static class Notification
	{
		private final String m_strBody;

		Notification(String strBody)
		{
			m_strBody = strBody;
		}

		public String getBody()
		{
			return m_strBody;
		}
	}

	private final String m_strFrom;
	private final Map<String, String> m_Data;
	private final Notification m_Notification;

	public RemoteMessage(String strFrom, Map<String, String> data, String strNotificationBody)
	{
		m_strFrom = strFrom;
		m_Data = Collections.unmodifiableMap(new HashMap<String, String>(data != null ? data : Collections.<String, String>emptyMap()));
		m_Notification = (strNotificationBody != null) ? new Notification(strNotificationBody) : null;
	}

	public String getFrom()
	{
		return m_strFrom;
	}

	public Map<String, String> getData()
	{
		return m_Data;
	}

	public Notification getNotification()
	{
		return m_Notification;
	}
}
