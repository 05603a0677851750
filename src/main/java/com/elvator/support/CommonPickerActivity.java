/*
 * A portrait picker that shows one string of mSelectArray at a time in the action TextView.
 * Vertical scrolling moves the index one step per mItemDistance pixels, and each move displays and
 * speaks the new string. A leftward horizontal fling speaks a fixed prompt and closes the
 * activity. Subclasses supply the strings through setTextArray and read the choice with
 * getCurrentSelect.
 */
package com.elvator.support;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.common.PortraitActivity;
import com.elvator.common.SpeakManager;
import com.elvator.remotecontroller.R;

abstract public class CommonPickerActivity extends PortraitActivity implements View.OnTouchListener,
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	/**
	 * The scroll travel in pixels, summed across onScroll calls, needed for one step.
	 */
	private final static float mItemDistance = 50.0F;
	protected String[] mSelectArray = null;
	private GestureDetector mGestureDetector;
	private TextView mSelectView;
	private int mIndex = 0;
	private float mDelta = 0.0f;

	protected int getCurrentSelect() {
		return mIndex;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picker);
		mGestureDetector = new GestureDetector(this, this);
		mGestureDetector.setOnDoubleTapListener(this);

		mSelectView = (TextView) findViewById(R.id.action);
	}

	@Override
	public boolean onDoubleTap(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The fling counts only if it moves more than 200 px to the left while drifting less than
		// 40 px vertically.
		if (Math.abs(e2.getX() - e1.getX()) > 200 && Math.abs(e2.getY() - e1.getY()) < 40
				&& e2.getX() < e1.getX()) {
			SpeakManager.getInstance().speakPriorityDefault("返回");
			finish();
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (mSelectArray != null) {
			// distanceY is positive while the finger moves up. For example, calls of 20, 20 and 20
			// reach 60, which passes 50, so the index rises by one and the remaining 10 is dropped
			// by the reset.
			mDelta += distanceY;
			if (mDelta > mItemDistance) {
				mIndex++;
				// The index is clamped at the ends rather than wrapping, and the end item is still
				// spoken again.
				if (mIndex >= mSelectArray.length) {
					mIndex = mSelectArray.length - 1;
				}
				mDelta = 0;
				showText();
			} else if (mDelta < -mItemDistance) {
				mIndex--;
				if (mIndex < 0) {
					mIndex = 0;
				}
				mDelta = 0;

				showText();
			}

			Log.d("onScroll mIndex =" + mIndex);
		}

		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		// Both touches on a view registered with this listener and touches the activity does not
		// otherwise handle go to the same detector.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	protected void setTextArray(String[] array) {
		mSelectArray = array;
		if (array != null) {
			// Selection starts at the middle entry: a length of 5 gives index 2, and a length of 4
			// also gives 2. A null array keeps the old index and shows nothing.
			mIndex = mSelectArray.length / 2;
		}
		showText();
	}

	protected void showText() {
		if (mSelectArray != null) {
			mSelectView.setText(mSelectArray[mIndex]);
			SpeakManager.getInstance().speakDefault(mSelectArray[mIndex]);
		}
	}
}
