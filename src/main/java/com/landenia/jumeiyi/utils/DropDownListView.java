/*
 * A ListView whose single built-in header text works as a pull-to-refresh trigger. The header
 * stays collapsed until setDropDownStyle(true) lifts its height limit. After that, a press and
 * release made while the top of the list shows, moving down further than the header's height,
 * switches the header to the refreshing text and calls the listener. The owner then calls
 * onDropDownComplete, with or without an update time, to bring back the prompt.
 */
package com.landenia.jumeiyi.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新列表：自带一个列表头（只此一个），下拉样式打开时，在列表顶部向下拉过列表头的高度就通知监听者刷新
 */
public class DropDownListView extends ListView
{
	public interface OnDropDownListener
	{
		void onDropDown();
	}

	private final TextView header;
	private boolean dropDownStyle;
	private OnDropDownListener listener;
	private CharSequence updatedAt;
	private float downY;

	public DropDownListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		// Max height 0 keeps the header in the list but invisible; isSelectable false in
		// addHeaderView stops taps on it.
		header.setMaxHeight(0);
		addHeaderView(header, null, false);
	}

	public void setDropDownStyle(boolean dropDownStyle)
	{
		this.dropDownStyle = dropDownStyle;
		// Turning the style off collapses the header again, and the prompt text is reset in both
		// cases.
		header.setMaxHeight(dropDownStyle ? Integer.MAX_VALUE : 0);
		onDropDownComplete();
	}

	/** 没有底部加载（没有谁设置），这里无事可做 */
	public void setAutoLoadOnBottom(boolean autoLoadOnBottom)
	{
	}

	public void setOnDropDownListener(OnDropDownListener listener)
	{
		this.listener = listener;
	}

	public void onDropDownComplete(CharSequence updatedAt)
	{
		this.updatedAt = updatedAt;
		onDropDownComplete();
	}

	public void onDropDownComplete()
	{
		// The last time passed in is kept and shown under the prompt on every later reset.
		header.setText(updatedAt == null ? "下拉刷新" : "下拉刷新\n" + updatedAt);
	}

	/** 没有底部加载，这里无事可做 */
	public void onBottomComplete()
	{
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (dropDownStyle && listener != null)
		{
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
				downY = ev.getY();
			else if (ev.getAction() == MotionEvent.ACTION_UP && getFirstVisiblePosition() == 0
					&& ev.getY() - downY > header.getHeight())
			{
				header.setText("正在刷新…");
				listener.onDropDown();
			}
		}
		return super.onTouchEvent(ev);
	}
}
