package com.selvevo.VideoOffice.UI.Dialog;

/**
 * Declared only.
 */
public class PhoneCallDialog extends DialogBase
{
}
