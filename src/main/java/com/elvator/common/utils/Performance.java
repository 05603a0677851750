package com.elvator.common.utils;

import android.view.MotionEvent;

/**
 * Timing of one touch session, from its first down event.
 */
public class Performance {
	private static final Performance instance = new Performance();

	public static Performance getInstance() {
		return instance;
	}

	public Session startSession(int type, MotionEvent event) {
		return new Session(type, event.getEventTime());
	}

	public static class Session {
		public final int type;
		public final long startTime;

		public Session(int type, long startTime) {
			this.type = type;
			this.startTime = startTime;
		}
	}
}
