/*
 * Turns stylus or mouse hover events into copies that look like touch events. Hover enter, move
 * and exit become down, move and up. The copy is given the mouse source and a down time, set
 * through reflectively found MotionEvent methods. lastHoverTime is shared static state: enter
 * records the time, later moves reuse it, and exit resets it to zero.
 */
package com.elvator.common;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.lang.reflect.Method;

public class HoverEventHelper {
	private static final Class<?> motionEventClass = MotionEvent.class;
	/**
	 * The methods are looked up once, when the class loads, through BookManager.findMethod.
	 */
	private static final Method getSourceMethod = BookManager.findMethod(motionEventClass, "getSource");
	private static final Method setSourceMethod = BookManager.findMethod(motionEventClass, "setSource", int.class);
	private static final Method setDownTimeMethod = BookManager.findMethod(motionEventClass, "setDownTime", long.class);

	/**
	 * Static and unsynchronised, so one hover sequence at a time is tracked across all callers.
	 */
	private static long lastHoverTime = 0;
	
	public static MotionEvent convertHoverToTouch(MotionEvent event) {
		// The input event is left unchanged; all changes go to this copy.
		MotionEvent newEvent = MotionEvent.obtain(event);
		long downTime = lastHoverTime;

		switch (newEvent.getAction()) {
		default:
			// Non-hover actions keep the down time they already carry.
			downTime = newEvent.getDownTime();
			break;
			
		case MotionEvent.ACTION_HOVER_ENTER:
			newEvent.setAction(MotionEvent.ACTION_DOWN);
			lastHoverTime = downTime = SystemClock.uptimeMillis();
			break;
		case MotionEvent.ACTION_HOVER_MOVE:
			newEvent.setAction(MotionEvent.ACTION_MOVE);
			// The down time stays the value saved at enter, so a move takes the down time of its
			// sequence.
			break;
		case MotionEvent.ACTION_HOVER_EXIT:
			newEvent.setAction(MotionEvent.ACTION_UP);
			lastHoverTime = 0;
			break;
		}

        // Applied to every action, including non-hover ones passed through unchanged.
        setSource(newEvent, InputDevice.SOURCE_MOUSE);
        setDownTime(newEvent, downTime);
        
		return newEvent;
	}

	public static void setDownTime(MotionEvent motionEvent, long downTime) {
		BookManager.invokeMethod(motionEvent, null, setDownTimeMethod, downTime);
	}

	public static void setSource(MotionEvent motionEvent, int source) {
		BookManager.invokeMethod(motionEvent, null, setSourceMethod, source);
	}
}
