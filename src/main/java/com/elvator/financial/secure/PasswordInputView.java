/*
 * Draws a 3x4 digit keypad in the lower 80% of the view and the typed digits above it, driven by
 * touch or by hover converted to touch while touch exploration is active. Touching down or sliding
 * onto a key announces it by speech without pressing it. Lifting presses the key under the finger
 * unless the gesture detector returns 258. When the entry reaches four characters, the handler
 * receives it. setInputHandler must run before a digit or the forget key is pressed.
 */
package com.elvator.financial.secure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.MotionEventCopier;
import com.elvator.common.AppContextHolder;
import com.elvator.common.SpeechManager;
import com.elvator.common.TouchPoint;
import com.elvator.common.Util2;
import com.elvator.support.app.InputDialog;

import java.util.ArrayList;
import java.util.List;

public class PasswordInputView extends View {
	private Paint paint = new Paint();
	
	private boolean touching;
	/**
	 * -1 when the finger is above the keypad.
	 */
	private int selectedKey;
	
	private int viewHeight;
	
	private int viewWidth;
	
	private int keypadHeight;
	
	private int panelWidth;
	
	/**
	 * The layout fields are recomputed on every onDraw, and keyAt reads them, so hit testing
	 * depends on a prior draw.
	 */
	private int keypadTop;
	
	private int textRight;
	
	private float keyWidth;
	
	private float keyHeight;
	
	/**
	 * Receives the four-character entry or the forget-password label.
	 */
	private InputDialog.IInputHandler handler;
	
	private float downX;
	
	private float downY;

	private long downTime;

	private float lastX;
	
	private float lastY;

	private long lastEventTime;

	private Context context;
	
	/**
	 * Pointer traces from down to up, passed to the gesture detector on release.
	 */
	private List<TouchPoint> primaryPoints;
	
	private List<TouchPoint> secondaryPoints;
	
	/**
	 * Characters typed so far; the delete key shortens it and clearInput empties it.
	 */
	private StringBuffer entered = new StringBuffer();;
	
	/**
	 * Row-major labels for the grid as indexed by keyAt; index 9 is blank until
	 * showForgetPasswordKey and index 11 deletes.
	 */
	private final String[] keyLabels = { "1", "2", "3", "4", "5", "6",
			"7", "8", "9", "", "0", "删除" };
	
	private boolean pendingTap = false;
	
	/**
	 * Created on the first draw and reused afterwards, so they keep the first draw's dimensions.
	 */
	private Rect keypadRect = null;
	private Rect backgroundRect = null;
	
