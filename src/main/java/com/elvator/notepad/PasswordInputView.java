/*
 * Draws a 4-by-3 keypad on the lower 80% of the view, under a strip that shows the entered
 * characters, and turns touches into spoken key entry with feedback. A touch down speaks the cell
 * under the finger, and sliding onto another cell speaks it again. Lifting commits the cell under
 * the lift point through doCmd, which appends a digit, deletes the last one or passes the
 * forget-password label on. The input handler is called once four characters are entered. Layout
 * sizes are recomputed in onDraw and read by getArea, so hit-testing follows the last drawn size.
 */
package com.elvator.notepad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.Util2;
import com.elvator.common.HoverEventHelper;
import com.elvator.common.SpeakManager;
import com.elvator.common.TouchPoint;
import com.elvator.common.DeviceInfo2;
import com.elvator.support.app.InputDialog;

import java.util.ArrayList;
import java.util.List;

public class PasswordInputView extends View {

	private Paint paint = new Paint();

	/**
	 * 屏幕宽度
	 */
	private int screenWidth;

	/**
	 * 屏幕高度
	 */
	private int screenHeight;

	/**
	 * 键盘宽度
	 */
	private int padWidth;

	/**
	 * 键盘高度
	 */
	private int padHeight;

	/**
	 * 监控条宽度
	 */
	private int monitorWidth;

	/**
	 * 监控条高度
	 */
	private int monitorHeight;

	/**
	 * 记录最后触摸的按键区域
	 */
	private int lastCmd;

	/**
	 * Characters entered so far, drawn right-aligned in the strip; reaching length 4 submits them,
	 * and refreshView empties them.
	 */
	private StringBuffer monitorDisplay = new StringBuffer();
	/**
	 * 判断是否有效的列表
	 */
	private List<TouchPoint> points = new ArrayList<TouchPoint>();

	/**
	 * Track of a second pointer, filled alongside points and passed with it to getGestureCode on
	 * lift.
	 */
	private List<TouchPoint> point2s = new ArrayList<TouchPoint>();

	/**
	 * Event times of the last down and of the last move or up, compared for the 50 ms window in
	 * ACTION_DOWN.
	 */
	private long startTime, endTime;

	private float startX, endX, startY, endY;

	/**
	 * 是否按下
	 */
	private boolean isDown;

	/**
	 * 设置键盘的内容。默认为电话键盘
	 */
	private String[] setpadContent = { "1", "2", "3", "4", "5", "6", "7", "8",
			"9", "", "0", "删除"};

	// 竖向分为3块的间距
	private float xSplit;
	// 纵向分为4块的间距
	private float ySplit;

	private Context mContext;

	private InputDialog.IInputHandler inputHandler;
	
	// 是否忽略下一次ACTION_DOWN事件
	private boolean toIgnoreNextActionDown = false;
	
	public void refreshView() {
		monitorDisplay.setLength(0);
		// postInvalidate allows this call from outside the UI thread.
		this.postInvalidate();
	}
	
