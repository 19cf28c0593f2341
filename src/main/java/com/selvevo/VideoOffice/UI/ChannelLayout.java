package com.selvevo.VideoOffice.UI;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.MediaEngine.CameraCapture;
import com.selvevo.VideoOffice.StartupParam;

/**
 * One participant's tile in the conference area: the name and right over the video, and a volume
 * view (m_VolumeCtrl) whose colour keeps rotating.
 */
public class ChannelLayout extends FrameLayout
{
	public ChannelInfo	m_ChannelInfo;
	public VolumeCtrl	m_VolumeCtrl;
	private TextView	m_NameText;

	public ChannelLayout(Context context, ChannelInfo pInfo)
	{
		super(context);
		m_ChannelInfo = pInfo;
		setBackgroundColor(Color.DKGRAY);

		m_NameText = new TextView(context);
		m_NameText.setTextColor(Color.WHITE);
		m_NameText.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
		addView(m_NameText, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));

		m_VolumeCtrl = new VolumeCtrl(context);
		addView(m_VolumeCtrl, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 8, Gravity.BOTTOM));

		UpdateText();
	}

	public void SetChannelInfo(ChannelInfo pInfo)
	{
		m_ChannelInfo = pInfo;
		UpdateText();
	}

	/**
	 * Puts the camera capture (made on first use) under the texts of this tile, our own at position
	 * nIndex: its video index and the audio index follow that position. An observer sends no video.
	 */
	public void AttachCamera(int nIndex)
	{
		if (StartupParam.m_bObserverMode)
			return;
		CameraCapture pCapture = Global.g_pCameraCapture;
		if (pCapture == null)
			pCapture = new CameraCapture(getContext());
		if (pCapture.getParent() != this)
		{
			if (pCapture.getParent() != null)
				((ViewGroup)pCapture.getParent()).removeView(pCapture);
			addView(pCapture, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		pCapture.m_ChannelLayout = this;
		pCapture.SetVideoIndex((short)nIndex);
		Global.g_nMyAudioIndex = (short)nIndex;
		if (Global.g_pAudioInput != null)
			Global.g_pAudioInput.m_nAudioIndex = (short)nIndex;
	}

	/**
	 * Name and right in the current display language.
	 */
	public void UpdateText()
	{
		m_NameText.setText(m_ChannelInfo.m_strName + " (" + m_ChannelInfo.GetRightText() + ")");
	}

	/**
	 * The tile's volume view, whose colour rotates through the hues over time.
	 */
	public static class VolumeCtrl extends View
	{
		public VolumeCtrl(Context context)
		{
			super(context);
		}

		public int GetRotateColor()
		{
			float fHue = (float)((System.currentTimeMillis() / 20) % 360);
			return Color.HSVToColor(255, new float[] { fHue, 0.8f, 1.0f });
		}
	}
}
