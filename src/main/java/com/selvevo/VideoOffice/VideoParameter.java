/*
 * Holds the video quality setting, initialized from Define.CAPTURE_QUALITY.
 */
package com.selvevo.VideoOffice;

/**
 * Configured video parameters.
 */
public class VideoParameter
{
	public static int g_nVideoQuality = Define.CAPTURE_QUALITY;
}
