package com.selvevo.VideoOffice.UI;

/**
 * Declared only.
 */
public class MediaPlayerFragment extends BaseFragment
{
}
