package com.selvevo.VideoOffice.Common.UI;

import android.app.Dialog;
import android.content.Context;

/**
 * Declared only; the client shows no circle progress dialog.
 */
public class CircleProgressDialog extends Dialog
{
	public CircleProgressDialog(Context context)
	{
		super(context);
	}
}
