package com.selvevo.VideoOffice.UI.ColorPicker;

/**
 * Declared only.
 */
public class ColorPickerDialog
{
}
