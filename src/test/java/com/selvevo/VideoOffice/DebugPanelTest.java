/*
 * Drives the in-call debug panel against a local ConferenceServer: each test enters room 5 through
 * a launch link, reopens the panel dialog after every action to read fresh control state, and
 * answers the screen-capture prompt itself with a proxy projection token. setUp saves the default
 * uncaught-exception handler and locale and starts the server. tearDown finishes the activity,
 * closes the peer, stops the server and resets the debug-log flags, the startup language and those
 * saved globals, so the next test starts in Korean with logging off. The callback the proxy
 * records lets a test end the projection the way the system would.
 */
package com.selvevo.VideoOffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.selvevo.VideoOffice.Common.StorageInfo;
import com.selvevo.VideoOffice.Common.UI.FilePickerActivity;
import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Network.VONetManager;
import com.selvevo.VideoOffice.Whiteboard.SocketWBThread;
import com.selvevo.VideoOffice.Whiteboard.WBGlobal;
import com.selvevo.VideoOffice_3_6.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import standin.ConferenceServer;
import standin.TestPeer;

/** The debug panel's screen record, desktop share, screen capture, language, crash test and switches. */
@RunWith(RobolectricTestRunner.class)
public class DebugPanelTest
{
	private ConferenceServer m_Server;
	private ActivityController<VideoOfficeMain> m_Ctl;
	private TestPeer m_Peer;
	/**
	 * Set by the proxy token when the program calls its start method; a test calls onStop on it to
	 * play the system ending the projection.
	 */
	private IMediaProjectionCallback m_SystemCallback;
	/**
	 * Saved in setUp and put back in tearDown, so a handler installed while the client runs does
	 * not outlast the test.
	 */
	private Thread.UncaughtExceptionHandler m_OldHandler;
	/**
	 * The language buttons change the default locale; tearDown restores this value.
	 */
	private Locale m_OldLocale;

	/** The pixels the system would put in a captured screen image (legacy graphics has none). */
	@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
	public static class ShadowScreenImage extends ShadowImageReader.ShadowSurfaceImage
	{
		/**
		 * Returns one plane over a zeroed direct buffer of width × height × 4 bytes, with rows
		 * width × 4 bytes apart and 4 bytes per pixel, so the frame is tightly packed. For
		 * example, a 100×50 image gets a 20000-byte buffer with 400-byte rows. A new buffer is
		 * made on every call, so every pixel reads as zero whatever was drawn.
		 */
		@Implementation
		protected Image.Plane[] getPlanes()
		{
			final int nWidth = getWidth();
			final ByteBuffer pBuffer = ByteBuffer.allocateDirect(nWidth * getHeight() * 4);
			return new Image.Plane[] { new Image.Plane()
			{
				public int getRowStride() { return nWidth * 4; }
				public int getPixelStride() { return 4; }
				public ByteBuffer getBuffer() { return pBuffer; }
			} };
		}
	}

	@Before
	public void setUp() throws Exception
	{
		m_OldHandler = Thread.getDefaultUncaughtExceptionHandler();
		m_OldLocale = Locale.getDefault();
		m_Server = TestUtil.startServer();
	}

	@After
	public void tearDown() throws Exception
	{
		// PreFinish is followed by a wait whose condition is never true, which acts as a 50 ms
		// pause so the client can wind down before the server stops.
		if (m_Ctl != null)
		{
			m_Ctl.get().PreFinish();
			TestUtil.waitUntil(() -> false, 50);
		}
		if (m_Peer != null)
			m_Peer.close();
		m_Server.stop();
		// The chained assignment clears all three debug flags at once, since the panel's switches
		// may have turned any of them on.
		VONetManager.m_bShowDebugLog = SocketWBThread.m_bShowDebugLog = WBGlobal.g_bDebug = false;
		// The language test expects the client to start in Korean, so the startup language and
		// country are reset here.
		StartupParam.m_strLanguage = "ko";
		StartupParam.m_strCountry = "";
		Locale.setDefault(m_OldLocale);
		Thread.setDefaultUncaughtExceptionHandler(m_OldHandler);
	}

