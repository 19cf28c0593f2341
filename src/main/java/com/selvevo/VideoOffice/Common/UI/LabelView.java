package com.selvevo.VideoOffice.Common.UI;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A text ribbon laid diagonally over a corner of a target view.
 */
public class LabelView extends TextView
{
	public enum Gravity
	{
		LEFT_TOP
	}

	private int m_nDistance = 0;
	private Gravity m_Gravity = Gravity.LEFT_TOP;

	public LabelView(Context context)
	{
		this(context, null);
	}

	public LabelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setGravity(android.view.Gravity.CENTER);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Puts the ribbon over the target: into the target itself when it is a FrameLayout, else into
	 * a FrameLayout that takes the target's place in its parent.
	 */
	public void setTargetView(View target, int nDistanceDp, Gravity gravity)
	{
		m_nDistance = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nDistanceDp, getResources().getDisplayMetrics());
		m_Gravity = gravity;

		if (getParent() != null)
			((ViewGroup)getParent()).removeView(this);

		FrameLayout pContainer;
		if (target instanceof FrameLayout)
		{
			pContainer = (FrameLayout)target;
		}
		else
		{
			ViewGroup pParent = (ViewGroup)target.getParent();
			if (pParent == null)
				return;

			int nIndex = pParent.indexOfChild(target);
			ViewGroup.LayoutParams pParams = target.getLayoutParams();
			pParent.removeView(target);

			pContainer = new FrameLayout(getContext());
			pContainer.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			pParent.addView(pContainer, nIndex, pParams);
		}

		pContainer.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.Gravity.LEFT | android.view.Gravity.TOP));

		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				PlaceRibbon();
			}
		});
		setVisibility(View.VISIBLE);
	}

	/**
	 * Turns the ribbon by 45 degrees with its centre m_nDistance from both edges of the corner.
	 */
	private void PlaceRibbon()
	{
		int nWidth = getMeasuredWidth();
		int nHeight = getMeasuredHeight();

		if (m_Gravity == Gravity.LEFT_TOP)
		{
			setRotation(-45);
			setTranslationX(m_nDistance - nWidth / 2.0f);
			setTranslationY(m_nDistance - nHeight / 2.0f);
		}
	}
}
