/*
 * Drives the screen-share lifecycle in a fixed order. PrepareDesktopShare opens the system capture
 * prompt, and its result reaches StartDesktopShare. That call builds a MediaProjection mirrored
 * into an ImageReader whose images arrive on m_FrameThread. OnFrame throttles each image, encodes
 * it as JPEG and passes it to Global.g_pSocketDSThread. StopDesktopShare, run by the caller or by
 * the projection callback, tears all of it down and clears the globals. m_bRunning blocks a second
 * start and makes OnFrame drop late images.
 */
package com.selvevo.VideoOffice.DesktopShare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.VideoOfficeActivity;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Shares this device's screen: asks for screen capture, then sends the screen as JPEG frames
 * through a desktop-share socket (SocketDSThread) at most every FRAME_INTERVAL_MS.
 */
public class MyDesktopSharing
{
	public static final int		REQ_CODE_DESKTOP_SHARE = 1004;

	/**
	 * 200 ms allows at most 5 frames a second.
	 */
	private static final int	FRAME_INTERVAL_MS = 200;
	/**
	 * Caps the capture width: a 1440x3040 screen is captured at 960x2026.
	 */
	private static final int	MAX_WIDTH = 960;

	private int					m_nRoomNo = 0;
	private volatile boolean	m_bRunning = false;
	private MediaProjection		m_MediaProjection = null;
	private VirtualDisplay		m_VirtualDisplay = null;
	private ImageReader			m_ImageReader = null;
	private HandlerThread		m_FrameThread = null;
	/**
	 * The tick of the last frame sent; used only on the frame thread.
	 */
	private long				m_lLastFrameTick = 0;

	/**
	 * The system ends the projection (e.g. from the status bar): the sharing ends with it.
	 */
	private final MediaProjection.Callback m_ProjectionCallback = new MediaProjection.Callback()
	{
		@Override
		public void onStop()
		{
			StopDesktopShare();
		}
	};

	public boolean IsRunning()
	{
		return m_bRunning;
	}

	/**
	 * Asks for screen capture; the result comes to VideoOfficeMain.onActivityResult, which calls
	 * StartDesktopShare. Remote access (bRemoteAccess) is not offered.
	 */
	public void PrepareDesktopShare(int nRoomNo, boolean bRemoteAccess)
	{
		m_nRoomNo = nRoomNo;

		VideoOfficeActivity pActivity = Global.getMainActivity();
		MediaProjectionManager pManager = (MediaProjectionManager)pActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		Global.g_bOpenOtherActivity = true;
		pActivity.startActivityForResult(pManager.createScreenCaptureIntent(), REQ_CODE_DESKTOP_SHARE);
	}

