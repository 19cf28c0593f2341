package com.selvevo.VideoOffice.Network;

import com.selvevo.VideoOffice.Define;
import com.selvevo.VideoOffice.Global;

/**
 * The video socket to the server ("AV1 V socketH"): CameraCapture's encoded frames go out through
 * SendData.
 */
public class SocketVideoThread extends AVSocketThread
{
	public SocketVideoThread()
	{
		super("V", "SocketVideoThread", Define.MAX_CAPTURE_WIDTH * Define.MAX_CAPTURE_HEIGHT * 3 / 2, Define.VIDEO_BUFFER_COUNT);
	}

	@Override
	protected void OnSent(AVHeader pHeader)
	{
		Global.g_dwVideoTick = Global.GetTickCount();
	}
}
