package com.selvevo.VideoOffice.UI.Dialog;

/**
 * Declared only.
 */
public class SettingsMenu extends DialogBase
{
}
