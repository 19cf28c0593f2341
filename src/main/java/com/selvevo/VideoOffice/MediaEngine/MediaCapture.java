package com.selvevo.VideoOffice.MediaEngine;

import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Global;

import java.nio.ByteBuffer;

/**
 * An mp4 file as the video source in place of the camera: its video track is decoded (MediaExtractor
 * + MediaCodec) on a thread of its own and each frame goes to the PreviewCallback at the file's
 * pace, from the start again at the end.
 */
public class MediaCapture
{
	public interface PreviewCallback
	{
		void onPreviewFrame(byte[] pPlanarData, int nPlanarDataSize, int nWidth, int nHeight, long lCurrentTick);
	}

	private static final long	TIMEOUT_US = 10000;

	private PreviewCallback		m_Callback = null;
	private Point				m_CaptureSize = new Point(320, 240);
	private volatile int		m_nPreviewFormat = 0;
	private volatile boolean	m_bRunning = false;
	private Thread				m_Thread = null;

	public void setPreviewCallback(PreviewCallback pCallback)
	{
		m_Callback = pCallback;
	}

	/**
	 * The video track's size (320x240 before Start).
	 */
	public Point GetCaptureSize()
	{
		return new Point(m_CaptureSize);
	}

	/**
	 * The decoder's output colour format (19 planar, 21 semi-planar), 0 until it is known.
	 */
	public int GetPreviewFormat()
	{
		return m_nPreviewFormat;
	}

	/**
	 * Opens the file and starts decoding. Throws when the file has no video track.
	 */
	public void Start(String strFileName) throws Exception
	{
		Stop();

		final MediaExtractor pExtractor = new MediaExtractor();
		pExtractor.setDataSource(strFileName);
		MediaFormat pFormat = null;
		for (int i = 0; i < pExtractor.getTrackCount(); i++)
		{
			MediaFormat pTrack = pExtractor.getTrackFormat(i);
			String strMime = pTrack.getString(MediaFormat.KEY_MIME);
			if (strMime != null && strMime.startsWith("video/"))
			{
				pExtractor.selectTrack(i);
				pFormat = pTrack;
				break;
			}
		}
		if (pFormat == null)
		{
			pExtractor.release();
			throw new IllegalArgumentException("no video track in " + strFileName);
		}

		m_CaptureSize = new Point(pFormat.getInteger(MediaFormat.KEY_WIDTH), pFormat.getInteger(MediaFormat.KEY_HEIGHT));
		m_nPreviewFormat = 0;

		final MediaCodec pDecoder = MediaCodec.createDecoderByType(pFormat.getString(MediaFormat.KEY_MIME));
		pDecoder.configure(pFormat, null, null, 0);
		pDecoder.start();

		m_bRunning = true;
		m_Thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					DecodeLoop(pExtractor, pDecoder);
				}
				catch (Exception e)
				{
					VOALogger.error("MediaCapture", "DecodeLoop", e.toString());
				}
				finally
				{
					try
					{
						pDecoder.stop();
					}
					catch (Exception e)
					{
					}
					pDecoder.release();
					pExtractor.release();
				}
			}
		}, "MediaCapture");
		m_Thread.start();
	}

	public void Stop()
	{
		m_bRunning = false;
		Thread pThread = m_Thread;
		m_Thread = null;
		if (pThread != null && pThread != Thread.currentThread())
		{
			try
			{
				pThread.join(1000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	private void DecodeLoop(MediaExtractor pExtractor, MediaCodec pDecoder)
	{
		MediaCodec.BufferInfo pInfo = new MediaCodec.BufferInfo();
		byte[] pFrame = new byte[0];
		long lStartTick = Global.GetTickCount();
		long lBaseUs = 0;
		long lLastUs = 0;

		while (m_bRunning)
		{
			int nIn = pDecoder.dequeueInputBuffer(TIMEOUT_US);
			if (nIn >= 0)
			{
				ByteBuffer pInput = pDecoder.getInputBuffer(nIn);
				int nSize = pExtractor.readSampleData(pInput, 0);
				if (nSize < 0)
				{
					// End of file: from the start again, keeping the time line going on.
					pDecoder.queueInputBuffer(nIn, 0, 0, 0, 0);
					pExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
					lBaseUs = lLastUs;
				}
				else
				{
					pDecoder.queueInputBuffer(nIn, 0, nSize, lBaseUs + pExtractor.getSampleTime(), 0);
					pExtractor.advance();
				}
			}

			int nOut = pDecoder.dequeueOutputBuffer(pInfo, TIMEOUT_US);
			if (nOut == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				MediaFormat pOutFormat = pDecoder.getOutputFormat();
				if (pOutFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT))
					m_nPreviewFormat = pOutFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
				continue;
			}
			if (nOut < 0)
				continue;

			if (pInfo.size > 0)
			{
				ByteBuffer pOutput = pDecoder.getOutputBuffer(nOut);
				if (pFrame.length < pInfo.size)
					pFrame = new byte[pInfo.size];
				pOutput.position(pInfo.offset);
				pOutput.get(pFrame, 0, pInfo.size);
				lLastUs = pInfo.presentationTimeUs;

				long lWait = lStartTick + lLastUs / 1000 - Global.GetTickCount();
				if (lWait > 0)
					Utility.Sleep((int)Math.min(lWait, 1000));

				PreviewCallback pCallback = m_Callback;
				if (pCallback != null && m_bRunning)
					pCallback.onPreviewFrame(pFrame, pInfo.size, m_CaptureSize.x, m_CaptureSize.y, Global.GetTickCount());
			}
			pDecoder.releaseOutputBuffer(nOut, false);
		}
	}
}
