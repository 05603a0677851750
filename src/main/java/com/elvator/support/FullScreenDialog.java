/*
 * A full-screen dialog base for spoken, gesture-driven interaction. On create it either speaks the
 * prompt or runs onPromptDone, depending on optPromptCancelable. A left fling or the Back key
 * cancels: it speaks the cancel text, reports false and dismisses. A right fling, or the centre or
 * soft-right key, confirms and reports true. Vertical scrolls and the up/down D-pad keys reach the
 * onScrollUp and onScrollDown hooks, which subclasses override, while the subclasses also supply
 * the prompt and help text.
 */
package com.elvator.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvator.common.DeviceInfo2;
import com.elvator.common.MotionEventCopier;
import com.elvator.common.SpeakManager;
import com.elvator.remotecontroller.R;

import database.DaoManager;

public abstract class FullScreenDialog extends Dialog implements GestureDetector.OnGestureListener, ViewSwitcher.ViewFactory {
	/**
	 * These thresholds are static, and every constructor overwrites them from its own screen. For
	 * example, 1080x1920 gives MinXDelta 270 and MinYDelta 240, using integer division before the
	 * value widens to float.
	 */
	protected static float MinXDelta = 240;
	protected static float MinYDelta = 100;

	public interface onResultListener {
		void onResult(boolean ok);
	}

	protected GestureDetector mGestureDetector;
	private onResultListener listener = null;
	private float mScrollDeltaY = 0;
	private float mScrollDeltaX = 0;

	private String cancelText;
	private int textSize = 32;
	private final DisplayMetrics displayMetrics;

	public FullScreenDialog(Context context) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		// context must be an Activity, or the cast throws ClassCastException.
		setOwnerActivity((Activity) context);
		displayMetrics = getDisplayMetrics(context);
		MinYDelta = displayMetrics.heightPixels / 8;
		MinXDelta = displayMetrics.widthPixels / 4;
		setCancelable(true);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void compatIceCream(int viewId) {
		findViewById(viewId).setOnHoverListener(new View.OnHoverListener() {
			@Override
			public boolean onHover(View v, MotionEvent event) {
				// During touch exploration, hover events are converted to touch events so the same
				// gestures work. The copy is recycled after use, and hovers are simply consumed
				// otherwise.
				if (SpeakManager.getInstance().isTouchExplorationActive()) {
					final MotionEvent touchEvent = MotionEventCopier.convertHoverToTouch(event);
					final boolean handled = onTouchEvent(touchEvent);
					touchEvent.recycle();
					return handled;
				} else {
					return true;
				}
			}
		});
	}

	public DisplayMetrics getDisplayMetrics(Context mContext) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(dm);
		return dm;
	}

	@Override
	public View makeView() {
		// textSize is read when each view is created, so setTextSize only affects views made after
		// it is called.
		TextView view = new TextView(getContext());
		view.setTextSize(textSize);
		return view;
	}

	@Override
	public void onBackPressed() {
		// The order is speak, then report false, then dismiss.
		SpeakManager.getInstance().speakDefault(onCanelText());
		if (listener != null) {
			listener.onResult(false);
		}
		dismiss();
	}

	public String onCanelText() {
		// An empty or null cancelText leaves only the fixed phrase.
		return "取消返回" + (RCFusion.isEmpty(cancelText) ? "" : cancelText);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGestureDetector = new GestureDetector(getContext(), this);
		// With the default true, the prompt is spoken and onPromptDone is never called here.
		// Otherwise onPromptDone runs at once when a specific package is missing, or after the
		// prompt has been spoken when it is installed.
		if (optPromptCancelable()) {
			RCFusion.syncTTS(optPromptText());
		} else {
			if (!DeviceInfo2.isPackageInstalled(DaoManager.getContext(), "com.elvator.phoneapp")) {
				onPromptDone();
			}else {
				SpeakManager.getInstance().speakThenRun(optPromptText(), this::onPromptDone);
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float xOffset = Math.abs(e2.getX() - e1.getX());
		float yOffset = Math.abs(e2.getY() - e1.getY());

		// A fling counts only when one axis moves more than twice the other and past its minimum
		// distance (MinXDelta across, MinYDelta down).
		// Diagonal flings do nothing.
		if (xOffset > 2 * yOffset && xOffset > MinXDelta) {
			// For example, with MinXDelta 270, a move of 300 px left and 100 px down passes as a
			// left fling, which cancels by default.
			if (e2.getX() < e1.getX()) /* dx < 0 */ {
				onFlingLeft();
			} else {
				onFlingRight();
			}
		} else if (yOffset > 2 * xOffset && yOffset > MinYDelta) {
			if (e2.getY() < e1.getY()) /* dy < 0 */ {
				onFlingUp();
			} else {
				onFlingDown();
			}
		}

		return false;
	}

	public void onFlingDown() {
	}

	public void onFlingLeft() {
		onBackPressed();
	}

	public void onFlingRight() {
		SpeakManager.getInstance().speakDefault(onOkText());
		if (listener != null) {
			listener.onResult(true);
		}
		dismiss();
	}

	public void onFlingUp() {
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Down calls onScrollUp and up calls onScrollDown, which matches onScroll, where an upward
		// finger move gives a positive distanceY and leads to onScrollDown. The value 1 stands in
		// for the touch X that onScroll passes.
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_DOWN:
				onScrollUp(1);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				onScrollDown(1);
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SOFT_RIGHT:
				onFlingRight();
				break;
			case KeyEvent.KEYCODE_MENU:
				RCFusion.syncTTS(optHelpText());
				break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	public String onOkText() {
		return "确认";
	}

	public void onPromptDone() {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Distances are summed until one threshold is crossed. For example, x 30 and y 50 give 60
		// > 50, so mostly horizontal motion clears the sums and is ignored.
		mScrollDeltaY += distanceY;
		mScrollDeltaX += distanceX;

		if (Math.abs(mScrollDeltaX) * 2 > Math.abs(mScrollDeltaY)) {
			mScrollDeltaX = 0;
			mScrollDeltaY = 0;
			return false;
		}

		// With MinYDelta 240, sums of x 10 and y 250 call onScrollDown with the gesture's start X
		// and then reset. Reaching 240 exactly does nothing yet.
		if (mScrollDeltaY > MinYDelta) {
			onScrollDown((int) e1.getX());
			mScrollDeltaY = 0;
			mScrollDeltaX = 0;
		}

		else if (mScrollDeltaY < (0 - MinYDelta)) {
			onScrollUp((int) e1.getX());
			mScrollDeltaY = 0;
			mScrollDeltaX = 0;
		}
		return false;
	}

	public void onScrollDown(int x) {
	}

	public void onScrollUp(int x) {
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A single tap repeats the prompt.
		RCFusion.syncTTS(optPromptText());
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	public boolean optPromptCancelable() {
		return true;
	}

	public void optTextViewText() {
		// The layout must contain a TextSwitcher with id title. The factory has to be set before
		// setText, because the switcher builds its views through makeView.
		TextSwitcher title = (TextSwitcher) findViewById(R.id.title);
		title.setFactory(this);
		title.setText(optPromptText());
	}

	public void setCancelText(String cancelText) {
		this.cancelText = cancelText;
	}

	public void setOnResultListener(onResultListener listener) {
		this.listener = listener;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public abstract String optHelpText();

	public abstract String optPromptText();

}
