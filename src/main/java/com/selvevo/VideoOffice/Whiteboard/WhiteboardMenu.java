package com.selvevo.VideoOffice.Whiteboard;

/**
 * Declared only.
 */
public class WhiteboardMenu
{
}
