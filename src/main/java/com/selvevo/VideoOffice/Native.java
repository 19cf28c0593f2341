/*
 * Declares the Java entry points into the native library "videooffice", which the static
 * initializer loads when the class is first used. Every member is a static native method with no
 * Java body, so the class holds no Java state, and anything that links one call to the next is
 * kept on the native side. Callers pass media as byte[] or short[] buffers they allocate
 * themselves, along with sizes, dimensions, formats and IDs. Results come back as int, short or
 * long return values, with output buffers such as pOutBuffer supplied by the caller.
 */
package com.selvevo.VideoOffice;

import android.view.Surface;

public class Native {
    static {
        // Runs once, at class initialization, before any native method can be bound. If the
        // library can't be found, System.loadLibrary throws UnsatisfiedLinkError, the class fails
        // to initialize, and every later use of Native throws NoClassDefFoundError.
        System.loadLibrary("videooffice");
    }

    /**
     * Dimensions in this class are Java shorts, so they go up to 32767; a larger int narrowed with
     * a cast wraps, for example (short) 40000 is -25536.
     */
    public static native void setCaptureSize(short nWidth, short nHeight);

    public static native int setAudioCodec(short nCodec);

    public static native int setSoundAudioCodec(short nCodec);

    public static native short setQuality(short nQuality);

    public static native void setEncodingSize(short nWidth, short nHeight);

    public static native short setFramerate(short nFramerate);

    /**
     * nMutePlayTimeMS is an int, so unlike the short sizes it can carry durations beyond 32767 ms.
     */
    public static native int initAudioEncoder(short nChannels, boolean bSilence, int nMutePlayTimeMS);

    public static native int initSoundEncoder(short nChannels, boolean bSilence, int nMutePlayTimeMS);

    /**
     * The int return comes straight from native code; nothing on the Java side interprets it, so
     * callers have to check it themselves.
     */
    public static native int initVideoEncoder(boolean bUseABR, short nSourceWidth, short nSourceHeight, short nMinWidth, short nMinHeight, short nQuality, short nFramerate, int nInputFormat, int nEncoderType);

    public static native short setMediaQuality(short nQuality);

    public static native void setMediaEncodingSize(short nWidth, short nHeight);

    public static native void setMediaCaptureSize(short nWidth, short nHeight);

    public static native short setMediaFramerate(short nFramerate);

    public static native int initMediaEncoder(boolean bDynamicResolution, short nSourceWidth, short nSourceHeight, short nMinWidth, short nMinHeight, short nFramerate, short nKeyFrameTimeMS, int videoMaxBitrate, int nScaler);

    /**
     * nInBufferSize is a short, which caps one call at 32767 input bytes. nOutBufferSize is a
     * short[] rather than a short: Java passes primitives by value, so only an array element is a
     * place native code can write a value back into.
     */
    public static native int encodeAudioData(byte[] pInBuffer, short nInBufferSize, byte[] pOutBuffer, short[] nOutBufferSize);

    public static native int encodeSoundData(byte[] pInBuffer, short nInBufferSize, byte[] pOutBuffer, short[] nOutBufferSize);

    /**
     * Video sizes are int, so a whole frame fits in one call. A 1280x720 frame in a 4:2:0 layout
     * such as NV21 takes 1280*720*3/2 = 1,382,400 bytes, far above the short limit of the audio
     * calls.
     */
    public static native int encodeVideoData(byte[] pInBuffer, int nInBufferSize, byte[] pOutBuffer);

    public static native int encodeVideoData2(byte[] pInBuffer, int nInBufferSize, byte[] pOutBuffer, int nInputFormat);

    public static native int encodeMediaData(byte[] pInBuffer, int nInBufferSize, byte[] pOutBuffer);

    /**
     * nRotateAngle reaches native code as a plain int; the Java side applies no check to it.
     */
    public static native int encodeMediaData2(byte[] pInBuffer, int nInBufferSize, byte[] pOutBuffer, int nRotateAngle);

    public static native void makeKeyFrame();

    public static native void makeMediaKeyFrame();

    public static native int getMaxOuputBuffeSize();

    public static native int getVideoFrameSize(int nRotateAngle, short nSourceWidth, short nSourceHeight);

    public static native int getInputSamples();

    public static native int getInputSoundSamples();

    /**
     * registerSurface, unregisterSurface, decodeVideoData, decodeAudioData, closeVideoDecoder and
     * closeAudioDecoder are the only methods here that take a short nID; nothing on the Java side
     * records which IDs are in use.
     */
    public static native void registerSurface(short nID, Surface pSurface);

    public static native void unregisterSurface(short nID);

    public static native int initVideoDecoder(short nCodec, int nScaler);

    public static native void initAudioDecoder(short nAudioCodec, short nChannels);

