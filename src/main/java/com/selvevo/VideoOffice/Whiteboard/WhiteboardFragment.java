package com.selvevo.VideoOffice.Whiteboard;

import com.selvevo.VideoOffice.UI.BaseFragment;

/**
 * Declared only.
 */
public class WhiteboardFragment extends BaseFragment
{
}