	/**
	 * Returns -1 in the strip, otherwise row*3+column. Example: a 300x500 view gives a 100-px
	 * strip, xSplit 100 and ySplit 100, so (250, 420) is row 3, column 2, cell 11 (delete).
	 * Callers range-check the result.
	 */
	private int getArea(float x, float y) {
		int cmd = -1;
		if (y > monitorHeight) {
			//横向分格,每格大小为xSplit
			int ix = (int) (x / xSplit);
			//纵向分格,每格大小为ySplit
			int iy = (int) ((y - monitorHeight) / ySplit);
			cmd = iy * 3 + ix;
		}
		
		return cmd;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Sizes are recomputed on every draw. ySplit uses integer division, so a 402-px pad gives
		// 100-px rows, and getArea and the grid lines both use that value.
		super.onDraw(canvas);

		// 得到屏幕宽度
		screenWidth = this.getWidth();
		// 得到屏幕高度
		screenHeight = this.getHeight();
		// 键盘占屏幕高度的80%
		padHeight = (int) (screenHeight * 0.8);
		// 键盘宽度等于屏幕宽度
		padWidth = screenWidth;
		// 监控条占屏幕高度的其余部分
		monitorHeight = screenHeight - padHeight;
		// 监控条宽度
		monitorWidth = padWidth;
		// 竖向分为3块的间距
		xSplit = padWidth / 3f;
		// 纵向分为4块的间距
		ySplit = padHeight / 4;

		// 绘制背景
		paint.setColor(Color.WHITE);
		// Both background rects are built once from the first draw's size and reused afterwards.
		if (mBGRect == null) {
			mBGRect = new Rect(0,0,screenWidth, screenHeight);
		}
		canvas.drawRect(mBGRect, paint);

		// 按键区背景
		paint.setColor(Color.BLACK);
		if (mKbdBGRect == null) {
			mKbdBGRect = new Rect(0, monitorHeight,
					padWidth, monitorHeight + padHeight);
		}
		canvas.drawRect(mKbdBGRect, paint);
		// 绘制线条
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(5);

		// //1.绘制垂直线
		float xstart, xstop, ystart, ystop;
		xstart = 0f;
		ystart = monitorHeight;
		xstop = 0f;
		ystop = monitorHeight + padHeight;
		// Two interior lines at xSplit and 2*xSplit split the pad into three columns; the next
		// loop draws three lines between four rows.
		for (int i = 0; i < 2; i++) {
			xstart = xstart + xSplit;
			xstop = xstop + xSplit;
			canvas.drawLine(xstart, ystart, xstop, ystop, paint);
		}
		// //2.绘制水平线
		xstart = 0f;
		ystart = monitorHeight;
		xstop = padWidth;
		ystop = monitorHeight;
		for (int i = 0; i < 3; i++) {
			ystart = ystart + ySplit;
			ystop = ystop + ySplit;
			canvas.drawLine(xstart, ystart, xstop, ystop, paint);
		}

		// 绘制按键的文字
		float textX = 0f;
		float textY = monitorHeight;
		paint.setColor(Color.WHITE);
		paint.setTextSize(40);
		for (int vertical = 0; vertical < 4; vertical++) {
			textY = textY + ySplit;
			textX = 0f - xSplit;
			for (int landscape = 0; landscape < 3; landscape++) {
				textX = textX + xSplit;
				// Same row*3+column index as getArea, so each label lands on the cell it commits.
				int distance = vertical * 3 + landscape;
				String content = setpadContent[distance];
				float dis = paint.measureText(content);
				float inter = (xSplit - dis) / 2;
				// 如果inter小于0,则统一设为10
				if (inter < 0) {
					inter = 10;
				}
				// The baseline sits (ySplit - 40)/2 above the row's bottom, 40 being the text
				// size: with ySplit 100 that is 30 px up.
				canvas.drawText(content, inter + textX,
						textY - (ySplit - 40) / 2, paint);
			}
		}
		
		// 绘制监控条的文字
		paint.setColor(Color.BLACK);
		paint.setTextSize(50);
		paint.setTypeface(Typeface.MONOSPACE);
		String content = monitorDisplay.toString();
		int dis = (int) paint.measureText(content);
		final double bh = monitorHeight*0.6;
		final int y = (int)((bh - 50)/2);
		// Right-aligned 10 px from the edge; with a 100-px strip, bh is 60, y is 5 and the
		// baseline is at 95.
		canvas.drawText(content, monitorWidth - dis - 10, monitorHeight - y, paint);
	}

	public PasswordInputView(Context context) {
		super(context);
		init(context);
	}

	public PasswordInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;

