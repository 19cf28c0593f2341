/*
 * Gives the platform H.264 encoder the same calls as the software one. initVideoEncoder configures
 * a semi-planar YUV 4:2:0 input at the given size with a bitrate, a frame rate and a key frame
 * every 2 seconds, and allocates one input frame of width*height*3/2 bytes. encodeVideoData
 * converts each NV21 or RGBA frame into that layout and queues it, then drains one output. A
 * codec-config buffer is stored and placed in front of the next key frame. makeKeyFrame asks for a
 * sync frame. closeVideoEncoder releases the codec, after which encodeVideoData returns -1 until
 * initVideoEncoder runs again.
 */
package com.selvevo.VideoOffice.MediaEngine;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Define;
import com.selvevo.VideoOffice.Global;

import java.nio.ByteBuffer;

/**
 * The platform H.264 encoder (MediaCodec "video/avc") with the software encoder's contract:
 * encodeVideoData returns the encoded size, negative for a key frame (SPS/PPS in front), -3 when no
 * output is ready yet (the frame is only queued), -1 before init or on failure.
 */
public class HWVideoEncoder
{
	/**
	 * Both dequeue calls wait at most this long, in microseconds, so one encode call waits a
	 * bounded time for each buffer.
	 */
	private static final long	TIMEOUT_US = 10000;

	private MediaCodec			m_Codec = null;
	private MediaCodec.BufferInfo m_BufferInfo = new MediaCodec.BufferInfo();
	/**
	 * The latest codec-config bytes, kept across calls and copied in front of each key frame.
	 */
	private byte[]				m_CodecConfig = null;
	/**
	 * Scratch frame in the codec's layout, rewritten on every encode call.
	 */
	private byte[]				m_InputFrame = null;
	private int					m_nWidth = 0;
	private int					m_nHeight = 0;

	/**
	 * nWidth x nHeight frames (the two other sizes are the software encoder's minimum sizes and
	 * are not needed here). False when no encoder can be set up.
	 */
	public boolean initVideoEncoder(short nWidth, short nHeight, short nMinWidth, short nMinHeight, int nInputFormat)
	{
		try
		{
			m_nWidth = nWidth;
			m_nHeight = nHeight;
			MediaFormat pFormat = MediaFormat.createVideoFormat(Define.VIDEO_MIME_TYPE, nWidth, nHeight);
			pFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			// A positive Global.g_nHWEncoderBitrate overrides the default from
			// Define.CAPTURE_BITRATE.
			int nBitrate = (Global.g_nHWEncoderBitrate > 0) ? Global.g_nHWEncoderBitrate : Define.CAPTURE_BITRATE * 1000;
			pFormat.setInteger(MediaFormat.KEY_BIT_RATE, nBitrate);
			pFormat.setInteger(MediaFormat.KEY_FRAME_RATE, Math.max(1, Global.g_nFPS));
			pFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);

			m_Codec = MediaCodec.createEncoderByType(Define.VIDEO_MIME_TYPE);
			m_Codec.configure(pFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			m_Codec.start();
			// For 320x240 this is 76800 luma bytes plus 38400 interleaved chroma bytes, 115200 in
			// all.
			m_InputFrame = new byte[nWidth * nHeight * 3 / 2];
			return true;
		}
		catch (Exception e)
		{
			VOALogger.error("HWVideoEncoder", "initVideoEncoder", e.toString());
			// Releases a codec that was created but could not be configured or started, so later
			// calls see m_Codec null and return -1.
			closeVideoEncoder();
			return false;
		}
	}

