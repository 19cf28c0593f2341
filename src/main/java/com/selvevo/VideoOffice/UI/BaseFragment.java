package com.selvevo.VideoOffice.UI;

import android.app.Fragment;

/**
 * Declared only.
 */
public class BaseFragment extends Fragment
{
}
