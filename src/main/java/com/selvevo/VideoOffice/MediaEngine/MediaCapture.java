package com.selvevo.VideoOffice.MediaEngine;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Define;
import com.selvevo.VideoOffice.Global;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * An mp4 file as the video source in place of the camera: its video track is decoded (MediaExtractor
 * + MediaCodec) on a thread of its own and each frame goes to the PreviewCallback at the file's
 * pace, from the start again at the end. Its audio track, when it has one, is decoded on another
 * thread into mono samples at Global.g_nEncSAMPLERATE that ReadAudio hands to AudioInputThread.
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
	private int					m_nDecoderFormat = 0;
	private byte[]				m_UV = new byte[0];
	private volatile boolean	m_bRunning = false;
	private Thread				m_Thread = null;
	private Thread				m_AudioThread = null;
	private short[]				m_AudioRing = new short[1];
	private int					m_nAudioHead = 0;
	private int					m_nAudioCount = 0;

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
	 * The colour format of the frames handed on: ImageFormat.NV21 for a decoder's 19 (planar) or
	 * 21 (semi-planar U then V), which are turned into it; else the decoder's own. 0 until known.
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
		MediaFormat pFormat = SelectTrack(pExtractor, "video/");
		if (pFormat == null)
		{
			pExtractor.release();
			throw new IllegalArgumentException("no video track in " + strFileName);
		}

		m_CaptureSize = new Point(pFormat.getInteger(MediaFormat.KEY_WIDTH), pFormat.getInteger(MediaFormat.KEY_HEIGHT));
		m_nPreviewFormat = m_nDecoderFormat = 0;

		m_bRunning = true;
		m_Thread = StartDecoder("MediaCapture", pExtractor, pFormat, new TrackLoop()
		{
			public void Run(MediaCodec pDecoder)
			{
				DecodeLoop(pExtractor, pDecoder);
			}
		});

		try
		{
			StartAudio(strFileName);
		}
		catch (Exception e)
		{
			VOALogger.error("MediaCapture", "StartAudio", e.toString());
		}
	}

	/**
	 * Fills pPCM (16-bit little-endian mono) with the file's next nSize / 2 samples; silence where
	 * none are decoded yet or the file has no audio.
	 */
	public synchronized void ReadAudio(byte[] pPCM, int nSize)
	{
		for (int i = 0; i + 1 < nSize; i += 2)
		{
			short nSample = 0;
			if (m_nAudioCount > 0)
			{
				nSample = m_AudioRing[m_nAudioHead];
				m_nAudioHead = (m_nAudioHead + 1) % m_AudioRing.length;
				m_nAudioCount--;
			}
			pPCM[i] = (byte)nSample;
			pPCM[i + 1] = (byte)(nSample >> 8);
		}
		notifyAll();
	}

	public void Stop()
	{
		m_bRunning = false;
		synchronized (this)
		{
			notifyAll();
		}
		for (Thread pThread : new Thread[] { m_Thread, m_AudioThread })
		{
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
		m_Thread = null;
		m_AudioThread = null;
	}

	/**
	 * Selects the first track whose mime type starts with strPrefix; its format, or null.
	 */
	private static MediaFormat SelectTrack(MediaExtractor pExtractor, String strPrefix)
	{
		for (int i = 0; i < pExtractor.getTrackCount(); i++)
		{
			MediaFormat pTrack = pExtractor.getTrackFormat(i);
			String strMime = pTrack.getString(MediaFormat.KEY_MIME);
			if (strMime != null && strMime.startsWith(strPrefix))
			{
				pExtractor.selectTrack(i);
				return pTrack;
			}
		}
		return null;
	}

	private void StartAudio(String strFileName) throws Exception
	{
		synchronized (this)
		{
			m_AudioRing = new short[Math.max(1, Global.g_nEncSAMPLERATE)];
			m_nAudioHead = 0;
			m_nAudioCount = 0;
		}

		final MediaExtractor pExtractor = new MediaExtractor();
		pExtractor.setDataSource(strFileName);
		final MediaFormat pFormat = SelectTrack(pExtractor, "audio/");
		if (pFormat == null)
		{
			pExtractor.release();
			return;
		}
		m_AudioThread = StartDecoder("MediaCapture-audio", pExtractor, pFormat, new TrackLoop()
		{
			public void Run(MediaCodec pDecoder)
			{
				AudioLoop(pExtractor, pDecoder, pFormat);
			}
		});
	}

	private interface TrackLoop
	{
		void Run(MediaCodec pDecoder) throws Exception;
	}

	/**
	 * Starts a decoder for pExtractor's selected track and runs pLoop with it on a thread named
	 * strName; decoder and extractor are released when the loop ends.
	 */
	private static Thread StartDecoder(final String strName, final MediaExtractor pExtractor, MediaFormat pFormat, final TrackLoop pLoop) throws Exception
	{
		final MediaCodec pDecoder = MediaCodec.createDecoderByType(pFormat.getString(MediaFormat.KEY_MIME));
		pDecoder.configure(pFormat, null, null, 0);
		pDecoder.start();

		Thread pThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					pLoop.Run(pDecoder);
				}
				catch (Exception e)
				{
					VOALogger.error("MediaCapture", strName, e.toString());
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
		}, strName);
		pThread.start();
		return pThread;
	}

	/**
	 * Decodes the audio track (from the start again at its end), mixes it down to mono and
	 * resamples it (nearest sample) to Global.g_nEncSAMPLERATE into the ring ReadAudio empties.
	 */
	private void AudioLoop(MediaExtractor pExtractor, MediaCodec pDecoder, MediaFormat pFormat)
	{
		MediaCodec.BufferInfo pInfo = new MediaCodec.BufferInfo();
		int nRate = pFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? pFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : Global.g_nEncSAMPLERATE;
		int nChannels = pFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? pFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
		long lInFrames = 0;
		long lOutFrames = 0;
		boolean bInputDone = false;

		while (m_bRunning)
		{
			if (!bInputDone)
			{
				int nIn = pDecoder.dequeueInputBuffer(TIMEOUT_US);
				if (nIn >= 0)
				{
					int nSize = pExtractor.readSampleData(pDecoder.getInputBuffer(nIn), 0);
					bInputDone = (nSize < 0);
					pDecoder.queueInputBuffer(nIn, 0, Math.max(0, nSize), bInputDone ? 0 : pExtractor.getSampleTime(),
							bInputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
					if (!bInputDone)
						pExtractor.advance();
				}
			}

			int nOut = pDecoder.dequeueOutputBuffer(pInfo, TIMEOUT_US);
			if (nOut == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				MediaFormat pOutFormat = pDecoder.getOutputFormat();
				if (pOutFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE))
					nRate = pOutFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				if (pOutFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
					nChannels = pOutFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				continue;
			}
			if (nOut < 0)
				continue;

			ByteBuffer pOutput = pDecoder.getOutputBuffer(nOut);
			pOutput.position(pInfo.offset);
			pOutput.limit(pInfo.offset + pInfo.size);
			ShortBuffer pSamples = pOutput.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
			int nTarget = Math.max(1, Global.g_nEncSAMPLERATE);
			long lInEnd = lInFrames + pSamples.remaining() / Math.max(1, nChannels);
			while (m_bRunning && lOutFrames * nRate / nTarget < lInEnd)
			{
				int nFrame = (int)(lOutFrames * nRate / nTarget - lInFrames);
				int nSum = 0;
				for (int c = 0; c < nChannels; c++)
					nSum += pSamples.get(nFrame * nChannels + c);
				PutAudio((short)(nSum / Math.max(1, nChannels)));
				lOutFrames++;
			}
			lInFrames = lInEnd;
			pDecoder.releaseOutputBuffer(nOut, false);

			if ((pInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
			{
				pExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				pDecoder.flush();
				bInputDone = false;
			}
		}
	}

	/**
	 * Waits while the ring is full (ReadAudio empties it at the microphone's pace).
	 */
	private synchronized void PutAudio(short nSample)
	{
		while (m_bRunning && m_nAudioCount == m_AudioRing.length)
		{
			try
			{
				wait(100);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
		m_AudioRing[(m_nAudioHead + m_nAudioCount) % m_AudioRing.length] = nSample;
		m_nAudioCount++;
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
				{
					m_nDecoderFormat = pOutFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
					m_nPreviewFormat = (m_nDecoderFormat == Define.IMAGE_FORMAT_YUV420P || m_nDecoderFormat == Define.IMAGE_FORMAT_YUV420SP) ? ImageFormat.NV21 : m_nDecoderFormat;
				}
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
				ToNV21(pFrame, m_CaptureSize.x * m_CaptureSize.y);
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

	/**
	 * Rewrites a decoder frame of nLumaSize luma bytes in place as NV21 (V then U interleaved): a
	 * planar (19: U plane, then V plane) or semi-planar (21: U then V) one.
	 */
	private void ToNV21(byte[] pFrame, int nLumaSize)
	{
		int nChroma = nLumaSize / 4;
		if (m_nDecoderFormat == Define.IMAGE_FORMAT_YUV420P)
		{
			if (m_UV.length != nChroma * 2)
				m_UV = new byte[nChroma * 2];
			for (int i = 0; i < nChroma; i++)
			{
				m_UV[i * 2] = pFrame[nLumaSize + nChroma + i];
				m_UV[i * 2 + 1] = pFrame[nLumaSize + i];
			}
			System.arraycopy(m_UV, 0, pFrame, nLumaSize, m_UV.length);
		}
		else if (m_nDecoderFormat == Define.IMAGE_FORMAT_YUV420SP)
		{
			for (int i = nLumaSize; i + 1 < nLumaSize + nChroma * 2; i += 2)
			{
				byte btU = pFrame[i];
				pFrame[i] = pFrame[i + 1];
				pFrame[i + 1] = btU;
			}
		}
	}
}
