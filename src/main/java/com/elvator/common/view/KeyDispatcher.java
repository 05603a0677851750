package com.elvator.common.view;

import android.view.KeyEvent;
import android.view.View;

import storage.KeyEventHelper;

/**
 * KeyEventHelper as a list view uses it: a key listener first, then long presses.
 */
public class KeyDispatcher extends KeyEventHelper {
	public interface KeyLongPressListener {
		boolean onKeyLongPress(int keyCode, KeyEvent event);
	}

	public void setKeyLongPressListener(final KeyLongPressListener listener) {
		setKeyEventListener(new KeyEventListener() {
			@Override
			public boolean onKeyTap(int keyCode) {
				return false;
			}

			@Override
			public boolean onKeyLongPress(int keyCode, KeyEvent event) {
				return listener != null && listener.onKeyLongPress(keyCode, event);
			}
		});
	}

	public boolean dispatchKeyDown(View view, int keyCode, KeyEvent event) {
		return handleKeyDown(view, keyCode, event);
	}

	public boolean dispatchKeyUp(View view, int keyCode, KeyEvent event) {
		return handleKeyUp(view, keyCode, event);
	}
}
