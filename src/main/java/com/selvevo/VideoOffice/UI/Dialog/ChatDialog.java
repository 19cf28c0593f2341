package com.selvevo.VideoOffice.UI.Dialog;

/**
 * Declared only.
 */
public class ChatDialog extends DialogBase
{
}
