package com.selvevo.VideoOffice.UI.Dialog;

/**
 * Declared only.
 */
public class ConfInfoDialog extends DialogBase
{
}
