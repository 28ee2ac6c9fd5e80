/*
 * Wraps a target view in a new FrameLayout that takes the target's place in its parent and holds
 * both the target and this badge, so the badge draws on top of it. The constructor does the
 * wrapping once; show() then turns the stored corner into FrameLayout gravity, sets the text size
 * and makes the badge visible. Changes to mPosition or smallFont only take effect on the next
 * show().
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small text badge drawn over a target view. The target is wrapped in a FrameLayout that takes
 * its place in the parent, and the badge sits in a corner of it. Hidden until show().
 */
public class BadgeView extends TextView
{
	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;

	public boolean smallFont = false;
	private int mPosition = POSITION_TOP_RIGHT;

	public BadgeView(Context context, View target)
	{
		super(context);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setBackgroundColor(Color.RED);
		setPadding(4, 0, 4, 0);
		setVisibility(View.GONE);
		// With no target, or a target whose parent is not a ViewGroup, the badge is attached
		// nowhere, and show() only changes its size and visibility.
		if (target != null && target.getParent() instanceof ViewGroup)
		{
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild(target);
			// The container reuses the target's index and layout params, so the parent lays it out
			// exactly where the target was.
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout container = new FrameLayout(context);
			parent.addView(container, index, lp);
			container.addView(target, new FrameLayout.LayoutParams(lp.width, lp.height));
			container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	public void setBadgePosition(int position)
	{
		mPosition = position;
	}

	public void show()
	{
		setTextSize(TypedValue.COMPLEX_UNIT_SP, smallFont ? 9 : 12);
		if (getLayoutParams() instanceof FrameLayout.LayoutParams)
		{
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			// Example: POSITION_BOTTOM_LEFT gives BOTTOM|LEFT, and any value outside the four
			// constants falls through to TOP|RIGHT.
			int vertical = (mPosition == POSITION_BOTTOM_LEFT || mPosition == POSITION_BOTTOM_RIGHT) ? Gravity.BOTTOM : Gravity.TOP;
			int horizontal = (mPosition == POSITION_TOP_LEFT || mPosition == POSITION_BOTTOM_LEFT) ? Gravity.LEFT : Gravity.RIGHT;
			lp.gravity = vertical | horizontal;
			setLayoutParams(lp);
		}
		setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		setVisibility(View.GONE);
	}
}