	/**
	 * Launches the main activity with a link for the given user into room 5. It then waits up to
	 * 10 s until the client reports room 5 and Global.g_pSocketWBThread is set, the state every
	 * panel action here starts from.
	 */
	private VideoOfficeMain enter(String strUser)
	{
		m_Ctl = TestUtil.launchMain(TestUtil.link(m_Server, strUser, "5"));
		assertTrue(TestUtil.waitUntil(() -> "5".equals(Global.g_RoomNO) && Global.g_pSocketWBThread != null, 10000));
		return m_Ctl.get();
	}

	/** Lets the last action's messages run, opens the panel afresh and returns one of its controls. */
	private View panel(int nID)
	{
		// Running the main looper first lets the work posted by the previous click finish. Closing
		// and reopening the dialog then builds controls that show the current state, not the state
		// when the dialog was first opened.
		shadowOf(Looper.getMainLooper()).idle();
		Global.g_pDebugDialog.CloseDialog();
		m_Ctl.get().findViewById(R.id.btn_debug).performClick();
		return ShadowDialog.getLatestDialog().findViewById(nID);
	}

	/**
	 * Reads a switch or radio button's state from a freshly opened panel, so it reflects
	 * everything done so far.
	 */
	private boolean checked(int nID)
	{
		return ((CompoundButton) panel(nID)).isChecked();
	}

