/*
 * Holds process-wide static state for a video-conferencing client: feature flags, audio and video
 * settings, conference role data, and references to the active activities, dialogs, media
 * components and socket threads. Init fills in defaults once per process, reads a few saved
 * settings if g_Preferences is already assigned, and builds the role-to-Authority table. Clear
 * resets only per-conference state, such as role, view mode, indices, mute flags and the channel
 * layout array. SetMyRight and parseAuthority read and change that table, so Init must run before
 * them, and before GetTickCount, which measures time from the moment Init records.
 */
package com.selvevo.VideoOffice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.os.Vibrator;

import com.selvevo.VideoOffice.Common.CPUMonitor;
import com.selvevo.VideoOffice.Common.UI.CircleProgressDialog;
import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.DesktopShare.DesktopShareSidebar;
import com.selvevo.VideoOffice.DesktopShare.MyDesktopSharing;
import com.selvevo.VideoOffice.DesktopShare.SocketDSManager;
import com.selvevo.VideoOffice.DesktopShare.SocketDSThread;
import com.selvevo.VideoOffice.FileShare.SocketFSThread;
import com.selvevo.VideoOffice.Lobby.VideoOfficeLobby;
import com.selvevo.VideoOffice.MediaEngine.AudioDeviceManager;
import com.selvevo.VideoOffice.MediaEngine.AudioInputThread;
import com.selvevo.VideoOffice.MediaEngine.CameraCapture;
import com.selvevo.VideoOffice.MediaEngine.HWVideoDecoder;
import com.selvevo.VideoOffice.MediaEngine.MediaCapture;
import com.selvevo.VideoOffice.MediaEngine.ScreenRecorder;
import com.selvevo.VideoOffice.Network.AudioMixer;
import com.selvevo.VideoOffice.Network.ChannelView;
import com.selvevo.VideoOffice.Network.MediaNetManager;
import com.selvevo.VideoOffice.Network.SocketAudioThread;
import com.selvevo.VideoOffice.Network.SocketVideoThread;
import com.selvevo.VideoOffice.Network.VONetManager;
import com.selvevo.VideoOffice.UI.BaseFragment;
import com.selvevo.VideoOffice.UI.ChannelLayout;
import com.selvevo.VideoOffice.UI.ColorPicker.ColorPickerDialog;
import com.selvevo.VideoOffice.UI.Dialog.AuthoritySettingDialog;
import com.selvevo.VideoOffice.UI.Dialog.ChatDialog;
import com.selvevo.VideoOffice.UI.Dialog.ConfInfoDialog;
import com.selvevo.VideoOffice.UI.Dialog.DebugDialog;
import com.selvevo.VideoOffice.UI.Dialog.FileShareDialog;
import com.selvevo.VideoOffice.UI.Dialog.LobbyChatRequestDialog;
import com.selvevo.VideoOffice.UI.Dialog.LobbyChatResponseDialog;
import com.selvevo.VideoOffice.UI.Dialog.NetworkStatusDialog;
import com.selvevo.VideoOffice.UI.Dialog.PasswordInputDialog;
import com.selvevo.VideoOffice.UI.Dialog.PhoneCallDialog;
import com.selvevo.VideoOffice.UI.Dialog.QuitDialog;
import com.selvevo.VideoOffice.UI.Dialog.SettingsDialog;
import com.selvevo.VideoOffice.UI.Dialog.SettingsMenu;
import com.selvevo.VideoOffice.UI.Dialog.SipCallDialog;
import com.selvevo.VideoOffice.UI.Dialog.UserInfoDialog;
import com.selvevo.VideoOffice.UI.Dialog.VolumeDialog;
import com.selvevo.VideoOffice.UI.MediaPlayerFragment;
import com.selvevo.VideoOffice.UI.UserInfoSidebar;
import com.selvevo.VideoOffice.UI.VideoConfFullScreen;
import com.selvevo.VideoOffice.UI.VideoConfMain;
import com.selvevo.VideoOffice.UI.WebShareFragment;
import com.selvevo.VideoOffice.Whiteboard.FloatingVideoDialog;
import com.selvevo.VideoOffice.Whiteboard.SocketWBThread;
import com.selvevo.VideoOffice.Whiteboard.StrokeSelectDialog;
import com.selvevo.VideoOffice.Whiteboard.WhiteboardFragment;
import com.selvevo.VideoOffice.Whiteboard.WhiteboardMenu;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("DefaultLocale")
public class Global
{
	/**
	 * Set to true by Init and never reset here, so any later call to Init returns at once and
	 * keeps the current state; Clear is the reset used between conferences.
	 */
	public static boolean g_bGlobalInitialized;
	public static String g_strAPKVersion;
	public static StartupParam g_pStartupParam;

