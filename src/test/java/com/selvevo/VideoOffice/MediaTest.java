/*
 * Puts VideoOfficeMain into room 7 against a local ConferenceServer and plays the platform through
 * Robolectric shadows: cameras, microphone, audio effects, a media file and codecs. Each test
 * checks what the app draws in its own tile and which audio and video packets the server receives
 * from it. setUp registers a back and a front camera and starts the server; enterRoom launches as
 * Alice and fires the surface callbacks so the camera opens; joinPeer adds Bob, since nothing is
 * sent to an empty room. Debug-panel switches are flipped through clickDebug, and private
 * CameraCapture fields are read by reflection. tearDown clears g_bGlobalInitialized so the next
 * launch initialises the switches again.
 */
package com.selvevo.VideoOffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.selvevo.VideoOffice.MediaEngine.CameraCapture;
import com.selvevo.VideoOffice_3_6.R;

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
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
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
	/**
	 * Prefix the fake platform encoders write; packets from them are recognised by its first and
	 * fourth bytes.
	 */
	private static final byte[] HW_MARK = { 'H', 'W', 'E', 'N' };

	private ConferenceServer m_Server;
	private ActivityController<VideoOfficeMain> m_Main;
	private TestPeer m_Peer;

	@Before
	public void setUp() throws Exception
	{
		// Camera 0 faces back and camera 1 front, so the app finds one of each.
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
		// Finishes the main through PreFinish, then closes the peer's connection before the server
		// stops.
		if (Global.g_pVOMain != null)
			Global.g_pVOMain.PreFinish();
		if (m_Peer != null)
			m_Peer.close();
		m_Server.stop();
		// The next start initialises the globals (the switches flipped here) again.
		Global.g_bGlobalInitialized = false;
	}

	/** Enters room 7 as Alice and plays the platform: my tile's camera surface appears, the camera opens. */
	private CameraCapture enterRoom() throws Exception
	{
		m_Main = TestUtil.launchMain(TestUtil.link(m_Server, "Alice", "7"));
		assertTrue(TestUtil.waitUntil(() -> Global.g_pCameraCapture != null && Global.g_pAudioInput != null, 10000));
		CameraCapture pCapture = Global.g_pCameraCapture;
		// CameraCapture is a SurfaceView; Robolectric creates no real surface, so its callbacks
		// are fired by hand with a 320x240 size.
		ShadowSurfaceView.FakeSurfaceHolder pHolder = ((ShadowSurfaceView)shadowOf(pCapture)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback pCallback : pHolder.getCallbacks())
			pCallback.surfaceCreated(pHolder);
		pHolder.emitSurfaceChanged(PixelFormat.RGBX_8888, 320, 240);
		// The camera opens after the surface is ready, so its field is polled.
		assertTrue(TestUtil.waitUntil(() -> camera() != null, 5000));
		return pCapture;
	}

	private void joinPeer() throws Exception
	{
		// Bob joins room 7 and the app must see two channels before anything is sent.
		m_Peer = new TestPeer().connect("127.0.0.1", m_Server.getConfPort()).login("Bob", "2", "1", "7", "");
		assertTrue(TestUtil.waitUntil(() -> Global.g_nCurrChannelNum == 2, 5000));
	}

	private static Object field(Object pObject, String strName) throws Exception
	{
		// getDeclaredField looks only at the runtime class, not its superclasses.
		Field pField = pObject.getClass().getDeclaredField(strName);
		pField.setAccessible(true);
		return pField.get(pObject);
	}

	private static Camera camera()
	{
		try
		{
			// Any failure, including a capture that does not exist yet, yields null so callers can
			// poll.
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
		// Luma then interleaved chroma: 640x480 gives 307200 Y bytes plus 153600 chroma bytes,
		// 460800 in all.
		byte[] pFrame = new byte[w * h * 3 / 2];
		Arrays.fill(pFrame, 0, w * h, (byte)y);
		for (int i = w * h; i < pFrame.length; i += 2)
		{
			// V is written before U, the NV21 order; the media-file test swaps u and v to build
			// NV12 frames.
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
			// A condition that is never true simply waits 80 ms, about 12.5 frames a second.
			TestUtil.waitUntil(() -> false, 80);
		}
	}

	/** R, G, B of a pixel of my video bitmap (read back as the bitmap's memory bytes). */
	private static int[] videoPixel() throws Exception
	{
		Bitmap pBitmap = (Bitmap)field(Global.g_pCameraCapture, "m_VideoBitmap");
		ByteBuffer pBuffer = ByteBuffer.allocate(pBitmap.getByteCount());
		pBitmap.copyPixelsToBuffer(pBuffer);
		// The pixel at (10, 10) with four bytes each: for width 320 that is (3200 + 10) * 4 =
		// 12840.
		int n = (10 * pBitmap.getWidth() + 10) * 4;
		return new int[] { pBuffer.get(n) & 0xFF, pBuffer.get(n + 1) & 0xFF, pBuffer.get(n + 2) & 0xFF };
	}

	/** Opens the debug panel from the main screen's button and clicks one of its controls. */
	private void clickDebug(int nID)
	{
		// The panel is opened anew for each click, and idle() runs the work its control posts.
		m_Main.get().findViewById(R.id.btn_debug).performClick();
		ShadowDialog.getLatestDialog().findViewById(nID).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the frame (if any) to the camera until the stand-in has a video packet that matches. */
	private ConferenceServer.AVPacket waitVideoPacket(java.util.function.Predicate<ConferenceServer.AVPacket> pMatch, byte[] pFrame) throws Exception
	{
		// A one-element array because the lambda cannot assign a local; if several packets match,
		// the last one is kept.
		ConferenceServer.AVPacket[] arrFound = new ConferenceServer.AVPacket[1];
		assertTrue(TestUtil.waitUntil(() ->
		{
			try
			{
				// Each poll hands the camera one more frame, so a switch that reopens the camera
				// still gets input.
				if (pFrame != null)
					preview(pFrame, 1);
			}
			catch (Exception e)
			{
				return false;
			}
			for (ConferenceServer.AVPacket pPacket : m_Server.getAVPackets("V", Global.g_nMySocketH))
			{
				if (pPacket.btPayload != null && pMatch.test(pPacket))
					arrFound[0] = pPacket;
			}
			return arrFound[0] != null;
		}, 8000));
		return arrFound[0];
	}

	@Test
	public void cameraFramesDrawnInMyTileAndSent() throws Exception
	{
		CameraCapture pCapture = enterRoom();
		assertSame(Global.g_ChannelLayout[0], pCapture.getParent());
		// The capture view sits in tile 0, the one given to me.
		assertSame(Global.g_ChannelLayout[0], pCapture.m_ChannelLayout);

		// Y81 U90 V240 turns into a pixel high in red and low in blue.
		preview(nv21(640, 480, 81, 90, 240), 3);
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
		// Frame type 1 is the key frame; type 2 follows with a later timestamp.
		assertEquals(1, pFirst.cFrameType);
		assertEquals(2, arrPackets.get(1).cFrameType);
		assertTrue(arrPackets.get(1).lTimeStamp > pFirst.lTimeStamp);
		assertEquals(Global.g_nMySocketH, pFirst.nTextSockH);
		// The camera gives 640x480, but packets carry the 400x320 encoding size, 192000 bytes of
		// I420.
		assertEquals(400, pFirst.nWidth);
		assertEquals(320, pFirst.nHeight);
		assertEquals(400 * 320 * 3 / 2, pFirst.nDataSize);
		// The stand-in encoder's I420: luma and chroma of the blue frame.
		assertEquals(41, pFirst.btPayload[0] & 0xFF, 3);
		// Offset 128000 is the start of the U plane.
		assertEquals(240, pFirst.btPayload[400 * 320] & 0xFF, 3);
	}

	@Test
	public void audioCapturedEncodedSentAndEffectsSwitched() throws Exception
	{
		// Descriptors for echo cancelling, gain control and noise suppression, so the app can
		// create each effect.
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
					// Little-endian 0x03E8, which is 1000 in every sample.
					arrData[i] = (byte)0xE8;
					arrData[i + 1] = 0x03;
				}
				return nSize;
			}
		});
		enterRoom();
		// The third packet is taken, once capture is running.
		assertTrue(TestUtil.waitUntil(() -> m_Server.getAVCount("A", Global.g_nMySocketH) >= 3, 5000));
		ConferenceServer.AVPacket pPacket = m_Server.getAVPackets("A", Global.g_nMySocketH).get(2);
		assertEquals(0, pPacket.cFrameType);
		// Audio packets are frame type 0, 640 bytes: 320 16-bit samples.
		assertEquals(640, pPacket.nDataSize);
		// Bytes 100 and 101 hold sample 50 unchanged, low byte first.
		assertEquals(1000, (pPacket.btPayload[100] & 0xFF) | (pPacket.btPayload[101] << 8));
		assertEquals(1000, Global.g_pAudioInput.GetOscShortBuffer()[5]);

		// Defaults: echo cancelling and noise suppression on, gain control off; each click below
		// flips one.
		assertTrue(Global.g_pAudioInput.GetEchoCancelerEnabled());
		assertFalse(Global.g_pAudioInput.GetGainControlEnabled());
		assertTrue(Global.g_pAudioInput.GetNoiseSuppressorEnabled());
		clickDebug(R.id.use_aec_checkbox);
		clickDebug(R.id.use_agc_checkbox);
		clickDebug(R.id.use_noise_suppressor_checkbox);
		clickDebug(R.id.use_audio_vbr_encode_checkbox);
		assertFalse(Global.g_pAudioInput.GetEchoCancelerEnabled());
		assertTrue(Global.g_pAudioInput.GetGainControlEnabled());
		assertFalse(Global.g_pAudioInput.GetNoiseSuppressorEnabled());
		assertFalse(StartupParam.m_bUseAudioVBR);
		// Audio must keep flowing after the switches, VBR off included.
		int nCount = m_Server.getAVCount("A", Global.g_nMySocketH);
		assertTrue(TestUtil.waitUntil(() -> m_Server.getAVCount("A", Global.g_nMySocketH) > nCount + 2, 5000));
		clickDebug(R.id.use_aec_checkbox);
		assertTrue(Global.g_pAudioInput.GetEchoCancelerEnabled());
	}

	@Test
	public void reconnectButtonsReopenSockets() throws Exception
	{
		enterRoom();
		// The whiteboard socket is checked first so its count starts at one before the reconnects.
		assertTrue(TestUtil.waitUntil(() -> m_Server.getConnectionCount("WB1") == 1, 5000));
		clickDebug(R.id.btn_video_reconnect);
		clickDebug(R.id.btn_audio_reconnect);
		clickDebug(R.id.btn_whiteboard_reconnect);
		// Each reconnect opens a new socket, so the server sees two connections of every kind.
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
		// No hardware decoders exist until the switch creates the whole array.
		assertNull(Global.g_pHWVideDecoder);
		clickDebug(R.id.use_hw_decoder_checkbox);
		assertEquals(Define.MAX_HWDECODER_COUNT, Global.g_pHWVideDecoder.length);
		assertNotNull(Global.g_pHWVideDecoder[1]);
		assertTrue(Global.g_bUseHWDecoder);
	}

	@Test
	public void debugHardwareEncoderAndCameraFix() throws Exception
	{
		// The platform's H.264 encoder: marks what it encodes.
		ShadowMediaCodec.addEncoder(Define.VIDEO_MIME_TYPE, new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (pIn, pOut) ->
		{
			// Writes the marker, then the raw input, so the packet size shows what was encoded.
			pOut.put(HW_MARK);
			pOut.put(pIn);
		}));
		enterRoom();
		joinPeer();
		Camera pOldCamera = camera();
		clickDebug(R.id.use_hw_encoder_checkbox);
		// Switching the encoder reopens the camera, giving a new Camera object.
		assertTrue(TestUtil.waitUntil(() -> camera() != null && camera() != pOldCamera, 5000));
		ConferenceServer.AVPacket pPacket = waitVideoPacket(p -> p.btPayload[0] == 'H' && p.btPayload[3] == 'N', nv21(640, 480, 81, 90, 240));
		// The 4-byte marker plus 192000 bytes of 400x320 I420.
		assertEquals(4 + 400 * 320 * 3 / 2, pPacket.nDataSize);

		clickDebug(R.id.camera_fix_vga);
		waitVideoPacket(p -> p.nWidth == 640 && p.nHeight == 480, nv21(640, 480, 81, 90, 240));
		// The VGA fix sets the preview to 640x480 and packets follow that size.
		assertEquals(640, shadowOf(camera().getParameters()).getPreviewWidth());

		// 1280x720 is made supported before asking for HD; the fallback test leaves it out.
		shadowOf(camera().getParameters()).addSupportedPreviewSize(1280, 720);
		clickDebug(R.id.camera_fix_hd);
		waitVideoPacket(p -> p.nWidth == 1280 && p.nHeight == 720, nv21(1280, 720, 81, 90, 240));
		assertEquals(720, shadowOf(camera().getParameters()).getPreviewHeight());
	}

	@Test
	public void debugCodecButtonsAndFpsOverlay() throws Exception
	{
		CameraCapture pCapture = enterRoom();
		clickDebug(R.id.codec_opus);
		// The OPUS control sets the audio codec number to 6.
		assertEquals(6, Global.g_nAudioCodec);

		Canvas pCanvas = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		pCapture.draw(pCanvas);
		// With the FPS switch off the tile draws no text.
		assertEquals(0, ((ShadowLegacyCanvas)shadowOf(pCanvas)).getTextHistoryCount());
		clickDebug(R.id.show_video_fps_checkbox);
		assertTrue(Global.g_bShowFPS);
		// Set directly so draw also traces the oscilloscope, which adds one path.
		pCapture.m_bOscDisplay = true;
		pCanvas = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		pCapture.draw(pCanvas);
		ShadowLegacyCanvas pShadow = (ShadowLegacyCanvas)shadowOf(pCanvas);
		StringBuilder strTexts = new StringBuilder();
		for (int i = 0; i < pShadow.getTextHistoryCount(); i++)
			strTexts.append(pShadow.getDrawnTextEvent(i).text).append('\n');
		// The overlay names the codec as [ OPUS16 ] and shows the frame rate.
		assertTrue(strTexts.toString(), strTexts.toString().contains("[ OPUS16 ]"));
		assertTrue(strTexts.toString().contains("FPS : "));
		// The oscilloscope: the microphone's wave.
		assertEquals(1, pShadow.getPathPaintHistoryCount());
	}

	@Test
	public void mediaFileBecomesSentVideoUntilStopped() throws Exception
	{
		File pFile = File.createTempFile("clip", ".mp4");
		MediaFormat pFormat = MediaFormat.createVideoFormat(Define.VIDEO_MIME_TYPE, 320, 240);
		pFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, 21);
		// NV12 frames (U then V), 10 green (Y145 U54 V34), then 10 purple (Y100 U200 V190); the
		// platform's decoder hands them on at about 14 frames a second.
		byte[] pFrame = nv21(320, 240, 145, 34, 54);
		byte[] pPurple = nv21(320, 240, 100, 190, 200);
		// Twenty frames back to back: ten green, then ten purple.
		byte[] pSamples = new byte[pFrame.length * 20];
		for (int i = 0; i < 20; i++)
			System.arraycopy(i < 10 ? pFrame : pPurple, 0, pSamples, i * pFrame.length, pFrame.length);
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(pFile.getAbsolutePath()), pFormat, pSamples);
		// Its sound: 32 kHz stereo, left 3000, right 1000.
		MediaFormat pAudioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 32000, 2);
		// 4 bytes per stereo frame: 512000 bytes are 128000 frames, 4 seconds at 32 kHz.
		byte[] pPCM = new byte[4 * 32000 * 4];
		for (int i = 0; i < pPCM.length; i += 4)
		{
			// Left 0x0BB8 = 3000, right 0x03E8 = 1000, both little-endian.
			pPCM[i] = (byte)0xB8;
			pPCM[i + 1] = 0x0B;
			pPCM[i + 2] = (byte)0xE8;
			pPCM[i + 3] = 0x03;
		}
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(pFile.getAbsolutePath()), pAudioFormat, pPCM);
		// A pass-through audio decoder, so the PCM reaches the app as written.
		ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (pIn, pOut) -> pOut.put(pIn)));
		ShadowMediaCodec.addDecoder(Define.VIDEO_MIME_TYPE, new ShadowMediaCodec.CodecConfig(pFrame.length, pFrame.length, (pIn, pOut) ->
		{
			try
			{
				// The 70 ms sleep paces the video decoder at about 14 frames a second.
				Thread.sleep(70);
			}
			catch (InterruptedException e)
			{
			}
			pOut.put(pIn);
		}));
		enterRoom();
		joinPeer();
		clickDebug(R.id.btn_play_media_file);
		// The debug button asks for an mp4 file through a picker started for result.
		Intent pPicker = shadowOf(m_Main.get()).getNextStartedActivityForResult().intent;
		assertArrayEquals(new String[] { "mp4" }, pPicker.getStringArrayExtra("FilterListed"));
		shadowOf(m_Main.get()).receiveResult(pPicker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pFile)));
		assertTrue(Global.g_bMediaCapture);
		// Each colour reaches the server with the file's Y, U and V (the stand-in encoder's I420).
		for (int[] arrYUV : new int[][] { { 145, 54, 34 }, { 100, 200, 190 } })
		{
			// Matched by width 320 and a luma within 3 of the colour; U starts at 76800 and V at
			// 96000 (320*240*5/4).
			ConferenceServer.AVPacket pPacket = waitVideoPacket(p -> p.nWidth == 320 && Math.abs((p.btPayload[0] & 0xFF) - arrYUV[0]) <= 3, null);
			assertEquals(240, pPacket.nHeight);
			assertEquals(arrYUV[1], pPacket.btPayload[320 * 240] & 0xFF, 3);
			assertEquals(arrYUV[2], pPacket.btPayload[320 * 240 * 5 / 4] & 0xFF, 3);
		}
		// My tile: green (R 0, G 255, B 0) or purple (R 197, G 19, B 243).
		int[] arrRGB = videoPixel();
		assertTrue(Arrays.toString(arrRGB), (arrRGB[1] > 240 && arrRGB[0] < 10 && arrRGB[2] < 10)
				|| (Math.abs(arrRGB[0] - 197) < 8 && Math.abs(arrRGB[1] - 19) < 8 && Math.abs(arrRGB[2] - 243) < 8));
		// The file's sound, mixed down to mono at 16 kHz, replaces the microphone's.
		assertTrue(TestUtil.waitUntil(() -> m_Server.getAVPackets("A", Global.g_nMySocketH).stream().anyMatch(p -> p.btPayload != null
				&& ((p.btPayload[300] & 0xFF) | (p.btPayload[301] << 8)) == 2000), 5000));

		// A second click stops the file; the camera reopens and 400-wide packets and a red tile
		// return.
		clickDebug(R.id.btn_play_media_file);
		assertFalse(Global.g_bMediaCapture);
		assertTrue(TestUtil.waitUntil(() -> camera() != null, 5000));
		waitVideoPacket(p -> p.nWidth == 400, nv21(640, 480, 81, 90, 240));
		assertTrue(videoPixel()[0] > 230);
	}

	@Test
	public void missingPlatformEncoderOrHDSizeFallsBack() throws Exception
	{
		// An encoder whose configure throws, as if the platform had no H.264 encoder.
		ShadowMediaCodec.addEncoder(Define.VIDEO_MIME_TYPE, new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, new ShadowMediaCodec.CodecConfig.Codec()
		{
			@Override
			public void process(ByteBuffer pIn, ByteBuffer pOut)
			{
				pOut.put(HW_MARK);
			}

			@Override
			public void onConfigured(MediaFormat pFormat, Surface pSurface, MediaCrypto pCrypto, int nFlags)
			{
				throw new IllegalStateException("no H.264 encoder");
			}
		}));
		enterRoom();
		joinPeer();
		clickDebug(R.id.use_hw_encoder_checkbox);
		// The software encoder goes on: its key frame of the encoding size.
		ConferenceServer.AVPacket pPacket = waitVideoPacket(p -> p.nWidth == 400, nv21(640, 480, 81, 90, 240));
		assertFalse(Global.g_bUseHWEncoder);
		assertEquals(1, pPacket.cFrameType);
		assertEquals(400 * 320 * 3 / 2, pPacket.nDataSize);

		// A camera without 1280x720 is taken at 640x480 and HD is not asked for again.
		clickDebug(R.id.camera_fix_hd);
		waitVideoPacket(p -> p.nWidth == 640 && p.nHeight == 480, nv21(640, 480, 81, 90, 240));
		// After HD fails, g_bCameraHDSupport is false so it is not requested again.
		assertFalse(Global.g_bCameraHDSupport);
	}

	@Test
	public void observerSendsNeitherCameraNorMicrophone() throws Exception
	{
		// userLevel 98 makes Olga an observer; one audio connection and one channel are awaited.
		m_Main = TestUtil.launchMain(TestUtil.link(m_Server, "Olga", "7") + "&userLevel=98");
		assertTrue(TestUtil.waitUntil(() -> m_Server.getConnectionCount("A") == 1 && Global.g_nCurrChannelNum == 1, 10000));
		joinPeer();
		// A 300 ms wait gives the app time to send anything it would.
		TestUtil.waitUntil(() -> false, 300);
		assertNull(Global.g_pCameraCapture);
		assertNull(Global.g_pAudioInput);
		assertEquals(0, m_Server.getAVCount("A", Global.g_nMySocketH));
	}
}
