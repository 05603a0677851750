package com.elvator.common.utils.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.elvator.common.utils.Performance;
import com.google.common.collect.ImmutableList;

/**
 * Taps and swipes of three or four fingers, reported with the AccessibilityService gesture ids
 * (e.g. 22 three-finger tap, 29..32 three-finger swipe up/down/left/right). Only the gestures
 * named in gestureNames are reported.
 */
public class MultiFingerGestureDetector {
	public interface Callback {
		void onGestureStarted(int gesture);

		void onGestureDetected(int gesture);

		void onGestureCancelled(int gesture);
	}

	private static final String[] DIRECTIONS = { "up", "down", "left", "right" };

	private final Callback callback;
	private final ImmutableList<String> gestureNames;
	private final int touchSlop;
	private boolean detectionEnabled = false;
	private boolean multiFingerEnabled = false;
	private int maxPointers = 0;
	private float downX, downY, lastX, lastY;
	private long downTime;
	private int trackedPointerId;

	public MultiFingerGestureDetector(Context context, Callback callback, int displayId, ImmutableList<String> gestureNames) {
		this.callback = callback;
		this.gestureNames = gestureNames;
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
	}

	public void setGestureDetectionEnabled(boolean enabled) {
		detectionEnabled = enabled;
	}

	public void setMultiFingerEnabled(boolean enabled) {
		multiFingerEnabled = enabled;
	}

	public void release() {
		maxPointers = 0;
	}

	public void onMotionEvent(Performance.Session session, MotionEvent event) {
		if (!detectionEnabled || !multiFingerEnabled) {
			return;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			maxPointers = 1;
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			downTime = event.getEventTime();
			trackedPointerId = event.getPointerId(0);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			maxPointers = Math.max(maxPointers, event.getPointerCount());
			if (maxPointers == 3) {
				callback.onGestureStarted(0);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int index = event.findPointerIndex(trackedPointerId);
			if (index >= 0) {
				lastX = event.getX(index);
				lastY = event.getY(index);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (maxPointers >= 3 && maxPointers <= 4) {
				report(event.getEventTime() - downTime);
			}
			maxPointers = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (maxPointers >= 3) {
				callback.onGestureCancelled(0);
			}
			maxPointers = 0;
			break;
		default:
			break;
		}
	}

	private void report(long duration) {
		float dx = lastX - downX;
		float dy = lastY - downY;
		String name;
		int id;
		if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
			if (duration > ViewConfiguration.getLongPressTimeout()) {
				callback.onGestureCancelled(0);
				return;
			}
			name = maxPointers + "_finger_single_tap";
			id = maxPointers == 3 ? 22 : 37;
		} else {
			int direction = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1);
			name = maxPointers + "_finger_swipe_" + DIRECTIONS[direction];
			id = (maxPointers == 3 ? 29 : 33) + direction;
		}
		if (gestureNames != null && gestureNames.contains(name)) {
			callback.onGestureDetected(id);
		} else {
			callback.onGestureCancelled(id);
		}
	}
}
