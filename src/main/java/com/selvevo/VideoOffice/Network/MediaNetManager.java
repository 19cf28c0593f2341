/*
 * Opens and closes the conference's media sockets and the microphone capture. Start sets
 * m_bRunning and, on a thread of its own, opens the video, audio and whiteboard sockets in turn,
 * then starts capture. Each socket starter rechecks m_bRunning and publishes its thread to Global
 * only when its Start succeeded. Stop clears the flag at once and tears down capture before the
 * sockets. Reconnects run on their own threads and rebuild one socket at a time.
 */
package com.selvevo.VideoOffice.Network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Define;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.MediaEngine.AudioInputThread;
import com.selvevo.VideoOffice.StartupParam;
import com.selvevo.VideoOffice.Whiteboard.SocketWBThread;

/**
 * Starts and stops the conference's media sockets (video, audio, whiteboard) and the microphone
 * capture that feeds the audio socket. Connecting runs on a thread of its own.
 */
public class MediaNetManager
{
	/**
	 * volatile because the start and reconnect threads read it while Stop may clear it on another
	 * thread.
	 */
	private volatile boolean m_bRunning = false;

	/**
	 * Closes and reopens the whiteboard socket.
	 */
	public Handler m_hBoardSocketReconnect = new Handler(Looper.getMainLooper(), new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// The message arrives on the main looper, but the close and reconnect are moved to a
			// new thread because connecting blocks on the network.
			RunAsync("board-reconnect", new Runnable()
			{
				public void run()
				{
					StopBoardSocket();
					StartBoardSocket();
				}
			});
			return true;
		}
	});

	public void Start()
	{
		// A second Start while running does nothing, so the sockets are not opened twice.
		if (m_bRunning)
			return;
		m_bRunning = true;

		RunAsync("start", new Runnable()
		{
			public void run()
			{
				StartVideoSocket();
				StartAudioSocket();
				StartBoardSocket();

				// Capture starts only if the manager is still running, mic capture is on, this is
				// not an observer, and no capture thread exists yet.
				if (m_bRunning && Global.g_bMicCapture && !StartupParam.m_bObserverMode && Global.g_pAudioInput == null)
				{
					Global.g_pAudioInput = new AudioInputThread();
					Global.g_pAudioInput.Start();
				}
			}
		});
	}

	public void Stop()
	{
		// The flag is cleared first so a start thread still connecting skips its remaining sockets
		// and the microphone.
		m_bRunning = false;

		if (Global.g_pAudioInput != null)
		{
			Global.g_pAudioInput.Stop();
			Global.g_pAudioInput = null;
		}
		if (Global.g_pSocketVideoThread != null)
		{
			Global.g_pSocketVideoThread.Stop();
			Global.g_pSocketVideoThread = null;
		}
		if (Global.g_pSocketAudioThread != null)
		{
			Global.g_pSocketAudioThread.Stop();
			Global.g_pSocketAudioThread = null;
		}
		StopBoardSocket();
	}

	/**
	 * Reopens the video socket after nDelayMS: always when bForce, else only when it is down.
	 * bShowMsg toasts the result.
	 */
	public void VideoSocketReconnect(final boolean bForce, final int nDelayMS, final boolean bShowMsg)
	{
		RunAsync("video-reconnect", new Runnable()
		{
			public void run()
			{
				// Without bForce, a socket that exists and is running is left alone.
				if (!bForce && Global.g_pSocketVideoThread != null && Global.g_pSocketVideoThread.IsRunning())
					return;
				if (Global.g_pSocketVideoThread != null)
				{
					Global.g_pSocketVideoThread.Stop();
					Global.g_pSocketVideoThread = null;
				}
				// Waits nDelayMS between closing the old socket and opening the new one.
				Utility.Sleep(nDelayMS);
				ShowResult("Video", StartVideoSocket(), bShowMsg);
			}
		});
	}

	/**
	 * As VideoSocketReconnect, for the audio socket.
	 */
	public void AudioSocketReconnect(final boolean bForce, final int nDelayMS, final boolean bShowMsg)
	{
		RunAsync("audio-reconnect", new Runnable()
		{
			public void run()
			{
				if (!bForce && Global.g_pSocketAudioThread != null && Global.g_pSocketAudioThread.IsRunning())
					return;
				if (Global.g_pSocketAudioThread != null)
				{
					Global.g_pSocketAudioThread.Stop();
					Global.g_pSocketAudioThread = null;
				}
				Utility.Sleep(nDelayMS);
				ShowResult("Audio", StartAudioSocket(), bShowMsg);
			}
		});
	}

	/**
	 * Identifies the file-share socket to the server ("FS1 socketH").
	 */
	public void Send_FS1()
	{
		if (Global.g_pSocketFSThread != null)
			Global.g_pSocketFSThread.SendMsg("FS1\t" + Global.g_nMySocketH);
	}

	private boolean StartVideoSocket()
	{
		if (!m_bRunning)
			return false;
		SocketVideoThread pThread = new SocketVideoThread();
		boolean bResult = pThread.Start();
		// A failed start leaves the global null, so a later non-forced reconnect treats the socket
		// as down and retries.
		Global.g_pSocketVideoThread = bResult ? pThread : null;
		return bResult;
	}

	private boolean StartAudioSocket()
	{
		if (!m_bRunning)
			return false;
		SocketAudioThread pThread = new SocketAudioThread();
		boolean bResult = pThread.Start();
		Global.g_pSocketAudioThread = bResult ? pThread : null;
		return bResult;
	}

	private boolean StartBoardSocket()
	{
		// The whiteboard socket opens only while the manager runs and whiteboard sharing is on.
		if (!m_bRunning || !StartupParam.m_bUseWhiteboardSharing)
			return false;
		SocketWBThread pThread = new SocketWBThread();
		boolean bResult = pThread.Start();
		Global.g_pSocketWBThread = bResult ? pThread : null;
		return bResult;
	}

	private void StopBoardSocket()
	{
		if (Global.g_pSocketWBThread != null)
		{
			Global.g_pSocketWBThread.Stop();
			Global.g_pSocketWBThread = null;
		}
	}

	private static void ShowResult(String strKind, boolean bResult, boolean bShowMsg)
	{
		VOALogger.info("MediaNetManager", "Reconnect", strKind + " socket " + (bResult ? "reconnected" : "reconnect failed"));
		// The result is always logged, but it is toasted only when asked for and when a main
		// activity exists.
		if (bShowMsg && Global.getMainActivity() != null)
			Global.getMainActivity().toastMsg(strKind + (bResult ? " reconnected" : " reconnect failed"),
					bResult ? Define.TOAST_KIND_INFORMATION : Define.TOAST_KIND_ERROR, false);
	}

	private static void RunAsync(String strName, Runnable pRunnable)
	{
		// Each call makes a new thread, so two reconnects of the same socket may run at the same
		// time.
		new Thread(pRunnable, "MediaNetManager-" + strName).start();
	}
}
