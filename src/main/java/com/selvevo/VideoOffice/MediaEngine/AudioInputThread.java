/*
 * Start opens an AudioRecord on the voice-communication source with room for at least four frames,
 * attaches whichever platform effects exist to its session, starts the native encoder and
 * recording, and then starts a thread that runs CaptureLoop. For each frame CaptureLoop reads PCM
 * and holds it to real time. While media capture is on it replaces the PCM with MediaCapture's
 * audio. It then copies the samples for the oscilloscope and, unless muted, encodes them and sends
 * them with an AVHeader. Stop clears m_bRunning, waits up to a second for the thread and then
 * calls Release, which frees the recorder, effects and encoder. The effect setters also store
 * their choice in Global so the next Start applies it again.
 */
package com.selvevo.VideoOffice.MediaEngine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Define;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.Native;
import com.selvevo.VideoOffice.Network.AVHeader;
import com.selvevo.VideoOffice.StartupParam;

/**
 * Captures the microphone (Global.g_nEncSAMPLERATE, mono, 16 bit, Global.g_nEncInBUFSIZE bytes a
 * frame), encodes each frame through Native and sends it through Global.g_pSocketAudioThread.
 * The platform's echo canceler, gain control and noise suppressor work on its session.
 */
public class AudioInputThread
{
	/**
	 * Set from Global.g_nMyAudioIndex only after Start succeeds; -1 until then.
	 */
	public short				m_nAudioIndex = -1;

	private volatile boolean	m_bRunning = false;
	private volatile boolean	m_bMediaCapture = false;
	/**
	 * Set by SetUseVRB on any thread and consumed by the capture thread, so the native encoder is
	 * only reinitialised on the thread that encodes.
	 */
	private volatile boolean	m_bReinitEncoder = false;
	/**
	 * Tells Release whether closeAudioEncoder is due; true only once initAudioEncoder has
	 * returned.
	 */
	private boolean				m_bEncoderInit = false;
	private Thread				m_Thread = null;
	private AudioRecord			m_AudioRecord = null;
	private AcousticEchoCanceler m_EchoCanceler = null;
	private AutomaticGainControl m_GainControl = null;
	private NoiseSuppressor		m_NoiseSuppressor = null;
	/**
	 * Sized when the object is created, at half of Global.g_nEncInBUFSIZE samples and at least 1;
	 * CaptureLoop copies only as many samples as both arrays hold.
	 */
	private short[]				m_OscBuffer = new short[Math.max(1, Global.g_nEncInBUFSIZE / 2)];

	public boolean Start()
	{
		// A second Start while running returns false and leaves the recorder as it is.
		if (m_bRunning)
			return false;

		try
		{
			// If Global.g_nEncInBUFSIZE were 640, the recorder gets max(nMinSize, 2560) bytes:
			// four frames, or the platform minimum when that is larger.
			int nMinSize = AudioRecord.getMinBufferSize(Global.g_nEncSAMPLERATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			m_AudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, Global.g_nEncSAMPLERATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(nMinSize, Global.g_nEncInBUFSIZE * 4));
			int nSession = m_AudioRecord.getAudioSessionId();
			if (AcousticEchoCanceler.isAvailable())
				m_EchoCanceler = AcousticEchoCanceler.create(nSession);
			if (AutomaticGainControl.isAvailable())
				m_GainControl = AutomaticGainControl.create(nSession);
			if (NoiseSuppressor.isAvailable())
				m_NoiseSuppressor = NoiseSuppressor.create(nSession);
			// Applies the stored preferences; effects the device lacks stay null, and SetEnabled
			// skips them.
			SetEchoCancelerEnabled(Global.g_bUseAndroidAEC);
			SetGainControlEnabled(Global.g_bUseAndroidAGC);
			SetNoiseSuppressorEnabled(Global.g_bUseAndroidNS);

			Native.setAudioCodec(Global.g_nAudioCodec);
			Native.initAudioEncoder((short)1, StartupParam.m_bUseAudioVBR, 0);
			m_bEncoderInit = true;
			m_AudioRecord.startRecording();
		}
		catch (Throwable e)
		{
			VOALogger.error("AudioInputThread", "Start", e.toString());
			// Any failure frees whatever was acquired so far, including the encoder if
			// m_bEncoderInit was already set.
			Release();
			return false;
		}

		m_nAudioIndex = Global.g_nMyAudioIndex;
		m_bRunning = true;
		m_Thread = new Thread(new Runnable()
		{
			public void run()
			{
				CaptureLoop();
			}
		}, "AudioInputThread");
		m_Thread.start();
		return true;
	}

	public void Stop()
	{
		m_bRunning = false;
		// The field is cleared before the join, so a Stop from another call finds no thread to
		// wait for.
		Thread pThread = m_Thread;
		m_Thread = null;
		if (pThread != null)
		{
			try
			{
				pThread.join(1000);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag that InterruptedException cleared, then goes on to
				// Release.
				Thread.currentThread().interrupt();
			}
		}
		Release();
	}

	/**
	 * The last captured samples.
	 */
	public short[] GetOscShortBuffer()
	{
		return m_OscBuffer;
	}

	public boolean GetEchoCancelerEnabled()
	{
		return GetEnabled(m_EchoCanceler);
	}

	public void SetEchoCancelerEnabled(boolean bEnabled)
	{
		Global.g_bUseAndroidAEC = bEnabled;
		SetEnabled(m_EchoCanceler, bEnabled);
	}

	public boolean GetGainControlEnabled()
	{
		return GetEnabled(m_GainControl);
	}

	public void SetGainControlEnabled(boolean bEnabled)
	{
		Global.g_bUseAndroidAGC = bEnabled;
		SetEnabled(m_GainControl, bEnabled);
	}

