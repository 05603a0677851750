package storage;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tells a short key press (tap, reported on key up) from a long one (reported once, while held),
 * and lets a View.OnKeyListener see each key first.
 */
public class KeyEventHelper {
	public interface KeyEventListener {
		boolean onKeyTap(int keyCode);

		boolean onKeyLongPress(int keyCode, KeyEvent event);
	}

	private KeyEventListener listener;
	private View.OnKeyListener onKeyListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int downKeyCode = -1;
	private KeyEvent downEvent;
	private boolean longPressed = false;

	private final Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			if (downKeyCode != -1 && !longPressed) {
				longPressed = true;
				if (listener != null) {
					listener.onKeyLongPress(downKeyCode, downEvent);
				}
			}
		}
	};

	public void setKeyEventListener(KeyEventListener listener) {
		this.listener = listener;
	}

	public void setListener(KeyEventListener listener) {
		setKeyEventListener(listener);
	}

	public void register(KeyEventListener listener) {
		setKeyEventListener(listener);
	}

	public void setOnKeyLongPressedListener(KeyEventListener listener) {
		setKeyEventListener(listener);
	}

	public void setOnKeyListener(View.OnKeyListener onKeyListener) {
		this.onKeyListener = onKeyListener;
	}

	/**
	 * Starts the long-press timer on the first down of a key; returns whether a long press has
	 * already been reported for it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != downKeyCode || event == null || event.getRepeatCount() == 0) {
			handler.removeCallbacks(longPressRunnable);
			downKeyCode = keyCode;
			downEvent = event;
			longPressed = false;
			handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
		}
		return longPressed;
	}

	/**
	 * Reports a tap unless the key was held into a long press; returns true when the key was used
	 * (long press, or a tap the listener took).
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		handler.removeCallbacks(longPressRunnable);
		boolean wasLongPress = longPressed && keyCode == downKeyCode;
		downKeyCode = -1;
		downEvent = null;
		longPressed = false;
		if (wasLongPress) {
			return true;
		}
		return listener != null && listener.onKeyTap(keyCode);
	}

	public boolean keyDown(int keyCode, KeyEvent event) {
		return onKeyDown(keyCode, event);
	}

	public boolean keyUp(int keyCode, KeyEvent event) {
		return onKeyUp(keyCode, event);
	}

	public boolean handleDown(int keyCode, KeyEvent event) {
		return onKeyDown(keyCode, event);
	}

	public boolean handleUp(int keyCode, KeyEvent event) {
		return onKeyUp(keyCode, event);
	}

	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		return onKeyDown(keyCode, event);
	}

	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		return onKeyUp(keyCode, event);
	}

	/**
	 * The view's key listener sees the key first; true means the key is used up.
	 */
	public boolean handleKeyDown(View view, int keyCode, KeyEvent event) {
		if (onKeyListener != null && onKeyListener.onKey(view, keyCode, event)) {
			return true;
		}
		return onKeyDown(keyCode, event);
	}

	public boolean handleKeyUp(View view, int keyCode, KeyEvent event) {
		if (onKeyListener != null && onKeyListener.onKey(view, keyCode, event)) {
			handler.removeCallbacks(longPressRunnable);
			downKeyCode = -1;
			return true;
		}
		return onKeyUp(keyCode, event);
	}
}
