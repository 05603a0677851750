/*
 * EditText that shows text but is not editable by default, and whose onKeyDown and onKeyUp report
 * every key as handled without passing it to the base class.
 */
package com.elvator.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * 自定义EditText<br>
 * 
 * 不可编辑，并屏蔽所有按键事件。
 * 
 */
public class ContentTextView extends EditText {

	public ContentTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContentTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	protected boolean getDefaultEditable() {
		return false;
	}
	
}