	/** Plays the system's screen-capture prompt: answers the request the program started. */
	private void answerCapture(Activity pActivity, int nResult)
	{
		// Takes the startActivityForResult request the program issued, so the reply carries that
		// request's code.
		Intent pRequest = shadowOf(pActivity).getNextStartedActivityForResult().intent;
		Intent pData = null;
		// Only a granted answer carries data; a cancelled one returns null data, as the system
		// does.
		if (nResult == Activity.RESULT_OK)
		{
			Binder pBinder = new Binder();
			// A dynamic proxy for the hidden projection interface. It records the callback passed
			// to start and returns the shared binder from asBinder, true for boolean methods, 0
			// for int methods and null for the rest, so every call the framework makes returns
			// without error.
			IMediaProjection pToken = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
					new Class<?>[] { IMediaProjection.class }, (o, m, a) ->
					{
						if (m.getName().equals("start"))
							m_SystemCallback = (IMediaProjectionCallback) a[0];
						Class<?> c = m.getReturnType();
						return m.getName().equals("asBinder") ? pBinder : c == boolean.class ? (Object) true : c == int.class ? (Object) 0 : null;
					});
			// attachInterface makes queryLocalInterface on this binder return the proxy itself, so
			// the framework calls it directly instead of through a remote stub.
			pBinder.attachInterface(pToken, IMediaProjection.class.getName());
			Bundle pExtras = new Bundle();
			// The binder goes under the extra key from which the framework reads the projection
			// token.
			pExtras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", pBinder);
			pData = new Intent().putExtras(pExtras);
		}
		// Delivers the answer to the activity's onActivityResult as if the prompt had closed.
		shadowOf(pActivity).receiveResult(pRequest, nResult, pData);
	}

	/**
	 * Starting a recording uses the current record file index and consumes it: the output is
	 * record_<index>.mp4 in the record directory, and the RecordFileIndex preference becomes index
	 * + 1. For example, index 3 writes record_3.mp4 and stores 4. Stopping must release the
	 * MediaRecorder, not only stop it.
	 */
	@Test
	public void screenRecordAsksRecordsAndStops()
	{
		VideoOfficeMain pMain = enter("Alice");
		int nIndex = Global.g_nRecordFileIndex;
		panel(R.id.btn_screen_record).performClick();
		answerCapture(pMain, Activity.RESULT_OK);

		assertTrue(Global.g_pScreenRecorder.IsRecording());
		MediaRecorder pRecorder = ReflectionHelpers.getField(Global.g_pScreenRecorder, "m_MediaRecorder");
		ShadowMediaRecorder pShadow = shadowOf(pRecorder);
		assertEquals(new File(StorageInfo.GetRecordDirectory(false), "record_" + nIndex + ".mp4").getAbsolutePath(), pShadow.getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, pShadow.getState());
		assertEquals(nIndex + 1, Global.g_Preferences.getInt("RecordFileIndex", 0));

		// While recording, the reopened panel labels the same button with the stop text, and a
		// click on it ends the recording.
		Button pButton = (Button) panel(R.id.btn_screen_record);
		assertEquals(Utility.getString(R.string.stop_screen_record), pButton.getText().toString());
		pButton.performClick();
		assertFalse(Global.g_pScreenRecorder.IsRecording());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, pShadow.getState());
	}

	/**
	 * The Config line swaps in ShadowScreenImage so captured images have pixel planes. Sharing
	 * opens one DS1 connection to the server, and reconnect raises the count to 2, after which
	 * frames arrive again. Stopping clears the socket thread and disables reconnect.
	 */
	@Test
	@Config(shadows = ShadowScreenImage.class)
	public void desktopShareSendsFramesReconnectsAndStops()
	{
		VideoOfficeMain pMain = enter("Alice");
		panel(R.id.btn_desktop_share).performClick();
		answerCapture(pMain, Activity.RESULT_OK);
		assertTrue(Global.g_pMyDesktopSharing.IsRunning());
		assertTrue(TestUtil.waitUntil(() -> m_Server.getConnectionCount("DS1") == 1, 10000));

		// The system composes the screen into the projection's display.
		Surface pSurface = ((VirtualDisplay) ReflectionHelpers.getField(Global.g_pMyDesktopSharing, "m_VirtualDisplay")).getSurface();
		// Plays the system composing the screen: fills the virtual display's surface with blue and
		// posts it.
		Runnable pCompose = () ->
		{
			Canvas pCanvas = pSurface.lockCanvas(null);
			pCanvas.drawColor(Color.BLUE);
			pSurface.unlockCanvasAndPost(pCanvas);
		};
		// The surface is drawn again on every poll until the server has counted at least one
		// frame.
		assertTrue(TestUtil.waitUntil(() -> { pCompose.run(); return m_Server.getDSFrameCount() >= 1; }, 10000));
		ConferenceServer.DSFrame pFrame = m_Server.getDSFrames().get(0);
		// Each frame is tagged with the room number and the client's own socket handle,
		// Global.g_nMySocketH.
		assertEquals("5", pFrame.strRoomNo);
		assertEquals(Global.g_nMySocketH, pFrame.nSocketH);
		assertTrue(pFrame.nWidth > 0 && pFrame.btData.length > 0);

		panel(R.id.btn_desktopshare_reconnect).performClick();
		assertTrue(TestUtil.waitUntil(() -> m_Server.getConnectionCount("DS1") == 2, 10000));
		// The count is taken after the reconnect, so only frames sent over the new connection
		// satisfy the next wait.
		int nFrames = m_Server.getDSFrameCount();
		assertTrue(TestUtil.waitUntil(() -> { pCompose.run(); return m_Server.getDSFrameCount() > nFrames; }, 10000));

		Button pButton = (Button) panel(R.id.btn_desktop_share);
		assertEquals(Utility.getString(R.string.stop_desktop_sharing), pButton.getText().toString());
		pButton.performClick();
		assertFalse(Global.g_pMyDesktopSharing.IsRunning());
		assertNull(Global.g_pSocketDSThread);
		assertFalse(panel(R.id.btn_desktopshare_reconnect).isEnabled());
	}

	/**
	 * Here the client enters before the peer. A screen capture switches the whiteboard state to
	 * DOCMIN, tells the peer through SWS and uploads a capture_*.png slide. A 1500×1000 JPEG
	 * chosen through FilePickerActivity is uploaded as photo.jpg, and its copy in the temp
	 * directory must be Define.DOCSERVERPAGE_WIDTH wide.
	 */
	@Test
	public void screenCaptureAndPickedImageBecomeSlides() throws Exception
	{
		VideoOfficeMain pMain = enter("Alice");
		m_Peer = new TestPeer().connect("127.0.0.1", m_Server.getConfPort()).login("Bob", "2", "1", "5", "");
		assertNotNull(m_Peer.waitFor("SLOGIN", 5000));

		panel(R.id.btn_screen_capture).performClick();
		assertEquals("DOCMIN", pMain.m_strWBState);
		assertEquals("DOCMIN", m_Peer.waitFor("SWS", 5000)[1]);
		assertTrue(TestUtil.waitUntil(() -> m_Server.getSlides().keySet().stream().anyMatch(s -> s.startsWith("capture_") && s.endsWith(".png")), 10000));

		File pImage = new File(pMain.getCacheDir(), "photo.jpg");
		try (FileOutputStream pOut = new FileOutputStream(pImage))
		{
			Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, pOut);
		}
		panel(R.id.btn_select_file).performClick();
		Intent pRequest = shadowOf(pMain).getNextStartedActivityForResult().intent;
		assertEquals(FilePickerActivity.class.getName(), pRequest.getComponent().getClassName());
		// Hands the picker's result back directly with a file Uri, without running the picker.
		shadowOf(pMain).receiveResult(pRequest, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pImage)));
		assertTrue(TestUtil.waitUntil(() -> m_Server.getSlides().containsKey("photo.jpg"), 10000));
		assertEquals((int) Define.DOCSERVERPAGE_WIDTH, android.graphics.BitmapFactory.decodeFile(
				new File(StorageInfo.GetTempDirectory(false), "photo.jpg").getPath()).getWidth());
	}

	@Test
	public void languageButtonsLoadTablesAndReapplyTexts() throws Exception
	{
		VideoOfficeMain pMain = enter("Alice");
		Button pDebug = (Button) pMain.findViewById(R.id.btn_debug);
		String strKorean = pDebug.getText().toString();
		// Korean is the starting language because tearDown resets the startup language to ko.
		assertTrue(checked(R.id.locale_ko));

		panel(R.id.locale_en).performClick();
		assertEquals("en", Global.g_strDispLanguage);
		// The English button switches the resources' configuration locale as well as
		// Global.g_strDispLanguage.
		assertEquals("en", pMain.getResources().getConfiguration().getLocales().get(0).getLanguage());
		// No English table: the resources answer.
		assertEquals(pMain.getResources().getString(R.string.main_btn_debug), Utility.getString(R.string.main_btn_debug));
		// The button texts on the main screen are applied again, so the debug button now shows the
		// resource text instead of the Korean one.
		assertEquals(Utility.getString(R.string.main_btn_debug), pDebug.getText().toString());
		assertNotEquals(strKorean, pDebug.getText().toString());
		assertTrue(checked(R.id.locale_en));

		panel(R.id.locale_zhtw).performClick();
		assertEquals("zhTW", Global.g_strDispLanguage);
		// The zhTW button also sets the default Locale's country to TW.
		assertEquals("TW", Locale.getDefault().getCountry());
		assertTrue(checked(R.id.locale_zhtw));

		panel(R.id.locale_ko).performClick();
		assertEquals("ko", Global.g_strDispLanguage);
		// Returning to Korean loads the Korean table again, so table lookups answer in Korean and
		// the debug button gets its first text back.
		assertEquals("화면 녹화 시작", Utility.getString(R.string.start_screen_record));
		assertEquals(strKorean, pDebug.getText().toString());
		assertTrue(checked(R.id.locale_ko));

		// a text the parser hands over in pieces (around an entity) is kept whole
		SAXParserFactory pFactory = SAXParserFactory.newInstance();
		// The parse feeds the &amp; entity to DataHandler directly. SAX may hand over the text in
		// several character calls, and the lookup must return the joined "A & B", not only the
		// last piece. The parsed entry is what Utility.getString returns afterwards.
		pFactory.setNamespaceAware(true);
		pFactory.newSAXParser().parse(new ByteArrayInputStream("<resources><string name=\"main_btn_debug\">A &amp; B</string></resources>".getBytes(StandardCharsets.UTF_8)), new DataHandler());
		assertEquals("A & B", Utility.getString(R.string.main_btn_debug));
	}

	/**
	 * Cancelled prompts for recording and for sharing leave nothing running, keep the record file
	 * index unchanged, and leave the record label and the disabled reconnect button in their
	 * starting state.
	 */
	@Test
	public void deniedOrEndedCaptureLeavesNothingRunning()
	{
		VideoOfficeMain pMain = enter("Alice");
		int nIndex = Global.g_nRecordFileIndex;
		panel(R.id.btn_screen_record).performClick();
		answerCapture(pMain, Activity.RESULT_CANCELED);
		panel(R.id.btn_desktop_share).performClick();
		answerCapture(pMain, Activity.RESULT_CANCELED);
		assertFalse(Global.g_pScreenRecorder.IsRecording());
		assertFalse(Global.g_pMyDesktopSharing.IsRunning());
		assertEquals(nIndex, Global.g_nRecordFileIndex);
		assertEquals(Utility.getString(R.string.start_screen_record), ((Button) panel(R.id.btn_screen_record)).getText().toString());
		assertFalse(panel(R.id.btn_desktopshare_reconnect).isEnabled());

		// Granted, then the system ends the projection (e.g. from the status bar).
		panel(R.id.btn_desktop_share).performClick();
		answerCapture(pMain, Activity.RESULT_OK);
		// Waits for the desktop-share socket thread, so the stop comes after sharing is fully up.
		assertTrue(TestUtil.waitUntil(() -> Global.g_pSocketDSThread != null, 10000));
		try
		{
			// onStop goes through the callback recorded by the proxy's start handler.
			// RemoteException is declared by the interface, so it is wrapped as an assertion
			// failure.
			m_SystemCallback.onStop();
		}
		catch (android.os.RemoteException e)
		{
			throw new AssertionError(e);
		}
		assertTrue(TestUtil.waitUntil(() -> !Global.g_pMyDesktopSharing.IsRunning(), 10000));
		assertNull(Global.g_pSocketDSThread);
		assertNull(Global.g_pDesktopShareSidebar);
		// No frame reaches the server because nothing was ever drawn on the display's surface.
		assertEquals(0, m_Server.getDSFrameCount());
	}

	/**
	 * Here the peer enters first and the client gets the General right. A capture still puts a
	 * slide on the server, but the whiteboard state does not become DOCMIN and no SWS reaches the
	 * peer within 300 ms.
	 */
	@Test
	public void withoutShareModeRightTheViewStaysButTheSlideIsSent() throws Exception
	{
		m_Peer = new TestPeer().connect("127.0.0.1", m_Server.getConfPort()).login("Bob", "2", "1", "5", "");
		assertNotNull(m_Peer.waitFor("SLOGIN", 5000));
		VideoOfficeMain pMain = enter("Alice");
		assertEquals("General", Global.g_MyRight);

		panel(R.id.btn_screen_capture).performClick();
		assertTrue(TestUtil.waitUntil(() -> !m_Server.getSlides().isEmpty(), 10000));
		assertNotEquals("DOCMIN", pMain.m_strWBState);
		assertNull(m_Peer.waitFor("SWS", 300));
	}
}
