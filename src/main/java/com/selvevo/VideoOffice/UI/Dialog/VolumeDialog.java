package com.selvevo.VideoOffice.UI.Dialog;

/**
 * Declared only.
 */
public class VolumeDialog extends DialogBase
{
}
