package com.selvevo.VideoOffice.DesktopShare;

/**
 * Declared only.
 */
public class SocketDSManager
{
}