	/**
	 * nFormat ImageFormat.NV21: pIn holds an NV21 frame; otherwise pIn holds RGBA pixels.
	 */
	public int encodeVideoData(byte[] pIn, int nInSize, byte[] pOut, int nFormat)
	{
		if (m_Codec == null)
			return -1;

		try
		{
			if (nFormat == ImageFormat.NV21)
				NV21toNV12(pIn, m_InputFrame, m_nWidth, m_nHeight);
			else
				RGBAtoNV12(pIn, m_InputFrame, m_nWidth, m_nHeight);

			int nIndex = m_Codec.dequeueInputBuffer(TIMEOUT_US);
			// When no input buffer frees up within the timeout, this frame is dropped, but pending
			// output is still drained below.
			if (nIndex >= 0)
			{
				ByteBuffer pInput = m_Codec.getInputBuffer(nIndex);
				pInput.clear();
				// The copy never goes past the codec buffer's capacity.
				int nSize = Math.min(m_InputFrame.length, pInput.remaining());
				pInput.put(m_InputFrame, 0, nSize);
				// The tick count times 1000 serves as the presentation time.
				m_Codec.queueInputBuffer(nIndex, 0, nSize, Global.GetTickCount() * 1000, 0);
			}

			while (true)
			{
				int nOut = m_Codec.dequeueOutputBuffer(m_BufferInfo, TIMEOUT_US);
				// A format change carries no data, so the loop asks again for a real buffer.
				if (nOut == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
					continue;
				// Any other negative code means no output yet; the frame stays queued and is
				// returned by a later call.
				if (nOut < 0)
					return -3;

				ByteBuffer pOutput = m_Codec.getOutputBuffer(nOut);
				pOutput.position(m_BufferInfo.offset);
				pOutput.limit(m_BufferInfo.offset + m_BufferInfo.size);
				if ((m_BufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
				{
					m_CodecConfig = new byte[m_BufferInfo.size];
					pOutput.get(m_CodecConfig);
					m_Codec.releaseOutputBuffer(nOut, false);
					continue;
				}

				boolean bKeyFrame = (m_BufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
				int nOffset = 0;
				// With 30 config bytes and a 5000-byte key frame, pOut holds 5030 bytes and the
				// call returns -5030.
				if (bKeyFrame && m_CodecConfig != null)
				{
					System.arraycopy(m_CodecConfig, 0, pOut, 0, m_CodecConfig.length);
					nOffset = m_CodecConfig.length;
				}
				int nSize = m_BufferInfo.size;
				pOutput.get(pOut, nOffset, nSize);
				m_Codec.releaseOutputBuffer(nOut, false);
				return bKeyFrame ? -(nOffset + nSize) : (nOffset + nSize);
			}
		}
		catch (Exception e)
		{
			VOALogger.error("HWVideoEncoder", "encodeVideoData", e.toString());
			return -1;
		}
	}

	public void makeKeyFrame()
	{
		if (m_Codec == null)
			return;
		Bundle pParams = new Bundle();
		pParams.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
		m_Codec.setParameters(pParams);
	}

	public void closeVideoEncoder()
	{
		if (m_Codec != null)
		{
			try
			{
				m_Codec.stop();
			}
			catch (Exception e)
			{
			}
			m_Codec.release();
			m_Codec = null;
		}
	}

	private static void NV21toNV12(byte[] pIn, byte[] pOut, int nWidth, int nHeight)
	{
		// The Y plane is copied unchanged; then each chroma pair is swapped, turning V,U into U,V.
		int nY = nWidth * nHeight;
		System.arraycopy(pIn, 0, pOut, 0, nY);
		for (int i = nY; i + 1 < nY * 3 / 2; i += 2)
		{
			pOut[i] = pIn[i + 1];
			pOut[i + 1] = pIn[i];
		}
	}

	private static void RGBAtoNV12(byte[] pIn, byte[] pOut, int nWidth, int nHeight)
	{
		int nUV = nWidth * nHeight;
		for (int y = 0; y < nHeight; y++)
		{
			for (int x = 0; x < nWidth; x++)
			{
				// Each RGBA pixel takes 4 bytes; the fourth byte is not read.
				int n = (y * nWidth + x) * 4;
				int r = pIn[n] & 0xFF, g = pIn[n + 1] & 0xFF, b = pIn[n + 2] & 0xFF;
				pOut[y * nWidth + x] = (byte)Clip(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				// One chroma pair per 2x2 block, taken from the block's top-left pixel.
				if ((y & 1) == 0 && (x & 1) == 0)
				{
					// The chroma row is y/2, and even x is already the pair's byte offset; at
					// width 320, pixel (2,4) writes nUV+642 and nUV+643.
					int nPos = nUV + (y / 2) * nWidth + x;
					pOut[nPos] = (byte)Clip(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					pOut[nPos + 1] = (byte)Clip(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				}
			}
		}
	}

	private static int Clip(int n)
	{
		// Keeps the rounded results within 0..255 before the byte cast.
		return (n < 0) ? 0 : ((n > 255) ? 255 : n);
	}
}