	public boolean GetNoiseSuppressorEnabled()
	{
		return GetEnabled(m_NoiseSuppressor);
	}

	public void SetNoiseSuppressorEnabled(boolean bEnabled)
	{
		Global.g_bUseAndroidNS = bEnabled;
		SetEnabled(m_NoiseSuppressor, bEnabled);
	}

	/**
	 * Variable bit rate for the audio encoder; kept in StartupParam.m_bUseAudioVBR and applied to
	 * the encoder before the next frame.
	 */
	public void SetUseVRB(boolean bUseVBR)
	{
		StartupParam.m_bUseAudioVBR = bUseVBR;
		m_bReinitEncoder = true;
	}

	/**
	 * While true the frames sent are taken from MediaCapture's audio instead of the microphone.
	 */
	public void SetMediaCapture(boolean bMediaCapture)
	{
		m_bMediaCapture = bMediaCapture;
	}

	private static boolean GetEnabled(AudioEffect pEffect)
	{
		try
		{
			// Reports false when the effect was never created or getEnabled throws.
			return pEffect != null && pEffect.getEnabled();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static void SetEnabled(AudioEffect pEffect, boolean bEnabled)
	{
		try
		{
			if (pEffect != null)
				pEffect.setEnabled(bEnabled);
		}
		catch (Exception e)
		{
			VOALogger.error("AudioInputThread", "SetEnabled", e.toString());
		}
	}

	private void CaptureLoop()
	{
		int nFrameSize = Global.g_nEncInBUFSIZE;
		byte[] pPCM = new byte[nFrameSize];
		byte[] pEncoded = new byte[Math.max(nFrameSize, Define.MAX_AUDIO_BUFSIZE)];
		short[] nEncodedSize = new short[1];
		short[] pSamples = new short[nFrameSize / 2];
		AVHeader pHeader = new AVHeader(false);
		// Frame length in ms is bytes / 2 per sample / rate; for 640 bytes at 16000 Hz that is
		// 640*1000/2/16000 = 20, and it is at least 1.
		long lFrameMS = Math.max(1, nFrameSize * 1000L / 2 / Math.max(1, Global.g_nEncSAMPLERATE));
		long lNextTick = Global.GetTickCount();

		while (m_bRunning && !Global.g_bWantClose)
		{
			int nRead = m_AudioRecord.read(pPCM, 0, nFrameSize);
			// A failed or empty read does not advance the schedule.
			if (nRead <= 0)
				continue;

			// A recorder that returns at once (no real device behind it) is held to real time.
			lNextTick += lFrameMS;
			// A positive lAhead means the loop is early and sleeps. Falling more than a second
			// behind restarts the schedule from now, so the loop does not rush through a backlog.
			long lAhead = lNextTick - Global.GetTickCount();
			if (lAhead > 0)
				Utility.Sleep((int)lAhead);
			else if (lAhead < -1000)
				lNextTick = Global.GetTickCount();

			// The media file's audio (silence where it has none) replaces the microphone's.
			MediaCapture pMediaCapture = Global.g_pMediaCapture;
			if (m_bMediaCapture && pMediaCapture != null)
				pMediaCapture.ReadAudio(pPCM, nRead);

			// Joins little-endian byte pairs into signed samples: bytes 0x34 then 0x12 give
			// 0x1234; the sign of the high byte carries through the shift.
			for (int i = 0; i + 1 < nRead; i += 2)
				pSamples[i / 2] = (short)((pPCM[i] & 0xFF) | (pPCM[i + 1] << 8));
			System.arraycopy(pSamples, 0, m_OscBuffer, 0, Math.min(pSamples.length, m_OscBuffer.length));

			// The oscilloscope copy above still runs while muted; only encoding and sending are
			// skipped.
			if (Global.g_bAudioInputMute || Global.g_bAudioInputMuteAll || Global.g_pSocketAudioThread == null)
				continue;

			if (m_bReinitEncoder)
			{
				m_bReinitEncoder = false;
				Native.initAudioEncoder((short)1, StartupParam.m_bUseAudioVBR, 0);
			}

			nEncodedSize[0] = 0;
			int nResult = Native.encodeAudioData(pPCM, (short)nRead, pEncoded, nEncodedSize);
			// The encoder's out-parameter gives the size when it is positive; otherwise the return
			// value is used, and zero or less drops the frame.
			int nSize = (nEncodedSize[0] > 0) ? nEncodedSize[0] : nResult;
			if (nSize <= 0)
				continue;

			pHeader.nTextSockH = Global.g_nMySocketH;
			pHeader.lTimeStamp = Global.GetTickCount();
			pHeader.cFrameType = 0;
			Global.g_pSocketAudioThread.SendData(pEncoded, nSize, pHeader);
			if (Global.g_bShowFPS)
				Global.g_ulASendDataSize += (nSize + AVHeader.SIZE);
		}
	}

	private void Release()
	{
		if (m_AudioRecord != null)
		{
			try
			{
				// stop() can throw when recording never started; that is ignored so release()
				// still runs.
				m_AudioRecord.stop();
			}
			catch (Exception e)
			{
			}
			m_AudioRecord.release();
			m_AudioRecord = null;
		}
		if (m_EchoCanceler != null)
		{
			m_EchoCanceler.release();
			m_EchoCanceler = null;
		}
		if (m_GainControl != null)
		{
			m_GainControl.release();
			m_GainControl = null;
		}
		if (m_NoiseSuppressor != null)
		{
			m_NoiseSuppressor.release();
			m_NoiseSuppressor = null;
		}
		if (m_bEncoderInit)
		{
			m_bEncoderInit = false;
			Native.closeAudioEncoder();
		}
	}
}
