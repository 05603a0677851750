package app.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.elvator.common.R;

/**
 * Detects various gestures and events using the supplied
 * {@link android.view.MotionEvent}.
 */
public class GestureDetector2 {
	/**
	 * These callbacks fire only when a listener is set through setOnDoubleTapListener, or when the
	 * GestureListener itself implements this interface.
	 */
	public interface DoubleTapListener {
		/**
		 * A confirmed single-tap event has occurred. Only called when the
		 * detector has determined that the first tap stands alone, and is not
		 * part of a double tap.
		 * 
		 * @param e
		 *            The down motion event of the single-tap.
		 * @return true if the event is consumed, else false
		 */
		public boolean onSingleTapConfirmed(MotionEvent e);

		/**
		 * A tap of the additional pointer was not followed by another one
		 * within the double tap timeout.
		 */
		public void onSingleTapDeferred(MotionEvent e);

		/**
		 * The additional pointer has tapped twice.
		 */
		public boolean onDoubleClick(MotionEvent e);
		
		/**
		 * A double-tap event has occurred.
		 * 
		 * @param e
		 *            The down motion event of the second tap of the double-tap.
		 * @return true if the event is consumed, else false
		 */
		public boolean onDoubleTap(MotionEvent e);

		/**
		 * An event within the double-tap gesture has occurred.
		 * 
		 * @param e
		 *            The motion event that occurred during the double-tap
		 *            gesture.
		 * @return true if the event is consumed, else false
		 */
		public boolean onDoubleTapEvent(MotionEvent e);
	}

	/**
	 * The listener that is used to notify when gestures occur. If it also
	 * implements {@link DoubleTapListener}, it receives the tap callbacks too.
	 */
	public interface GestureListener {
		/**
		 * Notified when the additional pointer tracked by
		 * {@link GestureDetector2#onPointerEvent(MotionEvent)} is held for the
		 * long press timeout.
		 *
		 * @param e The down motion event of that pointer.
		 */
		void onContextClick(MotionEvent e);

		/**
		 * Notified when a tap occurs with the down {@link MotionEvent} that triggered it. This will be
		 * triggered immediately for every down event.
		 *
		 * @param e The down motion event.
		 */
		boolean onDown(MotionEvent e);

		/**
		 * The user has performed a down {@link MotionEvent} and not moved away yet. This
		 * event is commonly used to provide visual feedback to the user to let them know that their
		 * action has been recognized i.e. highlight an element.
		 *
		 * @param e The down motion event
		 */
		void onShowPress(MotionEvent e);

		/**
		 * Notified when a tap occurs with the up {@link MotionEvent} that triggered it.
		 *
		 * @param e The up motion event that completed the first tap
		 * @return true if the event is consumed, else false
		 */
		boolean onSingleTapUp(MotionEvent e);

		/**
		 * Notified when a scroll occurs with the initial on down {@link MotionEvent} and the current move
		 * {@link MotionEvent}. The distance in x and y is also supplied for convenience.
		 *
		 * @param e1 The first down motion event that started the scrolling.
		 * @param e2 The move motion event that triggered the current onScroll.
		 * @param distanceX The distance along the X axis that has been scrolled since the last call to
		 *        onScroll. This is NOT the distance between {@code e1} and {@code e2}.
		 * @param distanceY The distance along the Y axis that has been scrolled since the last call to
		 *        onScroll. This is NOT the distance between {@code e1} and {@code e2}.
		 * @return true if the event is consumed, else false
		 */
		boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

		/**
		 * Notified when a long press occurs with the initial on down {@link MotionEvent} that triggered
		 * it.
		 *
		 * @param e The initial on down motion event that started the longpress.
		 */
		void onLongPress(MotionEvent e);

