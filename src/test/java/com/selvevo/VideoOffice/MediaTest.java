package com.selvevo.VideoOffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.selvevo.VideoOffice.MediaEngine.CameraCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.ConferenceServer;
import standin.TestPeer;

@RunWith(RobolectricTestRunner.class)
public class MediaTest
{
	private ConferenceServer m_Server;
	private ActivityController<VideoOfficeMain> m_Main;
	private TestPeer m_Peer;

	@Before
	public void setUp() throws Exception
	{
		org.robolectric.shadows.ShadowLog.stream = System.out; //DEBUG
		Camera.CameraInfo pBack = new Camera.CameraInfo();
		pBack.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo pFront = new Camera.CameraInfo();
		pFront.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, pBack);
		ShadowCamera.addCameraInfo(1, pFront);
		m_Server = TestUtil.startServer();
	}

	@After
	public void tearDown() throws Exception
	{
		System.out.println("DEBUG t0 " + System.currentTimeMillis());
		if (Global.g_pVOMain != null)
			Global.g_pVOMain.PreFinish();
		if (m_Peer != null)
			m_Peer.close();
		m_Server.stop();
	}

	/** Enters room 7 as Alice and plays the platform: my tile's camera surface appears, the camera opens. */
	private CameraCapture enterRoom() throws Exception
	{
		m_Main = TestUtil.launchMain(TestUtil.link(m_Server, "Alice", "7"));
		assertTrue(TestUtil.waitUntil(() -> Global.g_pCameraCapture != null && Global.g_pAudioInput != null, 10000));
		CameraCapture pCapture = Global.g_pCameraCapture;
		ShadowSurfaceView.FakeSurfaceHolder pHolder = ((ShadowSurfaceView)shadowOf(pCapture)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback pCallback : pHolder.getCallbacks())
			pCallback.surfaceCreated(pHolder);
		pHolder.emitSurfaceChanged(PixelFormat.RGBX_8888, 320, 240);
		assertTrue(TestUtil.waitUntil(() -> camera() != null, 5000));
		return pCapture;
	}

	private void joinPeer() throws Exception
	{
		m_Peer = new TestPeer().connect("127.0.0.1", m_Server.getConfPort()).login("Bob", "2", "1", "7", "");
		assertTrue(TestUtil.waitUntil(() -> Global.g_nCurrChannelNum == 2, 5000));
	}

	private static Object field(Object pObject, String strName) throws Exception
	{
		Field pField = pObject.getClass().getDeclaredField(strName);
		pField.setAccessible(true);
		return pField.get(pObject);
	}

	private static Camera camera()
	{
		try
		{
			return (Camera)field(Global.g_pCameraCapture, "m_Camera");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** A w x h NV21 frame of one colour. */
	private static byte[] nv21(int w, int h, int y, int u, int v)
	{
		byte[] pFrame = new byte[w * h * 3 / 2];
		Arrays.fill(pFrame, 0, w * h, (byte)y);
		for (int i = w * h; i < pFrame.length; i += 2)
		{
			pFrame[i] = (byte)v;
			pFrame[i + 1] = (byte)u;
		}
		return pFrame;
	}

	/** Hands the frame to the camera's preview callback n times at camera pace. */
	private static void preview(byte[] pFrame, int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			shadowOf(camera()).invokePreviewCallback(pFrame);
			TestUtil.waitUntil(() -> false, 80);
		}
	}

	/** R, G, B of a pixel of my video bitmap (read back as the bitmap's memory bytes). */
	private static int[] videoPixel() throws Exception
	{
		Bitmap pBitmap = (Bitmap)field(Global.g_pCameraCapture, "m_VideoBitmap");
		ByteBuffer pBuffer = ByteBuffer.allocate(pBitmap.getByteCount());
		pBitmap.copyPixelsToBuffer(pBuffer);
		int n = (10 * pBitmap.getWidth() + 10) * 4;
		return new int[] { pBuffer.get(n) & 0xFF, pBuffer.get(n + 1) & 0xFF, pBuffer.get(n + 2) & 0xFF };
	}

	@Test
	public void cameraFramesDrawnInMyTileAndSent() throws Exception
	{
		CameraCapture pCapture = enterRoom();
		assertSame(Global.g_ChannelLayout[0], pCapture.getParent());
		assertSame(Global.g_ChannelLayout[0], pCapture.m_ChannelLayout);

		System.out.println("DEBUG entered " + System.currentTimeMillis());
		preview(nv21(640, 480, 81, 90, 240), 3);
		System.out.println("DEBUG previewed " + System.currentTimeMillis());
		int[] arrRGB = videoPixel();
		assertTrue(arrRGB[0] > 230 && arrRGB[2] < 30);
		// Alone in the room nothing is sent.
		assertEquals(0, m_Server.getAVCount("V", Global.g_nMySocketH));

		joinPeer();
		preview(nv21(640, 480, 41, 240, 110), 4);
		arrRGB = videoPixel();
		assertTrue(arrRGB[2] > 230 && arrRGB[0] < 30);
		assertTrue(TestUtil.waitUntil(() -> m_Server.getAVCount("V", Global.g_nMySocketH) >= 2, 5000));
		List<ConferenceServer.AVPacket> arrPackets = m_Server.getAVPackets("V", Global.g_nMySocketH);
		ConferenceServer.AVPacket pFirst = arrPackets.get(0);
		assertEquals(1, pFirst.cFrameType);
		assertEquals(2, arrPackets.get(1).cFrameType);
		assertEquals(Global.g_nMySocketH, pFirst.nTextSockH);
		assertEquals(400, pFirst.nWidth);
		assertEquals(320, pFirst.nHeight);
		assertEquals(400 * 320 * 3 / 2, pFirst.nDataSize);
		// The stand-in encoder's I420: luma and chroma of the blue frame.
		assertEquals(41, pFirst.btPayload[0] & 0xFF, 3);
		assertEquals(240, pFirst.btPayload[400 * 320] & 0xFF, 3);
	}

	/** Opens the debug panel from the main screen's button and clicks one of its controls. */
	private void clickDebug(int nID)
	{
		m_Main.get().findViewById(com.selvevo.VideoOffice_3_6.R.id.btn_debug).performClick();
		ShadowDialog.getLatestDialog().findViewById(nID).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void audioCapturedEncodedSentAndEffectsSwitched() throws Exception
	{
		for (UUID pType : new UUID[] { AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_AGC, AudioEffect.EFFECT_TYPE_NS })
			ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(pType.toString(), UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "fx", "test"));
		// The microphone: sample value 1000 throughout.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] arrData, int nOffset, int nSize, boolean bBlocking)
			{
				for (int i = nOffset; i + 1 < nOffset + nSize; i += 2)
				{
					arrData[i] = (byte)0xE8;
					arrData[i + 1] = 0x03;
				}
				return nSize;
			}
		});
		System.out.println("DEBUG a0 " + System.currentTimeMillis());
		enterRoom();
		System.out.println("DEBUG a1 " + System.currentTimeMillis());
		assertTrue(TestUtil.waitUntil(() -> m_Server.getAVCount("A", Global.g_nMySocketH) >= 3, 5000));
		System.out.println("DEBUG a2 " + System.currentTimeMillis());
		ConferenceServer.AVPacket pPacket = m_Server.getAVPackets("A", Global.g_nMySocketH).get(2);
		assertEquals(0, pPacket.cFrameType);
		assertEquals(640, pPacket.nDataSize);
		assertEquals(1000, (pPacket.btPayload[100] & 0xFF) | (pPacket.btPayload[101] << 8));
		assertEquals(1000, Global.g_pAudioInput.GetOscShortBuffer()[5]);

		assertTrue(Global.g_pAudioInput.GetEchoCancelerEnabled());
		assertFalse(Global.g_pAudioInput.GetGainControlEnabled());
		assertTrue(Global.g_pAudioInput.GetNoiseSuppressorEnabled());
		clickDebug(com.selvevo.VideoOffice_3_6.R.id.use_aec_checkbox);
		clickDebug(com.selvevo.VideoOffice_3_6.R.id.use_agc_checkbox);
		clickDebug(com.selvevo.VideoOffice_3_6.R.id.use_noise_suppressor_checkbox);
		clickDebug(com.selvevo.VideoOffice_3_6.R.id.use_audio_vbr_encode_checkbox);
		assertFalse(Global.g_pAudioInput.GetEchoCancelerEnabled());
		assertTrue(Global.g_pAudioInput.GetGainControlEnabled());
		assertFalse(Global.g_pAudioInput.GetNoiseSuppressorEnabled());
		assertFalse(StartupParam.m_bUseAudioVBR);
		int nCount = m_Server.getAVCount("A", Global.g_nMySocketH);
		assertTrue(TestUtil.waitUntil(() -> m_Server.getAVCount("A", Global.g_nMySocketH) > nCount + 2, 5000));
		System.out.println("DEBUG a3 " + System.currentTimeMillis());
		clickDebug(com.selvevo.VideoOffice_3_6.R.id.use_aec_checkbox);
		assertTrue(Global.g_pAudioInput.GetEchoCancelerEnabled());
		System.out.println("DEBUG a4 " + System.currentTimeMillis());
	}

	@Test
	public void reconnectButtonsReopenSockets() throws Exception
	{
		enterRoom();
		assertTrue(TestUtil.waitUntil(() -> m_Server.getConnectionCount("WB1") == 1, 5000));
		clickDebug(com.selvevo.VideoOffice_3_6.R.id.btn_video_reconnect);
		clickDebug(com.selvevo.VideoOffice_3_6.R.id.btn_audio_reconnect);
		clickDebug(com.selvevo.VideoOffice_3_6.R.id.btn_whiteboard_reconnect);
		assertTrue(TestUtil.waitUntil(() -> m_Server.getConnectionCount("V") == 2 && m_Server.getConnectionCount("A") == 2
				&& m_Server.getConnectionCount("WB1") == 2, 5000));
		assertTrue(Global.g_pSocketVideoThread.IsRunning() && Global.g_pSocketAudioThread.IsRunning());
		// The new audio socket carries the microphone on.
		int nCount = m_Server.getAVCount("A", Global.g_nMySocketH);
		assertTrue(TestUtil.waitUntil(() -> m_Server.getAVCount("A", Global.g_nMySocketH) > nCount + 2, 5000));
	}

	@Test
	public void hardwareDecoderSwitchCreatesDecoders() throws Exception
	{
		enterRoom();
		assertNull(Global.g_pHWVideDecoder);
		clickDebug(com.selvevo.VideoOffice_3_6.R.id.use_hw_decoder_checkbox);
		assertEquals(Define.MAX_HWDECODER_COUNT, Global.g_pHWVideDecoder.length);
		assertNotNull(Global.g_pHWVideDecoder[1]);
		assertTrue(Global.g_bUseHWDecoder);
	}
}