	public static String g_strDispLanguage;
	public static boolean g_bOnline;
	public static boolean g_bNotificationOn;
	public static boolean g_bWantClose = false;
	public static boolean g_bConfClose = false;
	public static boolean g_bAuthority = false;
	public static boolean g_bIsCaptain = false;
	/**
	 * After SetMyRight or parseAuthority this is the same object that g_AuthorityTbl stores for
	 * g_MyRight, so changes made to that table entry show up here too; Init and Clear point it at
	 * a separate Authority(false) instead.
	 */
	public static Authority g_MyAuthority;
	/**
	 * Role name used as the key into g_AuthorityTbl; Init and Clear set it to "General".
	 */
	public static String g_MyRight;
	public static byte g_nProductVersion;
	public static byte g_nOrgViewMode = Define.VIEW_MODE_NONE;
	public static byte g_nViewMode = Define.VIEW_MODE_NONE;
	public static String g_MyTSockH = null;
	public static String g_LocalIpAddress;
	public static int g_nMySocketH = 0;
	/**
	 * Init and Clear both set this and g_nMyAudioIndex to -1.
	 */
	public static int g_nMyVideoIndex;
	public static short g_nMyAudioIndex;
	public static int g_nCaptainTSockH = 0;
	public static String g_RoomNO = null;
	public static String g_strViewMode;
	public static String g_strVideoMode;
	public static String g_strVideoModeM;
	public static String g_strVideoModeOrg;
	public static String g_strLastFilePath = null;
	public static boolean g_bModeChange = false;
	public static boolean g_bDualMode = false;
	public static boolean g_bVideoPIPMode = false;
	public static boolean g_bVideoHDMode = false;
	public static int g_nPreviewFormat;
	public static int g_nCameraFacing;
	public static byte g_nCameraFixMode = 0;
	public static int g_nEncSAMPLERATE;								///< Encoding Sampling Rate
	public static int g_nEncInBUFSIZE;								///< Encoder Input BUFFERSIZE
	public static int g_nEncMaxBUFSIZE;								///< Encoder Input BUFFERSIZE
	public static int g_nDecSAMPLERATE;								///< Decoding Sampling Rate
	public static int g_nMixerBUFSIZE;								///< Mixer Buffer Size
	public static int g_nDecBUFSIZE;
	public static short g_nAudioCodec;
	public static int g_nScreenDensity = 0;
	public static int g_nOrientation = 0;

	public static short g_nVideoDelayCnt = 0;
	public static short g_nMaxVideoCount = 0;
	public static short g_nMaxVideoCountM = 0;
	public static int g_nFPS;
	public static int g_nVideoQuality;
	public static int g_nVideoEncoderType;
	
	public static boolean g_bMediaCapture = false;
	public static boolean g_bCameraCapture;
	public static boolean g_bVideoDecoding;
	public static boolean g_bVideoRender;
	public static boolean g_bMicCapture;
	public static boolean g_bAudioRender;
	public static boolean g_bVOInitialized = false;

	public static boolean g_bUseScaleMatrix = false;
	public static boolean g_bAudioOutputMute = false;
	public static boolean g_bAudioInputMute = false;
	public static boolean g_bAudioInputMuteAll = false;
	public static boolean g_bUseHWEncoder = false;
	public static int g_nHWEncoderBitrate = 0;
	public static boolean g_bUseHWDecoder = false;
	public static boolean g_bUseABREncode = false;
	public static boolean g_bSystemExit;
	public static boolean g_bUseAndroidAEC;		// AcousticEchoCanceler
	public static boolean g_bUseAndroidNS;		// NoiseSuppressor
	public static boolean g_bUseAndroidAGC = false;		// AutomaticGainControl
	public static boolean g_bCheckNetwork = false;
	public static boolean g_bCameraAutoFocus;
	public static boolean g_bChangeThreadPrioty;
	public static boolean g_bTotalDocInfoDownloading;