		/**
		 * Notified when a fling event occurs.
		 *
		 * @param e1 The first down motion event that is a part of the fling
		 * @param e2 The up motion event that ended the fling
		 * @param velocityX The velocity of the fling along the X axis in pixels per 450 milliseconds.
		 * @param velocityY The velocity of the fling along the Y axis in pixels per 450 milliseconds.
		 * @return true if the event is consumed, else false
		 */
		boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	}

	/**
	 * doubleTapTimeout is a mutable static shared by all instances and only delays message 3.
	 * DOUBLE_TAP_TIMEOUT is fixed and drives the double-tap checks and messages 1 and 7. Both
	 * equal the system double-tap timeout plus 100 ms, e.g. 300 gives 400.
	 */
	public static int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout() + 100;
	public static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration
			.getDoubleTapTimeout()
			+ 100;
	private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();

	/**
	 * Message 4 does nothing when it arrives. Its only effect is that hasMessages(4) stays true
	 * for this long after a down, which gates fling detection in ACTION_MOVE and
	 * hasPendingTapTimeout.
	 */
	static int showPressTimeout = ViewConfiguration.getDoubleTapTimeout();

	private final Handler handler;
	private final GestureListener listener;
	private DoubleTapListener doubleTapListener;

	private int doubleTapSlop;
	private int touchSlopSquare;
	private int doubleTapTouchSlopSquare;
	private int doubleTapSlopSquare;
	private int minimumFlingVelocity;
	private int maximumFlingVelocity;

	private boolean inLongPress;
	private boolean alwaysInTapRegion;
	private boolean alwaysInBiggerTapRegion;

	private MotionEvent currentDownEvent;
	private MotionEvent previousUpEvent;
	private MotionEvent currentEvent;

	/**
	 * True when the user is still touching for the second tap (down, move, and
	 * up events). Can only be true if there is a double tap listener attached.
	 */
	private boolean doubleTapping;
	private boolean doubleTapTriggered;
	private boolean stillDown;

	private float lastFocusX;
	private float lastFocusY;
	private float downFocusX;
	private float downFocusY;
	private boolean flinging;
	private int flingThreshold;

	private boolean longpressEnabled;

	private boolean pointerReleased = false;

	private VelocityTracker velocityTracker;

	/**
	 * Default in milliseconds for both the long press (message 2) and the context click (message
	 * 6). configureLongPress changes it.
	 */
	private int longPressTimeout = 800;

	/**
	 * Message codes: 1 show press, 2 long press, 3 single-tap confirmation, 4 timing marker only,
	 * 5 scroll report after a fling, 6 context click, 7 deferred single tap of an additional
	 * pointer.
	 */
	private class GestureHandler extends Handler {
		GestureHandler() {
			super();
		}

		GestureHandler(Handler handler) {
			// Callbacks run on the looper of the supplied handler. The no-argument constructor
			// binds to the current thread's looper.
			super(handler.getLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				VelocityTracker velocityTracker = GestureDetector2.this.velocityTracker;
				velocityTracker.computeCurrentVelocity(TAP_TIMEOUT,
						maximumFlingVelocity);
				float vy = velocityTracker.getYVelocity();
				float vx = velocityTracker.getXVelocity();
				// onShowPress is reported only if the finger is nearly still on both axes when the
				// timer fires.
				if (Math.abs(vy) < minimumFlingVelocity
						&& Math.abs(vx) < minimumFlingVelocity) {
					listener.onShowPress(currentDownEvent);
				}
				break;
			case 2:
				dispatchLongPress();
				break;
			case 3:
				// The tap is confirmed only if the finger is already up. If it is still down when
				// the timer fires, no single tap is reported.
				if (doubleTapListener != null && !stillDown) {
					doubleTapListener.onSingleTapConfirmed(currentDownEvent);
				}
				break;
			case 4:
				break;
			case 5:
				// Fires 1000 ms after the down. When a fling was detected and no long press is
				// pending, it reports one onScroll with distances -1, -1.
				if (flinging && !hasMessages(2) && currentEvent != null) {
					listener.onScroll(currentDownEvent, currentEvent, -1, -1);
				}
				flinging = false;
				break;
			case 6:
				dispatchContextClick();
				break;
			case 7:
				if (doubleTapListener != null && !stillDown) {
					doubleTapListener.onSingleTapDeferred(currentDownEvent);
				}
				break;
			default:
				throw new RuntimeException("Unknown message " + msg); // never
			}
		}

	}

