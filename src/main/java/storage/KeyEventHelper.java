package storage;

import android.view.KeyEvent;

/**
 * Tells a tap from a long press of a key. A key held for LONG_PRESS_TIME or more is a long press,
 * reported once while it is held (on its repeats) or else on release; a shorter press is a tap,
 * reported on release.
 */
public class KeyEventHelper {
	public interface KeyEventListener {
		boolean onKeyTap(int keyCode);

		boolean onKeyLongPress(int keyCode, KeyEvent event);
	}

	private static final long LONG_PRESS_TIME = 500;

	private KeyEventListener listener;
	private int downKeyCode = -1;
	private boolean longPressed = false;

	public void setListener(KeyEventListener listener) {
		this.listener = listener;
	}

	public void setKeyEventListener(KeyEventListener listener) {
		setListener(listener);
	}

	public void register(KeyEventListener listener) {
		setListener(listener);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getRepeatCount() == 0) {
			downKeyCode = keyCode;
			longPressed = false;
			return false;
		}
		if (keyCode == downKeyCode && !longPressed && isLong(event)) {
			longPressed = true;
			return listener != null && listener.onKeyLongPress(keyCode, event);
		}
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != downKeyCode) {
			return false;
		}
		downKeyCode = -1;
		if (longPressed) {
			return true;
		}
		if (listener == null) {
			return false;
		}
		return isLong(event) ? listener.onKeyLongPress(keyCode, event) : listener.onKeyTap(keyCode);
	}

	private static boolean isLong(KeyEvent event) {
		return event.getEventTime() - event.getDownTime() >= LONG_PRESS_TIME;
	}

	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		return onKeyDown(keyCode, event);
	}

	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		return onKeyUp(keyCode, event);
	}

	public boolean handleDown(int keyCode, KeyEvent event) {
		return onKeyDown(keyCode, event);
	}

	public boolean handleUp(int keyCode, KeyEvent event) {
		return onKeyUp(keyCode, event);
	}

	public boolean keyDown(int keyCode, KeyEvent event) {
		return onKeyDown(keyCode, event);
	}

	public boolean keyUp(int keyCode, KeyEvent event) {
		return onKeyUp(keyCode, event);
	}
}
