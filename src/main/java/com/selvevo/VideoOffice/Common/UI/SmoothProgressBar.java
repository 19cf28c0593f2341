/*
 * Creates a ProgressBar that defaults to the platform's horizontal style; the shorter constructors
 * chain to the three-argument one, and progressiveStart and progressiveStop only switch the bar's
 * indeterminate mode on and off.
 */
package com.selvevo.VideoOffice.Common.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar whose indeterminate animation runs between progressiveStart and
 * progressiveStop.
 */
public class SmoothProgressBar extends ProgressBar
{
	public SmoothProgressBar(Context context)
	{
		this(context, null);
	}

	public SmoothProgressBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public SmoothProgressBar(Context context, AttributeSet attrs, int nDefStyle)
	{
		super(context, attrs, nDefStyle);
	}

	public void progressiveStart()
	{
		setIndeterminate(true);
	}

	public void progressiveStop()
	{
		setIndeterminate(false);
	}
}
