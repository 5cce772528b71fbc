/*
 * ListView that always measures at its full content height, for use where an outer view does the
 * scrolling.
 */
package com.milato.hihz.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class Fixlistview extends ListView{

	public Fixlistview(Context context) {
		super(context);
	}

	public Fixlistview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Fixlistview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Fixlistview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr,defStyleRes);
	}


	/**
	 * The size is shifted right by 2 because a MeasureSpec keeps the mode in its top two bits, and
	 * a larger value would corrupt it.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Expand to full content height so the list doesn't scroll inside a parent scroll view
		heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
