package com.selvevo.VideoOffice.MediaEngine;

import android.media.MediaCodec;

import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Define;
import com.selvevo.VideoOffice.Global;

/**
 * A platform H.264 decoder (MediaCodec "video/avc"), made ready for a participant's video.
 */
public class HWVideoDecoder
{
	private MediaCodec m_Codec = null;

	/**
	 * Fills Global.g_pHWVideDecoder with Define.MAX_HWDECODER_COUNT decoders.
	 */
	public static void CreateHWDecoder()
	{
		HWVideoDecoder[] arrDecoder = new HWVideoDecoder[Define.MAX_HWDECODER_COUNT];
		for (int i = 0; i < arrDecoder.length; i++)
			arrDecoder[i] = new HWVideoDecoder();
		Global.g_pHWVideDecoder = arrDecoder;
	}

	public HWVideoDecoder()
	{
		try
		{
			m_Codec = MediaCodec.createDecoderByType(Define.VIDEO_MIME_TYPE);
		}
		catch (Exception e)
		{
			VOALogger.error("HWVideoDecoder", "HWVideoDecoder", e.toString());
		}
	}
}