	/**
	 * Creates a GestureDetector with the supplied listener. You may only use
	 * this constructor from a UI thread (this is the usual situation).
	 * 
	 * @param context
	 *            the application's context
	 * @param listener
	 *            the listener invoked for all the callbacks, this must not be
	 *            null.
	 * 
	 * @throws NullPointerException
	 *             if {@code listener} is null.
	 */
	public GestureDetector2(Context context, GestureListener listener) {
		this(context, listener, null);
	}

	/**
	 * Creates a GestureDetector with the supplied listener. You may only use
	 * this constructor from a UI thread (this is the usual situation).
	 * 
	 * @param context
	 *            the application's context
	 * @param listener
	 *            the listener invoked for all the callbacks, this must not be
	 *            null.
	 * @param handler
	 *            the handler to use
	 * 
	 * @throws NullPointerException
	 *             if {@code listener} is null.
	 */
	public GestureDetector2(Context context, GestureListener listener,
			Handler handler) {
		if (handler != null) {
			// With no handler supplied, GestureHandler binds to the calling thread's looper.
			this.handler = new GestureHandler(handler);
		} else {
			this.handler = new GestureHandler();
		}
		this.listener = listener;
		// A listener that also implements DoubleTapListener is registered automatically. A later
		// setOnDoubleTapListener replaces it.
		if (listener instanceof DoubleTapListener) {
			setOnDoubleTapListener((DoubleTapListener) listener);
		}
		init(context);
	}

	private void init(Context context) {
		// The check runs after the handler and listener fields are set, so a null listener still
		// fails construction with the documented exception.
		if (listener == null) {
			throw new NullPointerException(
					"OnGestureListener must not be null");
		}
		longpressEnabled = true;

		final ViewConfiguration configuration = ViewConfiguration
				.get(context);
		int touchSlop = configuration.getScaledTouchSlop();
		// This slop comes from the app's own dimension resource rather than from
		// ViewConfiguration.
		int doubleTapTouchSlop = context.getResources().getDimensionPixelSize(
				R.dimen.config_viewConfigurationTouchSlop);
		int doubleTapSlop = configuration.getScaledDoubleTapSlop();
		minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		// The slops are stored squared so that squared distances can be compared without a square
		// root.
		touchSlopSquare = touchSlop * touchSlop;
		doubleTapTouchSlopSquare = doubleTapTouchSlop * doubleTapTouchSlop;
		doubleTapSlopSquare = doubleTapSlop * doubleTapSlop;

		// Kept unsquared for the Math.hypot comparison in ACTION_MOVE.
		this.doubleTapSlop = ViewConfiguration.get(context).getScaledDoubleTapSlop();
		// Get display density to calculate fling threshold
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float density = displayMetrics.density;
		// 1000 dp per second in pixels. For example, density 2.0 gives 2000 px/s, compared with
		// velocities computed per 1000 ms.
		flingThreshold = (int) (1000 * density);
	}

	/**
	 * Sets the gesture detector's longpress enable/disable state.
	 * 
	 * @param isLongpressEnabled
	 *            whether longpress should be enabled.
	 */
	public void setLongpressEnabled(boolean isLongpressEnabled) {
		this.longpressEnabled = isLongpressEnabled;
	}

	/**
	 * configure the gesture detector's longpress enable/disable state and time.
	 * 
	 * @param isLongpressEnabled
	 *            whether longpress should be enabled.
     * @param longPressTimeout longpress detection time.
	 */
	public void configureLongPress(boolean isLongpressEnabled, int longPressTimeout)
	{
		this.longpressEnabled = isLongpressEnabled;
		this.longPressTimeout = longPressTimeout;
	}

