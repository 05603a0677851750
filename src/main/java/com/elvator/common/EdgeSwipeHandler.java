/*
 * Detects a horizontal swipe that starts in a narrow band at the left or right screen edge. On
 * completion it starts an app service with a go-back shortcut command. ACTION_DOWN reads the band
 * width and trigger distance from settings and decides whether a swipe begins. ACTION_MOVE
 * vibrates each time the distance from the starting edge crosses the trigger distance. ACTION_UP
 * fires the command if the final distance is past it. Distances are measured inward from whichever
 * edge the touch started at.
 */
package com.elvator.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.MotionEvent;

import app.gesture.TouchGestureHandler;

public class EdgeSwipeHandler {
	private final int screenWidth;
	private final Context context;

	public EdgeSwipeHandler(Context context) {
		int screenWidth = SpeechManager.getInstance().getRate();
		// Uses the value from SpeechManager.getRate() when it is nonzero; otherwise it uses the
		// display width in pixels.
		this.screenWidth = screenWidth == 0 ? context.getResources().getDisplayMetrics().widthPixels : screenWidth;
		this.context = context;
	}

	private int edgeWidth;
	
	private int dipToPx(Context context, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());  
	}
	
	/**
	 * Returns false whenever gesture interaction is disabled; otherwise each edge counts only
	 * while its own setting is on.
	 */
	private boolean isInEdge(float x) {
		if (!TouchGestureHandler.isGesturesInteractionEnabled())
			return false;
		
		return x <= edgeWidth && SpeechManager.getInstance().getBooleanSetting("EdgeSwipeFromLeft", true)
				|| x >= screenWidth - edgeWidth && SpeechManager.getInstance().getBooleanSetting("EdgeSwipeFromRight", true);
	}

	private float startX;
	private float lastX = -1;

	private boolean swiping = false;
	
	private int swipeDistance;

	/**
	 * The return value is true for the whole gesture once a DOWN starts in an edge band, so the
	 * caller can treat those events as consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Thresholds are re-read on every DOWN, so changed settings apply from the next
			// gesture. For example, at density 2 the defaults give a 32 px band and 32 + 80 = 112
			// px for swipeDistance.
			edgeWidth = dipToPx(context, SpeechManager.getInstance().getIntSetting("EdgeSwipeFromLRTriggerWidth", 16));
			swipeDistance = edgeWidth + dipToPx(context, SpeechManager.getInstance().getIntSetting("EdgeSwipeFromLRTriggerDistance", 40));  
			startX = event.getRawX();
			// Distance from the starting edge: raw x for a left start, screenWidth minus x
			// otherwise.
			lastX = startX < edgeWidth ? startX : screenWidth - startX;
			
			swiping = isInEdge(startX);
			break;

		case MotionEvent.ACTION_MOVE:
			if (swiping) {
				float swipeDistance = event.getRawX();
				float swipeCurrDistance = startX < edgeWidth ? swipeDistance : screenWidth - swipeDistance;
				// Fires on a crossing in either direction, so moving back inside the threshold
				// vibrates again.
				if ((lastX > this.swipeDistance && swipeCurrDistance <= this.swipeDistance
						|| lastX <= this.swipeDistance && swipeCurrDistance > this.swipeDistance)) {
					if (SpeechManager.getInstance().getBooleanSetting("EdgeSwipeFromLeftRightVibration", true))
						DeviceInfo2.vibrate(context);
				}
				lastX = swipeCurrDistance;
			}
			break;

		case MotionEvent.ACTION_UP:
			// Distance is measured from the starting edge, as for the vibration.
			if (swiping && (startX < edgeWidth ? event.getRawX() : screenWidth - event.getRawX()) > swipeDistance) {
				// execute the gesture
				Intent intent = new Intent();  
				// swiping is not cleared here; the next DOWN resets it.
				intent.setComponent(new ComponentName("com.elvator.phoneapp", "com.elvator.phoneapp.SpeakServiceForApp"));
				intent.putExtra("ExtraCommand", "VoiceShortCut");
				intent.putExtra("stFuntion", "GO_BACK");
				context.startService(intent);
			}
			break;
		}
		
		return swiping;
	}
}
