/*
 * Stand-in for the product's native media engine (libvideooffice), not the real one.
 * A plain C library built for the JVM tests: it implements only the Native methods the Java code
 * calls, with the arguments taken by position as the callers pass them.
 *
 * Pixel layout: "RGB32" is 4 bytes per pixel in memory order R, G, B, A (A = 255), the layout of an
 * ARGB_8888 Bitmap's copyPixelsFromBuffer/copyPixelsToBuffer. YUV <-> RGB uses BT.601 video range.
 * Format codes: 17 NV21, 21 NV12 (YUV420 semi-planar), 19 I420 (YUV420 planar), 0x32315659 YV12
 * (Android strides: Y aligned to 16, chroma to 16), 6 RGB32.
 *
 * The video "encoder" writes the frame as raw I420 (w*h*3/2 bytes) of the encoding size to the output
 * and returns that size, negated for a key frame (the first frame after init and after makeKeyFrame);
 * -1 before init, -2 when the input is smaller than one frame of the encoding size (or the output
 * too small). The audio "encoder" copies the 16-bit PCM frame to the output as it is, stores the
 * byte count in nOutBufferSize[0] and returns it; -1 before init.
 */
#include <jni.h>
#include <string.h>

#define FMT_RGB32	6
#define FMT_NV21	17
#define FMT_I420	19
#define FMT_NV12	21
#define FMT_YV12	0x32315659

static volatile int g_bVideoInit = 0;
static volatile int g_bKeyFrame = 1;
static int g_nVideoWidth = 0;
static int g_nVideoHeight = 0;
static int g_nVideoInputFormat = FMT_RGB32;
static int g_nVideoEncoderType = 0;
static short g_nQuality = 28;
static short g_nFramerate = 15;

static volatile int g_bAudioInit = 0;
static short g_nAudioCodec = 3;
static short g_nAudioChannels = 1;

/* ---------- pixel helpers ---------- */

static unsigned char Clamp(int n)
{
	return (unsigned char)(n < 0 ? 0 : (n > 255 ? 255 : n));
}

static void YUVtoRGBA(int nY, int nU, int nV, unsigned char *pOut)
{
	int c = 298 * (nY - 16), d = nU - 128, e = nV - 128;
	pOut[0] = Clamp((c + 409 * e + 128) >> 8);
	pOut[1] = Clamp((c - 100 * d - 208 * e + 128) >> 8);
	pOut[2] = Clamp((c + 516 * d + 128) >> 8);
	pOut[3] = 255;
}

static void RGBtoYUV(int r, int g, int b, int *pY, int *pU, int *pV)
{
	if(pY)
		*pY = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
	if(pU)
		*pU = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
	if(pV)
		*pV = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
}

static int Align16(int n)
{
	return (n + 15) & ~15;
}

/* Bytes one w x h frame of the format takes; 0 for an unknown format. */
static int FrameSize(int nFormat, int w, int h)
{
	switch(nFormat)
	{
	case FMT_NV21:
	case FMT_NV12:
	case FMT_I420:
		return w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2);
	case FMT_YV12:
		return Align16(w) * h + 2 * Align16(Align16(w) / 2) * ((h + 1) / 2);
	case FMT_RGB32:
		return w * h * 4;
	}
	return 0;
}

/* Y, U and V of pixel (x, y) in a w x h frame of the given format. */
static void ReadYUV(const unsigned char *p, int nFormat, int w, int h, int x, int y, int *pY, int *pU, int *pV)
{
	int cw = (w + 1) / 2, ch = (h + 1) / 2;
	const unsigned char *c;

	switch(nFormat)
	{
	case FMT_NV21:
	case FMT_NV12:
		*pY = p[y * w + x];
		c = p + w * h + (y / 2) * cw * 2 + (x / 2) * 2;
		*pU = (nFormat == FMT_NV12) ? c[0] : c[1];
		*pV = (nFormat == FMT_NV12) ? c[1] : c[0];
		break;
	case FMT_I420:
		*pY = p[y * w + x];
		*pU = p[w * h + (y / 2) * cw + x / 2];
		*pV = p[w * h + cw * ch + (y / 2) * cw + x / 2];
		break;
	case FMT_YV12:
	{
		int ys = Align16(w), cs = Align16(ys / 2);
		*pY = p[y * ys + x];
		*pV = p[ys * h + (y / 2) * cs + x / 2];
		*pU = p[ys * h + cs * ch + (y / 2) * cs + x / 2];
		break;
	}
	default:
	{
		const unsigned char *q = p + (y * w + x) * 4;
		RGBtoYUV(q[0], q[1], q[2], pY, pU, pV);
		break;
	}
	}
}

