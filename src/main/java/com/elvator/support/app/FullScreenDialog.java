package com.elvator.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvator.common.CursorMovementConfig;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.MotionEventCopier;
import com.elvator.common.SpeakManager;
import com.elvator.support.Fusion;
import com.elvator.support.R;

/**
 * Full-screen spoken dialog: a right fling confirms, a left fling or back cancels.
 */
public abstract class FullScreenDialog extends Dialog implements GestureDetector.OnGestureListener, ViewSwitcher.ViewFactory {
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

	public FullScreenDialog(Context context) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		if (context instanceof Activity) {
			setOwnerActivity((Activity) context);
		}
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		MinYDelta = displayMetrics.heightPixels / 8;
		MinXDelta = displayMetrics.widthPixels / 4;
		setCancelable(true);
	}

	protected void compatIceCream(int viewId) {
		findViewById(viewId).setOnHoverListener(new View.OnHoverListener() {
			@Override
			public boolean onHover(View v, MotionEvent event) {
				// Under touch exploration, hovers are replayed as touches for the gesture detector.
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

	@Override
	public View makeView() {
		TextView view = new TextView(getContext());
		view.setTextSize(textSize);
		return view;
	}

	@Override
	public void onBackPressed() {
		SpeakManager.getInstance().speakDefault("取消返回" + (Fusion.isEmpty(cancelText) ? "" : cancelText));
		if (listener != null) {
			listener.onResult(false);
		}
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGestureDetector = new GestureDetector(getContext(), this);
		// Cancelable prompts are spoken and left; others call onPromptDone once spoken.
		if (optPromptCancelable()) {
			Fusion.syncTTS(optEnteringText());
		} else if (!DeviceInfo2.isPackageInstalled(getContext(), "com.elvator.phoneapp")) {
			onPromptDone();
		} else {
			SpeakManager.getInstance().speakThenRun(optEnteringText(), this::onPromptDone);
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

		// One axis must move more than twice the other and past its minimum distance.
		if (xOffset > 2 * yOffset && xOffset > MinXDelta) {
			if (e2.getX() < e1.getX()) {
				onFlingLeft();
			} else {
				onFlingRight();
			}
		} else if (yOffset > 2 * xOffset && yOffset > MinYDelta) {
			if (e2.getY() < e1.getY()) {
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
				Fusion.syncTTS(optHelpText());
				break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Spoken after the user confirms.
	 */
	protected String onOkText() {
		return "确认";
	}

	/**
	 * How to confirm, as the prompt tells it.
	 */
	public String optOkText() {
		return CursorMovementConfig.isEnabled() ? "确认" : "右滑确认";
	}

	public String optCancelText() {
		return CursorMovementConfig.isEnabled() ? "返回取消" : "左滑取消";
	}

	/**
	 * Spoken when the dialog opens.
	 */
	public String optEnteringText() {
		return optPromptText();
	}

	public void onPromptDone() {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Only mostly vertical drags scroll; the sums carry across events until reset.
		mScrollDeltaY += distanceY;
		mScrollDeltaX += distanceX;

		if (Math.abs(mScrollDeltaX) * 2 > Math.abs(mScrollDeltaY)) {
			mScrollDeltaX = 0;
			mScrollDeltaY = 0;
			return false;
		}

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
		Fusion.syncTTS(optPromptText());
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	public boolean optPromptCancelable() {
		return true;
	}

	/**
	 * Shows the prompt in the layout's TextSwitcher with id title; call after setContentView.
	 */
	public void optTextViewText() {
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

	public String optHelpText() {
		return optOkText() + "," + optCancelText();
	}

	public abstract String optPromptText();

}
