/*
 * Gathers shared constants: network timeouts, codes for user, meeting, chat, view, toast and codec
 * types, capture, decode and render limits, buffer counts, image format codes, page and whiteboard
 * sizes, and audio rates and frame sizes. Several buffer sizes are derived at class load from the
 * decode pixel config and width and height pairs, so changing one dimension or the config resizes
 * them. GetAudioCodecName is the only method and maps an audio codec code to a display name.
 */
package com.selvevo.VideoOffice;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

public class Define {
	
	public static final int 		DEFAULT_PING_TIMEOUT = 5000;
	public static final int         DEFAULT_SOCKET_TIMEOUT = 15000;
	
	public static final int 		DEFAULT_AVSOCKET_TIMEOUT	= 70000;
	/**
	 * Derived from the AV timeout: 70000 + 30000 = 100000, so this value stays 30000 above the AV
	 * one whenever that is changed.
	 */
	public static final int         DEFAULT_MAIN_SOCKET_TIMEOUT   = DEFAULT_AVSOCKET_TIMEOUT+30000;
	public static final int         DEFAULT_MEDIA_CONNECT_DELAY = 5000;
 
	
    public static final byte        TRUE = 0x1;
    public static final byte        FALSE = 0x0;

    public static final short       MAXUSERNUM = 256;
    public static final short       MAXCHANNUM = 256;
    
    public static final byte		USER_KIND_DESKTOP = 0;
    public static final byte		USER_KIND_IPPBX = 1;
    public static final byte		USER_KIND_ANDROID = 2;	
    public static final byte		USER_KIND_IOS 	 = 3;
    public static final byte		USER_KIND_SIP    = 4;
    public static final byte		USER_KIND_MACOS  = 5;
    
    public static final byte 		MEETING_TYPE_CONFERENCE = 0;
    public static final byte 		MEETING_TYPE_PRESENTER  = 1;
    public static final byte 		MEETING_TYPE_SEMINAR    = 2;
    public static final byte 		MEETING_TYPE_VIDEOTEST  = 3;
    public static final byte 		MEETING_TYPE_1VS1STUDY	= 4;
    
    /**
     * The values 0 to 3 follow a bit pattern: bit 0 is set for the SEND kinds and bit 1 for the _M
     * kinds.
     */
    public static final byte		CHAT_TYPE_RECV = 0x0;
    public static final byte        CHAT_TYPE_SEND = 0x1;
    public static final byte        CHAT_TYPE_RECV_M = 0x2;
    public static final byte        CHAT_TYPE_SEND_M = 0x3;
    
    public static final String    	RIGHT_CAPTAIN = "Captain";
    public static final String    	RIGHT_SPEAKER = "Speaker";
    public static final String    	RIGHT_GENERAL = "General";
    public static final String    	RIGHT_OBSERVER = "Observer";
    
	
	/**
	 * Thirteen consecutive codes from 0x0 to 0xC, with VIDEO_MODE_NONE at zero.
	 */
	public static final byte		VIDEO_MODE_NONE = 0x0;
	public static final byte		VIDEO_MODE_MHD  = 0x1;
	public static final byte 		VIDEO_MODE_M1   = 0x2;
	public static final byte		VIDEO_MODE_M1S  = 0x3;
	public static final byte 		VIDEO_MODE_M1P1 = 0x4;
	public static final byte 		VIDEO_MODE_M2   = 0x5;
	public static final byte		VIDEO_MODE_M4   = 0x6;
	public static final byte 		VIDEO_MODE_M5	= 0x7;
	public static final byte		VIDEO_MODE_M6	= 0x8;
	public static final byte		VIDEO_MODE_M8	= 0x9;
	public static final byte		VIDEO_MODE_M10	= 0xA;
	public static final byte		VIDEO_MODE_M13 = 0xB;
	public static final byte		VIDEO_MODE_M16 = 0xC;
	
    public static final byte		MEDIA_KIND_MOVIE = 0x1;
    public static final byte		MEDIA_KIND_MUSIC = 0x2;
    
	
	/**
	 * No constant takes 0x1, and 0x0 is the video codec, so GetAudioCodecName reports both as
	 * UNKNOWN.
	 */
	public static final byte		CODEC_TYPE_H264 = 0x0;
	
	public static final byte        CODEC_TYPE_SPEEX_NB = 0x2;
    public static final byte	    CODEC_TYPE_SPEEX_WB = 0x3;
    public static final byte	    CODEC_TYPE_SPEEX_UWB = 0x4;
	
	public static final byte        CODEC_TYPE_OPUS_NB = 0x5;
	public static final byte        CODEC_TYPE_OPUS_WB = 0x6;
	public static final byte        CODEC_TYPE_OPUS_UWB = 0x7;
	public static final byte        CODEC_TYPE_OPUS_FB = 0x8;
	
	public static final byte		CODEC_TYPE_AMR_WB = 0x9;
    