/* Writes a dw x dh I420 frame scaled (nearest pixel) from an sw x sh frame of any known format. */
static void ToI420(const unsigned char *pSrc, int nFormat, int sw, int sh, unsigned char *pDst, int dw, int dh)
{
	int x, y, u, v, cw = (dw + 1) / 2, ch = (dh + 1) / 2;
	unsigned char *pU = pDst + dw * dh, *pV = pU + cw * ch;

	for(y = 0; y < dh; y++)
	{
		int sy = y * sh / dh;
		for(x = 0; x < dw; x++)
		{
			int sx = x * sw / dw, ny;
			ReadYUV(pSrc, nFormat, sw, sh, sx, sy, &ny, &u, &v);
			pDst[y * dw + x] = Clamp(ny);
			if(!(x & 1) && !(y & 1))
			{
				if(nFormat == FMT_RGB32)
				{
					/* Chroma of the 2x2 block's average colour. */
					int r = 0, g = 0, b = 0, n = 0, i, j;
					for(j = 0; j < 2 && y + j < dh; j++)
					{
						for(i = 0; i < 2 && x + i < dw; i++)
						{
							const unsigned char *q = pSrc + (((y + j) * sh / dh) * sw + (x + i) * sw / dw) * 4;
							r += q[0]; g += q[1]; b += q[2]; n++;
						}
					}
					RGBtoYUV(r / n, g / n, b / n, NULL, &u, &v);
				}
				pU[(y / 2) * cw + x / 2] = Clamp(u);
				pV[(y / 2) * cw + x / 2] = Clamp(v);
			}
		}
	}
}

/* ---------- JNI array access ---------- */

/* Callers check the array lengths first: no other JNI call may run while an array is locked. */
typedef struct
{
	jbyteArray arr;
	unsigned char *p;
} ByteArr;

static int Lock(JNIEnv *env, jbyteArray arr, ByteArr *pA)
{
	pA->arr = arr;
	pA->p = NULL;
	if(arr == NULL)
		return 0;
	pA->p = (unsigned char *)(*env)->GetPrimitiveArrayCritical(env, arr, NULL);
	return pA->p != NULL;
}

static void Unlock(JNIEnv *env, ByteArr *pA, int bWritten)
{
	if(pA->p != NULL)
		(*env)->ReleasePrimitiveArrayCritical(env, pA->arr, pA->p, bWritten ? 0 : JNI_ABORT);
	pA->p = NULL;
}

/* Locks an input and an output array: both, or neither. */
static int LockPair(JNIEnv *env, jbyteArray in, ByteArr *pIn, jbyteArray out, ByteArr *pOut)
{
	if(!Lock(env, in, pIn))
		return 0;
	if(Lock(env, out, pOut))
		return 1;
	Unlock(env, pIn, 0);
	return 0;
}

/* ---------- video encoder ---------- */

JNIEXPORT jint JNICALL Java_com_selvevo_VideoOffice_Native_initVideoEncoder(JNIEnv *env, jclass cls, jboolean bDynamic, jshort nWidth, jshort nHeight, jshort nMinWidth, jshort nMinHeight, jshort nQuality, jshort nFramerate, jint nInputFormat, jint nEncoderType)
{
	/* Called as (ABR, enc w, enc h, enc w, enc h, quality, fps, input format, encoder type). */
	if(nWidth <= 0 || nHeight <= 0 || FrameSize(nInputFormat, nWidth, nHeight) == 0)
	{
		g_bVideoInit = 0;
		return -2;
	}
	g_nVideoWidth = nWidth;
	g_nVideoHeight = nHeight;
	g_nQuality = nQuality;
	g_nFramerate = nFramerate;
	g_nVideoInputFormat = nInputFormat;
	g_nVideoEncoderType = nEncoderType;
	g_bKeyFrame = 1;
	g_bVideoInit = 1;
	return 0;
}

