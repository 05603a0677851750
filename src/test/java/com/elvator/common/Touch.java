package com.elvator.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * One-finger touches as a user makes them, sent through the activity's window.
 */
public final class Touch {
    private Touch() {
    }

    /**
     * A straight stroke from (x1,y1) to (x2,y2) over the given time: fast for a swipe, slow for a
     * drag.
     */
    public static void stroke(Activity activity, float x1, float y1, float x2, float y2, long millis) {
        long down = SystemClock.uptimeMillis();
        send(activity, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        int steps = (int) Math.max(2, millis / 10);
        for (int i = 1; i <= steps; i++) {
            float f = i / (float) steps;
            send(activity, MotionEvent.obtain(down, down + millis * i / steps, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * f, y1 + (y2 - y1) * f, 0));
        }
        send(activity, MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis + 500));
    }

    public static void swipeRight(Activity activity) {
        stroke(activity, 40, 200, 280, 205, 120);
    }

    public static void swipeLeft(Activity activity) {
        stroke(activity, 280, 200, 40, 205, 120);
    }

    private static void send(Activity activity, MotionEvent event) {
        activity.dispatchTouchEvent(event);
        event.recycle();
    }
}