		isDown = false;
		lastCmd = -1;
	}

	private void speakPwd(Context context, String s) {
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Keys are read aloud only when Notepad.isSpeakPwdEnable is true or a wired headset is
		// plugged in.
		if(Notepad.isSpeakPwdEnable(context)||audioManager.isWiredHeadsetOn()) {
			SpeakManager.getInstance().speakDefault(s);
		}
	}

	@Override
	public boolean onHoverEvent(MotionEvent event) {
		if (SpeakManager.getInstance().isTouchExplorationActiveWith(mContext)) {
			// With touch exploration on, hovers are replayed as touches, and the converted copy is
			// recycled after use; otherwise hovers are consumed and ignored.
			MotionEvent touchEvent = HoverEventHelper.convertHoverToTouch(event);
            boolean result = onTouchEvent(touchEvent);
			touchEvent.recycle();
			return result;
		} else {
			return true;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		{
			prepareForGesture(event);

			// While toIgnoreNextActionDown is set, a down less than 50 ms after the last move or
			// up is dropped; the flag is cleared either way.
			if ((toIgnoreNextActionDown) && (startTime >= endTime) && ((startTime - endTime) < 50)) {
				toIgnoreNextActionDown = false;
				return true;
			}

			toIgnoreNextActionDown = false;
			isDown = true;
			lastCmd = getArea(event.getX(), event.getY());
			speak(lastCmd);
			postInvalidate();
			break;
		}
		case MotionEvent.ACTION_MOVE:
			addForGesture(event, false);

			if (isDown) {
				int curCmd = getArea(event.getX(), event.getY());
				// Only a change of cell reacts; the blank cell 9 updates lastCmd and redraws but
				// gets no feedback or speech.
				if (curCmd != lastCmd) {
					lastCmd = curCmd;
					if (curCmd >= 0 && curCmd <= 11) {
						String content = setpadContent[curCmd];
						if (!TextUtils.isEmpty(content)) {
							DeviceInfo2.triggerFeedback(mContext);
							Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);

							speak(curCmd);
						}
					}

					postInvalidate();
				}
			}
			
			break;

		case MotionEvent.ACTION_UP:
		{
			addForGesture(event, true);

			int gCode = DeviceInfo2.getGestureCode(points, point2s);
			// Gesture code 258 skips the commit and leaves isDown set. Any other code commits the
			// cell under the lift point, so sliding then lifting picks the final cell.
			if (gCode != 258) {
				isDown = false;

				int i = getArea(event.getX(), event.getY());
				doCmd(i);
				postInvalidate();
			}
			break;
		}
		}
		
		return true;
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
		int nCount = event.getPointerCount();
		endX = event.getX(0);
		endY = event.getY(0);
		endTime = event.getEventTime();

		if (nCount == 1) {
			points.add(new TouchPoint((int) endX, (int) endY, endTime));
		} else if (nCount >= 2) {
			points.add(new TouchPoint((int) endX, (int) endY, endTime));
			point2s.add(new TouchPoint((int) event.getX(1), (int) event.getY(1), event.getEventTime()));					
		}
	}

	public void speak(int cmd) {
		// Touching the monitor band (-1) reads back the whole entry, through speakPwd like the
		// keys.
		if (cmd <= -1) {
			if (monitorDisplay.length() > 0) {
				speakPwd(getContext(), "您已输入:" + monitorDisplay.toString());
			} else {
				SpeakManager.getInstance().speakDefault("您尚未输入任何内容!");
			}
		} else {
			if (cmd <= 11) {
				String content = setpadContent[cmd];
				if (!TextUtils.isEmpty(content)) {
					speakPwd(getContext(), content);
				}
			}
		}
	}

	/**
	 * 执行按键区序号对应的命令
	 */
	public void doCmd(int cmd) {
		if (cmd < 0 || cmd > 11) {
			return;
		}
		String content = setpadContent[cmd];
		if (TextUtils.isEmpty(content)) {
			//内容为空,则什么都不做
			return;
		} else if (content.equalsIgnoreCase("删除")) {
			//删除键处理
			if (monitorDisplay.length() > 0) {
				// The character is read before removal so it can be spoken; on an empty entry only
				// the feedback runs.
				char c = monitorDisplay.charAt(monitorDisplay.length()-1);
				monitorDisplay.deleteCharAt(monitorDisplay.length() - 1);
				speakPwd(mContext, "删除" + c);
			}
			DeviceInfo2.triggerFeedback(mContext);
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_CLICK_OR_DOUBLE_CLICK);
		} else if (content.equalsIgnoreCase("忘记密码")){
			DeviceInfo2.triggerFeedback(mContext);
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_CLICK_OR_DOUBLE_CLICK);
			// inputHandler is used without a check, so setInputHandler must be called before a key
			// is committed.
			inputHandler.onInput(content);
			return;
		} else {
			//其他键处理流程
			DeviceInfo2.triggerFeedback(mContext);
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_TB_COMPLETE);
			monitorDisplay.append(content);

			// Exactly four characters trigger submission: entering 1, 2, 3 and 4 calls
			// onInput("1234"), while a fifth digit only appends until refreshView clears the
			// entry.
			if (monitorDisplay.length() == 4) {
				inputHandler.onInput(monitorDisplay.toString());
			}
		}
		
		this.invalidate();
	}

	public void enableForgetPwd() {
		// setpadContent is a per-instance array, so this relabels only this view's blank cell 9,
		// which doCmd then routes to inputHandler.
		setpadContent[9] = "忘记密码";
		refreshView();
	}

	public void setInputHandler(InputDialog.IInputHandler inputHandler) {
		this.inputHandler = inputHandler;
	}

	private Rect mKbdBGRect = null;
	private Rect mBGRect = null;
}