static jint EncodeVideo(JNIEnv *env, jbyteArray pIn, jint nInSize, jbyteArray pOut, int nFormat)
{
	int w = g_nVideoWidth, h = g_nVideoHeight, sw = w, sh = h;
	int nNeed = FrameSize(nFormat, w, h), nOutSize = FrameSize(FMT_I420, w, h);
	ByteArr in, out;
	jint nResult;

	if(!g_bVideoInit)
		return -1;
	if(nNeed == 0 || pIn == NULL || pOut == NULL)
		return -2;
	if(nInSize != nNeed && nFormat == FMT_RGB32 && nInSize > nNeed && nInSize % 4 == 0)
	{
		/* A larger RGB32 picture of the same aspect ratio (e.g. the capture size) is scaled down. */
		long n = nInSize / 4;
		for(sw = w; (long)sw * sw * h < n * w; sw++)
			;
		sh = (int)(n / sw);
		if((long)sw * sh != n)
			return -2;
		nNeed = nInSize;
	}
	if(nInSize < nNeed || (*env)->GetArrayLength(env, pIn) < nNeed || (*env)->GetArrayLength(env, pOut) < nOutSize)
		return -2;

	if(!LockPair(env, pIn, &in, pOut, &out))
		return -2;
	ToI420(in.p, nFormat, sw, sh, out.p, w, h);
	Unlock(env, &out, 1);
	Unlock(env, &in, 0);

	nResult = nOutSize;
	if(g_bKeyFrame)
	{
		g_bKeyFrame = 0;
		nResult = -nResult;
	}
	return nResult;
}

JNIEXPORT jint JNICALL Java_com_selvevo_VideoOffice_Native_encodeVideoData(JNIEnv *env, jclass cls, jbyteArray pIn, jint nInSize, jbyteArray pOut)
{
	return EncodeVideo(env, pIn, nInSize, pOut, g_nVideoInputFormat);
}

JNIEXPORT jint JNICALL Java_com_selvevo_VideoOffice_Native_encodeVideoData2(JNIEnv *env, jclass cls, jbyteArray pIn, jint nInSize, jbyteArray pOut, jint nFormat)
{
	/* The fourth argument is the input's format (callers pass ImageFormat.NV21 or 6). */
	return EncodeVideo(env, pIn, nInSize, pOut, nFormat);
}

JNIEXPORT void JNICALL Java_com_selvevo_VideoOffice_Native_makeKeyFrame(JNIEnv *env, jclass cls)
{
	g_bKeyFrame = 1;
}

JNIEXPORT void JNICALL Java_com_selvevo_VideoOffice_Native_closeVideoEncoder(JNIEnv *env, jclass cls)
{
	g_bVideoInit = 0;
	g_bKeyFrame = 1;
	g_nVideoWidth = g_nVideoHeight = 0;
}

JNIEXPORT jshort JNICALL Java_com_selvevo_VideoOffice_Native_setQuality(JNIEnv *env, jclass cls, jshort nQuality)
{
	g_nQuality = nQuality;
	return g_nQuality;
}

JNIEXPORT jshort JNICALL Java_com_selvevo_VideoOffice_Native_setFramerate(JNIEnv *env, jclass cls, jshort nFramerate)
{
	g_nFramerate = nFramerate;
	return g_nFramerate;
}

/* ---------- colour conversion ---------- */

