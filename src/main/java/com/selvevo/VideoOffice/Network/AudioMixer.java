package com.selvevo.VideoOffice.Network;

/**
 * Declared only.
 */
public class AudioMixer
{
}