    public static native int decodeVideoData(short nID, byte[] pData, int nSize, short nWidth, short nHeight, short nRotation, short frameFormat, byte[] colorTable, int nColorFormat, boolean bShowVideo);

    public static native int decodeAudioData(short nID, short nChannels, byte[] pData, short nDataLen, byte[] pOutData);

    public static native void initEchoCanceler(int nEchoLength, int nSampleRate, int nChannels);

    /**
     * The echo calls work on short[] buffers with one element per 16-bit value, whereas the
     * encoders take byte[], where the same value spans two bytes; 160 samples are 160 shorts or
     * 320 bytes.
     */
    public static native void echoCapture(short[] pCapturedSamples, short[] pOutSamples);

    public static native void echoPlayback(short[] pPlaybackSamples);

    public static native void echoCancellation(short[] pRecordedSamples, short[] pPlaybackSamples, short[] pOutSamplesToSend);

    public static native int getAECEnabled();

    public static native void setAECEnabled(int enabled);

    public static native void echoStateReset();

    public static native void setEncodeVolume(int nEncodeVolume);

    public static native void setEncodeSoundVolume(int nEncodeSoundVolume);

    public static native void setMute(boolean mute);

    public static native void setMuteSound(boolean muteSound);

    public static native void closeAudioEncoder();

    public static native void closeSoundEncoder();

    public static native void closeVideoEncoder();

    public static native void closeMediaEncoder();

    public static native void closeVideoDecoder(short nID);

    public static native void closeAudioDecoder(short nID);

    public static native void closeEchoCanceler();

    /**
     * Changing the rate scales the sample count by nOutRate/nInRate, so 160 samples at 8000 Hz
     * become 320 at 16000 Hz. The output array therefore needs its own capacity, given in
     * nOutBufferSize.
     */
    public static native int resampleAudio(byte[] pInAudioSamples, int nInRate, int nInChannels, byte[] pOutAudioSamples, int nOutBufferSize, int nOutRate);

    public static native int getEncodeVolume();

    public static native int getEncodeSoundVolume();

    public static native void CrashTest();

    /**
     * Most conversion calls share one pattern: source frame, width, height, an offset pair, and a
     * caller-allocated output. At 640x480, a 4:2:0 frame such as NV21, NV12 or YUV420 is
     * 640*480*3/2 = 460,800 bytes, and an RGB32 frame at 4 bytes per pixel is 1,228,800 bytes.
     */
    public static native int NV21toNV12(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    public static native int NV21toYUV420(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    public static native int NV12toRGB(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    public static native int NV21toRGB(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    public static native int YUV420toNV12(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    public static native int YUV420toNV21(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    public static native int NV21toRGB32(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    public static native int NV21toRGB32Neon(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    public static native int RGB32toYUV420(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    public static native int RGB32toNV12(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    public static native int NV12TtoYUV420(byte[] pCameraFrameData, short nWidth, short nHeight, byte[] pConvertedFrameBuffer);
    public static native int NV12toRGB32(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    public static native int YUV420toRGB(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    public static native int YUV420toYUV420(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    public static native int YUV420toRGB32(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    public static native int YV12toRGB32(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    public static native int YV12toRGB(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    public static native int YUV420toRGBNeon(byte[] pCameraFrameData, short nWidth, short nHeight, short nOffsetX, short nOffsetY, byte[] pConvertedFrameBuffer);
    /**
     * A 90 or 270 degree turn swaps the axes, so a 640x480 source comes out as 480x640 with the
     * same 460,800 bytes; only the 270 variant also takes a pTempBuffer.
     */
    public static native int RotateNV21Degree90(byte[] pCameraFrameData, short nWidth, short nHeight, byte[] pConvertedFrameBuffer);
    public static native int RotateNV21Degree180(byte[] pCameraFrameData, short nWidth, short nHeight, byte[] pConvertedFrameBuffer);
    public static native int RotateNV21Degree270(byte[] pCameraFrameData, short nWidth, short nHeight, byte[] pTempBuffer, byte[] pConvertedFrameBuffer);
    public static native int ConvertToRGB32Crop(byte[] pCameraFrameData, short nWidth, short nHeight, int nx32, int ny32, byte[] pTempBuffer, short cropW, short cropH, byte[] pConvertedFrameBuffer);
    public static native int ConvertToRGB32Crop2(byte[] pCameraFrameData, short nWidth, short nHeight, int nDataSize, int nFormat, short nCropLeft, short nCropTop, short nCropWidth, short nCropHeight, byte[] pTempBuffer, short nOutWidth, short nOutHeight, byte[] pConvertedFrameBuffer);

    public static native int jpegCompress(byte[] bitmap, int width, int height, byte[] outBuffer);

    public static native long GetTickCount();

    public static native void USleep(int nUSec);

    public static native void NSleep(int nNSec);

    public static native void SSleep(int nSec);
}
