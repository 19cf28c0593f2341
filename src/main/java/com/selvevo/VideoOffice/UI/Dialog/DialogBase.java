package com.selvevo.VideoOffice.UI.Dialog;

import android.app.Dialog;
import android.view.View;

/**
 * Holds the popup dialog and its view of the popup classes built on it.
 */
public class DialogBase
{
	protected Dialog m_PopupDialog = null;
	protected View m_PopupWindowView = null;
}
