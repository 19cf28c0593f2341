package com.selvevo.VideoOffice.Network;

import com.selvevo.VideoOffice.Define;
import com.selvevo.VideoOffice.Global;

/**
 * The audio socket to the server ("AV1 A socketH"): AudioInputThread's encoded frames go out
 * through SendData.
 */
public class SocketAudioThread extends AVSocketThread
{
	public SocketAudioThread()
	{
		super("A", "SocketAudioThread", Define.MAX_AUDIO_BUFSIZE, Define.AUDIO_BUFFER_COUNT);
	}

	@Override
	protected void OnSent(AVHeader pHeader)
	{
		Global.g_dwAudioTick = Global.GetTickCount();
	}
}