JNIEXPORT jint JNICALL Java_com_selvevo_VideoOffice_Native_ConvertToRGB32Crop2(JNIEnv *env, jclass cls, jbyteArray pSrc, jshort nWidth, jshort nHeight, jint nDataSize, jint nFormat, jshort nCropLeft, jshort nCropTop, jshort nCropWidth, jshort nCropHeight, jbyteArray pTemp, jshort nOutWidth, jshort nOutHeight, jbyteArray pDst)
{
	/*
	 * Called as (frame, w, h, data size, format, crop left, crop top, crop w, crop h, scratch,
	 * out w, out h, RGB32 out). The frame is scaled to crop w x crop h. A crop side larger than
	 * the output is cut from the crop offset on (fill); a smaller one is placed at the offset
	 * (letterbox), leaving the rest of the output as it was.
	 */
	int w = nWidth, h = nHeight, ow = nOutWidth, oh = nOutHeight, cw = nCropWidth, chh = nCropHeight;
	int ox, oy, yy, uu, vv;
	ByteArr src, dst;

	if(w <= 0 || h <= 0 || ow <= 0 || oh <= 0 || cw <= 0 || chh <= 0 || FrameSize(nFormat, w, h) == 0)
		return -2;
	if(pSrc == NULL || pDst == NULL || (*env)->GetArrayLength(env, pSrc) < FrameSize(nFormat, w, h) || (*env)->GetArrayLength(env, pDst) < ow * oh * 4)
		return -2;
	if(!LockPair(env, pSrc, &src, pDst, &dst))
		return -2;

	for(oy = 0; oy < oh; oy++)
	{
		int cy = (chh > oh) ? oy + nCropTop : oy - nCropTop;
		if(cy < 0 || cy >= chh)
			continue;
		for(ox = 0; ox < ow; ox++)
		{
			int cx = (cw > ow) ? ox + nCropLeft : ox - nCropLeft;
			if(cx < 0 || cx >= cw)
				continue;
			if(nFormat == FMT_RGB32)
			{
				memcpy(dst.p + (oy * ow + ox) * 4, src.p + ((cy * h / chh) * w + cx * w / cw) * 4, 4);
				continue;
			}
			ReadYUV(src.p, nFormat, w, h, cx * w / cw, cy * h / chh, &yy, &uu, &vv);
			YUVtoRGBA(yy, uu, vv, dst.p + (oy * ow + ox) * 4);
		}
	}

	Unlock(env, &dst, 1);
	Unlock(env, &src, 0);
	return ow * oh * 4;
}

/* ---------- NV21 rotations (clockwise) ---------- */

/* nAngle 90 or 180: rotates a w x h NV21 frame clockwise; 90 gives an h x w frame. */
static void RotateNV21(const unsigned char *s, unsigned char *d, int w, int h, int nAngle)
{
	int x, y, cw = w / 2, ch = h / 2;
	const unsigned char *sc = s + w * h;
	unsigned char *dc = d + w * h;

	for(y = 0; y < h; y++)
	{
		for(x = 0; x < w; x++)
		{
			if(nAngle == 90)
				d[x * h + (h - 1 - y)] = s[y * w + x];
			else
				d[(h - 1 - y) * w + (w - 1 - x)] = s[y * w + x];
		}
	}
	for(y = 0; y < ch; y++)
	{
		for(x = 0; x < cw; x++)
		{
			int n = (nAngle == 90) ? (x * ch + (ch - 1 - y)) : ((ch - 1 - y) * cw + (cw - 1 - x));
			dc[n * 2] = sc[(y * cw + x) * 2];
			dc[n * 2 + 1] = sc[(y * cw + x) * 2 + 1];
		}
	}
}

static jint Rotate(JNIEnv *env, jbyteArray pSrc, int w, int h, jbyteArray pDst, jbyteArray pTemp, int nAngle)
{
	int nSize = FrameSize(FMT_NV21, w, h);
	ByteArr src, dst, tmp;

	if(w <= 0 || h <= 0 || (w & 1) || (h & 1) || pSrc == NULL || pDst == NULL)
		return -2;
	if((*env)->GetArrayLength(env, pSrc) < nSize || (*env)->GetArrayLength(env, pDst) < nSize)
		return -2;
	if(pTemp != NULL && (*env)->GetArrayLength(env, pTemp) < nSize)
		return -2;
	if(!LockPair(env, pSrc, &src, pDst, &dst))
		return -2;
	if(nAngle == 270)
	{
		/* 270 = 180 into the scratch buffer, then 90 into the output. */
		if(!Lock(env, pTemp, &tmp))
		{
			Unlock(env, &dst, 0);
			Unlock(env, &src, 0);
			return -2;
		}
		RotateNV21(src.p, tmp.p, w, h, 180);
		RotateNV21(tmp.p, dst.p, w, h, 90);
		Unlock(env, &tmp, 1);
	}
	else
	{
		RotateNV21(src.p, dst.p, w, h, nAngle);
	}
	Unlock(env, &dst, 1);
	Unlock(env, &src, 0);
	return nSize;
}