	public PasswordInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		primaryPoints = new ArrayList<TouchPoint>();
        secondaryPoints = new ArrayList<TouchPoint>();
		init(context);
	}
	
	/**
	 * Column from x over keyWidth plus three per row below keypadTop; keyWidth 360, keyHeight 240,
	 * keypadTop 400 and a touch at (500, 700) give 1 + 1*3 = 4, label "5".
	 */
	private int keyAt(float x, float y) {
		int ret = -1;
		if (y > keypadTop) {
			ret = 0;
			ret += (int) (x / keyWidth);
			ret += (int) ((y - keypadTop) / keyHeight) * 3;
		}
		return ret;
	}
	
	private void init(Context context) {
		this.context = context;
		touching = false;
		selectedKey = -1;
	}
	
	private void speak(Context context, String text) {
		SpeechManager.getInstance().speakDefault(text);
	}

	/**
	 * Adds the first pointer to primaryPoints and, with two or more pointers, the second to
	 * secondaryPoints; the up flag is not read.
	 */
	protected void recordPointers(MotionEvent event, boolean up) {
    	this.lastX = event.getX(0);
    	this.lastY = event.getY(0);
    	this.lastEventTime = event.getEventTime();
        if (event.getPointerCount() == 1) {
            this.primaryPoints.add(new TouchPoint((int) this.lastX,
                    (int) this.lastY, this.lastEventTime));
        } else if (event.getPointerCount() >= 2) {
            this.primaryPoints.add(new TouchPoint((int) this.lastX,
                    (int) this.lastY, this.lastEventTime));
            this.secondaryPoints.add(new TouchPoint((int) event.getX(1),
                    (int) event.getY(1), event.getEventTime()));
        }

    }
	
	public void pressKey(int key) {
		// Drops -1 from touches above the keypad, and anything beyond the twelve keys.
		if (key < 0 || key > 11) {
			return;
		}
		
		String label = keyLabels[key];
		if (label.equalsIgnoreCase("删除")) {
			// Only speaks the removed character when there was one, but the click effect plays
			// either way.
			if (entered.length() > 0) {
				char c = entered.charAt(entered.length() - 1);
				entered.deleteCharAt(entered.length() - 1);
				SpeechManager.getInstance().speakDefault("删除" + c);
			}
			AppContextHolder.setContext(context);
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_CLICK_OR_DOUBLE_CLICK);
		} else if (label.equalsIgnoreCase("忘记密码")) {
			AppContextHolder.setContext(context);
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_CLICK_OR_DOUBLE_CLICK);
			handler.onInput(label);
			return;
		} else {
			AppContextHolder.setContext(context);
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_TB_COMPLETE);
			entered.append(label);
			// Fires only when the fourth character lands; further digits keep appending without
			// firing again.
			if (entered.length() == 4) {
				handler.onInput(entered.toString());
			}
		}
		
		invalidate();
	}
	
	/**
	 * Makes index 9 send its label to the handler instead of being blank, and empties the entry.
	 */
	public void showForgetPasswordKey() {
		keyLabels[9] = "忘记密码";
		clearInput();
	}

	/**
	 * Restarts both traces so each gesture begins at its down position.
	 */
	protected void recordDown(MotionEvent event) {
    	this.downX = event.getX(0);
    	this.downY = event.getY(0);
    	this.downTime = event.getEventTime();
        this.primaryPoints.clear();
        this.primaryPoints.add(new TouchPoint((int) this.downX,
                (int) this.downY, this.downTime));
        this.secondaryPoints.clear();
        if (event.getPointerCount() > 1) {
        	this.secondaryPoints.add(new TouchPoint((int) event.getX(1),
                    (int) event.getY(1), this.downTime));
        }
    }
	
	public void clearInput() {
		entered.setLength(0);
		postInvalidate();
	}
	
	public void announceKey(int key) {
		// A negative key reads back the entry, or says nothing has been entered; blank labels stay
		// silent.
		if (key <= -1) {
			if (entered.length() > 0) {
		        speak(getContext(), "您已输入:" + entered.toString());
			} else {
				speak(getContext(), "您尚未输入任何内容!");
			}

			return;
		}
		
		if (key > 11) {
			return;
		}
		
		String label = keyLabels[key];
		if (!TextUtils.isEmpty(label)) {
			speak(getContext(), label);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// With a height of 1000, keypadTop is 200 and each of the four rows is 200 tall.
		final int keypadPortrait = (int) (0.80 * getHeight());
		
		viewWidth = getWidth();
		viewHeight = getHeight();
		keypadHeight = keypadPortrait;
		panelWidth = viewWidth;
		keypadTop = viewHeight - keypadHeight;
		textRight = viewWidth;
		
		keyWidth = viewWidth / 3f;
		// Integer division, so a keypad height not divisible by four leaves up to three pixels
		// below the last row.
		keyHeight = keypadHeight / 4;
		
		// Paint背景
		paint.setColor(Color.WHITE);
		if (this.backgroundRect == null) {
			this.backgroundRect = new Rect(0, 0, this.viewWidth, this.keypadTop);
		}
        canvas.drawRect(this.backgroundRect, paint);
        
		paint.setColor(Color.BLACK);
		if (this.keypadRect == null) {
			this.keypadRect = new Rect(0, this.keypadTop, this.panelWidth, this.keypadTop + this.keypadHeight);
		}
		canvas.drawRect(this.keypadRect, paint);
		
		// 分隔线
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(5);
		// 竖线
		{
			float x = 0;
			float startY = this.keypadTop;
			float endY = this.keypadTop + this.keypadHeight;
			// Two vertical lines make three columns, and the next block's three horizontal lines
			// make four rows.
			for (int i = 0; i < 2; ++i) {
				x += this.keyWidth;
				canvas.drawLine(x, startY, x, endY, paint);
			}
		}
		// 横线
		{
			float startX = 0;
			float endX = panelWidth;
			float y = this.keypadTop;
			for (int i = 0; i < 3; ++i) {
				y += this.keyHeight;
				canvas.drawLine(startX, y, endX, y, paint);
			}
		}
		
		// Paint文字
		float textY = this.keypadTop;
		paint.setColor(Color.WHITE);
		final int textSize = 40;
		paint.setTextSize(textSize);
		for (int i = 0; i < 4; ++i) {
			textY += keyHeight;
			float textX = -keyWidth;
			for (int j = 0; j < 3; ++j) {
				textX += keyWidth;
				final String text = keyLabels[i * 3 + j];
				float textWidth = paint.measureText(text);
				// Centres each label in its cell; labels wider than the cell start 10 px in.
				float offsetX = (keyWidth - textWidth) / 2;
				if (offsetX < 0) {
					offsetX = 10;
				}
				// The baseline sits (keyHeight - textSize)/2 above the cell's bottom edge.
				canvas.drawText(text, textX + offsetX, textY - (keyHeight - textSize) / 2, paint);
			}
		}
		
		// Paint已输入内容
		paint.setColor(Color.BLACK);
		final int inputSize = 50;
		paint.setTextSize(inputSize);
		paint.setTypeface(Typeface.MONOSPACE);
		String inputString = entered.toString();
		int temtTextYBaseLine = keypadTop;
		int inputWidth = (int) paint.measureText(inputString);
		// Right-aligns the entry 10 px from the right edge, inside the area above the keypad.
		canvas.drawText(inputString, textRight - inputWidth - 10, temtTextYBaseLine - (int)((keypadTop * 0.6 - inputSize) / 2), paint);
	}
	


	@Override
	public boolean onHoverEvent(MotionEvent hoverEvent) {
		// With touch exploration on, hover is replayed as touch so exploring works the keypad;
		// otherwise hover is simply consumed.
		if (SpeechManager.getInstance().isTouchExplorationActiveWith(context)) {
			final MotionEvent touchEvent = MotionEventCopier.convertHoverToTouch(hoverEvent);
			final boolean ret = onTouchEvent(touchEvent);
			touchEvent.recycle();
			return ret;
		}
		
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.recordDown(event);
			// A down arriving within 50 ms of the last recorded event while pendingTap is set is
			// swallowed.
			if (this.pendingTap && this.downTime >= this.lastEventTime && this.downTime - this.lastEventTime < 50L) {
				this.pendingTap = false;
				return true;
			}
			
			this.pendingTap = false;
			this.touching = true;
			// Down selects and announces the key but does not press it.
			this.selectedKey = keyAt(event.getX(), event.getY());
			this.announceKey(this.selectedKey);
			postInvalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			this.recordPointers(event, false);
			if (this.touching) {
				int movedKey = keyAt(event.getX(), event.getY());
				// Only a change of key triggers sound and speech, so sliding within one cell stays
				// quiet.
				if (movedKey != this.selectedKey) {
					this.selectedKey = movedKey;
    				AppContextHolder.setContext(context);
					Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
					this.announceKey(movedKey);
					postInvalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			this.recordPointers(event, true);
			// 258 is the gesture code that suppresses the key press
            int result = AppContextHolder.detectGesture(primaryPoints, secondaryPoints);
            if (result != 258) {
            	this.touching = false;
    			// The key under the release point is pressed, not the one selected at down.
    			int key = keyAt(event.getX(), event.getY());
				this.pressKey(key);
    			postInvalidate();
            }
			break;
		}
		
		return true;
	}

	public void setInputHandler(InputDialog.IInputHandler inputHandler) {
		handler = inputHandler;
	}

}
