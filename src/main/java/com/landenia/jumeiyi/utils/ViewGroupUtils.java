/*
 * A flow layout: onMeasure and onLayout walk the visible children with the same wrapping rule, so
 * each child is placed where it was counted. A child starts a new row when it is not first in its
 * row and would pass the content width. Children and rows are separated by an 8 dp gap.
 */
package com.landenia.jumeiyi.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** Lays its children out left to right in rows, starting a new row where the next child no longer fits. */
public class ViewGroupUtils extends ViewGroup
{
	private final int gap;

	public ViewGroupUtils(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// 8 dp converted to pixels, for example 16 on a density-2 screen.
		gap = (int) (8 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, rowHeight = 0, widest = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			// Children may be up to the content width and any height.
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// x > 0 keeps a child wider than the row on a row of its own instead of wrapping
			// before it. With width 300 and gap 16, children of 120 and 120 bring x to 272; a
			// third child of 100 would end at 372, so it starts row two.
			if (x > 0 && x + child.getMeasuredWidth() > width)
			{
				x = 0;
				y += rowHeight + gap;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth() + gap;
			// Subtracting gap drops the trailing gap, so widest is the true row width.
			widest = Math.max(widest, x - gap);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		// The last row's height is added because y counts only rows that have been closed.
		setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The final width given by the parent is used, so wrapping can differ from measurement if
		// the parent gave a different size.
		int width = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			if (x > 0 && x + child.getMeasuredWidth() > width)
			{
				x = 0;
				y += rowHeight + gap;
				rowHeight = 0;
			}
			child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + child.getMeasuredWidth(),
					getPaddingTop() + y + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + gap;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
	}
}
