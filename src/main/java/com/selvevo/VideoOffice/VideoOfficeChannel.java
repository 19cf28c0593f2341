package com.selvevo.VideoOffice;

/**
 * Declared only.
 */
public class VideoOfficeChannel
{
}
