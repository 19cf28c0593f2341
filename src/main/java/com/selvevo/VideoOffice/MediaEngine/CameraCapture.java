/*
 * Captures live video from an Android camera, or takes frames from a media-file source, and shows
 * them on this view while feeding an encoder. It sends the encoded frames to the video socket
 * thread. Frames arrive through CameraPreviewCallback or MediaPreviewCallback and pass to
 * onPreviewFrame, where they are rotated, throttled to the target frame rate, converted to a
 * cropped RGBA bitmap and drawn by draw(). They are then encoded directly or queued for
 * VideoPrcsThread, and processCaptureVideo sends the result. GetPreferedCaptureSize and
 * setCameraCaptureSize choose the capture and encoding sizes and reinitialize the encoders. The
 * surface callbacks and m_hSetCameraFacing start and stop the camera. The flags
 * m_bOnStartCamaraTask, m_bOnStopCamaraTask, m_bOnInitBitmap and m_bEncodeProcess let the UI
 * thread, the camera callback and the encoder thread skip or wait for each other's work.
 */
package com.selvevo.VideoOffice.MediaEngine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Define;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.Native;
import com.selvevo.VideoOffice.Network.AVHeader;
import com.selvevo.VideoOffice.Network.AVRingBufferItem;
import com.selvevo.VideoOffice.Network.AVSocketRingBuffer;
import com.selvevo.VideoOffice.StartupParam;
import com.selvevo.VideoOffice.UI.ChannelLayout;
import com.selvevo.VideoOffice.UI.OscilliscopeHelper;
import com.selvevo.VideoOffice.VideoParameter;
import com.selvevo.VideoOffice_3_6.R;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class CameraCapture extends SurfaceView implements SurfaceHolder.Callback
{
	//=========================================================================================================================
	// Constant
	public static final int 			BLOCK_SIZE 								= 8;
	
	
	/**
	 * A counting window in measureFps must last longer than this many milliseconds before its
	 * frame count is turned into a rate.
	 */
	private static final long			FPS_CALC_INTERVAL 						= 1000L;
	//=========================================================================================================================
	// Public variables
	public int 							m_nCameraFacing  						= Camera.CameraInfo.CAMERA_FACING_FRONT;
	/**
	 * Set once in the constructor. surfaceChanged only starts capture when it is greater than
	 * zero.
	 */
	public int 							m_nNumberOfCameras 						= 0;
	public ChannelLayout 				m_ChannelLayout 						= null;
	/**
	 * When true and an audio input exists, draw() overlays the oscilloscope on the video.
	 */
	public boolean 						m_bOscDisplay 							= false;
	public boolean 						m_bShowFPS				 				= false;
	/**
	 * When false, onPreviewFrame uses the camera's own frame array as m_VideoBuffer. When true,
	 * frames are copied or rotated into m_VideoBuffer, which the constructor allocates only if
	 * this flag is already true at that point.
	 */
	public boolean 						m_bSupportRotation 						= false;
	
	//=========================================================================================================================
	// Private variables
	private OscilliscopeHelper 			m_OscilliscopeHelper 			= 		new OscilliscopeHelper();
	
	/**
	 * Created lazily in StartCameraProcess and dropped in StopCapture, so each new camera gets a
	 * fresh callback object.
	 */
	private CameraPreviewCallback 		m_pCameraPreviewCallback 		= 		null;
	private MediaPreviewCallback		m_pMediaPreviewCallback			= 		null;
	
	/**
	 * Non-null from a successful open in StartCameraProcess until StopCapture, or until an error
	 * path in StartCameraProcess releases it.
	 */
	private android.hardware.Camera 	m_Camera 						= 		null;
	/**
	 * Sensor orientation in degrees of the chosen camera, taken from CameraInfo. onPreviewFrame
	 * adds the display rotation to it to get the rotation angle.
	 */
	private int							m_nCameraOrientation 			= 		0;
	private SurfaceHolder 				m_pHolder 						= 		null;
	/**
	 * Fetched once after the camera opens and reused for format, size, focus and zoom. StopCapture
	 * clears it so the next camera is queried again.
	 */
	private Camera.Parameters 			m_Parameters 					= 		null;
	
	/**
	 * Cached between StartCameraProcess calls and reset in StopCapture.
	 */
	private List<Camera.Size>			m_SupportedPreviewSize 			= 		null;
	private List<Integer>				m_SupportedPreviewFormat 		= 		null;
	/**
	 * Null means no focus mode has been chosen yet. An empty string means the camera offers no
	 * continuous focus mode, so none is set.
	 */
	private String						m_strFocusMode 					= 		null;
	
	/**
	 * The frame that the converters and encoders read. It is either the camera's array or a
	 * rotated copy.
	 */
	private byte[]						m_VideoBuffer					= 		null;
	/**
	 * Scratch space for 270-degree rotation and for the crop conversion.
	 */
	private byte[]						m_TransBuffer					= 		new byte[Define.MAX_TRANS_VIDEO_BUFFER_SIZE];
	/**
	 * Receives the encoded bitstream before it is sent.
	 */
	private byte[] 						m_SendBuffer					= 		new byte[Define.MAX_ENC_VIDEO_BUFFER_SIZE];
	
	/**
	 * Preview size requested from the camera. CameraPreviewCallback also passes it as the width
	 * and height of every camera frame.
	 */
	private Point						m_CaptureSize					= 		new Point(320, 240);
	/**
	 * Size of the last processed frame after any rotation swap. A change to it makes
	 * onPreviewFrame rebuild the bitmap.
	 */
	private Point						m_PrcsCaptureSize				= 		new Point(320, 240);
	/**
	 * Size the encoders are initialized with and the size of m_VideoBitmap.
	 */
	private Point						m_EncodingSize					= 		new Point(320, 240);
	/**
	 * Preview size the camera reported before StartCameraProcess changed it.
	 */
	private Point						m_OrgPreviewSize				= 		new Point(320, 240);
	
	/**
	 * Current bitmap size. InitVideoBitmap compares it with m_EncodingSize to decide whether to
	 * reallocate the bitmap and RGBA buffers.
	 */
	private short						m_nBitmapWidth					= 		320;
	private short						m_nBitmapHeight					= 		240;
	/**
	 * Crop rectangle passed to ConvertToRGB32Crop2. InitVideoBitmap recomputes it, and any
	 * non-zero offset or size mismatch sends frames to the encoders through the RGBA path.
	 */
	private short						m_nCropWidth					= 		320;
	private short						m_nCropHeight					= 		240;
	private short						m_nCropLeft						= 		0;
	private short						m_nCropTop						= 		0;
	
	/**
	 * Set only while Global.g_bUseHWEncoder is on and initVideoEncoder succeeded; otherwise the
	 * native encoder is used.
	 */
	private HWVideoEncoder				m_HWVideEncoder					=		null;
	
	/**
	 * One header object, refilled by processCaptureVideo for every outgoing frame.
	 */
	private AVHeader					m_AVHeader 						= 		new AVHeader(true);
	
	/**
	 * Set while StartCameraProcess runs. onPreviewFrame drops frames and m_hSetCameraFacing
	 * ignores requests while it is set.
	 */
	private boolean 					m_bOnStartCamaraTask 			= 		false;
	/**
	 * Set while StopCapture releases the camera. onPreviewFrame and StartCapture do nothing while
	 * it is set.
	 */
	private boolean 					m_bOnStopCamaraTask 			= 		false;
	
	/**
	 * Tick of the most recent frame, written by both preview callbacks.
	 */
	private long						m_dwCurrentTick 				= 		0;
	
	/**
	 * Set by the runnable that surfaceChanged posts and cleared in surfaceDestroyed. Frames and
	 * facing changes are ignored while it is false.
	 */
	private boolean 					m_bSurfaceCreated 				= 		false;
	/**
	 * True while an encoder is ready. reinitEncoder and Close clear it first so onPreviewFrame
	 * stops feeding the encoder.
	 */
	private boolean						m_bInitEncoder					= 		false;
	/**
	 * Set around each encode call. reinitEncoder, Close and StopCapture spin until it is false, so
	 * the encoder is not closed in the middle of a frame.
	 */
	private boolean						m_bEncodeProcess				= 		false;
	/**
	 * Frames are processed only while this is true. surfaceDestroyed can clear it while leaving
	 * the camera running.
	 */
	private boolean						m_bStartPreview					= 		false;
	/**
	 * Together with m_pCameraPreviewCallback and m_bStartPreview, it tells StartCapture and
	 * StartCameraProcess that the preview is already fully running.
	 */
	private boolean						m_bCameraPreviewCallback		= 		false;
	
	/**
	 * Camera index passed to Camera.open. The value -1 makes StartCameraProcess open the default
	 * camera.
	 */
	private int							m_idCamera						=		-1;
	
	/**
	 * Tick of the last frame that passed the frame-rate throttle in onPreviewFrame.
	 */
	private long 						m_dwPrevFpsTick 				= 		0;
	/**
	 * Milliseconds of overshoot carried from the last throttle decision, which lowers the next
	 * threshold.
	 */
	private long						m_dwPrevPrcsTime				=		0;
	
	/**
	 * Slot index set by SetVideoIndex. In several modes GetPreferedCaptureSize gives the lowest
	 * indices larger sizes.
	 */
	private short 						m_nVideoIndex 					= 		-1;
	
	/**
	 * Surface size from surfaceChanged. It is stored as short, like the bitmap sizes.
	 */
	private short						m_nSurfaceWidth 				= 		320;
	private short 						m_nSurfaceHeight 				= 		240;
	
	/**
	 * Scale factors from the encoded bitmap to the surface. setCameraCaptureSize keeps the larger
	 * one, so the bitmap fills the surface and overflows on one axis.
	 */
	private float 						m_fScaleSx 						= 		1;
	private float 						m_fScaleSy 						= 		1;
	private float 					 	m_fScale 						= 		1;
	
	/**
	 * Offsets in unscaled bitmap coordinates that center the scaled bitmap. They are negative on
	 * the axis that overflows.
	 */
	private float 						m_fScaledMoveX 					= 		0;
	private float 						m_fScaledMoveY 					= 		0;
	
	/**
	 * Bitmap size after scaling by m_fScale. It is shown only in the FPS overlay.
	 */
	private int 						m_nScaledWidth 					= 		0;
	private int 						m_nScaledHeight 				= 		0;
	
	//=========================================================================================================================
	// Video Bitmap Data
	private Bitmap						m_VideoBitmap					=		null;
	/**
	 * Placeholder image drawn when there is no live frame. In image-capture mode it is also scaled
	 * and encoded.
	 */
	private Bitmap						m_NoCamBitmap 					= 		null;
	/**
	 * Snapshot made by GetBitmapDrawable. The next GetBitmapDrawable call, RecycleBitmapDrawable
	 * or Close recycles it.
	 */
	private Bitmap						m_DrawableBitmap				= 		null;
	/**
	 * Black fill that draw() uses when m_bDrawBackground is set.
	 */
	private Paint 						m_BackgroundPaint 				= 		null;
	
	/**
	 * RGBA pixels of the converted frame, m_nBitmapWidth × m_nBitmapHeight × 4 bytes, so 320×240
	 * gives 307200 bytes.
	 */
	private byte[]						m_btVideoRGBData				=		null;
	/**
	 * Wraps m_btVideoRGBData without copying, so copyPixelsFromBuffer reads the converted pixels
	 * directly.
	 */
	private ByteBuffer					m_btVideoRGBDataBuffer			=		null;
	/**
	 * When true, this view draws the frames itself through postInvalidate and draw(). The camera
	 * preview is then attached to the main activity's camera surface view if one exists.
	 */
	private boolean						m_bDrawWithInvalidate			=		true;
	/**
	 * Set while InitVideoBitmap rebuilds the crop and buffers. onPreviewFrame returns immediately
	 * during that time.
	 */
	private boolean						m_bOnInitBitmap					=		false;
	/**
	 * True while draw() runs, so onPreviewFrame skips postInvalidate rather than stack redraws.
	 */
	private boolean						m_bBitmapDrawing				=		false;
	/**
	 * In many branches of GetPreferedCaptureSize, sizes move off 320×240 only when this is true.
	 * setCameraCaptureSize also counts an encoding-size change only when it is true.
	 */
	private boolean						m_bEncodeSizeChange				=		true;	
	/**
	 * Set after setParameters fails. Later starts then skip applying parameters and focus changes.
	 */
	private boolean 					m_bFixCaptureSize 				= 		false;
	/**
	 * When true, the placeholder image is encoded instead of camera frames.
	 */
	private boolean 					m_bImageCapture 				= 		false;
	/**
	 * Whether m_VideoBitmap holds a converted frame. draw() shows the placeholder when it is
	 * false.
	 */
	private boolean						m_bBitmapHasImage				=		false;
	/**
	 * Makes the next frame rebuild the bitmap. StartCameraProcess sets it on every successful
	 * path.
	 */
	private boolean						m_bForceInitBitmap				=		false;
	/**
	 * Set for portrait frames, which are fitted inside the bitmap, so draw() clears the bars to
	 * black first.
	 */
	private boolean 					m_bDrawBackground 				= 		false;
	/**
	 * Preview format requested from the camera or reported by the media source. It also selects
	 * the conversion branch in onPreviewFrame.
	 */
	private int							m_nPreviewFormat				=		ImageFormat.NV21;
	/**
	 * Input format both encoders are initialized with.
	 */
	private int							m_nEncoderInputFormat			=		Define.IMAGE_FORMAT_ARGB_8888;
	
	//=========================================================================================================================
	// Data Check Member Variables...
	private long						m_lDataCheckTick				=		0;
	/**
	 * Sent audio and video kilobytes per second for the overlay.
	 */
	private double						m_ulASendBytePerSec				=		0.0f;
	private double						m_ulVSendBytePerSec				=		0.0f;
	/**
	 * Used heap and maximum heap in megabytes for the overlay.
	 */
	private double						m_ulUsedMemorySizeMB			=		0.0f;
	private double						m_ulMaxHeapSizeInMB				=		0.0f;
	
	/**
	 * Send counts read from the socket threads for the overlay.
	 */
	private int							m_nVideoSendCount				=		0;
	private int							m_nAudioSendCount				=		0;
	
	//=========================================================================================================================
	// Video Processing Ring Buffer
	private AVHeader					m_VideoHeader					=		new AVHeader(true);
	/**
	 * Queue of frames for VideoPrcsThread. It is created only when m_bUseVideoPrcsThread is true
	 * at construction.
	 */
	private AVSocketRingBuffer			m_VideoRingBuffer				=		null;
	private VideoPrcsThread 			m_VideoPrcsThread				=		null;
	/**
	 * Loop condition of VideoPrcsThread, cleared by Close.
	 */
	private boolean						m_bThreadRunning				=		true;
	/**
	 * Set by VideoPrcsThread when its loop ends. Close skips the join once it is set.
	 */
	private boolean						m_bThreadKilled					=		false;
	/**
	 * Chooses between encoding inside onPreviewFrame and queuing frames for VideoPrcsThread. It is
	 * read at construction and for every frame.
	 */
	private boolean						m_bUseVideoPrcsThread			=		false;
	
	/**
	 * Asks whichever encoder is active for a key frame. makeKeyFrame posts to it with a 100 ms
	 * delay, and requests are ignored once the app is closing.
	 */
	private Handler						m_hMakeKeyFrame 	=	new Handler(new Handler.Callback()
		{
			public boolean handleMessage(Message oMsg)
			{
				if(Global.g_bWantClose)
					return false;
				
				if(!Global.g_bUseHWEncoder)
				{
				    Native.makeKeyFrame();
				}
				else
				{
					if(m_HWVideEncoder != null)
					{
						m_HWVideEncoder.makeKeyFrame();
					}
				}
				
				return true;
			}
		});
	
	/**
	 * Set when the last encode returned a negative size, which marks a key frame. onPreviewFrame
	 * resets it at the start of each frame.
	 */
	boolean m_bKeyFrame = false;
	
	/**
	 * Switches camera facing, leaves media capture, or restarts capture. The message's what is the
	 * new facing, or 99 to restart with the current facing. The camera index and sizes are
	 * recomputed before the camera is stopped and reopened.
	 */
	public Handler								m_hSetCameraFacing				=	new Handler(new Handler.Callback()
	{
		
    	public boolean handleMessage(Message oMsg) 
    	{
    		int nCamFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    		boolean	bRestartCapture = false;
    		
    		int nMsgWhat = oMsg.what;
			// 99 restarts the capture with the current facing
			if(nMsgWhat == 99)
			{
				nCamFacing = Global.g_pCameraCapture.m_nCameraFacing;
				bRestartCapture = true;
			}
			else
			{
				nCamFacing = nMsgWhat;
			}
    		
    		// Returning true marks the message handled even though nothing is done while a start
    		// runs or the surface is not ready.
    		if(m_bOnStartCamaraTask || !m_bSurfaceCreated)
    			return true;
    		
    		boolean bCaptureStartDelay = false;
    		// Work is done only when leaving media capture, changing facing or restarting. A
    		// request for the facing already in use is otherwise a no-op.
    		if(Global.g_bMediaCapture || m_nCameraFacing != nCamFacing || bRestartCapture == true)
    		{
    			if(Global.g_bMediaCapture)
    			{
    				if(Global.g_pMediaCapture != null)
    				{
    					// The preview format is restored from the global because SetMediaCapture
    					// replaced it with the media source's format. bCaptureStartDelay then
    					// forces the sizes to be reapplied.
    					Global.g_bMediaCapture = false;
    					
    					m_nPreviewFormat = Global.g_nPreviewFormat;
    					Global.g_pMediaCapture.Stop();
    					bCaptureStartDelay = true;
    				}
    			}
    			
    			m_nCameraFacing = nCamFacing;
    			
    			try
    			{
    				int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
    				android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();

    				// The last camera with a matching facing wins. If none matches, m_idCamera and
    				// the orientation keep their previous values.
    				for (int i = 0; i < numberOfCameras; i++) 
    				{
    					android.hardware.Camera.getCameraInfo(i, cameraInfo);
    					if (cameraInfo.facing == m_nCameraFacing) 
    					{
    						m_idCamera = i;
    						m_nCameraOrientation = cameraInfo.orientation;
    					}
    				}
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    				m_bOnStartCamaraTask = false;
    				return false;
    			}
    			
    			// HD is assumed supported before sizes are chosen, so MHD mode asks for 1280×720
    			// again. StartCameraProcess clears this flag if the camera does not offer that
    			// size.
    			Global.g_bCameraHDSupport = true;
    			
    			Point[] CamSizes = GetPreferedCaptureSize();
    			if(CamSizes != null)
    			{
    				if(CamSizes[0] != null && CamSizes[1] != null)
    				{
    					boolean bFlag = false;
    					
    					if(bCaptureStartDelay)
    						bFlag = true;
    					
    					// Sizes are reapplied when the preferred capture or encoding size differs
    					// from the current one, which also reinitializes the encoders.
    					if(CamSizes[0].x != m_CaptureSize.x || CamSizes[0].y != m_CaptureSize.y || CamSizes[1].x != m_EncodingSize.x || CamSizes[1].y != m_EncodingSize.y)
    						bFlag = true;
    					
    					if(bRestartCapture == true)
    						bFlag = true;
    					
    				 	if(bFlag == true)
    				 	{
    				 		setCameraCaptureSize(CamSizes[0].x, CamSizes[0].y, CamSizes[1].x, CamSizes[1].y);
    				 	}
    				 	
    				 	CamSizes[0] = null;
    				 	CamSizes[1] = null;
    				}
    			}
    			
    			// Stopping before starting matters: StartCapture does nothing while a camera is
    			// already open and previewing.
    			StopCapture(true);
    			StartCapture();
    		}
    		
    		return true;
		}
	});
	
	/**
	 * Runs StartCapture from the message queue. StartCaptureDelay uses it for delayed starts.
	 */
	private Handler						m_hStartCapture					=	new Handler(new Handler.Callback()
	{
		public boolean handleMessage(Message oMsg) 
		{
			StartCapture();
			
			return true;
		}
	});

	//=========================================================================================================================
	// Public Method

	@SuppressLint("NewApi")
	public CameraCapture(Context context) 
	{
		// Registers itself as Global.g_pCameraCapture, which CameraPreviewCallback and
		// m_hSetCameraFacing use to reach this instance.
		super(context);
		
		Global.g_pCameraCapture = this;
		
		m_pHolder = getHolder();
		// The SurfaceHolder callbacks below drive when the camera starts and stops.
		m_pHolder.addCallback(this);
		
		if(m_bDrawWithInvalidate)
		{
			setBackgroundColor(Color.TRANSPARENT);
		}
		
		// Prefers the configured facing and falls back to the back camera. Any exception leaves
		// m_idCamera at -1, so the default camera is opened later.
		try
		{
			m_nCameraFacing = Global.g_nCameraFacing;
			
			m_nNumberOfCameras = Camera.getNumberOfCameras();
			if(m_nNumberOfCameras > 0)
			{
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

				for (int i = 0; i < m_nNumberOfCameras; i++) 
				{
					Camera.getCameraInfo(i, cameraInfo);
					if (cameraInfo.facing == m_nCameraFacing) 
					{
						m_idCamera = i;
						m_nCameraOrientation = cameraInfo.orientation;
					}
				}
				
				if(m_idCamera < 0)
				{
					m_nCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
					
					for (int i = 0; i < m_nNumberOfCameras; i++) 
					{
						Camera.getCameraInfo(i, cameraInfo);
						if (cameraInfo.facing == m_nCameraFacing) 
						{
							m_idCamera = i;
							m_nCameraOrientation = cameraInfo.orientation;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
		
		m_nPreviewFormat = Global.g_nPreviewFormat;
		
		// A failed hardware initialization turns off Global.g_bUseHWEncoder for the whole app, so
		// the native encoder is used from then on.
		if(Global.g_bUseHWEncoder)
		{
			m_HWVideEncoder = new HWVideoEncoder();
			if(m_HWVideEncoder != null)
			{
				int nWidth = m_EncodingSize.x;
				int nHeight = m_EncodingSize.y;
				
				if(!m_HWVideEncoder.initVideoEncoder((short)nWidth, (short)nHeight, (short)nWidth, (short)nHeight, m_nEncoderInputFormat))
				{
					Global.g_bUseHWEncoder = false;
					m_HWVideEncoder = null;
				}
				else
				{
					m_bInitEncoder = true;
				}
			}
		}
		
		// The native encoder is initialized even when the hardware encoder succeeded. In ABR mode
		// it gets 300 as its quality argument instead of Global.g_nVideoQuality.
		boolean bUseABREncode = Global.g_bUseABREncode;
		int nWidth = m_EncodingSize.x;
		int nHeight = m_EncodingSize.y;
		Native.initVideoEncoder(bUseABREncode, (short)nWidth, (short)nHeight, (short)nWidth, (short)nHeight, (short)(bUseABREncode ? 300 : Global.g_nVideoQuality), (short)Global.g_nFPS, m_nEncoderInputFormat, Global.g_nVideoEncoderType);
		m_bInitEncoder = true;
		
		// Both the frame throttle and the statistics timer start from construction time.
		m_dwPrevFpsTick = m_lDataCheckTick = Global.GetTickCount();
		
		// From API 21 the drawable is loaded with the main activity's theme; older versions use
		// the theme-less overload.
		BitmapDrawable NoCamDrawable = null;
		if(Build.VERSION.SDK_INT >= 21)
		{
			NoCamDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.default_img_2, Global.g_pVOMain.getTheme());
		}
		else
		{
			NoCamDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.default_img_2);
		}
		m_NoCamBitmap = NoCamDrawable.getBitmap();
		
		if(m_bSupportRotation)
		{
			m_VideoBuffer = new byte[Define.MAX_ENC_VIDEO_BUFFER_SIZE];
		}
		
		m_BackgroundPaint = new Paint();
		m_BackgroundPaint.setStyle(Paint.Style.FILL);
		m_BackgroundPaint.setColor(Color.BLACK);
		
		// The encoder thread starts only if m_bUseVideoPrcsThread is already true here; later
		// changes to the flag do not start it.
		if(m_bUseVideoPrcsThread)
		{
			if(m_VideoPrcsThread == null)
			{
				m_bThreadKilled = false;
				m_bThreadRunning = true;
				m_VideoRingBuffer = new AVSocketRingBuffer(Define.MAX_ENC_VIDEO_BUFFER_SIZE, 3, 5);
				m_VideoPrcsThread = new VideoPrcsThread();
				m_VideoPrcsThread.start();
			}
		}
	}
	
	/**
	 * Returns two points: [0] is the capture size and [1] the encoding size, both starting at
	 * 320×240. In video view mode they are chosen from Global.g_strVideoModeOrg and m_nVideoIndex,
	 * otherwise from Global.g_strVideoModeM. A fixed camera mode or media capture then overrides
	 * them. For example, mode "M5" with index 0 and m_bEncodeSizeChange true gives 640×480 capture
	 * and 608×464 encoding.
	 */
	private Point[] GetPreferedCaptureSize()
	{	
		Point[] CaptureParam = null;
		
		try
		{
			CaptureParam = new Point[2];
			CaptureParam[0] = new Point(320, 240);
			CaptureParam[1] = new Point(320, 240);
			// Side effect: every call resets the global quality to the value in VideoParameter.
			Global.g_nVideoQuality = VideoParameter.g_nVideoQuality;
			
			if(Global.g_nViewMode == Define.VIEW_MODE_VIDEO)
			{
				if(Global.g_strVideoModeOrg.equalsIgnoreCase("MHD"))
				{
					if(m_nVideoIndex == 0)
					{
						// 1280×720 is chosen only while HD is believed supported; otherwise
						// 640×480.
						if(Global.g_bCameraHDSupport)
						{
							CaptureParam[0].x = 1280;
							CaptureParam[0].y = 720;
							
							CaptureParam[1].x = 1280;
							CaptureParam[1].y = 720;
						}
						else
						{
							CaptureParam[0].x = 640;
							CaptureParam[0].y = 480;
							
							CaptureParam[1].x = 640;
							CaptureParam[1].y = 480;
						}
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("MHDP1"))
				{
					if(m_nVideoIndex == 0 || m_nVideoIndex == 1)
					{
						CaptureParam[0].x = 1280;
						CaptureParam[0].y = 720;
						
						CaptureParam[1].x = 1280;
						CaptureParam[1].y = 720;
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("M1"))
				{
					if(m_nVideoIndex == 0)
					{
						CaptureParam[0].x = 640;
						CaptureParam[0].y = 480;
						
						CaptureParam[1].x = 640;
						CaptureParam[1].y = 480;
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("M1S"))
				{
					if(m_nVideoIndex == 0)
					{
						CaptureParam[0].x = 320;
						CaptureParam[0].y = 240;
						
						CaptureParam[1].x = 320;
						CaptureParam[1].y = 240;
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("M1P1"))
				{
					if(m_nVideoIndex == 0 || m_nVideoIndex == 1)
					{
						CaptureParam[0].x = 640;
						CaptureParam[0].y = 480;
						
						CaptureParam[1].x = 640;
						CaptureParam[1].y = 480;
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("M2") || Global.g_strVideoModeOrg.equalsIgnoreCase("M4"))
				{
					if(m_bEncodeSizeChange)
					{
						CaptureParam[0].x = 640;
						CaptureParam[0].y = 480;
						
						CaptureParam[1].x = 400;
						CaptureParam[1].y = 320;
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("M5"))
				{
					if(m_nVideoIndex == 0)
					{
						if(m_bEncodeSizeChange)
						{
							CaptureParam[0].x = 640;
							CaptureParam[0].y = 480;
						
							CaptureParam[1].x = 608;
							CaptureParam[1].y = 464;
						}
						else
						{
							CaptureParam[0].x = 640;
							CaptureParam[0].y = 480;
							
							CaptureParam[1].x = 640;
							CaptureParam[1].y = 480;
						}
					}
					else
					{
						if(m_bEncodeSizeChange)
						{
							CaptureParam[0].x = 320;
							CaptureParam[0].y = 240;
						
							CaptureParam[1].x = 208;
							CaptureParam[1].y = 160;
						}
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("M6"))
				{
					if(m_bEncodeSizeChange)
					{
						CaptureParam[0].x = 640;
						CaptureParam[0].y = 480;
						
						CaptureParam[1].x = 400;
						CaptureParam[1].y = 320;
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("M8"))
				{
					if(m_nVideoIndex == 0)
					{
						if(m_bEncodeSizeChange)
						{
							CaptureParam[0].x = 640;
							CaptureParam[0].y = 480;
							
							CaptureParam[1].x = 608;
							CaptureParam[1].y = 464;
						}
						else
						{
							CaptureParam[0].x = 640;
							CaptureParam[0].y = 480;
							
							CaptureParam[1].x = 640;
							CaptureParam[1].y = 480;
						}
					}
					else
					{
						if(m_bEncodeSizeChange)
						{
							CaptureParam[0].x = 320;
							CaptureParam[0].y = 240;
							
							CaptureParam[1].x = 208;
							CaptureParam[1].y = 160;
						}
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("M10"))
				{
					if(m_nVideoIndex == 0 || m_nVideoIndex == 1)
					{
						if(m_bEncodeSizeChange)
						{
							CaptureParam[0].x = 640;
							CaptureParam[0].y = 480;
							
							CaptureParam[1].x = 400;
							CaptureParam[1].y = 320;
						}
						else
						{
							CaptureParam[0].x = 320;
							CaptureParam[0].y = 240;
							
							CaptureParam[1].x = 320;
							CaptureParam[1].y = 240;
						}
					}
					else
					{
						if(m_bEncodeSizeChange)
						{
							CaptureParam[0].x = 320;
							CaptureParam[0].y = 240;
							
							CaptureParam[1].x = 208;
							CaptureParam[1].y = 160;
						}
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("M13"))
				{
					if(m_nVideoIndex == 0)
					{
						if(m_bEncodeSizeChange)
						{
							CaptureParam[0].x = 640;
							CaptureParam[0].y = 480;
							
							CaptureParam[1].x = 400;
							CaptureParam[1].y = 320;
						}
						else
						{
							CaptureParam[0].x = 320;
							CaptureParam[0].y = 240;
							
							CaptureParam[1].x = 320;
							CaptureParam[1].y = 240;
						}
					}
					else
					{
						if(m_bEncodeSizeChange)
						{
							CaptureParam[0].x = 320;
							CaptureParam[0].y = 240;
							
							CaptureParam[1].x = 208;
							CaptureParam[1].y = 160;
						}
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("M16"))
				{
					if(m_bEncodeSizeChange)
					{
						CaptureParam[0].x = 320;
						CaptureParam[0].y = 240;
						
						CaptureParam[1].x = 208;
						CaptureParam[1].y = 160;
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("M25"))
				{
					if(m_bEncodeSizeChange)
					{
						CaptureParam[0].x = 320;
						CaptureParam[0].y = 240;
						
						CaptureParam[1].x = 160;
						CaptureParam[1].y = 128;
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("M36"))
				{
					if(m_bEncodeSizeChange)
					{
						CaptureParam[0].x = 320;
						CaptureParam[0].y = 240;
						
						CaptureParam[1].x = 144;
						CaptureParam[1].y = 112;
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("M46"))
				{
					if(m_nVideoIndex == 0)
					{
						CaptureParam[0].x = 320;
						CaptureParam[0].y = 240;
						
						CaptureParam[1].x = 240;
						CaptureParam[1].y = 176;
					}
					else
					{
						if(m_bEncodeSizeChange)
						{
							CaptureParam[0].x = 320;
							CaptureParam[0].y = 240;
							
							CaptureParam[1].x = 128;
							CaptureParam[1].y = 96;
						}
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("M49"))
				{
					if(m_bEncodeSizeChange)
					{
						CaptureParam[0].x = 320;
						CaptureParam[0].y = 240;
						
						CaptureParam[1].x = 128;
						CaptureParam[1].y = 96;
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("M52"))
				{
					if(m_nVideoIndex == 0 || m_nVideoIndex == 1 || m_nVideoIndex == 2 || m_nVideoIndex == 3)
					{
						CaptureParam[0].x = 320;
						CaptureParam[0].y = 240;
							
						CaptureParam[1].x = 208;
						CaptureParam[1].y = 160;
					}
					else
					{
						if(m_bEncodeSizeChange)
						{
							CaptureParam[0].x = 320;
							CaptureParam[0].y = 240;
							
							CaptureParam[1].x = 112;
							CaptureParam[1].y = 80;
						}
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("M64"))
				{
					if(m_bEncodeSizeChange)
					{
						CaptureParam[0].x = 320;
						CaptureParam[0].y = 240;
						
						CaptureParam[1].x = 112;
						CaptureParam[1].y = 80;
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("MA"))
				{
					if(m_bEncodeSizeChange)
					{
						CaptureParam[0].x = 320;
						CaptureParam[0].y = 240;
						
						CaptureParam[1].x = 320;
						CaptureParam[1].y = 240;
					}
				}
				else if(Global.g_strVideoModeOrg.equalsIgnoreCase("MB") || Global.g_strVideoModeOrg.equalsIgnoreCase("MC"))
				{
					if(m_bEncodeSizeChange)
					{
						CaptureParam[0].x = 320;
						CaptureParam[0].y = 240;
						
						CaptureParam[1].x = 160;
						CaptureParam[1].y = 128;
					}
				}
				else
				{
					if(m_bEncodeSizeChange)
					{
						CaptureParam[0].x = 320;
						CaptureParam[0].y = 240;
						
						CaptureParam[1].x = 208;
						CaptureParam[1].y = 160;
					}
				}
			}
			else
			{
				if(Global.g_strVideoModeM.equalsIgnoreCase("S9"))
				{
					if(m_nVideoIndex == 0)
					{
						CaptureParam[0].x = 320;
						CaptureParam[0].y = 240;
						
						CaptureParam[1].x = 160;
						CaptureParam[1].y = 128;
					}
					else
					{
						if(m_bEncodeSizeChange)
						{
							CaptureParam[0].x = 320;
							CaptureParam[0].y = 240;
							
							CaptureParam[1].x = 112;
							CaptureParam[1].y = 80;
						}
					}
				}
				else
				{
					if(m_bEncodeSizeChange)
					{
						CaptureParam[0].x = 320;
						CaptureParam[0].y = 240;
						
						CaptureParam[1].x = 160;
						CaptureParam[1].y = 128;
					}
				}
			}
			
			// Fixed camera modes 1 and 2 replace whatever the view mode chose.
			if(Global.g_nCameraFixMode == 1)
			{
				CaptureParam[0].x = 640;
				CaptureParam[0].y = 480;
				
				CaptureParam[1].x = 640;
				CaptureParam[1].y = 480;
			}
			else if(Global.g_nCameraFixMode == 2)
			{
				CaptureParam[0].x = 1280;
				CaptureParam[0].y = 720;
				
				CaptureParam[1].x = 1280;
				CaptureParam[1].y = 720;
			}
			
			// Media capture replaces only the capture size. The encoding size is kept, then
			// clamped below.
			if(Global.g_bMediaCapture && Global.g_pMediaCapture != null)
			{
				CaptureParam[0] = Global.g_pMediaCapture.GetCaptureSize();
			}
			
			// The encoding size never exceeds the capture size
			if(CaptureParam[0].x < CaptureParam[1].x || CaptureParam[0].y < CaptureParam[1].y)
			{
				// For example, a 320×240 media source with a 640×480 encoding size ends up
				// encoding at 320×240. If only one dimension is too large, both are still copied.
				CaptureParam[1].x = CaptureParam[0].x;
				CaptureParam[1].y = CaptureParam[0].y;
			}
		}
		catch(Exception e)
		{
			// On an exception the partly filled array is still returned. Callers check both
			// entries for null.
			e.printStackTrace();
		}
		
		return CaptureParam;
	}
	
	/**
	 * Scales nOrg to the target while keeping its aspect ratio: the smaller factor fits inside,
	 * the larger fills and overflows. Sizes are rounded up to multiples of 8 and centered.
	 * Example: target 400×320, source 640×480, fill: scale 0.667 gives 426×320, then 432×320 at
	 * left −16, top 0.
	 */
	public static Rect ResizeRectWithAspectRatio(int nTargetWidth, int nTargetHeight, int nOrgWidth, int nOrgHeight, boolean bFitInside)
	{
		Rect InitialRect = new Rect(0, 0, nTargetWidth, nTargetHeight);
		
		float fSx = (float)nTargetWidth / (float)nOrgWidth;
		float fSy = (float)nTargetHeight / (float)nOrgHeight;
		
		float fScale = 1.0f;
		if(bFitInside)
		{
			fScale = Math.min(fSx, fSy);
		}
		else
		{
			fScale = Math.max(fSx, fSy);
		}
		
		int nScaledWidth = (int)(fScale * nOrgWidth);
		int nScaledHeight = (int)(fScale * nOrgHeight);
		
		int nAlign = nScaledWidth % BLOCK_SIZE;
		if(nAlign > 0)
			nScaledWidth += (BLOCK_SIZE - nAlign);
		
		nAlign = nScaledHeight % BLOCK_SIZE;
		if(nAlign > 0)
			nScaledHeight += (BLOCK_SIZE - nAlign);
		
		// The offset is negative when the scaled size exceeds the target. The cast truncates
		// toward zero, so an odd difference such as −5 gives −2.
		int nLeft = ((int)((nTargetWidth - nScaledWidth) / 2.0f));
		int nTop = ((int)((nTargetHeight - nScaledHeight) / 2.0f));
		
		InitialRect.left = nLeft;
		InitialRect.top = nTop;
		InitialRect.right = InitialRect.left + nScaledWidth;
		InitialRect.bottom = InitialRect.top + nScaledHeight;
		
		return InitialRect;
	}
	
	/**
	 * Opens the camera, attaches the preview display, negotiates size, format and focus, installs
	 * the frame callback and starts preview. It returns 0 on success, or a negative code that
	 * identifies the failing step (−1 to −6). Failures after opening release the camera.
	 * StartCapture calls it with m_bOnStartCamaraTask set.
	 */
	private int		StartCameraProcess()
	{
		int nResult = 0;
		boolean bChangePrameter = false;
		
		if (m_Camera == null) 
		{
			try 
			{
				// An index of −1, meaning no camera matched a facing, opens the default camera.
				if (m_idCamera >= 0)
					m_Camera = Camera.open(m_idCamera);
				else
					m_Camera = Camera.open();

				if (m_Camera != null)
				{
					m_Parameters = m_Camera.getParameters();
					// A freshly opened camera always gets its parameters applied below, even when
					// nothing else changes.
					bChangePrameter = true;
				}
					
			} 
			catch (Exception e) 
			{
				e.printStackTrace();

				if (m_Camera != null) 
				{
					m_Camera.release();
					m_Camera = null;
				}
				
				return -1;	
			}
		}

		if (m_Camera == null) 
			return -2;
		
		try
		{
			// When this view draws the frames itself, the camera's own preview goes to the main
			// activity's camera surface view if it has one.
			if(m_bDrawWithInvalidate && Global.g_pVOMain.m_CameraSurfaceView != null)
			{
				m_Camera.setPreviewDisplay(Global.g_pVOMain.m_CameraSurfaceView.getHolder());
			}
			else
			{
				m_Camera.setPreviewDisplay(m_pHolder);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();

			if(m_Camera != null)
			{
				m_Camera.release();
				m_Camera = null;
			}
			
			return -3;
		}
		
		// If the preview is already running with its callback, the call only re-attaches the
		// display and returns 0.
		if(m_Parameters == null || (m_pCameraPreviewCallback != null && m_bCameraPreviewCallback && m_bStartPreview))
			return 0;
		
		try
		{
			// The wanted capture size; replaced below when the camera does not offer it.
			int nWidth = m_CaptureSize.x;
			int nHeight = m_CaptureSize.y;
			
			boolean bFindCaptureSizeMatch = false;
			boolean bFindPreviewFormatMatch = false;
			boolean bSetFocusMode = false;
			
			if(m_SupportedPreviewSize == null)
			{
				m_SupportedPreviewSize = m_Parameters.getSupportedPreviewSizes();
			}
			
			if(m_SupportedPreviewFormat == null)
			{
				m_SupportedPreviewFormat = m_Parameters.getSupportedPreviewFormats();
			}
			
			if(m_SupportedPreviewSize == null)
			{
				return -4;
			}
			else
			{
				String strPreviewSizes = "";
				// Stops at the first size equal to the requested one, so the log lists sizes only
				// up to that match.
				for(int ni = 0; ni<m_SupportedPreviewSize.size(); ni++)
				{
					String strPreviewSize;
					int nPrevWidth = m_SupportedPreviewSize.get(ni).width;
					int nPrevHeight = m_SupportedPreviewSize.get(ni).height; 
					
					strPreviewSize = m_SupportedPreviewSize.get(ni).width + "x" + m_SupportedPreviewSize.get(ni).height + ", ";
					strPreviewSizes += strPreviewSize;
					
					if(m_CaptureSize.x == nPrevWidth && m_CaptureSize.y == nPrevHeight)
					{
						bFindCaptureSizeMatch = true;
						break;
					}
				}
				VOALogger.info("CameraCapture", "StartCameraProcess", String.format("SupportedPreviewSize : %s", strPreviewSizes));
				
				if(bFindCaptureSizeMatch != true)
				{
					// The HD flag is cleared when the requested width is 1280 or the height 720.
					// GetPreferedCaptureSize then falls back to 640×480 in MHD mode.
					if(m_CaptureSize.x == 1280 || m_CaptureSize.y == 720)
					{
						Global.g_bCameraHDSupport = false;
					}
					
					nWidth = 640;
					nHeight = 480;
					boolean bFindDefaultSizeMatch = false;
					for(int ni = 0; ni<m_SupportedPreviewSize.size(); ni++)
					{
						if(nWidth == m_SupportedPreviewSize.get(ni).width && nHeight == m_SupportedPreviewSize.get(ni).height)
						{
							bFindDefaultSizeMatch = true;
							break;
						}
					}
					
					if(bFindDefaultSizeMatch != true)
					{
						// Neither the requested size nor 640×480 is offered, so the first size the
						// camera lists is used.
						nWidth = m_SupportedPreviewSize.get(0).width;
						nHeight = m_SupportedPreviewSize.get(0).height;
					}
				}
			}
			
			if(m_SupportedPreviewFormat.size() > 0)
			{
				for(int ni = 0; ni<m_SupportedPreviewFormat.size(); ni++)
				{
					int nFormat = m_SupportedPreviewFormat.get(ni);
					// Formats other than YV12, NV21 and RGB_565 are logged.
					if(nFormat != ImageFormat.YV12 &&  nFormat != ImageFormat.NV21 && nFormat != ImageFormat.RGB_565)
					{
						VOALogger.info("CameraCapture", "StartCameraProcess", String.format("SupportedPreviewFormat[%d] : %s", ni, m_SupportedPreviewFormat.get(ni).toString()));						
					}
					
					if(nFormat == m_nPreviewFormat)
						bFindPreviewFormatMatch = true;
				}
				
				if(bFindPreviewFormatMatch != true)
				{
					// Only a missing YV12 falls back to NV21. Any other unsupported format is kept
					// and requested as is.
					if(m_nPreviewFormat == ImageFormat.YV12)
					{
						m_nPreviewFormat = ImageFormat.NV21;
					}
				}
			}
			else
			{
				// An empty format list counts as a match, so the format is not questioned.
				bFindPreviewFormatMatch = true;
			}
			
			if(bFindCaptureSizeMatch != true || bFindPreviewFormatMatch != true)
			{
				if(StartupParam.m_bDebugMode)
				{
					VOALogger.error("CameraCapture", "initCameraExecute", String.format("Camera not support (%d x %d)", nWidth, nHeight));
				}
				// Capture and encoding are both set to the fallback size, which can reinitialize
				// the encoders. If only the format mismatched, nWidth and nHeight still hold the
				// requested size.
				setCameraCaptureSize(nWidth, nHeight, nWidth, nHeight);
			}
			
			if(m_Parameters.getPreviewFormat() != m_nPreviewFormat)
			{
				m_Parameters.setPreviewFormat(m_nPreviewFormat);
				bChangePrameter = true;
			}
			
			Camera.Size pSize = m_Parameters.getPreviewSize();
			
			if(pSize.width != m_CaptureSize.x || pSize.height != m_CaptureSize.y)
			{
				// Records the camera's previous preview size before it is replaced.
				m_OrgPreviewSize.x = pSize.width;
				m_OrgPreviewSize.y = pSize.height;
				
				m_Parameters.setPreviewSize(m_CaptureSize.x, m_CaptureSize.y);
				bChangePrameter = true;
			}
			
			if(bChangePrameter == true && m_bFixCaptureSize == false)
			{
				try
				{
					m_Camera.setParameters(m_Parameters);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					
					// When the camera rejects the parameters, capture sizes adopt its current
					// preview size, and m_bFixCaptureSize stops later attempts until the object is
					// recreated.
					m_CaptureSize.x = pSize.width;
					m_CaptureSize.y = pSize.height;
					m_PrcsCaptureSize.x = pSize.width;
					m_PrcsCaptureSize.y = pSize.height;
					m_bFixCaptureSize = true;
				}
			}
			
			try
			{
				// Auto Focus Set...
				if(!Global.g_bCameraAutoFocus)
				{
					
				}
				else
				{
					// Continuous focus is set only for the back camera and only while parameters
					// can be applied. CONTINUOUS_PICTURE is preferred over CONTINUOUS_VIDEO, and
					// the choice is cached in m_strFocusMode.
					if(!m_bFixCaptureSize)
					{
						if(m_nCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK)
						{
							if(m_strFocusMode == null)
							{
								List<String> arrSupportedFocusMode = m_Parameters.getSupportedFocusModes();
								if(arrSupportedFocusMode.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
								{
									m_strFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
								}
								else if(arrSupportedFocusMode.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
								{
									m_strFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
								}
								else
								{
									m_strFocusMode = "";
								}
							}
							
							if(m_strFocusMode == null || m_strFocusMode.equals(""))
							{
								
							}
							else
							{
								m_Parameters.setFocusMode(m_strFocusMode);
								bSetFocusMode = true;
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// Parameters are applied again only when a focus mode was set
			if(bSetFocusMode)
			{
				try 
				{
					m_Camera.setParameters(m_Parameters);
				}
				catch(Exception e)
				{
					
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			
			if(m_Camera != null)
			{
				m_Camera.release();
				m_Camera = null;
			}
				
			return -5;
		}

		// Camera sizes or crop may have changed, so the next frame rebuilds the bitmap.
		m_bForceInitBitmap = true;
		
		try
		{
			if(m_pCameraPreviewCallback == null)
				m_pCameraPreviewCallback = new CameraPreviewCallback();
			
			// The callback is installed before startPreview so the first frames reach
			// onPreviewFrame.
			m_Camera.setPreviewCallback(m_pCameraPreviewCallback);
			m_bCameraPreviewCallback = true;
			m_Camera.startPreview();
			
			m_bStartPreview = true;
			nResult = 0;
			
			VOALogger.info("CameraCapture", "StartCameraProcess", "startPreview called !!!");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			if(m_Camera != null)
			{
				m_Camera.release();
				m_Camera = null;
			}
			
			nResult = -6;
		}

		return nResult;
	}

	/**
	 * A positive delay replaces any pending start request with one delayed start. Zero or a
	 * negative value starts at once on the calling thread.
	 */
	private void	StartCaptureDelay(final long lDelayTime)
	{
		if(lDelayTime > 0L)
		{
			if(m_hStartCapture.hasMessages(0))
				m_hStartCapture.removeMessages(0);
			
			m_hStartCapture.sendEmptyMessageDelayed(0, lDelayTime);
		}
		else
		{
			StartCapture();
		}
	}
	
	private long						m_nLastFpsCalcUptime					=		SystemClock.uptimeMillis();
	private long 						m_nFrameCounter							=		0L;
	private long 						m_nFps									=		0L;
	/**
	 * Called from draw() while the overlay is shown, so it counts redraws. Example: 45 calls in
	 * 1500 ms give 1000 × 45 / 1500 = 30.
	 */
	private void						measureFps()
	{
		m_nFrameCounter++;

        long uptime = SystemClock.uptimeMillis();
        long deltaBetweenLastFpsCalc = uptime - m_nLastFpsCalcUptime;

        if (deltaBetweenLastFpsCalc > FPS_CALC_INTERVAL) 
        {
            long calculatedFps = (1000L * m_nFrameCounter) / deltaBetweenLastFpsCalc;

            m_nFps = calculatedFps;
            m_nFrameCounter = 0L;
            m_nLastFpsCalcUptime = uptime;
        }
	}
	
	@SuppressLint("NewApi")
	private void						onPreviewFrame(final byte[] data, final int nDataSize, int nWidth, int nHeight, final long lCurrentTick)
	{
		if(m_bOnStartCamaraTask || m_bOnStopCamaraTask)
			return;
		
		if(m_bOnInitBitmap)
			return;
		
		if(data == null || nDataSize <= 0)
			return;

		if(Global.g_bWantClose || Global.g_bAppPaused || m_bStartPreview == false || m_bInitEncoder == false || m_bSurfaceCreated == false)
			return;
		
		try 
		{
			m_bKeyFrame = false;
			int nEncSizeX = m_EncodingSize.x;
			int nEncSizeY = m_EncodingSize.y;
			if(!m_bSupportRotation)
			{
				// Without rotation support, m_VideoBuffer points at the camera's own array for
				// this frame.
				m_VideoBuffer = data;
			}
			else
			{
				if(Global.g_bMediaCapture)
				{
					// Media frames are copied without rotation.
					System.arraycopy(data, 0, m_VideoBuffer, 0, nDataSize);						
				}
				else
				{
					int nCurrAngle = 0;
					int nRotAngle = 0;

					// The angle combines sensor orientation and display rotation: front is
					// (orientation + angle) % 360, back is (orientation − angle + 360) % 360.
					// Example: back camera at 90 with display at 90 gives 0 and a plain copy;
					// front camera at 270 with display at 0 gives 270.
					int nRotation = Global.getMainActivity().getWindowManager().getDefaultDisplay().getRotation();
					switch (nRotation)
					{
					case Surface.ROTATION_90:
						nCurrAngle = 90;
						break;
						
					case Surface.ROTATION_180:
						nCurrAngle = 180;
						break;
						
					case Surface.ROTATION_270:
						nCurrAngle = 270;
						break;
					}
					
					if(m_nCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
					{
						nRotAngle = (m_nCameraOrientation + nCurrAngle) % 360;
					}
					else
					{
						nRotAngle = (m_nCameraOrientation - nCurrAngle + 360) % 360;	
					}
					
					if(nRotAngle == 90 || nRotAngle == 270)
					{
						if(nRotAngle == 90)
						{
							Native.RotateNV21Degree90(data, (short)nWidth, (short)nHeight, m_VideoBuffer);
						}
						else
						{
							// The 270-degree rotation needs m_TransBuffer as scratch.
							Native.RotateNV21Degree270(data, (short)nWidth, (short)nHeight, m_TransBuffer, m_VideoBuffer);
						}
						
						// The rotated frame has its width and height swapped
						int t = nWidth;
						nWidth = nHeight;
						nHeight = t;
					}
					else if(nRotAngle == 180)
					{
						Native.RotateNV21Degree180(data, (short)nWidth, (short)nHeight, m_VideoBuffer);
					}
					else
					{
						System.arraycopy(data, 0, m_VideoBuffer, 0, nDataSize);
					}
				}
			}
			
			// The bitmap is rebuilt when a rotation swaps the frame's width and height, when it is
			// missing, or when forced. The RGBA array is zeroed so an old frame is not shown in
			// the new layout.
			if(m_VideoBitmap == null || m_PrcsCaptureSize.x != nWidth || m_PrcsCaptureSize.y != nHeight || m_bForceInitBitmap)
			{
				InitVideoBitmap(nWidth, nHeight, m_bForceInitBitmap);
				
				if(m_btVideoRGBData != null)
				{
					Arrays.fill(m_btVideoRGBData, (byte)0);
				}
				
				m_bForceInitBitmap = false;
			}
			
			if(((Global.g_bShowFPS || this.m_bShowFPS) && lCurrentTick - m_lDataCheckTick >= 1000))
			{
				// Byte counters collected over about one second are divided by 1000 to give
				// kilobytes per second, then reset.
				m_ulVSendBytePerSec = (double)Global.g_ulVSendDataSize / 1000.0f;
				m_ulASendBytePerSec = (double)Global.g_ulASendDataSize / 1000.0f;
				
				Global.g_ulVSendDataSize = 0;
				Global.g_ulASendDataSize = 0;
				
				m_lDataCheckTick = lCurrentTick;
				
				try
				{
					Runtime runtime = Runtime.getRuntime();
				
					long allocatedBytes = runtime.totalMemory();
					long freeBytes = runtime.freeMemory();
					
					m_ulUsedMemorySizeMB = (double)(allocatedBytes - freeBytes) / (1024.0 * 1024.0);
					long maxHeapSize = runtime.maxMemory();
					m_ulMaxHeapSizeInMB = (double)maxHeapSize / (1024.0 * 1024.0);
				}
				catch(Exception e)
				{
					
				}
				
				if(Global.g_pSocketVideoThread != null)
				{
					m_nVideoSendCount = Global.g_pSocketVideoThread.GetSendCount();
				}
				
				if(Global.g_pSocketAudioThread != null)
				{
					m_nAudioSendCount = Global.g_pSocketAudioThread.GetSendCount();
				}
			}
			
			boolean bSendProcess = false;
		
			// Throttle: elapsed ms × target fps must reach 980 minus the carry. Example at 15 fps:
			// a 70 ms gap gives 1050, so the frame passes and the carry becomes 70, letting the
			// next frame pass after 61 ms. Overshoot is banked so the average rate tracks the
			// target. A carry above 980 lets the next frame pass unconditionally.
			long lFps = (lCurrentTick - m_dwPrevFpsTick) * Global.g_nFPS;
			if(lFps >= ((1000 - 20) - m_dwPrevPrcsTime))
				bSendProcess = true;
		
			if(bSendProcess == false)
				return;
			else
			{
				if(lFps > (1000 - 20))
					m_dwPrevPrcsTime = lFps - (1000 - 20);
				else
					m_dwPrevPrcsTime = 0;
			}
			
			m_dwPrevFpsTick = lCurrentTick;
				
			if(Global.g_bOnline && !m_bImageCapture)
			{
				if(m_VideoBitmap != null && m_btVideoRGBData != null && m_btVideoRGBDataBuffer != null)
				{
					// The buffer position is reset so copyPixelsFromBuffer reads from the start of
					// the converted pixels.
					m_btVideoRGBDataBuffer.rewind();
				
					if(m_nPreviewFormat == ImageFormat.YV12)
					{
						Native.ConvertToRGB32Crop2(m_VideoBuffer, (short)nWidth, (short)nHeight, nDataSize, ImageFormat.YV12, m_nCropLeft, m_nCropTop, m_nCropWidth, m_nCropHeight, m_TransBuffer, (short)nEncSizeX, (short)nEncSizeY, m_btVideoRGBData);
					}
					else if(m_nPreviewFormat == Define.IMAGE_FORMAT_YUV420P)
					{
						Native.ConvertToRGB32Crop2(m_VideoBuffer, (short)nWidth, (short)nHeight, nDataSize, Define.IMAGE_FORMAT_YUV420P, m_nCropLeft, m_nCropTop, m_nCropWidth, m_nCropHeight, m_TransBuffer, (short)nEncSizeX, (short)nEncSizeY, m_btVideoRGBData);
					}
					else if(m_nPreviewFormat == Define.IMAGE_FORMAT_YUV420SP)
					{
						Native.ConvertToRGB32Crop2(m_VideoBuffer, (short)nWidth, (short)nHeight, nDataSize, Define.IMAGE_FORMAT_YUV420SP, m_nCropLeft, m_nCropTop, m_nCropWidth, m_nCropHeight, m_TransBuffer, (short)nEncSizeX, (short)nEncSizeY, m_btVideoRGBData);
					}
					else
					{
						// Any format not named above, including 0 after SetMediaCapture, is
						// converted as NV21.
						Native.ConvertToRGB32Crop2(m_VideoBuffer, (short)nWidth, (short)nHeight, nDataSize, ImageFormat.NV21, m_nCropLeft, m_nCropTop, m_nCropWidth, m_nCropHeight, m_TransBuffer, (short)nEncSizeX, (short)nEncSizeY, m_btVideoRGBData);
					}
					
					if(Global.g_bVideoRender && (m_bDrawWithInvalidate || (Global.g_bIsCaptain && m_bKeyFrame)))
					{
						m_bBitmapHasImage = true;
						
						// The bitmap is locked against draw() and GetBitmapDrawable while its
						// pixels are replaced.
						synchronized(m_VideoBitmap)
						{
							m_VideoBitmap.copyPixelsFromBuffer(m_btVideoRGBDataBuffer);
						}
						
						if(!m_bBitmapDrawing)
							postInvalidate();
					}
				}
				
				// The frame's format as converted above. The native encoder takes an uncropped frame
				// straight in it; the hardware encoder and the encoder thread only an NV21 one, others
				// through the converted RGB array.
				int nFrameFormat = (m_nPreviewFormat == ImageFormat.YV12 || m_nPreviewFormat == Define.IMAGE_FORMAT_YUV420P || m_nPreviewFormat == Define.IMAGE_FORMAT_YUV420SP) ? m_nPreviewFormat : ImageFormat.NV21;
				if(!m_bUseVideoPrcsThread)
				{
					// Nothing is encoded while the channel holds one participant or fewer.
					if(m_btVideoRGBData == null || m_SendBuffer == null || Global.g_nCurrChannelNum <= 1)
						return;
				
					m_bEncodeProcess = true;				
					int nResult = -1;
					if(m_HWVideEncoder != null && Global.g_bUseHWEncoder)
					{
						// Raw NV21 goes straight to the hardware encoder only when no crop
						// applies, at width × height × 3 / 2 bytes (115200 for 320×240). Otherwise
						// the RGBA array is used at width × height × 4 (307200).
						if(nFrameFormat == ImageFormat.NV21 && m_nCropLeft == 0 && m_nCropTop == 0 && nWidth == m_nCropWidth && nHeight == m_nCropHeight)
						{
							nResult = m_HWVideEncoder.encodeVideoData(m_VideoBuffer, nEncSizeX * nEncSizeY * 3 / 2, m_SendBuffer, ImageFormat.NV21);
						}
						else
						{
							nResult = m_HWVideEncoder.encodeVideoData(m_btVideoRGBData, nEncSizeX * nEncSizeY * 4, m_SendBuffer, -1);
						}
					}
					else
					{
						if(m_nCropLeft == 0 && m_nCropTop == 0 && nWidth == m_nCropWidth && nHeight == m_nCropHeight)
						{
							nResult = Native.encodeVideoData2(m_VideoBuffer, nEncSizeX * nEncSizeY * 3 / 2, m_SendBuffer, nFrameFormat);
						}
						else
						{
							nResult = Native.encodeVideoData(m_btVideoRGBData, nEncSizeX * nEncSizeY * 4, m_SendBuffer);
						}
					}
					m_bEncodeProcess = false;
				
					// −1, −2 and −3 are errors, and −3 is dropped without a log. Any other
					// negative result is a key frame whose size is its magnitude, so −5120 means a
					// 5120-byte key frame.
					switch(nResult)
					{
			    	
					case -1:
						VOALogger.error("CameraCapture", "onPreviewFrame", "onPreviewFrame() Encoder is not ready");
						return;
			    		
				   	case -2:
				   		VOALogger.error("CameraCapture", "onPreviewFrame", "onPreviewFrame() Invalid encoding size");
				   		return;
				   
			    	case -3:
			    		return;
					}
				
					// A negative size marks a key frame
					if(nResult < 0)
					{
						m_bKeyFrame = true;
						nResult *= -1;
					}

					processCaptureVideo(m_SendBuffer, nResult, (short)nEncSizeX, (short)nEncSizeY, lCurrentTick, m_bKeyFrame);
				}
				else
				{
					if(m_VideoRingBuffer == null)
						return;
					
					// More than four pending frames are discarded together, so the encoder thread
					// works on recent frames.
					if(m_VideoRingBuffer.count() > 4)
					{
						m_VideoRingBuffer.clear();
					}
					
					// The reused header carries the encoding size, timestamp and format that
					// VideoPrcsThread reads back from the item.
					m_VideoHeader.nWidth = nEncSizeX;
					m_VideoHeader.nHeight = nEncSizeY;
					m_VideoHeader.lTimeStamp = lCurrentTick;
					if(nFrameFormat == ImageFormat.NV21 && m_nCropLeft == 0 && m_nCropTop == 0 && nWidth == m_nCropWidth && nHeight == m_nCropHeight)
					{
						m_VideoHeader.nImageFormat = ImageFormat.NV21;
						m_VideoRingBuffer.add(m_VideoBuffer, nEncSizeX * nEncSizeY * 3 / 2, m_VideoHeader, true);
					}
					else
					{
						m_VideoHeader.nImageFormat = Define.IMAGE_FORMAT_ARGB_8888;
						m_VideoRingBuffer.add(m_btVideoRGBData, nEncSizeX * nEncSizeY * 4, m_VideoHeader, true);
					}
				}
			}
			else
			{
				if(m_bImageCapture && m_NoCamBitmap != null && Global.g_nCurrChannelNum > 1)
				{
					// A scaled copy of the placeholder is made and encoded for every frame that
					// passes the throttle, then recycled.
					Bitmap CaptureBitmap = Bitmap.createScaledBitmap(m_NoCamBitmap, m_CaptureSize.x, m_CaptureSize.y, false);
					ByteBuffer pByteBuffer = ByteBuffer.allocate(CaptureBitmap.getByteCount());
					CaptureBitmap.copyPixelsToBuffer(pByteBuffer);
				
					m_bEncodeProcess = true;
					int nResult = Native.encodeVideoData2(pByteBuffer.array(), CaptureBitmap.getByteCount(), m_SendBuffer, Define.IMAGE_FORMAT_ARGB_8888);
					m_bEncodeProcess = false;
				
					CaptureBitmap.recycle();
					pByteBuffer.clear();
					
					switch(nResult)
					{			    	
					case -1:
						VOALogger.error("CameraCapture", "onPreviewFrame", "onPreviewFrame() Encoder is not ready");
						return;
			    		
				   	case -2:
				   		VOALogger.error("CameraCapture", "onPreviewFrame", "onPreviewFrame() Invalid encoding size");
				   		return;
				   }
				   
				   if(nResult < 0)
				   {
					  m_bKeyFrame = true;
					  nResult *= -1;
				   }
				   
				   processCaptureVideo(m_SendBuffer, nResult, (short)m_EncodingSize.x, (short)m_EncodingSize.y, lCurrentTick, m_bKeyFrame);
				}
			}
		 	
		}
		catch (Exception exception) 
		{
			// The flag is cleared so StopCapture, reinitEncoder or Close waiting on it do not spin
			// forever after a failed encode.
			m_bEncodeProcess = false;
			exception.printStackTrace();
		}
	}
	
	/**
	 * Fills the shared header with the socket handle, size, timestamp and frame type (1 for key
	 * frames, 2 otherwise) and hands the frame to the video socket thread. Both the frame path and
	 * VideoPrcsThread call it. For the overlay, the counted bytes include the header size.
	 */
	private void						processCaptureVideo(final byte[] data, final int nEncodedSize, final short nWidth, final short nHeight, final long lTimeStamp, boolean bKeyFrame)
	{
		// Send data to server...
		if(Global.g_pSocketVideoThread != null)
		{
			m_AVHeader.nTextSockH = Global.g_nMySocketH;
			m_AVHeader.nWidth = nWidth;
			m_AVHeader.nHeight = nHeight;
			m_AVHeader.lTimeStamp = lTimeStamp;
			m_AVHeader.nDataSize = nEncodedSize;
			m_AVHeader.cFrameType = bKeyFrame ? (short)1 : (short)2;
			Global.g_pSocketVideoThread.SendData(data, nEncodedSize, m_AVHeader);
			if((Global.g_bShowFPS || this.m_bShowFPS))
			{
				Global.g_ulVSendDataSize += (nEncodedSize + AVHeader.SIZE);				
			}
		}
	}
	
	/**
	 * Does nothing unless an encoder is initialized. It clears m_bInitEncoder so frames stop
	 * arriving and waits for any running encode. It then recreates the hardware encoder (turning
	 * hardware off globally on failure) and reopens the native encoder at m_EncodingSize.
	 */
	private void						reinitEncoder()
	{
		if(m_bInitEncoder)
		{
		    m_bInitEncoder = false;
		    
		    while(m_bEncodeProcess)
		    {
		    	Utility.Sleep(1);
		    }
		    
		    if(Global.g_bUseHWEncoder)
			{
				if(m_HWVideEncoder != null)
				{
					m_HWVideEncoder.closeVideoEncoder();
					m_HWVideEncoder = null;
				}
				
				m_HWVideEncoder = new HWVideoEncoder();
				if(m_HWVideEncoder != null)
				{
					int nWidth = m_EncodingSize.x;
					int nHeight = m_EncodingSize.y;
					
					if(!m_HWVideEncoder.initVideoEncoder((short)nWidth, (short)nHeight, (short)nWidth, (short)nHeight, m_nEncoderInputFormat))
					{
						Global.g_bUseHWEncoder = false;
						m_HWVideEncoder = null;
					}
					else
					{
						m_bInitEncoder = true;
					}
				}
			}
		    
		    Native.closeVideoEncoder();
		    boolean bUseABREncode = Global.g_bUseABREncode;
			int nWidth = m_EncodingSize.x;
			int nHeight = m_EncodingSize.y;
		
		    Native.initVideoEncoder(bUseABREncode, (short)nWidth, (short)nHeight, (short)nWidth, (short)nHeight, (short)(bUseABREncode ? 300 : Global.g_nVideoQuality), (short)Global.g_nFPS, m_nEncoderInputFormat, Global.g_nVideoEncoderType);
		    m_bInitEncoder = true;
		}
	}
	
	/**
	 * Final teardown: stops the media source or camera, stops the encoder thread, recycles the
	 * bitmaps, closes the encoders, drops the frame buffers and saves the facing and video index
	 * to the globals.
	 */
	public void 						Close()
	{
		if(StartupParam.m_bDebugMode)
		{
			VOALogger.info("CameraCapture", "Close", "Close() called");
		}
		
		if(Global.g_bMediaCapture && Global.g_pMediaCapture != null)
		{
			Global.g_pMediaCapture.Stop();
		}
		else
		{
			StopCapture(true);
		}
		
		// The thread flag is cleared before the ring buffer is notified so a thread woken from its
		// wait sees it and exits. The join waits at most 3 seconds.
		m_bThreadRunning = false;
		if(m_VideoPrcsThread != null && !m_bThreadKilled)
		{
			try
			{
				if(m_VideoRingBuffer != null)
					m_VideoRingBuffer.threadNotifyAll();
				
				m_VideoPrcsThread.join(3000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			m_VideoPrcsThread = null;
		}
		
		// Uses the same lock as InitVideoBitmap so bitmaps are not recycled in the middle of a
		// rebuild.
		synchronized(this)
		{
			m_bBitmapHasImage = false;
			if(m_VideoBitmap != null)
			{
				m_VideoBitmap.recycle();
				m_VideoBitmap = null;
			}
			
			if(m_DrawableBitmap != null)
			{
				m_DrawableBitmap.recycle();
				m_DrawableBitmap = null;
			}
		}
		
		// Follows the same wait-then-close order as reinitEncoder but does not reopen the
		// encoders.
		if(m_bInitEncoder)
		{
		    m_bInitEncoder = false;
		    
		    while(m_bEncodeProcess)
		    {
		    	Utility.Sleep(1);
		    }
		    
		    if(Global.g_bUseHWEncoder)
		    {
				if(m_HWVideEncoder != null)
				{
					m_HWVideEncoder.closeVideoEncoder();
					m_HWVideEncoder = null;
				}
		    }
		    
		    Native.closeVideoEncoder();
		}
		
		m_VideoBuffer = null;
		m_TransBuffer = null;
		m_SendBuffer = null;
		m_CaptureSize = null;
		m_AVHeader = null;
		
		Global.g_nCameraFacing = m_nCameraFacing;
		Global.g_nMyVideoIndex = -1;
	}
	
	/**
	 * Renders the current frame into a new surface-sized bitmap, using the same scale and offset
	 * as draw(). Each call recycles the previous snapshot, so an earlier returned drawable loses
	 * its bitmap. It returns null when there is no frame or the render fails.
	 */
	public BitmapDrawable				GetBitmapDrawable()
	{
		BitmapDrawable pBitmapDrawable = null;
		
		if(m_VideoBitmap != null && !m_VideoBitmap.isRecycled())
		{
			try
			{
				if(m_DrawableBitmap != null)
				{
					m_DrawableBitmap.recycle();
					m_DrawableBitmap = null;
				}
				
				m_DrawableBitmap = Bitmap.createBitmap(m_nSurfaceWidth, m_nSurfaceHeight, Bitmap.Config.ARGB_8888);
		
				if(m_DrawableBitmap != null)
				{
					Canvas canvas = new Canvas(m_DrawableBitmap);
					canvas.save();
					canvas.scale(m_fScale, m_fScale);
					synchronized(m_VideoBitmap)
					{
						canvas.drawBitmap(m_VideoBitmap, m_fScaledMoveX, m_fScaledMoveY, null);
					}
					
					canvas.restore();
				
					pBitmapDrawable = new BitmapDrawable(getResources(), m_DrawableBitmap);
				}
			}
			catch(Exception e)
			{
				pBitmapDrawable = null;
			}
		}
		
		return pBitmapDrawable;
	}
	
	public long							GetCurrentTick()
	{
		return m_dwCurrentTick;
	}
	
	public short						GetVideoIndex()
	{
		return m_nVideoIndex;
	}
	
	/**
	 * Records the processed frame size and recomputes the crop. The bitmap and RGBA buffers are
	 * reallocated only when the encoding size changed or a buffer is missing. m_bOnInitBitmap
	 * makes onPreviewFrame skip frames meanwhile. It returns false only on an exception.
	 */
	public boolean						InitVideoBitmap(final int nCameraCaptureWidth, final int nCameraCaptureHeight, boolean bForce)
	{
		try
		{
			m_PrcsCaptureSize.x = nCameraCaptureWidth;
			m_PrcsCaptureSize.y = nCameraCaptureHeight;
			
			if(bForce || m_VideoBitmap == null || m_btVideoRGBData == null || m_btVideoRGBDataBuffer == null || nCameraCaptureWidth != m_EncodingSize.x || nCameraCaptureHeight != m_EncodingSize.y || (m_EncodingSize.x != m_nBitmapWidth || m_EncodingSize.y != m_nBitmapHeight))
			{
				m_bOnInitBitmap = true;
				
				synchronized(this)
				{
					boolean bFlag = false;
					if(m_EncodingSize.x != m_nBitmapWidth || m_EncodingSize.y != m_nBitmapHeight)
					{
						m_nBitmapWidth = (short)m_EncodingSize.x;
						m_nBitmapHeight = (short)m_EncodingSize.y;
						
						bFlag = true;
					}
					
					m_nCropLeft = 0;
					m_nCropTop = 0;
					m_nCropWidth = m_nBitmapWidth;
					m_nCropHeight = m_nBitmapHeight;
					
					// Example: a 640×480 frame with a 400×320 bitmap is filled to 432×320, giving
					// crop left 16 and top 0. A portrait 240×320 frame with a 320×240 bitmap is
					// fitted to 184×240, giving left 68, with a black background.
					if(nCameraCaptureWidth != m_nBitmapWidth || nCameraCaptureHeight != m_nBitmapHeight)
					{
						Rect CropRect;
						if(nCameraCaptureWidth < nCameraCaptureHeight)
						{
							m_bDrawBackground = true;
							CropRect = ResizeRectWithAspectRatio(m_nBitmapWidth, m_nBitmapHeight, nCameraCaptureWidth, nCameraCaptureHeight, true);
						}
						else
						{
							m_bDrawBackground = false;
							CropRect = ResizeRectWithAspectRatio(m_nBitmapWidth, m_nBitmapHeight, nCameraCaptureWidth, nCameraCaptureHeight, false);
						}
						
						m_nCropWidth = (short)(CropRect.right - CropRect.left);
						m_nCropHeight = (short)(CropRect.bottom - CropRect.top);
						
						if(m_nCropWidth > m_nBitmapWidth)
						{
							m_nCropLeft = (short)((m_nCropWidth - m_nBitmapWidth) / 2);
						}
						else
						{
							m_nCropLeft = (short)((m_nBitmapWidth - m_nCropWidth) / 2);
						}
						
						if(m_nCropHeight > m_nBitmapHeight)
						{
							m_nCropTop = (short)((m_nCropHeight - m_nBitmapHeight) / 2);
						}
						else
						{
							m_nCropTop = (short)((m_nBitmapHeight - m_nCropHeight) / 2);
						}
						
						VOALogger.debug("CameraCapture", "InitVideoBitmap", String.format("Bitmap size changed (CAP: %d,%d, ENC: %d,%d, CROP: %d,%d,%d,%d)", nCameraCaptureWidth, nCameraCaptureHeight, m_nBitmapWidth, m_nBitmapHeight, m_nCropLeft, m_nCropTop, m_nCropWidth, m_nCropHeight));
					}
					
					// A change of crop alone keeps the existing bitmap and buffers.
					if(bFlag || m_VideoBitmap == null || m_btVideoRGBData == null || m_btVideoRGBDataBuffer == null)
					{
						m_bBitmapHasImage = false;
						
						if(m_VideoBitmap != null)
						{
							m_VideoBitmap.recycle();
							m_VideoBitmap = null;
						}
						
						m_btVideoRGBData = null;
						m_btVideoRGBDataBuffer = null;					
						m_VideoBitmap = Bitmap.createBitmap(m_nBitmapWidth, m_nBitmapHeight, Bitmap.Config.ARGB_8888);
						m_btVideoRGBData = new byte[m_nBitmapWidth * m_nBitmapHeight * 4];
						m_btVideoRGBDataBuffer = ByteBuffer.wrap(m_btVideoRGBData);
						
						// The oscilloscope learns the new encoding size together with the new
						// bitmap.
						if(m_OscilliscopeHelper != null)
							m_OscilliscopeHelper.surfaceChanged(m_nSurfaceWidth, m_nSurfaceHeight, m_EncodingSize.x, m_EncodingSize.y);
					}
				}
				
				m_bOnInitBitmap = false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			return false;
		}

		return true;
	}
	
	/**
	 * True while the camera is being started or stopped.
	 */
	public boolean						IsBusy()
	{
		return (m_bOnStartCamaraTask || m_bOnStopCamaraTask);
	}
	
	public boolean						IsSurfaceCreated()
	{
		return m_bSurfaceCreated;
	}
	
	/**
	 * Returns true only when a snapshot existed and was recycled.
	 */
	public boolean						RecycleBitmapDrawable()
	{
		boolean bSuccess = false;
		
		try
		{
			if(m_DrawableBitmap != null)
			{
				m_DrawableBitmap.recycle();
				m_DrawableBitmap = null;
				
				bSuccess = true;
			}
		}
		catch(Exception e)
		{
			
		}
		
		return bSuccess;
	}

	/**
	 * Switches the source from the camera to a media file. The camera stops, the media source
	 * restarts with this view's callback, and its preview format is polled for up to 200 × 10 ms.
	 * NV21, YUV420P and YUV420SP are accepted; any other positive format leaves 0. Sizes are
	 * recomputed and the bitmap is rebuilt.
	 */
	public void 						SetMediaCapture(String strFileName)
	{
		if(m_Camera != null)
		{
			StopCapture(true);
		}
		
		if(Global.g_pMediaCapture != null)
		{
			Global.g_pMediaCapture.Stop();
			
	    	if(m_pMediaPreviewCallback == null)
	    		m_pMediaPreviewCallback = new MediaPreviewCallback(this);
			
			Global.g_pMediaCapture.setPreviewCallback(m_pMediaPreviewCallback);
			
			try
			{
				// Preview is marked started before Start so the first media frames are not
				// dropped.
				m_bStartPreview = true;
				Global.g_pMediaCapture.Start(strFileName);
				
				m_CaptureSize = Global.g_pMediaCapture.GetCaptureSize();
				
				int nFormat = 0;
				m_nPreviewFormat = 0;
				
				int nWaitCount = 200;
				while(nWaitCount > 0)
				{
					nFormat = Global.g_pMediaCapture.GetPreviewFormat();
				
					if(nFormat > 0)
						break;
				
					Utility.Sleep(10);
					nWaitCount--;
				}
				
				if(nFormat == ImageFormat.NV21 || nFormat == Define.IMAGE_FORMAT_YUV420P || nFormat == Define.IMAGE_FORMAT_YUV420SP)
				{
					m_nPreviewFormat = nFormat;
				}
				
				if(nFormat == 0)
				{
					// If no format was reported within the wait, YUV420SP is assumed.
					m_nPreviewFormat = Define.IMAGE_FORMAT_YUV420SP;
				}
				
				Point[] CamSizes = GetPreferedCaptureSize();
				if(CamSizes != null && CamSizes[0] != null && CamSizes[1] != null)
				{
					setCameraCaptureSize(CamSizes[0].x, CamSizes[0].y, CamSizes[1].x, CamSizes[1].y);					
				 	
					CamSizes[0] = null;
					CamSizes[1] = null;
				}
				
				InitVideoBitmap(m_CaptureSize.x, m_CaptureSize.y, true);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The view is redrawn only when the state changes, so draw() switches between live video and
	 * the placeholder.
	 */
	public void							SetOnline(boolean bOnline)
	{
		if(Global.g_bOnline != bOnline)
		{
			Global.g_bOnline = bOnline;
			postInvalidate();
		}
	}
	
	/**
	 * Also published globally. The new index affects sizes at the next GetPreferedCaptureSize
	 * call.
	 */
	public void 						SetVideoIndex(short nVideoIndex)
	{
		m_nVideoIndex = nVideoIndex;
		Global.g_nMyVideoIndex = m_nVideoIndex;
	}

	/**
	 * Starts the camera when capture is enabled, nothing else is starting or stopping, and the
	 * preview is not already fully running. The retry loop waits up to 30 × 100 ms for a stop to
	 * finish before running StartCameraProcess once, and the result code is discarded.
	 */
	public void 						StartCapture()
	{
		if(!Global.g_bCameraCapture || m_bOnStartCamaraTask || m_bOnStopCamaraTask)
			return;
		
		try
		{
			if(m_Camera == null || m_pCameraPreviewCallback == null || m_bCameraPreviewCallback == false || m_bStartPreview == false)
			{
				int nRetryCount = 30;
			
				while(nRetryCount > 0)
				{
					if(m_bOnStopCamaraTask == false)
					{
						m_bOnStartCamaraTask = true;
						StartCameraProcess();
						m_bOnStartCamaraTask = false;
						
						return;
					}
					
					Utility.Sleep(100);
				
					nRetryCount--;
				}
			}
		}
		catch(Exception e)
		{
			m_bOnStartCamaraTask = false;
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases the camera. It first waits for a running encode or start to finish, then stops
	 * preview, removes the callback and clears the cached camera lists so the next start queries
	 * the camera again. Queued frames are dropped. A second call while stopping returns at once.
	 */
	public void							StopCapture(boolean bSurfaceDestroy)
	{
		if(m_bOnStopCamaraTask)
			return;
		
		try
		{
			while(m_bEncodeProcess || m_bOnStartCamaraTask)
			{
				Utility.Sleep(1);
			}
			
			m_bOnStopCamaraTask = true;
			if(m_Camera != null)
			{
				m_bStartPreview = false;
			
				m_Camera.stopPreview();
				// The callback is removed before release so no frame arrives for a released
				// camera.
				m_Camera.setPreviewCallback(null);
				m_bCameraPreviewCallback = false;
				m_Camera.release();
				m_Camera = null;
				m_pCameraPreviewCallback = null;
			
				m_SupportedPreviewSize = null;
				m_SupportedPreviewFormat = null;
				m_strFocusMode = null;
				m_Parameters = null;
			}
			
			m_bOnStopCamaraTask = false;
			
			VOALogger.error("CameraCapture", "StopCapture", "Camera stop capture !!!");
			
			if(m_VideoRingBuffer != null)
				m_VideoRingBuffer.clearAll();
		}
		catch(Exception e)
		{
			m_bOnStopCamaraTask = false;
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws the black background for portrait frames and then the live bitmap, unscaled when sizes
	 * match or else scaled by m_fScale and centered. Without a live frame it draws the placeholder
	 * scaled to fill. The optional statistics text and oscilloscope go on top. m_bBitmapDrawing
	 * tells onPreviewFrame a draw is in progress.
	 */
	@Override
	public void 						draw(Canvas canvas)
	{
		if(Global.g_bWantClose)
			return;
		m_bBitmapDrawing = true;
        
		try
		{
			if(m_bDrawBackground)
			{
				canvas.drawRect(0, 0, m_nSurfaceWidth, m_nSurfaceHeight, m_BackgroundPaint);
			}
			
			if(m_VideoBitmap != null && m_bBitmapHasImage && Global.g_bOnline)
			{
				if(m_nSurfaceWidth == m_nBitmapWidth && m_nSurfaceHeight == m_nBitmapHeight)
				{
					synchronized(m_VideoBitmap)
					{
						canvas.drawBitmap(m_VideoBitmap, 0, 0, null);
					}
				}
				else
				{
					canvas.save();					
					canvas.scale(m_fScale, m_fScale);
					synchronized(m_VideoBitmap)
					{
						canvas.drawBitmap(m_VideoBitmap, m_fScaledMoveX, m_fScaledMoveY, null);						
					}
					canvas.restore();
				}
			}
			else
			{
				// Example: a 640×480 surface and a 320×320 image give scale max(2, 1.5) = 2, so
				// 640×640 drawn at y offset (480 − 640) / 2 / 2 = −40.
				float fScaleX = (float)m_nSurfaceWidth / (float)m_NoCamBitmap.getWidth();
				float fScaleY = (float)m_nSurfaceHeight / (float)m_NoCamBitmap.getHeight();
				float fScale = Math.max(fScaleX, fScaleY);
				int nMakeWidth = (int)(m_NoCamBitmap.getWidth() * fScale);
				int nMakeHeight = (int)(m_NoCamBitmap.getHeight() * fScale);
				
				float fCenterX = (m_nSurfaceWidth - nMakeWidth) / 2 / fScale;
				float fCenterY = (m_nSurfaceHeight - nMakeHeight) / 2 / fScale;
				
				canvas.save();
				canvas.scale(fScale, fScale);
				canvas.drawBitmap(m_NoCamBitmap, fCenterX, fCenterY, null);
				canvas.restore();
			}
			
			if(Global.g_bShowFPS || this.m_bShowFPS)
			{
				String strDebugString;
				
				final int nDrawFontSize = 12;
				
				int nPosX = Utility.dipToPixels(2);
				int nPosY = Utility.dipToPixels(nDrawFontSize);
				
				// Frame rate is measured here, so the shown FPS is the redraw rate while the
				// overlay is on.
				measureFps();
				
				strDebugString = "ID : " + Global.g_nMySocketH + " [ " + Global.g_nCurrChannelNum + " ]";
				canvas.drawText(strDebugString, nPosX, nPosY, Global.g_FPSPaint);
				nPosY += Utility.dipToPixels(nDrawFontSize);
				
				strDebugString = String.format("F : %d x %d [ %d, %d, %d, %d ]", (int)m_nSurfaceWidth, (int)m_nSurfaceHeight, (int)m_fScaledMoveX, (int)m_fScaledMoveY, m_nScaledWidth, m_nScaledHeight);
				canvas.drawText(strDebugString, nPosX, nPosY, Global.g_FPSPaint);
				nPosY += Utility.dipToPixels(nDrawFontSize);
				
				strDebugString = "FPS : " + this.m_nFps + " ( " + Global.g_nFPS + " )";
				canvas.drawText(strDebugString, nPosX, nPosY, Global.g_FPSPaint);
				nPosY += Utility.dipToPixels(nDrawFontSize);
					
				strDebugString = "R : " + m_EncodingSize.x + "x" + m_EncodingSize.y + " (" + m_CaptureSize.x + "x" + m_CaptureSize.y + ")";
				canvas.drawText(strDebugString, nPosX, nPosY, Global.g_FPSPaint);
				nPosY += Utility.dipToPixels(nDrawFontSize);
				 
				strDebugString = String.format("V : %d ( %.2f KB/s ) { %d }", (int)m_nVideoIndex, m_ulVSendBytePerSec, m_nVideoSendCount);
				canvas.drawText(strDebugString, nPosX, nPosY, Global.g_FPSPaint);
				nPosY += Utility.dipToPixels(nDrawFontSize);
					
				if(Global.g_pAudioInput != null)
				{
					strDebugString = String.format("A : %d ( %.2f KB/s ) [ %s ] { %d }", (int)Global.g_pAudioInput.m_nAudioIndex, m_ulASendBytePerSec, Define.GetAudioCodecName(Global.g_nAudioCodec), m_nAudioSendCount);
					canvas.drawText(strDebugString, nPosX, nPosY, Global.g_FPSPaint);
				}
				nPosY += Utility.dipToPixels(nDrawFontSize);
				
				if(Global.g_pVOManager != null && Global.g_pVOManager.m_nLastDelayTime > 0)
				{
					strDebugString = String.format("M : %.2f / %.2f MB (%d ms)",m_ulUsedMemorySizeMB, m_ulMaxHeapSizeInMB, Global.g_pVOManager.m_nLastDelayTime);
					canvas.drawText(strDebugString, nPosX, nPosY, Global.g_FPSPaint);
					nPosY += Utility.dipToPixels(nDrawFontSize);
				}
				else
				{
					strDebugString = String.format("M : %.2f / %.2f MB",m_ulUsedMemorySizeMB, m_ulMaxHeapSizeInMB);
					canvas.drawText(strDebugString, nPosX, nPosY, Global.g_FPSPaint);
					nPosY += Utility.dipToPixels(nDrawFontSize);
				}
			}
			
			if(Global.g_pAudioInput != null && m_bOscDisplay)
			{
				int nColor = -1;
				if(m_ChannelLayout != null && m_ChannelLayout.m_VolumeCtrl != null)
				{
					nColor = m_ChannelLayout.m_VolumeCtrl.GetRotateColor();
					// The mask keeps the colour and caps alpha at 0xC8, so an opaque colour
					// becomes about 78 percent opaque.
					nColor = (nColor & 0xC8FFFFFF);
				}
				
				m_OscilliscopeHelper.setData(Global.g_pAudioInput.GetOscShortBuffer(), Global.g_nEncInBUFSIZE / 2, nColor);
				m_OscilliscopeHelper.draw(canvas);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	

		m_bBitmapDrawing = false;
	}
	
	/**
	 * Returns 0 when no camera is open or zoom is unsupported.
	 */
	public int 							getMaxZoom()
	{
		if(m_Camera == null || m_Parameters == null)
			return 0;

		if(!m_Parameters.isZoomSupported())
			return 0;

		return m_Parameters.getMaxZoom();
	}

	/**
	 * Besides reporting zoom support, it sets zoom 50 in the cached parameters when the maximum
	 * allows. The change reaches the camera only at a later setParameters call on m_Parameters.
	 */
	public boolean 						isZoomSupported()
	{
		boolean bZoomSupported = false;
		if(m_Camera != null && m_Parameters != null)
		{
			bZoomSupported = m_Parameters.isZoomSupported();

			if(bZoomSupported && m_Parameters.getMaxZoom() >= 50)
				m_Parameters.setZoom(50);
		}

		return bZoomSupported;
	}

	/**
	 * Pending requests are replaced, so several calls within 100 ms produce one key-frame request.
	 */
	public void 						makeKeyFrame()
	{
		if(m_hMakeKeyFrame.hasMessages(0))
			m_hMakeKeyFrame.removeMessages(0);
		
		m_hMakeKeyFrame.sendEmptyMessageDelayed(0, 100);
	}
	
	/**
	 * Updates the capture and encoding sizes, recomputes the fill scale and centering offset for
	 * the surface, and reinitializes the encoders. An encoding-size change alone counts only when
	 * m_bEncodeSizeChange is set. Example: a 640×480 surface with 400×320 encoding gives scale
	 * 1.6, scaled size 640×512 and offsets 0 and −10.
	 */
	public void 						setCameraCaptureSize(int nCaptureWidth, int nCaptureHeight, int nEncodingWidth, int nEncodingHeight)
	{
		boolean bFlag = false;
		if(m_CaptureSize.x != nCaptureWidth || m_CaptureSize.y != nCaptureWidth)
		{
			bFlag = true;
		}
		
		if(m_bEncodeSizeChange)
		{
			if(m_EncodingSize.x != nEncodingWidth || m_EncodingSize.y != nEncodingHeight)
				bFlag = true;
		}
		
		if(bFlag)
		{
			m_CaptureSize.x = nCaptureWidth;
			m_CaptureSize.y = nCaptureHeight;
			
			m_PrcsCaptureSize.x = nCaptureWidth;
			m_PrcsCaptureSize.y = nCaptureHeight;
			
			m_EncodingSize.x = nEncodingWidth;
			m_EncodingSize.y = nEncodingHeight;
			
			m_fScaleSx = (float)m_nSurfaceWidth / (float)nEncodingWidth;
			m_fScaleSy = (float)m_nSurfaceHeight / (float)nEncodingHeight;
			
			m_fScale = Math.max(m_fScaleSx, m_fScaleSy);
			
			m_nScaledWidth = (int)(m_EncodingSize.x * m_fScale);
			m_nScaledHeight = (int)(m_EncodingSize.y * m_fScale);
			
			m_fScaledMoveX = (m_nSurfaceWidth - m_nScaledWidth) / 2 / m_fScale;
			m_fScaledMoveY = (m_nSurfaceHeight - m_nScaledHeight) / 2 / m_fScale;
			
			reinitEncoder();	
		}
	}

	/**
	 * Passes the rate to the native encoder only.
	 */
	public void 						setFramerate(int framrate)
	{
		Native.setFramerate((short)framrate);
	}

	/**
	 * Passes the quality to the native encoder only.
	 */
	public void 						setQuality(int quality)
	{
		Native.setQuality((short)quality);
	}

	/**
	 * The zoom is applied immediately, and a camera rejection is ignored.
	 */
	public void 						setZoom(int nZoom)
	{
		if(m_Camera == null || m_Parameters == null)
			return;

		if(!m_Parameters.isZoomSupported())
			return;

		m_Parameters.setZoom(nZoom);
		
		try 
		{
			m_Camera.setParameters(m_Parameters);
		}
		catch (Exception e)
		{
			
		}
	}

	/**
	 * Records the surface size and recomputes the display scale, which can reinitialize the
	 * encoders. On the first change in sharing or small-video mode with a camera present, it posts
	 * work to the UI thread. That work marks the surface created, applies the preferred sizes,
	 * starts or resumes capture and requests a key frame.
	 */
	public void 						surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		m_nSurfaceWidth = (short)width;
		m_nSurfaceHeight = (short)height;
		
		setCameraCaptureSize(m_CaptureSize.x, m_CaptureSize.y, m_nBitmapWidth, m_nBitmapHeight);
		
		if(StartupParam.m_bUseVideoSharing || StartupParam.m_bUseSmallVideo)
		{
			if(m_nNumberOfCameras > 0)
			{
				if(m_bSurfaceCreated == false)
				{
					post(new Runnable()
					{
						public void run() 
				    	{
				    		m_bSurfaceCreated = true;
							
							Point[] CamSizes = GetPreferedCaptureSize();
							
							boolean bFlag = false;
					    	if(CamSizes != null && CamSizes[0] != null && CamSizes[1] != null)
					    	{
						    	 // bFlag records a capture-size change, which requires the running
						    	 // camera to be stopped before resuming.
						    	 if(!(CamSizes[0].x == m_CaptureSize.x && CamSizes[0].y == m_CaptureSize.y))
						    		 bFlag = true;
						    	 
						    	 if(CamSizes[0].x != m_CaptureSize.x || CamSizes[0].y != m_CaptureSize.y || CamSizes[1].x != m_EncodingSize.x || CamSizes[1].y != m_EncodingSize.y)
						    	 {
						    		 setCameraCaptureSize(CamSizes[0].x, CamSizes[0].y, CamSizes[1].x, CamSizes[1].y);
						    	 }
						    	 
						    	 CamSizes[0] = null;
						    	 CamSizes[1] = null;
					    	}
					    	else
					    	{
					    		bFlag = false;
					    	}
					    	
					    	if(!Global.g_bMediaCapture)
					    	{
					    		if(m_bDrawWithInvalidate && Global.g_pVOMain.m_CameraSurfaceView != null)
					    		{
					    			if(m_Camera != null && bFlag)
							    		StopCapture(false);
							    					    	 
					    			// surfaceDestroyed() does not stop the capture here, so only resume the preview
					    			if(m_Camera != null && (m_pCameraPreviewCallback != null && m_bCameraPreviewCallback))
					    			{
					    				m_bStartPreview = true;
					    			}
					    			else
					    			{
					    				StartCaptureDelay(0);
					    			}
					    		}
					    		else
					    		{
					    			StartCaptureDelay(0);
					    		}
					    	}
					    	else
					    	{
					    		// A media source keeps running across surface changes, so only the
					    		// bitmap and the preview flag are set up again.
					    		InitVideoBitmap(m_CaptureSize.x, m_CaptureSize.y, false);
					    		m_bStartPreview = true;
					    	}
					    	
					    	// Asks for a key frame so receivers get a decodable frame soon after
					    	// capture resumes.
					    	makeKeyFrame();
				    	}
					});
				}
			}
		}
		
		if(m_OscilliscopeHelper != null)
			m_OscilliscopeHelper.surfaceChanged(m_nSurfaceWidth, m_nSurfaceHeight, m_EncodingSize.x, m_EncodingSize.y);
	}

	/**
	 * When this view draws frames itself, drawing is enabled. Otherwise the view is sized and
	 * centered in its parent to fill, or to fit for the full-screen HD slot 0. Example: parent
	 * 1080×720 with 640×480 encoding gives 1080×810 and top margin −26.
	 */
	public void 						surfaceCreated(SurfaceHolder holder)
	{
		if(m_bDrawWithInvalidate)
			setWillNotDraw(false);
				
		if(!m_bDrawWithInvalidate)
		{
			Point[] CamSizes = GetPreferedCaptureSize();
		
			int nContainerWidth = ((View)getParent()).getWidth();
			int nContainerHeight = ((View)getParent()).getHeight();
			
	    	float fScaleX = (float)nContainerWidth / (float)CamSizes[1].x;
	    	float fScaleY = (float)nContainerHeight / (float)CamSizes[1].y;
	    	float fScale = 1.0f;
	    	if(!Global.g_bVideoFullScreenMode || !Global.g_bVideoHDMode || m_nVideoIndex != 0)
	    		fScale = Math.max(fScaleX, fScaleY);
	    	else
	    		fScale = Math.min(fScaleX, fScaleY);
	    	
    		int nMakeWidth = (int)(CamSizes[1].x * fScale);
    		int nMakeHeight = (int)((CamSizes[1].y * fScale));
    		
    		// Margins are divided by the scale like the draw offsets, although the layout itself
    		// is not scaled.
    		float fCenterX = (nContainerWidth - nMakeWidth) / 2 / fScale;
    		float fCenterY = (nContainerHeight - nMakeHeight) / 2 / fScale;
    	
    		FrameLayout.LayoutParams pParams = new FrameLayout.LayoutParams(nMakeWidth, nMakeHeight);
    		pParams.leftMargin = (int)fCenterX;
    		pParams.topMargin = (int)fCenterY;			
    		setLayoutParams(pParams);
		}
		
		if(StartupParam.m_bDebugMode)
		{
			VOALogger.info("CameraCapture", "surfaceCreated", "surfaceCreated");
		}
	}
	
	/**
	 * With media capture, or with a separate camera surface while the app is not paused, the
	 * source keeps running and only frame processing pauses. Otherwise the camera is stopped.
	 */
	public void 						surfaceDestroyed(SurfaceHolder holder)
	{
		if(StartupParam.m_bDebugMode)
			VOALogger.info("CameraCapture", "surfaceDestroyed", "surfaceDestroyed");
		
		m_bSurfaceCreated = false;
				
		if(Global.g_bMediaCapture || (m_bDrawWithInvalidate && Global.g_pVOMain.m_CameraSurfaceView != null && !Global.g_bAppPaused))
		{
			m_bStartPreview = false;
		}
		else
		{
			StopCapture(false);
		}
	}
	
	/**
	 * Consumer of m_VideoRingBuffer. Each queued item supplies the size, format, dimensions and
	 * timestamp, while the pixels are read from m_VideoBuffer or m_btVideoRGBData. Frames are
	 * encoded only when an encoder is ready and the channel has more than one participant, then
	 * sent through processCaptureVideo. After each item it waits on the ring buffer before
	 * looping.
	 */
	class VideoPrcsThread extends Thread
	{
		public void run()
		{
			// Runs at display priority so encoding keeps pace with capture.
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
			
			while(m_bThreadRunning && !Global.g_bWantClose && m_VideoRingBuffer != null)
			{
				AVRingBufferItem pItem = m_VideoRingBuffer.del(true);
				int nResult = -1;
				
				if(pItem != null && m_bInitEncoder && m_SendBuffer != null && Global.g_nCurrChannelNum > 1)
				{
					m_bEncodeProcess = true;
					
					if(m_HWVideEncoder != null && Global.g_bUseHWEncoder)
					{
						if(pItem.header.nImageFormat == ImageFormat.NV21)
						{
							nResult = m_HWVideEncoder.encodeVideoData(m_VideoBuffer, pItem.nSize, m_SendBuffer, ImageFormat.NV21);
						}
						else
						{
							nResult = m_HWVideEncoder.encodeVideoData(m_btVideoRGBData, pItem.nSize, m_SendBuffer, -1);
						}
					}
					else
					{
						if(pItem.header.nImageFormat == ImageFormat.NV21)
						{
							nResult = Native.encodeVideoData2(m_VideoBuffer, pItem.nSize, m_SendBuffer, ImageFormat.NV21);
						}
						else
						{
							nResult = Native.encodeVideoData(m_btVideoRGBData, pItem.nSize, m_SendBuffer);
						}
					}
					m_bEncodeProcess = false;
					
					switch(nResult)
					{
			    	
					case -1:
						VOALogger.error("CameraCapture", "onPreviewFrame", "onPreviewFrame() Encoder is not ready");
						break;
			    		
				   	case -2:
				   		VOALogger.error("CameraCapture", "onPreviewFrame", "onPreviewFrame() Invalid encoding size");
				   		break;

				    case -3:
				   		break;
				    
				    default:
				    	// Any negative result besides the three error codes marks a key frame
				    	// whose size is its magnitude.
				    	if(nResult < 0)
						{
							m_bKeyFrame = true;
							nResult *= -1;
						}

						processCaptureVideo(m_SendBuffer, nResult, (short)pItem.header.nWidth, (short)pItem.header.nHeight, pItem.header.lTimeStamp, m_bKeyFrame);					    	
				    	break;
			    	}					    	
				}
				
				m_VideoRingBuffer.threadWait();
			}
			
			// Close reads this flag to skip the join after the loop has ended.
			m_bThreadKilled = true;
		}
	}
	
	/**
	 * Stamps the frame time and forwards camera frames through Global.g_pCameraCapture.
	 * m_CaptureSize is passed as the frame size because the camera was asked to deliver that
	 * preview size.
	 */
	class CameraPreviewCallback implements Camera.PreviewCallback
	{
		CameraPreviewCallback()
		{
	
		}

		@Override
		public void onPreviewFrame(final byte[] data, final Camera camera)
		{
			m_dwCurrentTick = Global.GetTickCount();
			if(Global.g_pCameraCapture != null)
				Global.g_pCameraCapture.onPreviewFrame(data, data.length, m_CaptureSize.x, m_CaptureSize.y, m_dwCurrentTick);
		}
	}
	
	/**
	 * Forwards media-source frames with their own dimensions and timestamp to the captured view.
	 */
	class MediaPreviewCallback implements MediaCapture.PreviewCallback
	{
	    CameraCapture 	m_SurfaceView					=		null;
	    
	    public MediaPreviewCallback(CameraCapture SurfaceView) 
	    {  
	    	m_SurfaceView = SurfaceView;
	    }
		
		@Override
		public void onPreviewFrame(byte[] pPlanarData, int nPlanarDataSize, final int nWidth, final int nHeight, final long lCurrentTick) 
		{
			m_dwCurrentTick = lCurrentTick;
			m_SurfaceView.onPreviewFrame(pPlanarData, nPlanarDataSize, nWidth, nHeight, lCurrentTick);
		}
	}
}