JNIEXPORT jint JNICALL Java_com_selvevo_VideoOffice_Native_RotateNV21Degree90(JNIEnv *env, jclass cls, jbyteArray pSrc, jshort nWidth, jshort nHeight, jbyteArray pDst)
{
	return Rotate(env, pSrc, nWidth, nHeight, pDst, NULL, 90);
}

JNIEXPORT jint JNICALL Java_com_selvevo_VideoOffice_Native_RotateNV21Degree180(JNIEnv *env, jclass cls, jbyteArray pSrc, jshort nWidth, jshort nHeight, jbyteArray pDst)
{
	return Rotate(env, pSrc, nWidth, nHeight, pDst, NULL, 180);
}

JNIEXPORT jint JNICALL Java_com_selvevo_VideoOffice_Native_RotateNV21Degree270(JNIEnv *env, jclass cls, jbyteArray pSrc, jshort nWidth, jshort nHeight, jbyteArray pTemp, jbyteArray pDst)
{
	/* Called as (frame, w, h, scratch, out): the caller reads the rotated frame from the fifth. */
	if(pTemp == NULL)
		return -2;
	return Rotate(env, pSrc, nWidth, nHeight, pDst, pTemp, 270);
}

/* ---------- audio encoder ---------- */

/* Returns the codec set before. */
JNIEXPORT jint JNICALL Java_com_selvevo_VideoOffice_Native_setAudioCodec(JNIEnv *env, jclass cls, jshort nCodec)
{
	jint nOld = g_nAudioCodec;
	g_nAudioCodec = nCodec;
	return nOld;
}

JNIEXPORT jint JNICALL Java_com_selvevo_VideoOffice_Native_initAudioEncoder(JNIEnv *env, jclass cls, jshort nChannels, jboolean bSilence, jint nMutePlayTimeMS)
{
	if(nChannels <= 0)
		return -2;
	g_nAudioChannels = nChannels;
	g_bAudioInit = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_selvevo_VideoOffice_Native_encodeAudioData(JNIEnv *env, jclass cls, jbyteArray pIn, jshort nInSize, jbyteArray pOut, jshortArray pOutSize)
{
	int n = nInSize & ~1;
	jshort nOut;
	ByteArr in, out;

	if(!g_bAudioInit)
		return -1;
	if(n <= 0 || pIn == NULL || pOut == NULL || (*env)->GetArrayLength(env, pIn) < n || (*env)->GetArrayLength(env, pOut) < n)
		return -2;
	if(!LockPair(env, pIn, &in, pOut, &out))
		return -2;
	memcpy(out.p, in.p, n);
	Unlock(env, &out, 1);
	Unlock(env, &in, 0);

	nOut = (jshort)n;
	if(pOutSize != NULL && (*env)->GetArrayLength(env, pOutSize) > 0)
		(*env)->SetShortArrayRegion(env, pOutSize, 0, 1, &nOut);
	return n;
}

JNIEXPORT void JNICALL Java_com_selvevo_VideoOffice_Native_closeAudioEncoder(JNIEnv *env, jclass cls)
{
	g_bAudioInit = 0;
	g_nAudioChannels = 1;
}

/* ---------- misc ---------- */

JNIEXPORT void JNICALL Java_com_selvevo_VideoOffice_Native_CrashTest(JNIEnv *env, jclass cls)
{
	jclass ex = (*env)->FindClass(env, "java/lang/RuntimeException");
	if(ex != NULL)
		(*env)->ThrowNew(env, ex, "Native crash test");
}