	public static boolean g_bIsRoomCreate = false;
	public static boolean g_bAppPaused = false;
	public static boolean g_bAppStarted = false;
	public static boolean g_bCameraHDSupport;
	public static boolean g_bUseAudioMixer;
	public static boolean g_bAVPrcsOneThread;
	public static boolean g_bAVPrcsSyncThread;
	public static boolean g_bUseSystemVolume = false;
	public static boolean g_bVideoFullScreenMode = false;

	public static boolean g_bAllowDrag = false;
	public static boolean g_bSupportWebShare = false;
	public static boolean g_bHaveSoftkey = false;
	public static boolean g_bHideSoftkey = false;
	public static boolean g_bIsSoftkeyOn = false;
	public static boolean g_bAllowDesktopShare;
	public static boolean g_bAllowRemoteAccess;
	public static boolean g_bQuitSendCOA;
	public static boolean g_bResourceManualChange = false;
	public static boolean g_bOpenOtherActivity = false;

	public static boolean g_bMediaPlayerPlay = false;
	public static boolean g_bMediaPlayerPlaying = false;
	
	public static BaseFragment g_BaseFragment = null;
	public static ChannelView[] g_ChannelView = null;
	public static MediaNetManager g_pMediaNetManager = null;
	public static ChannelView g_pMediaPlayer = null;
	/**
	 * Init and Clear allocate 257 slots; Clear replaces the whole array, so every layout reference
	 * held in the old array is dropped.
	 */
	public static ChannelLayout[] g_ChannelLayout;
	public static VideoOfficeMain g_pVOMain = null;
	public static VONetManager g_pVOManager = null;
	public static CameraCapture g_pCameraCapture = null;
	public static MediaCapture g_pMediaCapture = null;				///< MediaCapture
	public static MediaCapture g_pMediaShare = null;				///< MediaShare
	public static AudioInputThread g_pAudioInput = null;			///< Audio Capture Thread
	public static VideoConfMain g_pVideoMain = null;
	public static WhiteboardFragment g_pWhiteboardMain = null;
	public static MediaPlayerFragment g_pMediaPlayerView = null;
	public static WebShareFragment g_pWebShareView = null;
	public static VideoConfFullScreen g_pVideoFullScreen = null;
	public static CPUMonitor g_pCPUMonitor = null;
	public static AuthoritySettingDialog g_pAuthoritySettingDialog = null;
	public static PasswordInputDialog g_pPasswordInputDialog = null;
	public static VideoOfficeLobby g_pVideoOfficeLobby = null;
	public static VideoOfficeWebLogin g_pVideoOfficeWebLogin = null;
	public static SocketVideoThread g_pSocketVideoThread = null;
	public static SocketAudioThread g_pSocketAudioThread = null;
	public static SocketWBThread g_pSocketWBThread = null;
	public static SocketDSManager g_pSocketDSManager = null;
	public static SocketDSThread g_pSocketDSThread = null;
	public static SocketFSThread g_pSocketFSThread = null;
	public static VideoOfficeChannel g_pVideoOfficeChannel = null;
	public static ChatDialog g_pChatDialog = null;
	public static SipCallDialog g_pSipCallDialog = null;
	public static PhoneCallDialog g_pPhoneCallDialog = null;
	public static SettingsDialog g_pSettingsDialog = null;
	public static SettingsMenu g_pSettingsMenu = null;
	public static ConfInfoDialog g_pConfInfoDialog = null;
	public static UserInfoDialog g_pUserInfoDialog = null;
	public static FileShareDialog g_pFileShareDialog = null;
	public static QuitDialog g_pQuitDialog = null;
	public static FloatingVideoDialog g_pFloatingVideoDialog = null;
	public static WhiteboardMenu g_pWhiteboardMenu = null;
	public static ColorPickerDialog g_pColorPickerDialog = null;
	public static StrokeSelectDialog g_pStrokeSelectDialog = null;
	public static NetworkStatusDialog g_pNetworkStatusDialog = null;
	public static UserInfoSidebar g_pUserInfoSidebar = null;
	public static DesktopShareSidebar g_pDesktopShareSidebar = null;
	public static MyDesktopSharing g_pMyDesktopSharing = null;
	public static VolumeDialog g_pVolumeDialog = null;
	public static ResourceHandler g_pResourceHandler = null;
	public static ScreenRecorder g_pScreenRecorder = null;
	public static CircleProgressDialog g_pCircleProgressDialog = null;
	public static ProgressDialogManager g_pProgressManager = null;
	public static PushAlertActivity g_pPushAlertActivity = null;
	public static DebugDialog g_pDebugDialog;

