package com.selvevo.VideoOffice.UI;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Draws the last microphone samples as a wave across the video surface.
 */
public class OscilliscopeHelper
{
	private short[]	m_Samples = new short[0];
	private int		m_nCount = 0;
	private int		m_nSurfaceWidth = 0;
	private int		m_nSurfaceHeight = 0;
	private Paint	m_Paint = new Paint();
	private Path	m_Path = new Path();

	public OscilliscopeHelper()
	{
		m_Paint.setStyle(Paint.Style.STROKE);
		m_Paint.setStrokeWidth(2.0f);
		m_Paint.setAntiAlias(true);
	}

	/**
	 * Keeps a copy of the first nCount samples and the colour to draw them in.
	 */
	public void setData(short[] pSamples, int nCount, int nColor)
	{
		if (pSamples == null)
			return;
		nCount = Math.min(nCount, pSamples.length);
		synchronized (this)
		{
			if (m_Samples.length < nCount)
				m_Samples = new short[nCount];
			System.arraycopy(pSamples, 0, m_Samples, 0, nCount);
			m_nCount = nCount;
			m_Paint.setColor(nColor);
		}
	}

	/**
	 * The surface the wave is drawn on; the encoding size is not needed for the wave.
	 */
	public void surfaceChanged(short nSurfaceWidth, short nSurfaceHeight, int nEncodingWidth, int nEncodingHeight)
	{
		synchronized (this)
		{
			m_nSurfaceWidth = nSurfaceWidth;
			m_nSurfaceHeight = nSurfaceHeight;
		}
	}

	public void draw(Canvas canvas)
	{
		synchronized (this)
		{
			int nWidth = (m_nSurfaceWidth > 0) ? m_nSurfaceWidth : canvas.getWidth();
			int nHeight = (m_nSurfaceHeight > 0) ? m_nSurfaceHeight : canvas.getHeight();
			if (m_nCount < 2 || nWidth <= 0 || nHeight <= 0)
				return;

			float fMid = nHeight / 2.0f;
			float fScale = (nHeight / 4.0f) / 32768.0f;
			float fStep = (float)nWidth / (m_nCount - 1);
			m_Path.reset();
			m_Path.moveTo(0, fMid - m_Samples[0] * fScale);
			for (int i = 1; i < m_nCount; i++)
				m_Path.lineTo(i * fStep, fMid - m_Samples[i] * fScale);
			canvas.drawPath(m_Path, m_Paint);
		}
	}
}
