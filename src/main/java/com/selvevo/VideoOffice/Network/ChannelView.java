/*
 * A plain View subclass that offers only the Context constructor.
 */
package com.selvevo.VideoOffice.Network;

import android.content.Context;
import android.view.View;

/**
 * Declared only.
 */
public class ChannelView extends View
{
	public ChannelView(Context context)
	{
		super(context);
	}
}