	public static HWVideoDecoder[] g_pHWVideDecoder = null;
	
	public static int g_nOutputStreamType; 						///< AudioManager.STREAM_SYSTEM or STREAM_VOICE_CALL
	public static int g_nOutputLatency = 0;
	public static int g_nOutputVolume;
	public static AudioManager g_AudioManager = null;
	public static Vibrator g_Vibrator = null;
	public static AudioDeviceManager g_pAudioDeviceManager = null;
	public static AudioMixer g_pAudioMixer = null;
	public static ConnectivityManager g_pConnectivityManager = null;
	public static NotificationManager g_pNotificationManager = null;
	public static int g_nNetworkType;
	public static int g_nNetworkSubType;
	public static boolean g_bShowFPS = false;
	public static Paint g_FPSPaint = null;
	public static int g_nRecordFileIndex;
	public static int g_nCurrChannelNum;
	public static int g_nInputStreamType;
	public static boolean g_bShowEntranceAlarm;
	public static boolean g_bMessageBlock = false;
	public static boolean g_bShowToolbarAlways = false;
	/**
	 * SystemClock.elapsedRealtime() value taken by Init; GetTickCount subtracts it from the
	 * current value.
	 */
	public static long g_StartTimeMS;

	public static AlertDialog g_pRemoteRequestAlertDlg = null;
	public static LobbyChatRequestDialog g_pLobbyChatRequestDialog = null;
	public static LobbyChatResponseDialog g_pLobbyChatResponseDialog = null;

	public static String g_strLastReqUserName = null;
	public static String g_strLastReqTextSockH = null;
	
	/**
	 * Init creates five slots here and in g_btPixelByteBuffer, but leaves each inner buffer null.
	 */
	public static byte[][] g_btPixelBuffer = null;
	public static ByteBuffer[] g_btPixelByteBuffer = null;

	/**
	 * Null until Init creates it with a count of 0.
	 */
	public static AtomicInteger g_ThreadCount = null;
	public static boolean g_bPermissionCheck = false;
	
	public static Calendar g_StartTime;
	public static long g_dwVideoTick = 0;							// Last time of video packet transferred
	public static long g_dwAudioTick = 0;							// Last time of audio packet transferred
	
	public static long g_ulVSendDataSize = 0;						// Total video packet size transferred
	public static long g_ulASendDataSize = 0;						// Total audio packet size transferred

	public static SharedPreferences g_Preferences;
	/**
	 * Filled by Init with four entries keyed "Captain", "Speaker", "General" and "Observer".
	 * Lookups are case-sensitive.
	 */
	public static Map<String, Authority> g_AuthorityTbl;
	
	/**
	 * Returns milliseconds since Init on the monotonic elapsedRealtime clock, which includes deep
	 * sleep and is not changed when the wall clock is set. For example, if Init ran at 10000 ms
	 * and this runs at 12500 ms, the result is 2500. Before Init, g_StartTimeMS is 0, so the
	 * result is the whole time since boot.
	 */
	public static long GetTickCount()
	{
		return (SystemClock.elapsedRealtime() - g_StartTimeMS);
	}
	
	/**
	 * Resets per-conference role, view, mute and capture-rate state without checking
	 * g_bGlobalInitialized. It leaves component references, audio configuration, saved settings
	 * and g_AuthorityTbl as they are.
	 */
	public static void Clear(){
		g_bAuthority = false;
		g_bIsCaptain = false;
		
		g_MyAuthority = null;
		// The new Authority(false) is not an entry in g_AuthorityTbl, so parseAuthority updates do
		// not reach it until SetMyRight or parseAuthority looks up the table entry again.
		g_MyAuthority = new Authority(false);
		g_MyRight = "General";

		g_nViewMode = Define.VIEW_MODE_NONE;
		g_nMyVideoIndex = -1;
		g_nMyAudioIndex = -1;

		g_strViewMode = "";
		g_strVideoMode = "";
		g_strVideoModeM = "S2";

		g_nCaptainTSockH = 0;

		g_bModeChange = false;
		g_bDualMode = false;
		g_bVideoPIPMode = false;
		g_bVideoHDMode = false;

		// Clear treats the client as online again, the same as Init does.
		g_bOnline = true;
		g_bAudioOutputMute = false;
		g_bAudioInputMute = false;
		g_bAudioInputMuteAll = false;

		g_bVOInitialized = false;
		g_bIsRoomCreate = false;

		g_nFPS = Define.CAPTURE_FPS;
		g_nVideoQuality = Define.CAPTURE_QUALITY;

		g_ChannelLayout = null;
		// A fresh array whose 257 slots all start null.
		g_ChannelLayout = new ChannelLayout[257];
	}
	
