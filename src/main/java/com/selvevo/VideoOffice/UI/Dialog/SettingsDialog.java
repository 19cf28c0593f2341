package com.selvevo.VideoOffice.UI.Dialog;

/**
 * Declared only.
 */
public class SettingsDialog extends DialogBase
{
}
