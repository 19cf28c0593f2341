package com.selvevo.VideoOffice.MediaEngine;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Global;

/**
 * The output stream of the client and its volume keys.
 */
public class AudioDeviceManager
{
	private AudioManager m_AudioManager = null;

	public AudioDeviceManager(Context context)
	{
		m_AudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		Global.g_AudioManager = m_AudioManager;
		if (m_AudioManager != null)
			Global.g_nOutputVolume = m_AudioManager.getStreamVolume(Global.g_nOutputStreamType);
	}

	/**
	 * Conference audio plays on the voice call stream.
	 */
	public static void SetOutputStreamType()
	{
		Global.g_nOutputStreamType = AudioManager.STREAM_VOICE_CALL;
	}

	/**
	 * Raises or lowers the output stream's volume by one step for a volume key and keeps the new
	 * volume in Global.g_nOutputVolume.
	 */
	public void onKeyVolume(int keyCode, KeyEvent event)
	{
		if (m_AudioManager == null)
			return;

		int nStep;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			nStep = 1;
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			nStep = -1;
		else
			return;

		int nStream = Global.g_nOutputStreamType;
		int nVolume = m_AudioManager.getStreamVolume(nStream) + nStep;
		nVolume = Math.max(0, Math.min(m_AudioManager.getStreamMaxVolume(nStream), nVolume));
		m_AudioManager.setStreamVolume(nStream, nVolume, AudioManager.FLAG_SHOW_UI);
		Global.g_nOutputVolume = m_AudioManager.getStreamVolume(nStream);
		VOALogger.debug("AudioDeviceManager", "onKeyVolume", "volume " + Global.g_nOutputVolume);
	}
}