	/**
	 * Assigns defaults to nearly every field, in a fixed order. The saved-settings reads need
	 * g_Preferences to be set before this runs, and the authority table must exist before
	 * SetMyRight or parseAuthority is called.
	 */
	public static void Init()
	{
		// Runs only once per process: after the first call, every later call returns here without
		// touching any field.
		if(g_bGlobalInitialized) return;
		g_bGlobalInitialized = true;
		g_bPermissionCheck = true;
		g_bWantClose = false;
		g_bConfClose = false;
		g_bAuthority = false;
		g_bIsCaptain = false;
		g_bSystemExit = true;

		g_MyAuthority = new Authority(false);
		g_MyRight = "General";
		
		g_nProductVersion = 1;
		g_nOrgViewMode = Define.VIEW_MODE_NONE;
		g_nViewMode = Define.VIEW_MODE_NONE;
		g_MyTSockH = null;
		g_LocalIpAddress = "127.0.0.1";
		g_nMySocketH = 0;
		g_nMyVideoIndex = -1;
		g_nMyAudioIndex = -1;
		g_RoomNO = null;
		
		g_strViewMode = "";
		g_strVideoMode = "";
		g_strVideoModeM = "S2";

		g_nCaptainTSockH = 0;

		// The camera starts with NV21 preview frames and the front-facing camera.
		g_nPreviewFormat = ImageFormat.NV21;
		g_nCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		g_nCameraFixMode = 0;

		// Encoder input, encoder maximum and mixer buffers all start at the same 16-suffixed
		// buffer size, and the encoder and decoder start at the same sample rate. The decoder
		// buffer alone is fixed at 4096.
		g_nEncSAMPLERATE = Define.AUDIO_SAMPLERATE16;
		g_nEncInBUFSIZE = Define.AUDIO_BUFSIZE16;
		g_nEncMaxBUFSIZE = Define.AUDIO_BUFSIZE16;
		
		g_nDecSAMPLERATE = Define.AUDIO_SAMPLERATE16;
		g_nMixerBUFSIZE = Define.AUDIO_BUFSIZE16;
		g_nDecBUFSIZE = 4096;
		g_nAudioCodec = Define.CODEC_TYPE_SPEEX_WB;
		
		g_nScreenDensity = 0;
		g_nVideoDelayCnt = 0;
		g_nMaxVideoCount = 0;
		g_nMaxVideoCountM = 0;
		
		g_nFPS = Define.CAPTURE_FPS;
		g_nVideoQuality = Define.CAPTURE_QUALITY;

		// A wall-clock Calendar and a monotonic millisecond stamp are taken together: g_StartTime
		// gives the calendar start time, and g_StartTimeMS is the base for GetTickCount.
		g_StartTime = Calendar.getInstance();
		g_StartTimeMS = SystemClock.elapsedRealtime();
		
		g_dwVideoTick = 0;
		g_dwAudioTick = 0;
		
		g_ulVSendDataSize = 0;
		g_ulASendDataSize = 0;

		g_bCameraCapture = true;
		g_bVideoDecoding = true;
		g_bVideoRender = true;
		g_bMicCapture = true;
		g_bAudioRender = true;
		g_bOnline = true;
		g_bMediaCapture = false;
		g_bVOInitialized = false;
		g_bNotificationOn = true;

		g_bUseScaleMatrix = false;
		g_bAudioOutputMute = false;
		g_bAudioInputMute = false;
		g_bAudioInputMuteAll = false;
		g_bUseHWEncoder = false;
		g_nHWEncoderBitrate = 0;
		g_bUseHWDecoder = false;
		g_bUseABREncode = false;
		g_bUseAndroidAEC = true;
		g_bUseAndroidNS = true;
		g_bUseAndroidAGC = false;
		g_bCheckNetwork = false;
		g_bCameraAutoFocus = true;
		g_bChangeThreadPrioty = true;
		g_bTotalDocInfoDownloading = true;

		g_bIsRoomCreate = false;
		g_bAppPaused = false;
		g_bAppStarted = false;
		g_bModeChange = false;
		g_bCameraHDSupport = true;
		g_bDualMode = false;
		g_bVideoPIPMode = false;
		g_bVideoHDMode = false;

		g_bUseAudioMixer = true;
		g_bAVPrcsOneThread = true;
		g_bAVPrcsSyncThread = true;
		g_bUseSystemVolume = false;
		g_bVideoFullScreenMode = false;

		g_bAllowDrag = false;
		g_bSupportWebShare = false;
		g_bHaveSoftkey = false;
		g_bHideSoftkey = false;
		g_bIsSoftkeyOn = false;

		g_bAllowDesktopShare = true;
		g_bAllowRemoteAccess = true;

		g_bQuitSendCOA = true;
		g_bResourceManualChange = false;
		g_bOpenOtherActivity = false;

		g_bMediaPlayerPlay = false;
		g_bMediaPlayerPlaying = false;

		g_BaseFragment = null;
		g_ChannelView = null;
		g_pMediaNetManager = null;
		g_pMediaPlayer = null;
		// Unlike most references, which are set to null, the channel layout array is allocated
		// here, 257 slots, the same size that Clear uses.
		g_ChannelLayout = new ChannelLayout[257];
		g_pVOMain = null;
		g_pVOManager = null;
		g_pCameraCapture = null;
		g_pMediaCapture = null;
		g_pMediaShare = null;
		g_pAudioInput = null;
		g_pVideoMain = null;
		g_pWhiteboardMain = null;
		g_pMediaPlayerView = null;
		g_pWebShareView = null;
		g_pVideoFullScreen = null;
		g_pCPUMonitor = null;
		g_pAuthoritySettingDialog = null;
		g_pPasswordInputDialog = null;
		g_pVideoOfficeLobby = null;
		g_pVideoOfficeWebLogin = null;
		g_pSocketVideoThread = null;
		g_pSocketAudioThread = null;
		g_pSocketWBThread = null;
		g_pSocketDSManager = null;
		g_pSocketDSThread = null;
		g_pSocketFSThread = null;
		g_pChatDialog = null;
		g_pSipCallDialog = null;
		g_pPhoneCallDialog = null;
		g_pSettingsDialog = null;
		g_pSettingsMenu = null;
		g_pConfInfoDialog = null;
		g_pUserInfoDialog = null;
		g_pFileShareDialog = null;
		g_pQuitDialog = null;
		g_pFloatingVideoDialog = null;
		g_pWhiteboardMenu = null;
		g_pColorPickerDialog = null;
		g_pStrokeSelectDialog = null;
		g_pNetworkStatusDialog = null;
		g_pUserInfoSidebar = null;
		g_pDesktopShareSidebar = null;
		g_pMyDesktopSharing = null;
		g_pVolumeDialog = null;
		g_pResourceHandler = null;
		g_pScreenRecorder = null;
		g_pCircleProgressDialog = null;
		g_pProgressManager = null;
		g_pPushAlertActivity = null;

		g_pHWVideDecoder = null;
		if(false) {
			HWVideoDecoder.CreateHWDecoder();
		}
		
		// Starts at -1, and the AudioDeviceManager.SetOutputStreamType call near the end of Init
		// runs after this reset.
		g_nOutputStreamType = -1;
		g_nOutputLatency = 0;
		// Output volume starts at 5, and the record file index starts at 1 before it may be
		// replaced by the saved value below.
		g_nOutputVolume = 5;
		g_AudioManager = null;
		g_Vibrator = null;
		g_pAudioDeviceManager = null;
		g_pAudioMixer = null;
		g_pConnectivityManager = null;
		g_pNotificationManager = null;
		
		g_bShowFPS = false;
		g_FPSPaint = null;
		
		g_nRecordFileIndex = 1;
		g_nCurrChannelNum = 0;

		g_pRemoteRequestAlertDlg = null;
		g_pLobbyChatRequestDialog = null;
		g_pLobbyChatResponseDialog = null;
		g_strLastReqUserName = null;
		g_strLastReqTextSockH = null;

		// Display language defaults to "ko"; nothing here reads a saved value for it.
		g_strDispLanguage = "ko";	// default

		// Saved values are read only when g_Preferences is set before Init runs; otherwise the
		// defaults are record index 1, entrance alarm on, toolbar not always shown, and no last
		// file path. Because Init runs only once, preferences assigned later are not read here.
		g_nRecordFileIndex = (Global.g_Preferences != null) ? Global.g_Preferences.getInt("RecordFileIndex",	1) : 1;
		g_bShowEntranceAlarm = (Global.g_Preferences != null) ? Global.g_Preferences.getBoolean("ShowEntranceAlarm",	true) : true;
		g_bMessageBlock = false;
		g_bShowToolbarAlways = (Global.g_Preferences != null) ? Global.g_Preferences.getBoolean("ShowToolbarAlways", false) : false;
		g_strLastFilePath = (Global.g_Preferences != null) ? Global.g_Preferences.getString("LastSelectedFilePath", null) : null;

		for (int i = 0; i < 257; i++) {
			g_ChannelLayout[i] = null;
		}

		// Captain and Speaker start with Authority(true), General and Observer with
		// Authority(false). parseAuthority later overwrites only the Speaker and General entries,
		// so Captain and Observer keep these starting flags.
		g_AuthorityTbl = new HashMap<String,Authority>();
		if(g_AuthorityTbl != null){
			g_AuthorityTbl.put("Captain",	new Authority(true));
			g_AuthorityTbl.put("Speaker",	new Authority(true));
			g_AuthorityTbl.put("General",	new Authority(false));
			g_AuthorityTbl.put("Observer", new Authority(false));
		}
		// Runs after all the audio fields above have been reset, so any value it stores into them
		// is not overwritten later in Init.
		AudioDeviceManager.SetOutputStreamType();

		// memory alloc to video pixel buffer
		g_btPixelByteBuffer = new ByteBuffer[5];
		g_btPixelBuffer = new byte[5][];
		
		// The thread counter is created fresh at 0.
		g_ThreadCount = new AtomicInteger(0);
		// Permission checks stay on unless the target SDK version is known (greater than 0) and
		// below 23. For example, 22 turns checks off, while 23 or 0 keeps them on.
		if(g_bPermissionCheck){
			if(StartupParam.m_nTartgetSDKVersion > 0 && StartupParam.m_nTartgetSDKVersion < 23){ // 6.0
				g_bPermissionCheck = false;
			}
		}
	}
	