	/**
	 * The screen-capture answer: connects the socket and starts sending frames.
	 */
	public void StartDesktopShare(Activity pActivity, int nResultCode, Intent pData)
	{
		// Ignores a refused prompt, missing data, and a second start while one is running.
		if (nResultCode != Activity.RESULT_OK || pData == null || m_bRunning)
			return;

		MediaProjectionManager pManager = (MediaProjectionManager)pActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		m_MediaProjection = pManager.getMediaProjection(nResultCode, pData);
		if (m_MediaProjection == null)
			return;

		DisplayMetrics pMetrics = pActivity.getResources().getDisplayMetrics();
		int nWidth = Math.max(1, Math.min(MAX_WIDTH, pMetrics.widthPixels));
		// Keeps the aspect ratio with integer math: 1080x2400 gives 960 and 2400*960/1080 = 2133.
		// The inner Math.max avoids dividing by zero.
		int nHeight = Math.max(1, pMetrics.heightPixels * nWidth / Math.max(1, pMetrics.widthPixels));

		// Set before any image can arrive, so OnFrame accepts frames.
		m_bRunning = true;
		Global.g_pDesktopShareSidebar = new DesktopShareSidebar();

		m_FrameThread = new HandlerThread("MyDesktopSharing");
		m_FrameThread.start();
		final Handler hFrame = new Handler(m_FrameThread.getLooper());
		// Posted to the same looper that later delivers images, and before the display exists, so
		// the socket is started before the first frame is handled.
		hFrame.post(new Runnable()
		{
			public void run()
			{
				SocketDSThread pSocket = new SocketDSThread();
				if (!pSocket.Start(m_nRoomNo))
					VOALogger.error("MyDesktopSharing", "StartDesktopShare", "desktop-share socket failed");
				Global.g_pSocketDSThread = pSocket;
			}
		});

		// RGBA_8888 matches the byte layout that copyPixelsFromBuffer expects for an ARGB_8888
		// bitmap; 2 buffers let acquireLatestImage drop an older image while one is held.
		m_ImageReader = ImageReader.newInstance(nWidth, nHeight, PixelFormat.RGBA_8888, 2);
		m_ImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
		{
			@Override
			public void onImageAvailable(ImageReader reader)
			{
				OnFrame(reader);
			}
		}, hFrame);
		// A projection must have a callback before it captures (targetSdk 34).
		m_MediaProjection.registerCallback(m_ProjectionCallback, new Handler(Looper.getMainLooper()));
		// AUTO_MIRROR copies the screen into the reader's surface; display events go to hFrame.
		m_VirtualDisplay = m_MediaProjection.createVirtualDisplay("MyDesktopSharing", nWidth, nHeight, pMetrics.densityDpi,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, m_ImageReader.getSurface(), null, hFrame);
		VOALogger.info("MyDesktopSharing", "StartDesktopShare", "sharing " + nWidth + "x" + nHeight + " to room " + m_nRoomNo);
	}

	public void StopDesktopShare()
	{
		// Cleared first, so a frame already in flight is dropped.
		m_bRunning = false;
		if (m_VirtualDisplay != null)
		{
			m_VirtualDisplay.release();
			m_VirtualDisplay = null;
		}
		if (m_MediaProjection != null)
		{
			MediaProjection pProjection = m_MediaProjection;
			// The field is cleared and the callback removed before stop(), so the onStop callback
			// does not run this teardown a second time.
			m_MediaProjection = null;
			pProjection.unregisterCallback(m_ProjectionCallback);
			pProjection.stop();
		}
		if (m_ImageReader != null)
		{
			m_ImageReader.close();
			m_ImageReader = null;
		}
		if (m_FrameThread != null)
		{
			m_FrameThread.quitSafely();
			m_FrameThread = null;
		}
		if (Global.g_pSocketDSThread != null)
		{
			Global.g_pSocketDSThread.Stop();
			Global.g_pSocketDSThread = null;
		}
		Global.g_pDesktopShareSidebar = null;
	}

	/**
	 * Encodes the newest screen image as JPEG and sends it.
	 */
	private void OnFrame(ImageReader pReader)
	{
		Image pImage = null;
		try
		{
			// Takes the newest image and discards any older ones.
			pImage = pReader.acquireLatestImage();
			if (pImage == null || !m_bRunning)
				return;
			long lTick = Global.GetTickCount();
			// Images within 200 ms of the last frame sent are skipped but still closed: images at
			// 0, 120 and 240 ms send only the ones at 0 and 240.
			if (lTick - m_lLastFrameTick < FRAME_INTERVAL_MS)
				return;
			m_lLastFrameTick = lTick;

			Image.Plane pPlane = pImage.getPlanes()[0];
			int nWidth = pImage.getWidth();
			int nHeight = pImage.getHeight();
			// A row in the buffer can be wider than the image because of padding, e.g. a row
			// stride of 3904 bytes gives 976 pixels for a 960-wide image. The bitmap takes that
			// full width and is then cropped to the image width.
			int nRowPixels = pPlane.getRowStride() / pPlane.getPixelStride();
			Bitmap pBitmap = Bitmap.createBitmap(nRowPixels, nHeight, Bitmap.Config.ARGB_8888);
			ByteBuffer pBuffer = pPlane.getBuffer();
			pBitmap.copyPixelsFromBuffer(pBuffer);
			Bitmap pFrame = (nRowPixels == nWidth) ? pBitmap : Bitmap.createBitmap(pBitmap, 0, 0, nWidth, nHeight);

			ByteArrayOutputStream pOut = new ByteArrayOutputStream();
			pFrame.compress(Bitmap.CompressFormat.JPEG, 70, pOut);
			if (pFrame != pBitmap)
				pFrame.recycle();
			pBitmap.recycle();

			SocketDSThread pSocket = Global.g_pSocketDSThread;
			// The size is the byte length of the encoded JPEG.
			if (pSocket != null)
				pSocket.SendFrame(pOut.toByteArray(), pOut.size(), nWidth, nHeight);
		}
		catch (Exception e)
		{
			VOALogger.error("MyDesktopSharing", "OnFrame", e.toString());
		}
		finally
		{
			// Each image goes back to the reader here; with only 2 buffers, an image left open
			// would stop new frames arriving.
			if (pImage != null)
				pImage.close();
		}
	}
}
