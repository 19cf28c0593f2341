package com.selvevo.VideoOffice.Whiteboard;

/**
 * Whiteboard-wide switches.
 */
public class WBGlobal
{
	/**
	 * Debug logging of the whiteboard; the debug panel's FPS switch sets it.
	 */
	public static boolean g_bDebug = false;
}