	/**
	 * Requires Init to have built g_AuthorityTbl and requires a non-null myRight, because the
	 * method calls equalsIgnoreCase on it. The table lookup is exact, but the role tests ignore
	 * case. So "captain" still sets both flags, yet g_MyAuthority becomes null because there is no
	 * key with that spelling. A Captain gets both flags, a Speaker gets only g_bAuthority, and any
	 * other name clears both.
	 */
	@SuppressLint("DefaultLocale")
	public static void SetMyRight(String myRight){
		
		g_MyRight = myRight;
		g_MyAuthority = g_AuthorityTbl.get(g_MyRight);
		
		
		if(g_MyRight.equalsIgnoreCase("Captain")){
			g_bAuthority = true;
			g_bIsCaptain = true;
		}
		else{
			if(g_MyRight.equalsIgnoreCase("Speaker")){
				g_bAuthority = true;
			}
			else{
				g_bAuthority = false;
			}
			
			g_bIsCaptain = false;
		}
		
		// The change is passed to the main activity as an empty message on its handler, so the
		// reaction runs on that handler's thread rather than the caller's. If no main activity
		// exists, only the fields change.
		if(g_pVOMain != null){
			g_pVOMain.m_hChangeMyRight.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Prefers the stored g_pVOMain and falls back to VideoOfficeActivity.getInstance() when it is
	 * null. Returning g_pVOMain as VideoOfficeActivity works only because VideoOfficeMain is
	 * assignable to it.
	 */
	public static VideoOfficeActivity getMainActivity(){
		if(g_pVOMain == null){
			return VideoOfficeActivity.getInstance();
		}
		return g_pVOMain;
	}
	
	/**
	 * Updates the shared Speaker and General Authority objects in place from a string of flag
	 * characters, so anyone holding those objects sees the new flags. It returns true in every
	 * case, including a null or short string. A string shorter than 32 characters changes no
	 * flags, a string of 32 or 33 characters updates sixteen flags per role, and a string of 34 or
	 * more also sets bUsePantilt.
	 */
	@SuppressLint("DefaultLocale")
	public static boolean parseAuthority(String strValue)
	{
		if (strValue != null)
		{
			// These lookups need Init to have filled g_AuthorityTbl; before that, the map is null
			// and the call throws.
			Authority pSpeaker = g_AuthorityTbl.get("Speaker");
			Authority pGuest = g_AuthorityTbl.get("General");

			// Even positions hold Speaker flags, odd positions hold General flags
			if(strValue.length() >= 32){
				// The k-th flag sits at index 2k for Speaker and 2k+1 for General. For example,
				// bRecord is flag 10, so it reads index 20 for Speaker and 21 for General, and
				// bCallTelephone, flag 15, reads indices 30 and 31.
				pSpeaker.bShareModeChange = Utility.charToBoolean(strValue.charAt(0));
				pSpeaker.bVideoModeChange = Utility.charToBoolean(strValue.charAt(2));
				pSpeaker.bDocumentShare = Utility.charToBoolean(strValue.charAt(4));
				pSpeaker.bWhiteboardDraw = Utility.charToBoolean(strValue.charAt(6));
				pSpeaker.bWhiteboardSave = Utility.charToBoolean(strValue.charAt(8));
				pSpeaker.bWhiteboardPrint = Utility.charToBoolean(strValue.charAt(10));
				pSpeaker.bShareWeb = Utility.charToBoolean(strValue.charAt(12));
				pSpeaker.bShareMedia = Utility.charToBoolean(strValue.charAt(14));
				pSpeaker.bMediaDesktop = Utility.charToBoolean(strValue.charAt(16));
				pSpeaker.bRemoteControl = Utility.charToBoolean(strValue.charAt(18));
				pSpeaker.bRecord = Utility.charToBoolean(strValue.charAt(20));
				pSpeaker.bSendChat = Utility.charToBoolean(strValue.charAt(22));
				pSpeaker.bSendMessage = Utility.charToBoolean(strValue.charAt(24));
				pSpeaker.bFileUpload = Utility.charToBoolean(strValue.charAt(26));
				pSpeaker.bCallPolycom = Utility.charToBoolean(strValue.charAt(28));
				pSpeaker.bCallTelephone = Utility.charToBoolean(strValue.charAt(30));

				pGuest.bShareModeChange = Utility.charToBoolean(strValue.charAt(1));
				pGuest.bVideoModeChange = Utility.charToBoolean(strValue.charAt(3));
				pGuest.bDocumentShare = Utility.charToBoolean(strValue.charAt(5));
				pGuest.bWhiteboardDraw = Utility.charToBoolean(strValue.charAt(7));
				pGuest.bWhiteboardSave = Utility.charToBoolean(strValue.charAt(9));
				pGuest.bWhiteboardPrint = Utility.charToBoolean(strValue.charAt(11));
				pGuest.bShareWeb = Utility.charToBoolean(strValue.charAt(13));
				pGuest.bShareMedia = Utility.charToBoolean(strValue.charAt(15));
				pGuest.bMediaDesktop = Utility.charToBoolean(strValue.charAt(17));
				pGuest.bRemoteControl = Utility.charToBoolean(strValue.charAt(19));
				pGuest.bRecord = Utility.charToBoolean(strValue.charAt(21));
				pGuest.bSendChat = Utility.charToBoolean(strValue.charAt(23));
				pGuest.bSendMessage = Utility.charToBoolean(strValue.charAt(25));
				pGuest.bFileUpload = Utility.charToBoolean(strValue.charAt(27));
				pGuest.bCallPolycom = Utility.charToBoolean(strValue.charAt(29));
				pGuest.bCallTelephone = Utility.charToBoolean(strValue.charAt(31));
			}
			// Added usePantilt flag
			if(strValue.length() >= 34) {
				pSpeaker.bUsePantilt = Utility.charToBoolean(strValue.charAt(32));
				pGuest.bUsePantilt = Utility.charToBoolean(strValue.charAt(33));
			}

			// Links g_MyAuthority to the table entry for the current role again. After Init or
			// Clear, that replaces the standalone Authority(false) with the shared "General" entry
			// that was just updated.
			g_MyAuthority = g_AuthorityTbl.get(g_MyRight);
		}

		return true;
	}
}
