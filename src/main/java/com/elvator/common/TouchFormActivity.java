package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the gesture screens: full screen, key codes, touch-point capture for the gesture codes of
 * DeviceInfo2, a horizontal swipe delivered to onKeyUp as the soft right/left key, and a
 * three-finger touch that speaks the screen's help.
 */
public abstract class TouchFormActivity extends Activity {
	// 试用版标志，由 SpeechManager 从服务读取；没有服务时保持试用
	public static boolean mStaticIsEvaluation = true;
	protected boolean mIsEvaluationVersion = mStaticIsEvaluation;

	public static List<TouchPoint> points = new ArrayList<TouchPoint>();
	public static List<TouchPoint> point2s = new ArrayList<TouchPoint>();

	protected Context mContext;
	protected String mEnterString;
	protected String mContextHelpString;
	protected Handler mHandler = new Handler(Looper.getMainLooper());

	protected float startX, startY, endX, endY;
	protected long startTime, endTime;

	private float swipeDownX, swipeDownY;
	private long swipeDownTime;
	private boolean helpSpoken = false;

	// 输入法的完成键与确定键相同
	protected TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
					|| actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NEXT) {
				return onKeyUp(KeyEvent.KEYCODE_SOFT_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SOFT_RIGHT));
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	protected String getContextHelpString() {
		return mContextHelpString;
	}

	protected void speakContextHelp() {
		String help = getContextHelpString();
		if (help != null && help.length() > 0) {
			SpeechManager.getInstance().speakDefault(help);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			swipeDownX = event.getX();
			swipeDownY = event.getY();
			swipeDownTime = event.getEventTime();
			helpSpoken = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 3 && !helpSpoken) {
				helpSpoken = true;
				speakContextHelp();
			}
			break;
		default:
			break;
		}
		boolean handled = super.dispatchTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP && !helpSpoken) {
			float dx = event.getX() - swipeDownX;
			float dy = event.getY() - swipeDownY;
			float minDistance = 50 * getResources().getDisplayMetrics().density;
			if (Math.abs(dx) > minDistance && Math.abs(dx) > 2 * Math.abs(dy)
					&& event.getEventTime() - swipeDownTime < 1000) {
				int keyCode = dx > 0 ? KeyEvent.KEYCODE_SOFT_RIGHT : KeyEvent.KEYCODE_SOFT_LEFT;
				onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			}
		}
		return handled;
	}

	/**
	 * True while the current touch has been taken for the help prompt.
	 */
	protected boolean commonMotionEventHandled(MotionEvent event) {
		return helpSpoken;
	}

	protected void prepareForGesture(MotionEvent event) {
		startX = event.getX(0);
		startY = event.getY(0);
		startTime = event.getEventTime();

		points.clear();
		point2s.clear();
		points.add(new TouchPoint((int) startX, (int) startY, startTime));
		if (event.getPointerCount() > 1) {
			point2s.add(new TouchPoint((int) event.getX(1), (int) event.getY(1), startTime));
		}
	}

	protected void addForGesture(MotionEvent event, boolean isActionUp) {
		endX = event.getX(0);
		endY = event.getY(0);
		endTime = event.getEventTime();

		points.add(new TouchPoint((int) endX, (int) endY, endTime));
		if (event.getPointerCount() >= 2) {
			point2s.add(new TouchPoint((int) event.getX(1), (int) event.getY(1), endTime));
		}
	}

	public int getUpKeyCode() {
		return getUpKeyCodeStatic();
	}

	public int getDownKeyCode() {
		return getDownKeyCodeStatic();
	}

	public int getLeftKeyCode() {
		return getLeftKeyCodeStatic();
	}

	public int getRightKeyCode() {
		return getRightKeyCodeStatic();
	}

	public int getEnterKeyCode() {
		return getEnterKeyCodeStatic();
	}

	public int getCenterKeyCode() {
		return getCenterKeyCodeStatic();
	}

	public static int getUpKeyCodeStatic() {
		return KeyEvent.KEYCODE_DPAD_UP;
	}

	public static int getDownKeyCodeStatic() {
		return KeyEvent.KEYCODE_DPAD_DOWN;
	}

	public static int getLeftKeyCodeStatic() {
		return KeyEvent.KEYCODE_DPAD_LEFT;
	}

	public static int getRightKeyCodeStatic() {
		return KeyEvent.KEYCODE_DPAD_RIGHT;
	}

	public static int getEnterKeyCodeStatic() {
		return KeyEvent.KEYCODE_ENTER;
	}

	public static int getCenterKeyCodeStatic() {
		return KeyEvent.KEYCODE_DPAD_CENTER;
	}
}
