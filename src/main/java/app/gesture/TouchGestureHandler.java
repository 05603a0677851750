/*
 * Turns raw touches on one view into numeric gesture ids and delivers them. onTouch lets an
 * optional edge-swipe interceptor and the multi-finger detector see each event first; while that
 * detector exists, a touch that reaches three fingers stops there. Other events go through
 * handleTouch, which sends one-finger streams to GestureDetector2, whose callbacks below map taps,
 * presses, scrolls and flings to ids. Two-finger streams go to a recorder whose path is matched
 * against a gesture library. Every id ends in dispatchGesture, and mTouchState, mLongClickStage
 * and the shared recorder and tracker tie these paths together.
 */
package app.gesture;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.elvator.common.EdgeSwipeHandler;
import com.elvator.common.R;
import com.elvator.common.SimpleMode;
import com.elvator.common.SpeechManager;
import com.elvator.common.gesture.Gesture;
import com.elvator.common.gesture.Prediction;
import com.elvator.common.utils.Performance;
import com.elvator.common.utils.gestures.MultiFingerGestureDetector;
import com.google.common.collect.ImmutableList;
import ipc.callback.SpeakService;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class TouchGestureHandler implements View.OnTouchListener, GestureDetector2.GestureListener, GestureDetector2.DoubleTapListener {
	private GestureFallback mGestureFallback;
	private app.gesture.GestureDetector2 mGestureDetector;
	private app.gesture.GestureBuilder mGestureBuilder;
	private SparseArray<GestureAction> mActions;
	private View mView;
	private final Context mContext;
	private app.gesture.GestureLibraryBase mGestureLibrary;
	private MotionTracker mTracker;
	private long mGestureDetectionTime = -1;
	/**
	 * Last id reported by the multi-finger detector since the most recent down, or -1; any other
	 * value suppresses onContextClick.
	 */
	private long id = -1L;
	private boolean mGesturesInteractionEnabled = false;
	private boolean multi_finger_gesture_enable = false;
	/**
	 * Number of fingers the current gesture is tracked with: 0 between gestures, 1 on the
	 * single-finger path, 2 on the two-finger path. It follows the pointer count, with a short
	 * grace period when one of two fingers lifts.
	 */
	private int mTouchState = 0;
	private int mPointerCount = 0;
	private int mMaxPointerCount = 0;
	private long mLastTouchDown = 0L;
	private long mLastTouchUp = 0L;
	private boolean m_longClickTimeoutEnabled = true;
	private boolean mPendingShowPress = false;
	private boolean mLongPressed = false;
	/**
	 * 0 until the first move, 1 once the delayed drag is armed, 2 once a scroll or a finger change
	 * means the armed drag must not fire.
	 */
	private int mLongClickStage = 0;
	/**
	 * Set when a two-finger gesture ends; single-finger events within 100 ms after it are kept
	 * from the tap detector.
	 */
	private long mMouseDownTime = 0L;
	private Performance.Session performance;
	private MultiFingerGestureDetector mAdvGestureDetector;
	private boolean mEnabled = true;
	private boolean mSwipeEnabled = true;
	private boolean mTouchListenerEnabled = false;
	private boolean mDetecting = false;
	private boolean mWindowSuspended = false;
	private MotionEvent mLastNotifiedEvent;

	/**
	 * Ids 1 to 16 are first offered to the remote speech service, which swallows the id if it
	 * reports being available at it; a failing query is ignored and dispatch goes on. An id with a
	 * registered action, after the remapping in resolveActionId, runs that action with the
	 * tracker's current sample. Otherwise only ids 1 to 16 go further, to the fallback and then to
	 * the service; any other id without an action is dropped.
	 */
	protected void dispatchGesture(int event, MotionEvent motionEvent) {
		if (event >= 1 && event <= 16)
		{
			try {
				SpeakService service = SpeechManager.getInstance().getRemoteService();
				if ((service != null) && service.isAvailableAt(event)) {
					return;
				}
			}
			catch(Exception e) {
				
			}
		}
		try {
			GestureAction action = resolveActionId(event);
			if (action != null) {
				action.onTouchActionPerformed(motionEvent, mTracker.getSample());
			} else if (event >= 1 && event <= 16) {
				if (mGestureFallback != null && mGestureFallback.onFallbackGesture(event)) {
					return;
				}

				Context context = mView.getContext();
				if ((event == 14) && (context instanceof Activity)) {
					// Id 14 from an Activity is throttled to once per 1500 ms: presses at 0 and
					// 1200 ms post only once, one at 1600 ms posts again. The status bar is forced
					// visible at 100 ms, before the command itself goes out at 300 ms.
					if (Math.abs(System.currentTimeMillis() - mLastGlobalActionTime) > 1500) {
						mLastGlobalActionTime = System.currentTimeMillis();
						mHandler.postDelayed(showStatusBarRunnable, 100);
						mHandler.postDelayed(globalGestureRunnable, 300);
					}
				}
				else
					sendGestureCommand(context, event);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sends 24 only to close a 22 that was reported and is still open; clearing the flag makes a
	 * second call do nothing.
	 */
	private void finishShowPress(MotionEvent event) {
		if (mPendingShowPress) {
			dispatchGesture(24, event);
		}
		mPendingShowPress = false;
	}

	/**
	 * Hover enter, exit and move reach onTouch through the hover listener and are dropped here, so
	 * they never reach handleTouch; every other event passes unchanged once its pointer count is
	 * recorded.
	 */
	private MotionEvent filterTouchEvent(View view, MotionEvent event)
	{
		int action = event.getAction();
		switch (action)
		{
			case MotionEvent.ACTION_HOVER_ENTER:
			case MotionEvent.ACTION_HOVER_EXIT:
			case MotionEvent.ACTION_HOVER_MOVE:
				return null;
		}
		SpeechManager.getInstance().isTouchExplorationActiveWith(view.getContext());
		mPointerCount = event.getPointerCount();
		return event;
	}

	private boolean handleTouch(View view, MotionEvent event)
	{
		long now = System.currentTimeMillis();

		// The pointer-up event still counts the lifting finger, so mPointerCount is 2 here; the
		// recorded time lets the next one-finger event count as the tail of the same two-finger
		// gesture.
		if ((event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) && (mTouchState == 2)) {
			mLastTouchUp = now;
		}

		// A new down after a long press starts clean: the delayed drag is cancelled, an open
		// show-press is closed, and the recorder and tracker are cleared.
		if ((mLongPressed) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
			mLongClickStage = 0;
			mHandler.removeCallbacks(delayedTouchRunnable);
			finishShowPress(event);
			mTouchState = 0;
			mGestureBuilder.reset();
			mTracker.reset();

		}

		// The pointer count changed. A single-finger gesture hands its detector this event one
		// last time, and stage 2 stops the armed delayed drag.
		if (mTouchState != mPointerCount) {
			if (mTouchState == 1) {
				finishShowPress(event);
				mGestureDetector.onTouchEvent(event);
				mLongClickStage = 2;
			}

			// Example: one of two fingers lifts at 1000 ms and the next event, with one pointer,
			// comes at 1060 ms. Because 60 is not over 100, the state stays 2 and recording goes
			// on. At 1150 ms, or for any other change, the gesture restarts with the new count and
			// a fresh start time.
			if ((mTouchState != 2) || (mPointerCount != 1) || (now - mLastTouchUp > 100)) {
				mLongPressed = false;

				mLastTouchUp = 0L;
				mTouchState = mPointerCount;
				mLastTouchDown = System.currentTimeMillis();

				mGestureBuilder.reset();
				mTracker.reset();
			}
		}

		mTracker.update(event);
		if (mTouchState == 1)
		{
			// mMouseDownTime is set when a two-finger gesture ends, so for 100 ms after that,
			// single-finger events do not reach the tap detector.
			if (Math.abs(now - mMouseDownTime) > 100)
				mGestureDetector.onTouchEvent(event);
		}
		else if (mTouchState == 2)
		{
			handleMultiTouch(event);
		}
		handleMovement(event);
		// After reset the tracker still holds the final sample, which the action for 27 receives.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mLongClickStage = 0;
			mHandler.removeCallbacks(delayedTouchRunnable);
			finishShowPress(event);
			mTouchState = 0;
			mGestureBuilder.reset();
			mTracker.reset();
			dispatchGesture(27, event);
		}
		return true;
	}

    /**
     * Records the event into the gesture path only within 450 ms of the gesture's start while the
     * timeout is enabled. With a start at 0, an event at 400 ms is added and returns true; one at
     * 500 ms returns false and discards any recording. With the timeout disabled, every event is
     * recorded.
     */
    private boolean handleHoldEvent(MotionEvent event)
    {
      long now = System.currentTimeMillis();
      if ((m_longClickTimeoutEnabled) && (now - mLastTouchDown > 450L))
      {
        if (mGestureBuilder.isRecording()) {
          mTracker.reset();
          mGestureBuilder.reset();
        }
        return false;
      }
      mGestureBuilder.addEvent(event);
      return true;
    }

	private GestureAction resolveActionId(int gesture)
	{
		// In a non-zero simple mode, back, backward and forward gestures become 3, 1 and 2. Other
		// ids shift: -9 to 3, -8 to 4, 3 to 1 and 4 to 2, while -10 and -11 fall back to -8 and -9
		// only when no action is registered for them. Each id is remapped at most once, so -10
		// becomes -8, not 4.
		if (mEnabled && SimpleMode.getInstance().getMode() != 0) {
			if (SimpleMode.getInstance().isBackGesture(gesture)) {
				gesture = 3;
			} else if (SimpleMode.getInstance().isBackwardGesture(gesture)) {
				gesture = 1;
			} else if (SimpleMode.getInstance().isForwardGesture(gesture)) {
				gesture = 2;
			} else if ((gesture == -10) && (mActions.get(gesture) == null)) {
				gesture = -8;
			} else {
				if (gesture == -9)
					gesture = 3;
				else if (gesture == -8)
					gesture = 4;
				else if ((gesture == -11) && (mActions.get(gesture) == null))
					gesture = -9;
				else if (gesture == 2)
					;
				else if (gesture == 3)
					gesture = 1;
				else if (gesture == 4)
					gesture = 2;
			}
		}
		// Null when no action is registered for the resulting id.
		return mActions.get(gesture);
	}

	/**
	 * Each two-finger event first goes to the detector's pointer handling. While both fingers are
	 * down, an event inside the hold window is recorded; once the window has passed, each event is
	 * reported as 26, whether or not swipes are enabled.
	 */
	private boolean handleMultiTouch(MotionEvent event) {
		mGestureDetector.onPointerEvent(event);
		boolean recorded = true;
		if (mPointerCount == 2) {
             recorded = handleHoldEvent(event);
             // A recorded two-finger move is reported as 26 as well, so a drag follows the fingers.
             if(recorded)
			 {
			    if(mSwipeEnabled)
			    {
					dispatchGesture(26, event);
			    }
			 }
		}

		if (!(mPointerCount == 2 && !recorded)) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mMouseDownTime = System.currentTimeMillis();

				// At the final up the recorded path is matched. A library name of "20" with a
				// score above 3 is sent as 8, unless the detector still awaits a tap confirmation.
				int gestureId = detectGestureId();
				if (gestureId != -1
						&& !mGestureDetector
						.hasPendingTapConfirm())
					dispatchGesture(gestureId - 12, event);
			}
		}else {
			dispatchGesture(26, event);
		}
		return true;
	}

	/**
	 * Fires 450 ms after the first single-finger move when long press is off. It reports 25 only
	 * if no scroll, finger change or final up has moved the stage away from 1.
	 */
	private Runnable delayedTouchRunnable = new Runnable() {
		@Override
		public void run() {
			if ((mLongClickStage == 1) && (mLastNotifiedEvent != null)) {
				dispatchGesture(25, mLastNotifiedEvent);
			}
		}
	};

	private void handleMovement(MotionEvent event) {
		if (mLongPressed) {
			// Movement after a long press is reported in steps of more than 13 pixels of summed x
			// and y distance from the last reported point. From (100, 100), a move to (108, 106)
			// gives 14, is sent and becomes the new anchor; a move to (105, 105) gives 10 and is
			// not sent.
			if (Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) > 13.0F) {
				downX = event.getX();
				downY = event.getY();
				dispatchGesture(25, event);
			}
		} else if (!mGestureDetector.isLongpressEnabled() && mTouchState == 1) {
			if ((mLongClickStage == 0)) {
				mLongClickStage = 1;
				mHandler.removeCallbacks(delayedTouchRunnable);
				// The copy from an earlier arming is recycled before being replaced, so only one
				// copy is held at a time.
				if (mLastNotifiedEvent != null) {
					mLastNotifiedEvent.recycle();
				}
				mLastNotifiedEvent = MotionEvent.obtain(event);
				mHandler.postDelayed(delayedTouchRunnable, 450L);
			}
		}
	}
	
	public static boolean isMultiFingerGestureEnabled()
	{
		// True only when isGestureSupported() holds and the setting, which defaults to true, is
		// on.
		if (isGestureSupported()) {
			SpeechManager speechManager = SpeechManager.getInstance();
			return speechManager.getBooleanSetting("multi_finger_gesture_enable", true);
		}
		return false;
	}

	public static boolean isGesturesInteractionEnabled() {
		SpeechManager speechManager = SpeechManager.getInstance();

		return speechManager.getBooleanSetting("GesturesInteraction", false);
	}

	public static boolean isGestureSupported() {
		// Requires API 30 or later and a non-null platform name for flag 8192.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return AccessibilityServiceInfo.flagToString(8192) != null;
		}

		return false;
	}
	
	/**
	 * Builds the recorded path and asks the library for predictions; only the first prediction is
	 * used, and its name is parsed as the id. Returns -1 when nothing was recorded, nothing
	 * matched, or the score is 3.0 or lower.
	 */
	private int detectGestureId() {
		int gesture = -1;
		Gesture gesturePts = mGestureBuilder.build();
		if (gesturePts != null) {
			ArrayList<Prediction> predictions = mGestureLibrary.recognize(gesturePts);
			String gestureNum = "";
			double gestureValue = -99.0;
			if (!predictions.isEmpty()) {
				Prediction prediction = predictions.get(0);
				gestureNum = prediction.name;
				gestureValue = prediction.score;
				if (gestureValue > 3.0D) // 准确度
					gesture = Integer.valueOf(gestureNum).intValue();
			}
		}
		return gesture;
	}
	
	private Handler mHandler;

	private Runnable showStatusBarRunnable = new Runnable() {
		@Override
		public void run() {
			// The cast holds because this runnable is posted only after the context was checked to
			// be an Activity.
			Activity ac = (Activity)mView.getContext();
			ac.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			ac.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);;
		}
	};
	
	private Runnable globalGestureRunnable = new Runnable() {
		@Override
		public void run() {
			sendGestureCommand(mView.getContext(), 14);
		}
	};

	protected void sendGesture(int gesture) {
		sendGestureCommand(mContext, gesture);
	}
	
	/**
	 * Starts the speech service with command "onGesture" and the id as an extra; the service acts
	 * on it.
	 */
	public static void sendGestureCommand(Context context, int gesture) {
		Intent intent = SpeechManager.createServiceIntent();
		intent.putExtra("ExtraCommand", "onGesture");
		intent.putExtra("GestureId", gesture);
		context.startService(intent);
	}
	
	/**
	 * Time of the last id-14 global action, used for the 1500 ms throttle.
	 */
	private long mLastGlobalActionTime = 0;
	/**
	 * Runs on every down. The multi-finger detector is created or released only when the setting
	 * changes, so repeated downs with the same setting reuse it.
	 */
	public void updateGestureSettings() {
		boolean multiFingerGesture = isMultiFingerGestureEnabled();
		boolean gesturesInteraction = isGesturesInteractionEnabled();
		if (multi_finger_gesture_enable != multiFingerGesture) {
			if (multiFingerGesture) {
				if (mAdvGestureDetector == null) {

					mAdvGestureDetector = new MultiFingerGestureDetector(mContext,new MultiFingerGestureDetector.Callback() {
						@Override
						public void onGestureCancelled(int gesture) {
						}

						@Override
						public void onGestureStarted(int gesture) {
						}

						@Override
						public void onGestureDetected(int gesture) {
							// Ids 1 to 18 from this detector are ignored. Any other id is stored
							// in id, which suppresses onContextClick for this touch, and is sent
							// straight to the service.
							if(gesture >= 1 && gesture<=18) return;
							id=gesture;
							sendGesture(gesture);
						}
					}, 0, ImmutableList.copyOf(mContext.getResources().getStringArray(
							R.array.service_detected_gesture_list)));

					mAdvGestureDetector.setGestureDetectionEnabled(true);
					mAdvGestureDetector.setMultiFingerEnabled(true);
					
				}
			} else {
				if (mAdvGestureDetector != null) {
					mAdvGestureDetector.release();
					mAdvGestureDetector = null;
				}
			}
			multi_finger_gesture_enable = multiFingerGesture;
		}
		if (gesturesInteraction) {
			// These timeouts are static, so they apply to every GestureDetector2 instance, not
			// only to this handler's.
			app.gesture.GestureDetector2.showPressTimeout = SpeechManager.getInstance()
					.getIntSetting("GesturesInteractionDelay", 150);
			app.gesture.GestureDetector2.doubleTapTimeout = SpeechManager
					.getInstance().getIntSetting(
							"GesturesInteractionDoubleTapDelay",
							150);
		} else {
			// With the setting off, show-press waits the platform double-tap timeout and
			// double-tap uses the detector's own default.
			app.gesture.GestureDetector2.showPressTimeout = ViewConfiguration
					.getDoubleTapTimeout();
			app.gesture.GestureDetector2.doubleTapTimeout = app.gesture.GestureDetector2.DOUBLE_TAP_TIMEOUT;
		}
		if (mGesturesInteractionEnabled != gesturesInteraction) {
			mGesturesInteractionEnabled = gesturesInteraction;
		}
	}

	@Override
	public void onContextClick(MotionEvent event) {
		// Only when the touch never had more than two fingers and the multi-finger detector
		// reported nothing since the last down.
		if ((mMaxPointerCount <= 2) && (id == -1))
			dispatchGesture(-13, event);
	}

	@Override
	public boolean onDoubleClick(MotionEvent event) {
		dispatchGesture(-14, event);
		return true;
	}

	@Override
	public void onSingleTapDeferred(MotionEvent event) {
		dispatchGesture(-12, event);
	}

	public TouchGestureHandler(Context context, View view){
		this(context, view, true);
	}

	public TouchGestureHandler(Context context, View view, boolean detectHover) {
		// Bound to the constructing thread's looper, where the delayed runnables run.
		mHandler = new Handler();
		mContext = context;
		// Only when a view is given are the detector, recorder, action table, library and tracker
		// created; the other methods rely on them.
		if (view != null) {
			mView = view;

			mGestureDetector = new app.gesture.GestureDetector2(mContext, this);
			mGestureBuilder = new app.gesture.GestureBuilder();
			mActions = new SparseArray<GestureAction>();
			mGestureLibrary = app.gesture.GestureLibraries.fromResource(mContext, R.raw.gestures);
			mGestureLibrary.setSequenceType(8);
			mGestureLibrary.setOrientationStyle(2);
			mGestureLibrary.load();
			mTracker = new MotionTracker();

			// Listen for all touch events.
			mView.setOnTouchListener(this);
			// Copies the view's long-clickable flag into the detector, which decides between
			// onLongPress and the delayed drag in handleMovement.
			setLongClickable(mView.isLongClickable());

			if (detectHover) {
				mView.setOnHoverListener(new View.OnHoverListener() {
					@Override
					public boolean onHover(View v, MotionEvent event) {
						return onTouch(v, event);
					}
				});
			}
		}
	}

	public void setFallbackHandler(GestureFallback handler) {
		mGestureFallback = handler;
	}

	/**
	 * A second registration for the same id replaces the first.
	 */
	public void registerAction(int gesture, GestureAction action) {
		mActions.put(gesture, action);
	}

	public void setAction(int gesture, GestureAction action) {
		registerAction(gesture, action);
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public void setLongClickable(boolean enableLongPress) {
		mGestureDetector.setLongpressEnabled(enableLongPress);
	}
	
	/**
	 * Anchor point for movement reports after a long press.
	 */
	private float downX;
	private float downY;
	public void setMultiTapMode(boolean checked, int multitapCount) {
		mGestureDetector.configureLongPress(checked, multitapCount);
	}

	public interface GestureAction {
		void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot sample);
	}

	public interface GestureFallback {
		/**
		 * Returning true consumes the id, so no service command is sent.
		 */
		boolean onFallbackGesture(int gesture);
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		dispatchGesture(21, event);
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The recorded path's id is dispatched directly, without the offset of 12 used on the
		// two-finger path; an unrecognised path sends -1.
		dispatchGesture(detectGestureId(), e2);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		mLongPressed = true;
		// Clearing the flag means no 24 follows this press.
		mPendingShowPress = false;
		downX = event.getX();
		downY = event.getY();
		dispatchGesture(23, event);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    	// Stage 2 keeps the delayed drag from firing, since the scroll now reports movement
    	// itself.
    	mLongClickStage = 2;
		mGestureBuilder.addEvent(e2);
		// While a tap may still be pending, the point is only recorded and nothing is dispatched.
		if (mGestureDetector.hasPendingTapTimeout()) {
			return false;
		}
		finishShowPress(e2);
		if (!mGestureDetector.isFlinging()) {
			dispatchGesture(25, e2);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		if (mGestureDetector.isLongpressEnabled()) {
			// Marks a 22 as open, so finishShowPress later closes it with 24.
			mPendingShowPress = true;
			dispatchGesture(22, event);
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		dispatchGesture(20, event);
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return true;
	}

	EdgeSwipeHandler mTouchInterceptor;
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The interceptor sees every event first and, by returning true, hides it from everything
		// else.
		if ((mTouchInterceptor != null) &&
				(mTouchInterceptor.onTouchEvent(event))) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			updateGestureSettings();
			id = -1;
			mMaxPointerCount = 0;
			if (mAdvGestureDetector != null) {
				long timestamp = event.getEventTime();
				// Event times are uptime milliseconds. A down within 450 ms of the last session
				// start joins that session, so quick repeated taps reach the multi-finger detector
				// together; a later down releases it and opens a new session.
				if (mGestureDetectionTime == -1 || timestamp - mGestureDetectionTime > 450) {
					mAdvGestureDetector.release();
					mGestureDetectionTime = timestamp;
					performance = Performance.getInstance().startSession(0, event);
				}
			}
		}
		if (mAdvGestureDetector != null) {
			if (performance != null)
				mAdvGestureDetector.onMotionEvent(performance, event);
			// The largest pointer count since the down is tracked only while the multi-finger
			// detector exists, so without it a touch with any number of fingers goes to
			// handleTouch.
			if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
				int pointerCnt = event.getPointerCount();
				if (mMaxPointerCount < pointerCnt)
					mMaxPointerCount = pointerCnt;
			}
			// Gestures with more than two fingers are left to the multi-finger detector
			if (mMaxPointerCount > 2)
				return true;
		}

		MotionEvent filtered;
		if ((filtered = filterTouchEvent(view, event)) != null) {
			handleTouch(view, filtered);
			if (filtered != event) {
				filtered.recycle();
			}
		}
		return true;
	}

	public void setTouchInterceptor(EdgeSwipeHandler interceptor) {
		mTouchInterceptor = interceptor;
	}
}
