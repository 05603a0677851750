/*
 * A LinearLayout that claims every touch event for itself, so none reaches its child views.
 */
package com.elvator.financial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MainLayout extends LinearLayout{
	public MainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}
}