	public static final byte		VIEW_MODE_NONE			= 0x0;
	public static final byte		VIEW_MODE_VIDEO			= 0x1;
	public static final byte		VIEW_MODE_WHITEBOARD	= 0x2;
	public static final byte		VIEW_MODE_WEBSHARE		= 0x3;
	public static final byte        VIEW_MODE_MEDIAPLAYER	= 0x4;
	
	public static final byte  		TOAST_KIND_WARNING  = 0x1;
	public static final byte		TOAST_KIND_ERROR = 0x2;
	public static final byte 		TOAST_KIND_INFORMATION = 0x3;
	public static final byte 		TOAST_KIND_CHAT = 0x4;
		
	/**
	 * The 1296 width is shared with MAX_CONVERT_WIDTH, and this pair sizes
	 * MAX_ENC_VIDEO_BUFFER_SIZE below.
	 */
	public static final int			MAX_CAPTURE_WIDTH	= 1296;
	public static final int 		MAX_CAPTURE_HEIGHT  = 736;

	public static final int			NOR_DECODE_WIDTH  	= 656;
	public static final int         NOR_DECODE_HEIGHT   = 496;

	public static final int			MAX_DECODE_WIDTH    = 1920;
	public static final int         MAX_DECODE_HEIGHT   = 1200;

	public static final int 		MAX_CONVERT_WIDTH   = 1296;
	public static final int 		MAX_CONVERT_HEIGHT  = 2296;

	public static final int			CAPTURE_WIDTH   	= 320;
	public static final int			CAPTURE_HEIGHT  	= 240;
	
	public static final int 		CAPTURE_FPS 	 = 15;
	/**
	 * Equal to QUALITY_X264_MIDDLE, 28.
	 */
	public static final int 		CAPTURE_QUALITY  = 28;

	public static final int 		RENDER_FPS       = 15;
	
	public static final int 		AV_SLEEP         = 0x2; 
	
	/**
	 * The numbers rise from 15 to 40 as the names go from HIGH to LOWEST.
	 */
	public static final short	    QUALITY_X264_HIGH = 15;
	public static final short       QUALITY_X264_MIDDLE = 28;
	public static final short 		QUALITY_X264_LOW = 33;
	public static final short 		QUALITY_X264_LOWEST = 40;
	
	public static final int		    DOC_BUFFER_COUNT  = 20;
	public static final int 		VIDEO_BUFFER_COUNT = 3;
	public static final int         MAX_CHANNEL_COUNT = 16;
	public static final int         AUDIO_BUFFER_COUNT = 5;

	/**
	 * Drives the three ternaries for decode buffer sizes: RGB_565 gives 2 bytes per pixel and any
	 * other config 4, so switching to ARGB_8888 doubles all three.
	 */
	public static final Bitmap.Config VIDEO_DEC_PIXEL_CONFIG = Config.RGB_565;
	
	public static final int         MAX_HD_BUFFER_NUM = 4;
	public static final int         CAPTURE_BITRATE = 300;

	public static final int 		MAX_HWDECODER_COUNT = 2;

	public final static String VIDEO_MIME_TYPE = "video/avc";

	public final static int IMAGE_FORMAT_JPEG = 0x100;
	public final static int IMAGE_FORMAT_NV16 = 0x10;
	public final static int IMAGE_FORMAT_NV21 = 0x11;
	public final static int IMAGE_FORMAT_RGB_565 = 0x4;
	public final static int IMAGE_FORMAT_ARGB_8888 = 0x6;
	public final static int IMAGE_FORMAT_YUV420P = 0x13;    /* yuv420_planar */
	public final static int IMAGE_FORMAT_YUY2 = 0x14;
	public final static int OMX_QCOM_COLOR_FormatYVU420SemiPlanar = 0x7FA30C00;
	public final static int IMAGE_FORMAT_YV12 = 0x32315659;
	public final static int QOMX_COLOR_FORMATYUV420PackedSemiPlanar32m = 0x7FA30C04;
	public final static int QOMX_COLOR_FormatYUV420PackedSemiPlanar64x32Tile2m8ka = 0x7FA30C03;
	public final static int QOMX_COLOR_FormatYVU420PackedSemiPlanar32m4ka = 0x7FA30C01;
	public final static int IMAGE_FORMAT_YUV420SP = 0x15;
	/**
	 * With RGB_565: 656 * 496 * 2 = 650752 bytes for one 656 x 496 picture.
	 */
	public final static int NOR_DEC_VIDEO_BUFFER_SIZE = ( VIDEO_DEC_PIXEL_CONFIG == Config.RGB_565 )?(NOR_DECODE_WIDTH*NOR_DECODE_HEIGHT*2):(NOR_DECODE_WIDTH*NOR_DECODE_HEIGHT*4);
	/**
	 * With RGB_565: 1920 * 1200 * 2 = 4608000 bytes.
	 */
	public final static int MAX_DEC_VIDEO_BUFFER_SIZE = ( VIDEO_DEC_PIXEL_CONFIG == Config.RGB_565 )?(MAX_DECODE_WIDTH*MAX_DECODE_HEIGHT*2):(MAX_DECODE_WIDTH*MAX_DECODE_HEIGHT*4);

