/*
 * A vertical index bar. onDraw splits the height into 27 equal cells, one each for A–Z and #, and
 * onTouchEvent maps a touch's y position back to one of those cells. choose remembers the cell
 * last reported, so the listener hears each new cell once. choose is reset on lift or cancel, so
 * touching the same letter again reports it again.
 */
package com.landenia.jumeiyi.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 字母索引条：竖排画出 A~Z 和 #，手指按下或滑动时报告手指下的字母
 */
public class ListViewSide extends View
{
	public interface OnTouchingLetterChangedListener
	{
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchingLetterChangedListener listener;
	private int choose = -1;

	public ListViewSide(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Text size is 80% of the cell or of the width, whichever is smaller, so letters fit both
		// ways.
		float cell = (float) getHeight() / LETTERS.length;
		paint.setTextSize(Math.min(cell, getWidth()) * 0.8f);
		for (int i = 0; i < LETTERS.length; i++)
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 1) - cell * 0.2f, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			choose = -1;
			return true;
		}
		// With a height of 540 pixels each cell is 20 pixels, so y = 250 gives 250 / 540 * 27 =
		// 12.5, which truncates to 12, the letter M.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		// Indexes past 26 or below 0, from touches far outside the view, are ignored.
		if (index != choose && index >= 0 && index < LETTERS.length)
		{
			choose = index;
			if (listener != null)
				listener.onTouchingLetterChanged(LETTERS[index]);
		}
		return true;
	}
}