	public void setOnDoubleTapListener(DoubleTapListener onDoubleTapListener) {
		this.doubleTapListener = onDoubleTapListener;
	}

	public boolean hasPendingTapTimeout() {
		return handler.hasMessages(4);
	}

	public boolean hasPendingTapConfirm() {
		// This is also true while a double tap from onPointerEvent has not been reset by an
		// ACTION_UP in onTouchEvent.
		return handler.hasMessages(7) || doubleTapTriggered;
	}
	/**
	 * Returns true if a fling event is happening.
	 */
	public boolean isFlinging() {
		return flinging;
	}

	/**
	 * @return true if the longpress detection is enabled.
	 */
	public boolean isLongpressEnabled() {
		return longpressEnabled;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		int action = ev.getAction();
		// Kept by reference, unlike currentDownEvent, which is stored as a copy.
		currentEvent = ev;
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		// On POINTER_UP the lifting pointer is left out of the focus. With pointers at x=100 and
		// x=300, lifting the second gives focusX 100, not 200.
		boolean pointerUp = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
		int skipIndex = pointerUp ? ev.getActionIndex() : -1;

		float sumX = 0F;
		float sumY = 0F;
		int count = ev.getPointerCount();
		for (int i = 0; i < count; i++) {
			if (skipIndex != i) {
				sumX += ev.getX(i);
				sumY += ev.getY(i);
			}
		}
		int div = pointerUp ? count - 1 : count;
		float focusX = sumX / div;
		float focusY = sumY / div;

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (doubleTapListener != null) {
				// A pending message 3 means the previous tap is still within doubleTapTimeout.
				// Only then can this down count as a second tap. Removing the message stops the
				// first tap from also being confirmed as single.
				boolean hadTapMessage = handler
						.hasMessages(3);
				if (hadTapMessage)
					handler.removeMessages(3);
				if ((currentDownEvent == null)
						|| (previousUpEvent == null)
						|| !hadTapMessage
						|| !isConsideredDoubleTap(currentDownEvent,
								previousUpEvent, ev)) {
					// This is a first tap
					doubleTapping = false;
					handler.sendEmptyMessageDelayed(3, doubleTapTimeout);
				} else {
					// This is a second tap
					doubleTapping = true;
				}
			}

			lastFocusX = focusX;
			downFocusX = focusX;
			lastFocusY = focusY;
			downFocusY = focusY;

			if (currentDownEvent != null) {
				currentDownEvent.recycle();
			}
			currentDownEvent = MotionEvent.obtain(ev);

			alwaysInTapRegion = true;
			alwaysInBiggerTapRegion = true;
			stillDown = true;
			inLongPress = false;
			flinging = false;
			// Each timer is removed before it is sent, so only one of each kind is pending. All
			// timers are measured from the down time.
			if (longpressEnabled) {
				handler.removeMessages(2);
				handler.sendEmptyMessageAtTime(2,
						currentDownEvent.getDownTime()
								+ longPressTimeout);
			}
			handler.removeMessages(4);
			handler.sendEmptyMessageAtTime(4,
					currentDownEvent.getDownTime() + showPressTimeout);
			handler.removeMessages(5);
			handler.sendEmptyMessageAtTime(5,
					currentDownEvent.getDownTime() + 1000);
			handler.removeMessages(1);
			handler.sendEmptyMessageAtTime(1,
					currentDownEvent.getDownTime() + DOUBLE_TAP_TIMEOUT);
			handled |= listener.onDown(ev);
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			lastFocusX = focusX;
			downFocusX = focusX;
			lastFocusY = focusY;
			downFocusY = focusY;
			// A second finger cancels the tap, long-press and fling timers. With three or more
			// pointers, any double tap in progress is dropped as well.
			cancelTaps();
			if (ev.getPointerCount() > 2) {
				doubleTapping = false;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			lastFocusX = focusX;
			downFocusX = focusX;
			lastFocusY = focusY;
			downFocusY = focusY;

			// If any remaining pointer moves against the lifting one (negative dot product), the
			// tracked velocity is cleared and starts over.
			velocityTracker.computeCurrentVelocity(1000,
					maximumFlingVelocity);
			int velocityIndex = ev.getActionIndex();
			int velocityId = ev.getPointerId(velocityIndex);
			float velX = velocityTracker.getXVelocity(velocityId);
			float velY = velocityTracker.getYVelocity(velocityId);
			for (int i = 0; i < count; i++) {
				if (i == velocityIndex) {
					continue;
				}
				int pointerId = ev.getPointerId(i);
				float dot = velocityTracker.getXVelocity(pointerId)
						* velX
						+ velocityTracker.getYVelocity(pointerId)
						* velY;
				if (dot < 0) {
					velocityTracker.clear();
					break;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// After a long press, moves are ignored until the finger lifts.
			if (inLongPress) {
				break;
			}
			float scrollX = lastFocusX - focusX;
			float scrollY = lastFocusY - focusY;

			// Fling detection works only while message 4 is pending. It uses the first pointer's
			// distance from the down focus and cancels tap, show-press and long-press timers.
			if (handler.hasMessages(4)) {
				double travelledDistance = Math.hypot(
						downFocusX - ev.getX(), downFocusY - ev.getY());
				if (travelledDistance > doubleTapSlop) {
					velocityTracker.computeCurrentVelocity(1000);
					float maxVelocity = Math.max(
							Math.abs(velocityTracker.getXVelocity()),
							Math.abs(velocityTracker.getYVelocity()));
					if (maxVelocity > flingThreshold) {
						flinging = true;
						doubleTapTriggered = false;
						handler.removeMessages(3);
						handler.removeMessages(1);
						handler.removeMessages(2);
					}
				}
			}

			if (doubleTapTriggered) {
				handled = doubleTapListener.onDoubleTapEvent(ev);
			} else if (alwaysInTapRegion) {
				int deltaX = (int) (focusX - downFocusX);
				int deltaY = (int) (focusY - downFocusY);
				int distance = (deltaX * deltaX) + (deltaY * deltaY);
				// Leaving the touch slop starts scrolling. The first onScroll carries the whole
				// distance from the down focus.
				if (distance > touchSlopSquare) {
					handled = listener.onScroll(currentDownEvent, ev,
							scrollX, scrollY);
					lastFocusX = focusX;
					lastFocusY = focusY;
					alwaysInTapRegion = false;
					handler.removeMessages(3);
					handler.removeMessages(1);
					handler.removeMessages(2);
				}
				// Leaving the larger region prevents the next down from counting as a double tap
				// (see isConsideredDoubleTap).
				if (distance > doubleTapTouchSlopSquare) {
					alwaysInBiggerTapRegion = false;
				}
			} else if ((Math.abs(scrollX) >= 1) || (Math.abs(scrollY) >= 1)) {
				handled = listener.onScroll(currentDownEvent, ev, scrollX,
						scrollY);
				lastFocusX = focusX;
				lastFocusY = focusY;
			}
			break;

		case MotionEvent.ACTION_UP:
			// The double-tap check is repeated with this up: it must come within
			// DOUBLE_TAP_TIMEOUT of the previous up and land within doubleTapSlop of this touch's
			// down.
			doubleTapping = doubleTapping && (currentDownEvent != null)
					&& (previousUpEvent != null)
					&& isConsideredDoubleTap(currentDownEvent, previousUpEvent, ev);
			if (doubleTapping) {
				doubleTapTriggered = true;
				// The non-short-circuit | makes sure both callbacks run.
				handled = doubleTapListener.onDoubleTap(currentDownEvent)
						| doubleTapListener.onDoubleTapEvent(ev);
			}
			stillDown = false;
			MotionEvent currentUpEvent = MotionEvent.obtain(ev);
			if (doubleTapTriggered) {
				// During a double tap, onDoubleTapEvent receives this up twice: once above and
				// once here.
				handled |= doubleTapListener.onDoubleTapEvent(ev);
			} else if (inLongPress) {
				handler.removeMessages(3);
				inLongPress = false;
			} else if (alwaysInTapRegion) {
				handled = listener.onSingleTapUp(ev);
			} else {
				int pointerId = ev.getPointerId(0);
				// Velocity is measured per 450 ms to match the onFling contract. onFling fires
				// only if a fast move was detected in ACTION_MOVE.
				velocityTracker.computeCurrentVelocity(
						450, maximumFlingVelocity);
				float vy = velocityTracker.getYVelocity(pointerId);
				float vx = velocityTracker.getXVelocity(pointerId);
				if (flinging) {
					handled = listener.onFling(currentDownEvent,
							ev, vx, vy);
				}
			}

			if (previousUpEvent != null) {
				previousUpEvent.recycle();
			}

			previousUpEvent = currentUpEvent;

			// The tracker is released after each gesture and recreated on the next event.
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}

			// With a short doubleTapTimeout, single-tap confirmation restarts from the lift, so
			// the user gets the full timeout after releasing.
			if (!doubleTapTriggered
					&& handler.hasMessages(3)
					&& doubleTapTimeout < 250)
			{
				handler.removeMessages(3);
				handler.sendEmptyMessageDelayed(3, doubleTapTimeout);
			}

			// Messages 3 and 4 survive the up, so tap confirmation and hasPendingTapTimeout keep
			// working after release.
			doubleTapTriggered = false;
			handler.removeMessages(1);
			handler.removeMessages(2);
			handler.removeMessages(5);
			break;

		case MotionEvent.ACTION_CANCEL:
			cancel();
			break;
		}

		return handled;
	}

	/**
	 * Clears every pending timer except message 4, and drops the tracked velocity.
	 */
	private void cancel() {
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
		handler.removeMessages(5);
		velocityTracker.recycle();
		velocityTracker = null;
		doubleTapTriggered = false;
		stillDown = false;
		alwaysInTapRegion = false;
		alwaysInBiggerTapRegion = false;
		if (inLongPress) {
			inLongPress = false;
		}
	}

	/**
	 * Like cancel, but the velocity tracker and stillDown are kept, because other pointers
	 * continue the gesture.
	 */
	private void cancelTaps() {
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
		handler.removeMessages(5);
		doubleTapTriggered = false;
		alwaysInTapRegion = false;
		alwaysInBiggerTapRegion = false;
		if (inLongPress) {
			inLongPress = false;
		}
	}
	
	/**
	 * Tracks taps, double taps and long presses made with an additional pointer.
	 */
	public void onPointerEvent(MotionEvent ev)
	{
		int action = ev.getAction();

		boolean pointerUp = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
		int skipIndex = pointerUp ? ev.getActionIndex() : -1;

		float sumX = 0F;
		float sumY = 0F;
		int count = ev.getPointerCount();
		for (int i = 0; i < count; i++) {
			if (skipIndex != i) {
				sumX += ev.getX(i);
				sumY += ev.getY(i);
			}
		}
		int div = pointerUp ? count - 1 : count;
		float focusX = sumX / div;
		float focusY = sumY / div;

		switch (action & MotionEvent.ACTION_MASK) {
		// An extra pointer runs its own tap sequence using messages 6 and 7. It shares the down/up
		// copies and the slop flags with onTouchEvent.
		case MotionEvent.ACTION_POINTER_DOWN:
			lastFocusX = focusX;
			downFocusX = focusX;
			lastFocusY = focusY;
			downFocusY = focusY;

			if (currentDownEvent != null) {
				currentDownEvent.recycle();
			}
			currentDownEvent = MotionEvent.obtain(ev);

			alwaysInTapRegion = true;
			alwaysInBiggerTapRegion = true;
			stillDown = true;
			inLongPress = false;
			pointerReleased = false;
			if (doubleTapListener != null) {
				boolean hadTapMessage = handler.hasMessages(7);
				if (hadTapMessage)
					handler.removeMessages(7);
				if ((currentDownEvent == null) || (previousUpEvent == null) || !hadTapMessage
						|| !isConsideredDoubleTap(currentDownEvent, previousUpEvent, ev)) {
					// This is a first tap
					doubleTapping = false;
					// The deferred single tap fires unless another down arrives within
					// DOUBLE_TAP_TIMEOUT.
					handler.sendEmptyMessageDelayed(7, DOUBLE_TAP_TIMEOUT);
				} else {
					// This is a second tap
					doubleTapping = true;
				}
			}
			handler.removeMessages(6);
			handler.sendEmptyMessageAtTime(6, currentDownEvent.getDownTime() + longPressTimeout);
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// Once a pointer lifts, later moves no longer affect tap tracking.
			pointerReleased = true;
			break;

		case MotionEvent.ACTION_UP:
			// Here a double click is judged by the larger region and by the time from the previous
			// up to this down, not by distance.
			doubleTapping = doubleTapping && (currentDownEvent != null) && (previousUpEvent != null)
					&& alwaysInBiggerTapRegion
					&& (currentDownEvent.getEventTime() - previousUpEvent.getEventTime() < DOUBLE_TAP_TIMEOUT);
			if (doubleTapping) {
				doubleTapTriggered = true;
				doubleTapListener.onDoubleClick(currentDownEvent);
			}
			stillDown = false;
			MotionEvent currentUpEvent = MotionEvent.obtain(ev);
			if (inLongPress) {
				handler.removeMessages(7);
				inLongPress = false;
			}

			if (previousUpEvent != null) {
				previousUpEvent.recycle();
			}

			previousUpEvent = currentUpEvent;

			// Lifting before longPressTimeout cancels the context click.
			handler.removeMessages(6);
			break;

		case MotionEvent.ACTION_MOVE:
			if (!inLongPress && !pointerReleased && alwaysInTapRegion) {
				int deltaX = (int) (focusX - downFocusX);
				int deltaY = (int) (focusY - downFocusY);
				int distance = (deltaX * deltaX) + (deltaY * deltaY);
				if (distance > touchSlopSquare) {
					lastFocusX = focusX;
					lastFocusY = focusY;
					alwaysInTapRegion = false;
					handler.removeMessages(7);
					handler.removeMessages(6);
				}
				if (distance > doubleTapTouchSlopSquare) {
					alwaysInBiggerTapRegion = false;
				}
			}
			break;
		}
	}

	private void dispatchLongPress() {
		// The pending single-tap confirmation is dropped so a long press is not also reported as a
		// tap. inLongPress makes later moves and the up skip tap and fling handling.
		handler.removeMessages(3);
		inLongPress = true;
		listener.onLongPress(currentDownEvent);
	}

	private void dispatchContextClick() {
		// Same as dispatchLongPress, for the additional pointer's deferred tap.
		handler.removeMessages(7);
		inLongPress = true;
		listener.onContextClick(currentDownEvent);
	}

	private boolean isConsideredDoubleTap(
			MotionEvent firstDown, MotionEvent firstUp,
			MotionEvent secondDown) {
		// If the first tap moved past the larger slop, no double tap is possible.
		if (!alwaysInBiggerTapRegion) {
			return false;
		}

		if (secondDown.getEventTime() - firstUp.getEventTime() > DOUBLE_TAP_TIMEOUT) {
			return false;
		}

		// Coordinates are truncated before subtracting, and the check is strict. With
		// doubleTapSlop 100, deltas 60 and 80 give 10000, which is rejected.
		int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
		int deltaY = (int) firstDown.getY() - (int) secondDown.getY();
		return ((deltaX * deltaX) + (deltaY * deltaY) < doubleTapSlopSquare);
	}
}