	public static final double DOCSERVERPAGE_WIDTH = 750.0;
	public static final double WHITEBOARD_WIDTH   = 793.0;
	public static final double WHITEBOARD_HEIGHT  = 606.0;

	public static final int TOOLBAR_SHOW_DELAY =  3000;
	
	/**
	 * Sized from the capture dimensions: 320 * 240 * 2 = 153600 bytes with RGB_565.
	 */
	public static final int MIN_DEC_VIDEO_BUFFER_SIZE = ( VIDEO_DEC_PIXEL_CONFIG == Config.RGB_565 )?(CAPTURE_WIDTH*CAPTURE_HEIGHT*2):(CAPTURE_WIDTH*CAPTURE_HEIGHT*4);
	/**
	 * Always 4 bytes per pixel regardless of the pixel config: 1296 * 2296 * 4 = 11902464.
	 */
	public static final int MAX_TRANS_VIDEO_BUFFER_SIZE = (MAX_CONVERT_WIDTH*MAX_CONVERT_HEIGHT*4);
	/**
	 * Also fixed at 4 bytes per pixel: 1296 * 736 * 4 = 3815424.
	 */
	public static final int MAX_ENC_VIDEO_BUFFER_SIZE   = (MAX_CAPTURE_WIDTH*MAX_CAPTURE_HEIGHT*4);

	//audio
	public static final int AUDIO_SAMPLERATE8  = 8000;
	public static final int AUDIO_SAMPLERATE16 = 16000;
	public static final int AUDIO_SAMPLERATE24 = 24000;
    public static final int AUDIO_SAMPLERATE32 = 32000;
    public static final int AUDIO_SAMPLERATE44 = 44100;
    public static final int AUDIO_SAMPLERATE48 = 48000;
    public static final int AUDIO_SAMPLERATE_OVER = 16500;
    public static final int AUDIO_SAMPLERATE_OVER2 = 17000;
    public static final int AUDIO_SAMPLERATE_OVER3 = 18000;
    public static final int AUDIO_SAMPLERATE_UNDER = 12000;
    

	/**
	 * Each size is 20 ms of samples at the matching rate, for example 8000 * 0.02 = 160 and 44100
	 * * 0.02 = 882; the AAC size stands apart at 2048.
	 */
	public static final int AUDIO_SAMPLESIZE8  = 160;
	public static final int AUDIO_SAMPLESIZE16 = 160*2;
	public static final int AUDIO_SAMPLESIZE24 = 160*3;
	public static final int AUDIO_SAMPLESIZE32 = 160*4;
	public static final int AUDIO_SAMPLESIZE44 = 441*2;
	public static final int AUDIO_SAMPLESIZE48 = 240*4;
	public static final int AUDIO_SAMPLESIZEAAC = 2048;	
	
	
	/**
	 * Each buffer is twice its sample size, e.g. 160 * 2 = 320 and 882 * 2 = 1764; the 44.1 and 48
	 * kHz entries compute this, the rest spell the number out.
	 */
	public static final int AUDIO_BUFSIZE8 = 320;
	public static final int AUDIO_BUFSIZE16 = 640;
	public static final int AUDIO_BUFSIZE24 = 960;
	public static final int AUDIO_BUFSIZE32 = 1280;
	public static final int AUDIO_BUFSIZE44 = AUDIO_SAMPLESIZE44 * 2;
	public static final int AUDIO_BUFSIZE48 = AUDIO_SAMPLESIZE48 * 2;
	public static final int AUDIO_BUFSIZEAAC = 4096;	
	
	public static final int MAX_AUDIO_BUFSIZE = 2048;
	
	/**
	 * Compares the short argument against byte constants, which widen to short, through an if-else
	 * chain; e.g. 0x6 gives "OPUS16", while any code without a branch, including 0x0, 0x1 and
	 * negatives, gives "UNKNOWN".
	 */
	public static String GetAudioCodecName(short nCode) {
		String strName = "UNKNOWN";
		
		if( nCode == Define.CODEC_TYPE_SPEEX_NB )
			strName = "SPEEX8";
		else if( nCode ==  Define.CODEC_TYPE_SPEEX_WB )
			strName = "SPEEX16";
		else if( nCode ==  Define.CODEC_TYPE_SPEEX_UWB )
			strName = "SPEEX32";
		else if( nCode ==  Define.CODEC_TYPE_OPUS_NB )
			strName = "OPUS8";
		else if( nCode ==  Define.CODEC_TYPE_OPUS_WB )
			strName = "OPUS16";
		else if( nCode ==  Define.CODEC_TYPE_OPUS_UWB )
			strName = "OPUS24";
		else if( nCode ==  Define.CODEC_TYPE_OPUS_FB )
			strName = "OPUS48";
		else if( nCode ==  Define.CODEC_TYPE_AMR_WB )
			strName = "AMRWB";
		
		return strName;
	}
	
}
