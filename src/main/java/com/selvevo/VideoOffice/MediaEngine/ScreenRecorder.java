/*
 * Records the device screen into an MP4 file in the record directory. Prepare asks the system for
 * screen-capture permission, and the activity result later reaches Start, which builds a
 * MediaRecorder and a virtual display that mirrors the screen onto the recorder's input surface.
 * Stop releases the recorder, the display and the projection, in that order. It runs on failure,
 * on request and when the system ends the projection. m_bRecording stops a second Start while a
 * recording runs and decides whether the recorder must be stopped before it is released.
 */
package com.selvevo.VideoOffice.MediaEngine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.selvevo.VideoOffice.Common.StorageInfo;
import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.VideoOfficeActivity;

import java.io.File;

/**
 * Records the screen to record_<g_nRecordFileIndex>.mp4 in the record directory (MediaRecorder fed
 * by a VirtualDisplay of a MediaProjection). The index advances and is kept as preference
 * "RecordFileIndex".
 */
public class ScreenRecorder
{
	/**
	 * The activity's result handler must compare against this code to route the capture answer to
	 * Start.
	 */
	public static final int		REQ_CODE_SCREEN_RECORD = 1003;

	private MediaProjection		m_MediaProjection = null;
	private VirtualDisplay		m_VirtualDisplay = null;
	private MediaRecorder		m_MediaRecorder = null;
	private boolean				m_bRecording = false;
	private String				m_strFilePath = null;

	/**
	 * The system ends the projection (e.g. from the status bar): the recording ends with it.
	 */
	private final MediaProjection.Callback m_ProjectionCallback = new MediaProjection.Callback()
	{
		@Override
		public void onStop()
		{
			// The callback is registered with a main-looper Handler, so this Stop runs on the main
			// thread.
			Stop();
		}
	};

	public boolean IsRecording()
	{
		return m_bRecording;
	}

	/**
	 * Asks for screen capture; the answer comes to VideoOfficeMain.onActivityResult, which calls
	 * Start.
	 */
	public void Prepare(VideoOfficeActivity pActivity)
	{
		MediaProjectionManager pManager = (MediaProjectionManager)pActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		Global.g_bOpenOtherActivity = true;
		pActivity.startActivityForResult(pManager.createScreenCaptureIntent(), REQ_CODE_SCREEN_RECORD);
	}

	/**
	 * The screen-capture answer: starts recording.
	 */
	public void Start(Activity pActivity, int nResultCode, Intent pData)
	{
		if (nResultCode != Activity.RESULT_OK || pData == null || m_bRecording)
			return;

		try
		{
			MediaProjectionManager pManager = (MediaProjectionManager)pActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			m_MediaProjection = pManager.getMediaProjection(nResultCode, pData);
			if (m_MediaProjection == null)
				return;

			DisplayMetrics pMetrics = pActivity.getResources().getDisplayMetrics();
			// Masking with ~1 clears the lowest bit so the encoder size is even; for example, a
			// width of 1081 becomes 1080.
			int nWidth = pMetrics.widthPixels & ~1;
			int nHeight = pMetrics.heightPixels & ~1;

			// A projection must have a callback before it captures (targetSdk 34).
			m_MediaProjection.registerCallback(m_ProjectionCallback, new Handler(Looper.getMainLooper()));

			// The file name uses the index before it is incremented below. A Start that fails
			// before that point reuses the same name next time.
			m_strFilePath = new File(StorageInfo.GetRecordDirectory(true), "record_" + Global.g_nRecordFileIndex + ".mp4").getAbsolutePath();
			m_MediaRecorder = new MediaRecorder();
			m_MediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			m_MediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			m_MediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			m_MediaRecorder.setVideoSize(nWidth, nHeight);
			m_MediaRecorder.setVideoFrameRate(15);
			m_MediaRecorder.setVideoEncodingBitRate(2000000);
			m_MediaRecorder.setOutputFile(m_strFilePath);
			// prepare must come before getSurface below, because the recorder's input surface only
			// exists after prepare.
			m_MediaRecorder.prepare();

			// The virtual display draws the mirrored screen into the recorder's surface and is
			// created before start, so frames are already flowing when encoding begins.
			m_VirtualDisplay = m_MediaProjection.createVirtualDisplay("ScreenRecorder", nWidth, nHeight, pMetrics.densityDpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, m_MediaRecorder.getSurface(), null, null);
			m_MediaRecorder.start();
			m_bRecording = true;

			// The index is saved to preferences so the next recording gets a new file name, even
			// after a restart.
			Global.g_nRecordFileIndex++;
			if (Global.g_Preferences != null)
				Global.g_Preferences.edit().putInt("RecordFileIndex", Global.g_nRecordFileIndex).apply();
			VOALogger.info("ScreenRecorder", "Start", "recording to " + m_strFilePath);
		}
		catch (Exception e)
		{
			VOALogger.error("ScreenRecorder", "Start", e.toString());
			// Stop releases whatever was created before the exception. m_bRecording is still false
			// here, so stop() is not called on a recorder that never started.
			Stop();
		}
	}

	public void Stop()
	{
		if (m_MediaRecorder != null)
		{
			try
			{
				// MediaRecorder.stop can throw, for example when no frames were recorded. It is
				// caught so that release still runs.
				if (m_bRecording)
					m_MediaRecorder.stop();
			}
			catch (Exception e)
			{
				VOALogger.error("ScreenRecorder", "Stop", e.toString());
			}
			m_MediaRecorder.release();
			m_MediaRecorder = null;
		}
		if (m_VirtualDisplay != null)
		{
			m_VirtualDisplay.release();
			m_VirtualDisplay = null;
		}
		if (m_MediaProjection != null)
		{
			// The field is cleared and the callback unregistered before stop(), so the
			// projection's onStop cannot re-enter this method and stop it twice.
			MediaProjection pProjection = m_MediaProjection;
			m_MediaProjection = null;
			pProjection.unregisterCallback(m_ProjectionCallback);
			pProjection.stop();
		}
		m_bRecording = false;
	}
}
