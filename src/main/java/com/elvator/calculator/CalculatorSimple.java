/*
 * A talking calculator screen for touch and keypad input. The inner KeypadView draws a 5x4 key
 * grid below a display strip and speaks each key under the finger or pressed on a hardware keypad.
 * Two modes share the keypad and the keyInputBuffer field. Mode 1 folds each operator into
 * accumulator as it is pressed. Mode 2, the Config fallback, collects the whole expression as text
 * and evaluates it on "=" through toRpn and evaluateRpn. Touches and hardware keys end in
 * onSimpleKey or onAdvancedKey, chosen by calculatorMode, which update state, speak and redraw;
 * MenuChoose (request 1) can switch the mode, and mode 2 results are stored in history.
 */
package com.elvator.calculator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.AppContextHolder;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.Config;
import com.elvator.common.HoverEventHelper;
import com.elvator.common.SelectableAdapter;
import com.elvator.common.SpeechManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.Util2;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;

import ipc.callback.SpeakService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import storage.KeyEventHelper;

import db.BookManager;

@SuppressLint("HandlerLeak")
public class CalculatorSimple extends TouchFormActivity implements KeyEventHelper.KeyEventListener {
	/**
	 * Key labels in grid order, four per row, so index = row * 4 + column: 0..15 fill the first
	 * four rows and 16 ("%") is the first cell of the fifth row. Indices past the array are
	 * virtual keys: 17 (keyLabels.length) is the full reset, 18 opens the menu, and 19 or more is
	 * "=".
	 */
	public static final String[] keyLabels = { "7", "8", "9", "/", "4", "5", "6", "*",
		"1", "2", "3", "-", "0", ".", "C", "+", "%" };

	/**
	 * Spoken names parallel to keyLabels; keySpeechName and the announce methods read both arrays
	 * at the same position, so their length and order must stay matched.
	 */
	public static final String[] keySpeechNames = { "7", "8", "9", "除", "4", "5", "6", "乘",
		"1", "2", "3", "减", "0", "点", "删除", "加", "百分比" };

	/**
	 * Current entry as text. In mode 1 it holds one number, with "0" as the empty placeholder; in
	 * mode 2 it holds the whole typed expression and, after "=", the result.
	 */
	public StringBuffer keyInputBuffer = new StringBuffer();
	
	/**
	 * Mode 1 running total; null means no operator has been folded in since the last clear or
	 * result.
	 */
	public BigDecimal accumulator;

	/**
	 * Mode 1 number last read from the entry, also reused to hold the fold result before it is
	 * copied to accumulator.
	 */
	public BigDecimal operand;
	
	/**
	 * Mode 1 operator waiting for its right operand; 0 means none.
	 */
	public char pendingOperator;

	/**
	 * Set while the mode 1 entry contains a '.', which switches digit input from the integer cap
	 * to the fraction cap.
	 */
	public boolean decimalEntered;

	/**
	 * True while keyInputBuffer shows a mode 1 result after "="; the next digit then starts a new
	 * calculation and the next operator restarts the formula from that result.
	 */
	public boolean resultShown;

	/**
	 * Mode 1: set by a digit and cleared by an operator or '%'; it lets a typed 0 be folded in as
	 * a real operand instead of being taken as the empty placeholder.
	 */
	public boolean digitEntered;

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Static handle on the bound speech service, set and cleared by serviceConnection and handed
	 * to SpeechManager each time.
	 */
	public static SpeakService remoteService = null;

	/**
	 * Read in onCreate before KeypadView is built, because the constructor and onDraw branch on
	 * it: one model keeps its orientation and gets smaller text and thinner lines.
	 */
	private String deviceModel;
	
	/**
	 * Store for mode 2 expression and result pairs; opened in onCreate and closed in onDestroy.
	 */
	private BookManager history;

	private SelectableAdapter toolbox;

	/**
	 * Reached by a long press of # or by touch gesture 267. A command whose text is missing leaves
	 * the dialog open and speaks a hint instead of copying.
	 */
	private void showCopyMenu() {
		
		TouchListDialog.showDialog(CalculatorSimple.this, "复制菜单", new TouchListDialog.Level() {

			@Override
			public String getTitle() {
				return "复制菜单界面";
			}

			@Override
			public void fillItems(List<BaseItem2> list) {
				list.add(new CommandItem(0, "复制结果"));
				list.add(new CommandItem(1, "复制算式"));
			}

			@Override
			public void onCmdItemClicked(final TouchListDialog dlg, CommandItem item) {
				// Command ids match the CommandItem ids added in fillItems: 0 copies
				// getResultText, 1 copies getFormulaText.
				switch (item.cmdStrId) {
				case 0:
					String result = getResultText();
					if(!TextUtils.isEmpty(result)&&result!=null){
						Util2.copyToClipboard(result, CalculatorSimple.this);
						dlg.dismiss();
						Fusion.syncForceTTS("复制成功");
					}else Fusion.syncForceTTS("请完成计算后复制");
					break;
				case 1:
					String formula = getFormulaText();
					if (!TextUtils.isEmpty(formula)) {
						Util2.copyToClipboard(formula, CalculatorSimple.this);
						dlg.dismiss();
						Fusion.syncForceTTS("复制成功");
					}else Fusion.syncForceTTS("您还未输入算式");
					break;
				}
			}

		});
	}
	
	
	/**
	 * Request code 1 makes onActivityResult re-read the mode from Config when MenuChoose returns.
	 */
	private void openMenuChoose() {
		startActivityForResult(new Intent(CalculatorSimple.this, MenuChoose.class), 1);
	}

	/**
	 * Mode 1 spoken formula: operands with operator names, then "=" and the result once computed,
	 * e.g. "2加3=5".
	 */
	public StringBuffer formulaBuffer = new StringBuffer();

	/**
	 * Mode 1 formula with ASCII operators and without the result, e.g. "2+3"; getFormulaText
	 * copies and reads this one.
	 */
	public StringBuffer historyBuffer = new StringBuffer();
	
	/**
	 * 1 routes keys to onSimpleKey and 2 to onAdvancedKey; read from Config in onCreate and again
	 * after MenuChoose.
	 */
	private int calculatorMode;

	/**
	 * Mode 2: the last evaluated expression as typed, shown on the upper display line; "" when
	 * none, which getFormulaText and getResultText use to tell whether a result exists.
	 */
	private String expression = "";

	/**
	 * Mode 2 count of '.' presses in the current number; while above 0 a further '.' is not
	 * appended. Operators, "=" and deleting a '.' reset it.
	 */
	private int dotCount = 0;
	
	/**
	 * Mode 1 returns historyBuffer plus the pending entry normalized by BigDecimal ("2+" with
	 * entry "3." gives "2+3"), or null before anything was folded; mode 2 returns the last
	 * evaluated expression or, before any "=", the raw buffer.
	 */
	private String getFormulaText() {
		String formulaText = null;
		if (calculatorMode == 1) {
			if (!TextUtils.isEmpty(historyBuffer)) {
				formulaText = historyBuffer.toString();
				if (!resultShown)
					formulaText += new java.math.BigDecimal(keyInputBuffer.toString()).toPlainString();
			}
		} else {
			if (expression != "")
				formulaText = expression;
			else
				formulaText = keyInputBuffer.toString();
		}
		return formulaText;
	}
	
	/**
	 * Mode 1 gives the entry only while a result is shown; mode 2 gives the buffer once an
	 * expression has been evaluated. Null means there is nothing to report.
	 */
	private String getResultText() {
		String result = null;
		if (calculatorMode == 1) {
			if (!TextUtils.isEmpty(formulaBuffer) && resultShown)
				result = keyInputBuffer.toString();
		} else {
			if (expression != "")
				result = keyInputBuffer.toString();
		}
		return result;
	}
	
	/**
	 * Turns raw key downs and ups into onKeyTap callbacks; this activity is registered as its
	 * listener in onCreate.
	 */
	private KeyEventHelper keyEventHelper = new KeyEventHelper();
	
	/**
	 * Maps a digit keycode offset (keyCode - KEYCODE_0) to its grid index: KEYCODE_7 gives offset
	 * 7 and index 0, the "7" cell; KEYCODE_0 gives index 12. Android's digit keycodes are
	 * consecutive, which the subtraction relies on.
	 */
	private int[] logicIndexArray = {12, 8, 9, 10, 4, 5, 6, 0, 1, 2};
	
	/**
	 * Keycode currently held, so auto-repeated downs don't announce again; onKeyUp clears it to
	 * -1.
	 */
	private int lastKeyCode = -1;
	
	/**
	 * Key downs give feedback only: the first down of a key plays the effect and speaks the key it
	 * maps to, while the action runs later in onKeyTap. D-pad up, down, left and right stand for +
	 * - * /, and star for '.', matching onKeyTap.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		keyEventHelper.onKeyDown(keyCode, event);

		if ((lastKeyCode != keyCode) ) {
			lastKeyCode = keyCode;
			// Enter is consumed here without an announcement; onKeyTap maps it to "=".
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				return true;
			}
			switch (keyCode) {
			case KeyEvent.KEYCODE_9:
			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_0:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_3:
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);

				keypad.announceKeyFull(logicIndexArray[keyCode - KeyEvent.KEYCODE_0]);
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				keypad.announceKeyFull(15);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				keypad.announceKeyFull(11);
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				keypad.announceKeyFull(7);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				keypad.announceKeyFull(3);
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				return true;
			case KeyEvent.KEYCODE_STAR:
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				keypad.announceKeyFull(13);
				return true;
			// # is consumed silently; its single and double taps are resolved in onKeyTap.
			case KeyEvent.KEYCODE_POUND:
				return true;
			}
		}

		// Menu is swallowed on every down, repeats included.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Long DEL sends index keyLabels.length (17), the full reset in either mode; long # opens the
	 * copy menu.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DEL:
			if (calculatorMode == 1)
				keypad.onSimpleKey(keyLabels.length);
			else
				keypad.onAdvancedKey(keyLabels.length);
			break;
		case KeyEvent.KEYCODE_POUND:
			showCopyMenu();
			break;
		}
		
		return super.onKeyLongPress(keyCode, event);
	}
	
	// Fires when a tap on # or DEL was not followed by a second tap
	private Handler keyHandler = new Handler(){  
        @Override  
        public void handleMessage(Message msg) {  
            // msg.what is the keycode posted by onKeyTap. A single # speaks the result or asks for
            // a calculation first; a single DEL sends key 14 ("C"), a one-character backspace.
            switch(msg.what){
            case KeyEvent.KEYCODE_POUND:
            	String result = getResultText();
            	if(!TextUtils.isEmpty(result)){
            		speak(result);
            	}else speak("请先完成计算");
            	break;
            case KeyEvent.KEYCODE_DEL:
            	if (calculatorMode == 1)
    				keypad.onSimpleKey(14);
    			else
    				keypad.onAdvancedKey(14);
            	break;
            }
           
        }  
          
    };
	
	/**
	 * # and DEL are told apart by a 300 ms window: the first tap posts a delayed message, a second
	 * tap in time removes it and runs the double-tap action, otherwise keyHandler runs the
	 * single-tap action. Other keys map to grid indices as in onKeyDown and apply at once; false
	 * leaves unknown keys to the caller.
	 */
	@Override
	public boolean onKeyTap(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_POUND || keyCode == KeyEvent.KEYCODE_DEL) {
			if(keyHandler.hasMessages(keyCode)){
				keyHandler.removeMessages(keyCode);
				if(keyCode == KeyEvent.KEYCODE_POUND){
					String formula = getFormulaText();
					if(!TextUtils.isEmpty(formula)){
						// A leading minus is a sign, so "-12+3" becomes "负12加3"; every remaining
						// symbol is read as an operator.
						formula = formula.startsWith("-")  ? "负"+formula.substring(1) : formula;
						formula = formula.replace("-", "减").replace("+", "加").replace("*", "乘").replace("/", "除");
						speak("[n2]"+formula);
					}else speak("您还未输入算式");
				}else openMenuChoose();
				
			}else{
				keyHandler.sendEmptyMessageDelayed(keyCode, 300);
			}
			return true;
		}
		
		if (calculatorMode == 1) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_9:
			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_0:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_3:
				keypad.onSimpleKey(logicIndexArray[keyCode - KeyEvent.KEYCODE_0]);
				return true;
			case KeyEvent.KEYCODE_STAR:
				keypad.onSimpleKey(13);
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				keypad.onSimpleKey(15);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				keypad.onSimpleKey(11);
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				keypad.onSimpleKey(7);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				keypad.onSimpleKey(3);
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				keypad.onSimpleKey(19);
				return true;

			default:
				return false;
			}
		} else if (calculatorMode == 2) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_9:
			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_0:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_3:
				keypad.onAdvancedKey(logicIndexArray[keyCode - KeyEvent.KEYCODE_0]);
				return true;
			case KeyEvent.KEYCODE_STAR:
				keypad.onAdvancedKey(13);
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				keypad.onAdvancedKey(15);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				keypad.onAdvancedKey(11);
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				keypad.onAdvancedKey(7);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				keypad.onAdvancedKey(3);
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				keypad.onAdvancedKey(19);
				return true;

			default:
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		keyEventHelper.onKeyUp(keyCode, event);

		lastKeyCode = -1;
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Shared by all instances and loaded once; playKeySound finds the sample id by its resource
	 * id.
	 */
	private static SoundPool sp;
	private static Map<Integer, Integer> suondMap;

	private static void loadKeySound(Context context) {
		if (sp == null) {
			sp = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
			suondMap = new HashMap<Integer, Integer>();
			suondMap.put(R.raw.input_effect, sp.load(context,
					R.raw.input_effect, 1));
		}
	}

	private static void playKeySound() {
		// Needs loadKeySound to have run first, since it creates suondMap.
		Integer id = suondMap.get(R.raw.input_effect);
		if (id != null) {
			// Plays at 30% volume on both channels, priority 1, no loop, normal rate.
			sp.play(id, 0.3f, 0.3f, 1, 0, 1);
		}
	}

	/**
	 * Posted 50 ms after ACTION_DOWN. Only when it runs does touchActive become true, so
	 * ACTION_MOVE starts announcing keys and ACTION_UP acts on one; a touch lifted before then is
	 * cancelled and does nothing.
	 */
	private static class LongPressTask implements Runnable {
		private final KeypadView keypad;
		
		/**
		 * A copy made with MotionEvent.obtain, because the framework may reuse the event object
		 * passed to onTouchEvent.
		 */
		private final MotionEvent downEvent;
		private final CalculatorSimple calculator;
		public LongPressTask(CalculatorSimple calculator, KeypadView keypad, MotionEvent downEvent) {
			this.calculator = calculator;
			this.keypad = keypad;
			this.downEvent = downEvent;
		}

		@Override
		public void run() {
			
			// Locks the activity, the same monitor ACTION_UP holds while it reads and clears
			// touchActive.
			synchronized (calculator) {
				int keyIndex = keypad.keyIndexAt(downEvent.getX(), downEvent.getY());
				keypad.pressedKey = keyIndex;
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				if (calculator.calculatorMode == 2) {
					// Mode 2 speaks only the key name; mode 1 uses announceKeyFull, which on the
					// display (-1) also reads the running value.
					keypad.announceKeyLabel(keyIndex);
				} else {								
					keypad.announceKeyFull(keyIndex);
				}
				keypad.postInvalidate();
				keypad.touchActive = true;
			}
		}
	}

	/**
	 * Full-screen view: the top 20% shows the numbers and the bottom 80% is the 5x4 key grid. It
	 * holds both modes' key logic and the touch handling.
	 */
	@SuppressLint("ClickableViewAccessibility")
	class KeypadView extends View {

		private Paint paint = new Paint();

		private int w;

		private int h;

		/**
		 * Height of the key area, 80% of the view height.
		 */
		private int h0;

		private int w0;

		/**
		 * Right edge that display text is aligned to; set to the view width.
		 */
		private int placeHV;
		
		/**
		 * Cell width and row height are set in onDraw and used by keyIndexAt, so hit-testing
		 * depends on at least one draw having happened.
		 */
		private float cellWidth;

		private float rowHeight;

		// number of "=" presses since the last edit of the formula
		private int eq = 0;

		/**
		 * Mode 2: "-" when the expression being evaluated starts with a minus, else ""; set by "="
		 * before toRpn strips that minus from keyInputBuffer.
		 */
		private String signPrefix;
		
		/**
		 * Created on the first touch, on the UI thread, to post LongPressTask.
		 */
		private Handler handler = null;

		/**
		 * Set when gesture 267 opened the copy menu, so the ACTION_UP of that touch is ignored.
		 */
		private boolean longPressFired;
		
		private LongPressTask pendingLongPress = null;

		/**
		 * Forces portrait except on one model and starts with the "0" placeholder, no operator and
		 * no result. deviceModel must already be set.
		 */
		public KeypadView(Context context) {
			super(context);
			
			if (!deviceModel.startsWith("samsung_GT-B5510_GT-B5510")) {
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			
			touchActive = false;
			pressedKey = -1;
			decimalEntered = false;
			keyInputBuffer = new StringBuffer();
			keyInputBuffer.append('0');
			pendingOperator = 0;
			resultShown = false;
		}

		/**
		 * Mode 1 arithmetic, accVal op opVal. A zero divisor is spoken and gives null, which
		 * callers treat as leaving accumulator unchanged. Exact division is tried first; a
		 * non-terminating quotient throws ArithmeticException and is redone to 5 places half-even,
		 * so 1/3 gives 0.33333 while 10/4 stays 2.5. '%' divides accVal by 100 and ignores opVal,
		 * so null may be passed.
		 */
		private BigDecimal computeOperation(char aMathOperator,
				BigDecimal accVal, BigDecimal opVal) {
			BigDecimal result = null;
			switch (aMathOperator) {
			case '+':
				result = accVal.add(opVal);
				break;
			case '-':
				result = accVal.subtract(opVal);
				break;
			case '*':
				result = accVal.multiply(opVal);
				break;
			case '/':
				if (opVal.doubleValue() == 0) {
					speakNow("除数不能为零");
					return null;
				}
				try {
					result = accVal.divide(opVal);
				} catch (java.lang.ArithmeticException e) {
					result = accVal.divide(opVal, 5, BigDecimal.ROUND_HALF_EVEN);
				}

				break;

			case '%':
				result = accVal.divide(new BigDecimal(100));
				break;
			}
			// Trailing zeros are dropped (2.50 becomes 2.5) and any zero becomes the plain 0.
			// Stripping can turn 100 into 1E+2, which is why callers print with toPlainString.
			result = result.stripTrailingZeros();
			if (result.doubleValue() == 0) {
				result = new BigDecimal("0");
			}
			return result;
		}

		/**
		 * Grid index under the finger, -1 for the display; drawn enlarged while touchActive.
		 */
		private int pressedKey;

		/**
		 * True from the LongPressTask run until the touch ends; announcing on move and acting on
		 * lift both require it.
		 */
		private boolean touchActive;

		/**
		 * Maps a point to row * 4 + column; anything above keyAreaTop is -1, the display. With
		 * keyAreaTop 160, rowHeight 128 and cellWidth 120, the point (250, 700) is row 4, column
		 * 2, index 18 ("更多").
		 */
		private int keyIndexAt(float x, float y) {
			int idx;
			if (y > keyAreaTop) {
				idx = (int) ((y - keyAreaTop) / rowHeight) * 4 + (int) (x / cellWidth);
				if (idx >= keyLabels.length)
					idx = (int) ((y - keyAreaTop) / rowHeight) * 4 + (int) (x / cellWidth);
			} else {
				idx = -1;
			}
			return idx;
		}

		/**
		 * Finds the label in keyLabels and returns the spoken name at the same index, or "" for a
		 * label that is not a key, such as "=".
		 */
		private String keySpeechName(String s) {
			int i = 0;
			for (; i < keyLabels.length; i++) {
				if (keyLabels[i].equals(s))
					break;
			}
			if (i >= keyLabels.length)
				i = -1;
			String s1 = "";
			if (i != -1)
				s1 = keySpeechNames[i];
			return s1;
		}

		/**
		 * Binary operators only; '%' has its own key handling.
		 */
		private boolean isOperator(char ch) {
			return ch == '+' || ch == '-' || ch == '*' || ch == '/';
		}
		
		/**
		 * Same test as isOperator; the mode 2 handler uses this one.
		 */
		private boolean isOperatorSymbol(char c) {
			if (c == '+' || c == '-' || c == '*' || c == '/') {
				return true;
			} else {
				return false;
			}
		}
		

		/**
		 * Mode 2 RPN step with operands in pop order: a is the right operand (popped first), b the
		 * left, so the result is b op a; stack [12, 3] with "-" gives 12 - 3 = 9. A zero divisor
		 * is spoken and gives null; a non-terminating quotient falls back to 8 places half-even.
		 * For "%" only a is used, as a / 100. Trailing zeros are kept, unlike computeOperation.
		 */
		@SuppressWarnings("deprecation")
		public BigDecimal applyOperator(BigDecimal a, BigDecimal b, String operator) {
			BigDecimal result = null;
			if (operator.equals("+")) {
				result = b.add(a);
			} else if (operator.equals("-")) {
				result = b.subtract(a);
			} else if (operator.equals("*")) {
				result = b.multiply(a);
			} else if (operator.equals("/")) {
				if (a.doubleValue() == 0.0) {
					speakNow("除数不能为零");
					return null;
				}
				try {
					result = b.divide(a);
				} catch (java.lang.ArithmeticException e) {
					result = b.divide(a, 8, BigDecimal.ROUND_HALF_EVEN);
				}
			} else if (operator.equals("%")) {
				result = a.divide(new BigDecimal(100));
			}

			return result;
		}

		/**
		 * Runs the postfix list on a stack: numbers (priority 0) are pushed, "%" replaces the top
		 * with top / 100, and other operators pop two. A null from a zero divisor, an empty stack
		 * or an unparsable number inside the loop returns false before expression or
		 * keyInputBuffer change; on success the buffer is replaced by the final value.
		 */
		public boolean evaluateRpn(ArrayList<String> rpnList) {
			Stack<BigDecimal> stack = new Stack<BigDecimal>();

			int len = rpnList.size();
			try {
				for (int i = 0; i < len; i++) {
					if (operatorPriority(rpnList.get(i)) == 0) {
						stack.push(new BigDecimal(rpnList.get(i)));
					} else if (operatorPriority(rpnList.get(i)) == 3) {
						BigDecimal result = applyOperator(stack.pop(),
								new BigDecimal(0), "%");
						Log.e("-----", result + "---");
						if (result != null) {
							stack.push(result);
						} else {
							return false;
						}
					} else {
						BigDecimal result = applyOperator(stack.pop(),
								stack.pop(), rpnList.get(i));
						if (result != null) {
							stack.push(result);
						} else {
							return false;
						}
					}
				}
				// signPrefix restores the '-' that toRpn removed, so expression shows the formula
				// as typed. The result then replaces the buffer. On division by zero the method
				// returns false early, before this point, and expression keeps its old value.
				expression = (signPrefix + keyInputBuffer.toString());
				keyInputBuffer = new StringBuffer();
				// Re-parsed and printed with toPlainString so the display never shows exponent
				// notation: an exact 100/0.5 shows as 200.
				BigDecimal result = new BigDecimal(stack.pop().toString());
				keyInputBuffer.append(result.toPlainString());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Immediate-execution calculator: each operator folds the entry into accumulator with the
		 * previous pendingOperator, strictly left to right, so 2 + 3 * 4 = gives 20. A negative
		 * index (the display) reads the formula so far, 17 resets, above 18 is "=", other indices
		 * are grid keys. Every branch except the display read ends with the click sound and a
		 * redraw.
		 */
		public void onSimpleKey(int keyIndex) {
			char ch;
			if (keyIndex < 0) {
				if (formulaBuffer == null || formulaBuffer.length() == 0)
					return;
				StringBuffer s1 = new StringBuffer();
				s1.append("您已输入算式:");
				s1.append(formulaBuffer.toString());
				if (!resultShown) {
					BigDecimal keyValue = new BigDecimal(
							keyInputBuffer.toString());
					s1.append(keyValue.toPlainString());
				}
				speak(s1.toString());
				return;
			}
			if (keyIndex > keyLabels.length + 1)
				ch = '=';
			else if (keyIndex == keyLabels.length)
				ch = "归零".charAt(0);
			else
				ch = keyLabels[keyIndex].charAt(0);
			if (isOperator(ch)) {
				if (accumulator == null
						&& keyInputBuffer.toString().equals("0") && ch == '-') {
					// 如果输入的是负号
					speakNow("负");
					// Starting from 0 with pending '-' makes the next entry n come out as 0 - n:
					// "-", "5", "=" gives -5.
					accumulator = new BigDecimal(0);
					decimalEntered = false;
					keyInputBuffer = new StringBuffer();
					keyInputBuffer.append('0');
					pendingOperator = ch;
					formulaBuffer.append("负");
					historyBuffer.append(ch);
					if (resultShown) {
						resultShown = false;
					}
				} else {
					operand = new BigDecimal(keyInputBuffer.toString());
					// A non-zero entry, or a zero typed after an operator, is folded in. When the
					// buffer still holds the '0' placeholder left by the previous operator, this
					// branch only replaces pendingOperator.
					if (operand.doubleValue() != 0.0 || (digitEntered && accumulator != null)) {
						// An operator right after a result starts a new formula whose first
						// operand is that result.
						if (resultShown) {
							formulaBuffer = new StringBuffer();
							historyBuffer = new StringBuffer();
						}
						formulaBuffer.append(operand.toPlainString()
								+ keySpeechName(new StringBuilder().append(ch)
										.toString()));
						historyBuffer.append(operand.toPlainString()).append(ch);
						if (pendingOperator == 0)
							accumulator = operand;
						else {
							// A refused division returns null and leaves accumulator as it was.
							operand = computeOperation(pendingOperator,
									accumulator, operand);
							if (operand != null) {
								accumulator = operand;
							}
						}
					}
					// An operator with nothing entered yet sets accumulator to 0, so the next
					// entry is applied to 0 without speaking.
					if (accumulator == null) {
						accumulator = new BigDecimal(0);
					} else {
						speak(accumulator.toPlainString()
								+ keySpeechName(new StringBuilder().append(ch)
										.toString()));
					}
					decimalEntered = false;
					keyInputBuffer = new StringBuffer();
					keyInputBuffer.append('0');
					pendingOperator = ch;
					if (resultShown) {
						resultShown = false;
					}
				}
				digitEntered = false;
			} else if (ch == '%') {
				BigDecimal value = new BigDecimal(keyInputBuffer.toString()
						.substring(0, keyInputBuffer.length()));
				BigDecimal newValue = computeOperation(ch, value, null);
				keyInputBuffer.replace(0, keyInputBuffer.length(),
						newValue.toString());
				operand = newValue;
				if (pendingOperator == 0)
					accumulator = newValue;
				else {
					operand = computeOperation(pendingOperator,
							accumulator, newValue);
					if (operand != null) {
						accumulator = operand;
					}
				}
				if (accumulator == null) {
					accumulator = new BigDecimal(0);
				} else {
					speak(accumulator.toPlainString());
				}
				keyInputBuffer = new StringBuffer();
				keyInputBuffer.append(0);
				digitEntered = false;
			} else if (ch == '.') {
				if (decimalEntered) {
					speak(keyInputBuffer.toString());
				} else {
					decimalEntered = true;
					keyInputBuffer.append(ch);
					speak("点");
				}

			} else if (ch == 'C') {
				if (keyInputBuffer.length() == 1) {
					if (keyInputBuffer.charAt(0) != '0') {
						keyInputBuffer.deleteCharAt(0);
						keyInputBuffer.append('0');
						digitEntered = false;
					} else {
						accumulator = null;
						pendingOperator = 0;
						formulaBuffer = new StringBuffer();
						historyBuffer = new StringBuffer();
						speak("已清零");
					}
				} else {
					char last = keyInputBuffer
							.charAt(keyInputBuffer.length() - 1);
					keyInputBuffer.deleteCharAt(keyInputBuffer.length() - 1);
					if (last == '.') {
						decimalEntered = false;
					}
					// Deleting the digits of a negative entry leaves "-", which is turned back
					// into the "0" placeholder.
					if (keyInputBuffer.length() == 1
							&& keyInputBuffer.charAt(0) == '-') {
						keyInputBuffer.deleteCharAt(0);
						keyInputBuffer.append('0');
					}
				}
				speak(keyInputBuffer.toString());
			} else if (ch == '=') {
				if (pendingOperator == 0) {
					speak(keyInputBuffer.toString());
				} else {
					speak(accumulator.toPlainString() + pendingOperator);
					speak(keyInputBuffer.toString());
					operand = new BigDecimal(keyInputBuffer.toString());
					BigDecimal resultDecimal = computeOperation(pendingOperator,
							accumulator, operand);
					if (resultDecimal != null) {
						formulaBuffer.append(operand.toPlainString());
						historyBuffer.append(operand.toPlainString());
						formulaBuffer.append("=");
						formulaBuffer.append(resultDecimal.toPlainString());
						keyInputBuffer = new StringBuffer();
						keyInputBuffer.append(resultDecimal.toPlainString());
						speak(new StringBuilder().append(ch).append(keyInputBuffer.toString()) .toString());
						// decimalEntered follows the shown result, so after a result of 2.5 a
						// further '.' is refused.
						if (keyInputBuffer.toString().contains("."))
							decimalEntered = true;
						else
							decimalEntered = false;
						pendingOperator = 0;
						accumulator = null;
						resultShown = true;
					}
				}
			} else if (ch == "归零".charAt(0)) {
				touchActive = false;
				pressedKey = -1;
				decimalEntered = false;
				resultShown = false;
				accumulator = null;
				pendingOperator = 0;
				keyInputBuffer = new StringBuffer();
				keyInputBuffer.append('0');
				formulaBuffer = new StringBuffer();
				historyBuffer = new StringBuffer();
				speak("已归零");
			} else {
				// A digit after a result discards it and starts a new calculation.
				if (resultShown) {
					resultShown = false;
					decimalEntered = false;
					pendingOperator = 0;
					accumulator = null;
					keyInputBuffer = new StringBuffer();
					keyInputBuffer.append('0');
					formulaBuffer = new StringBuffer();
					historyBuffer = new StringBuffer();
				}
				digitEntered = true;
				// Replaces the "0" placeholder, so typing 7 gives "7", not "07".
				if (keyInputBuffer.length() == 1
						&& keyInputBuffer.charAt(0) == '0') {
					keyInputBuffer.deleteCharAt(0);
				}
				// With a '.', at most 9 digits may follow it (the text from '.' to the end stays
				// under 10 characters); without one, the entry is capped at 15 characters.
				if (decimalEntered) {
					if (keyInputBuffer.substring(
							keyInputBuffer.lastIndexOf(".")).length() < 10)
						keyInputBuffer.append(ch);
					else
						speak("位数已满,输入无效");
				} else {
					if (keyInputBuffer.length() < 15)
						keyInputBuffer.append(ch);
					else
						speak("位数已满,输入无效");
				}
			}
			playKeySound();
			invalidate();
		}

		/**
		 * Expression mode: keys edit keyInputBuffer as text such as "-12+3*4%", with checks that
		 * keep it parseable by toRpn: an operator after an operator replaces it, digits and '.'
		 * are refused after '%', and each number takes one '.'. "=" evaluates with precedence, so
		 * 2+3*4 gives 14. A negative index reads the buffer and falls through with ch '\0', which
		 * matches no branch.
		 */
		public void onAdvancedKey(int keyIndex) {
			char ch;
			if (keyIndex < 0) {
				StringBuffer s1 = new StringBuffer();
				if(expression == ""){
					s1.append("您已输入:")
					.append(formatForSpeech(keyInputBuffer.toString()));
					speak(s1.toString());
				}else{
					s1.append("您已输入算式:")
					.append(formatForSpeech(expression.toString()))
					.append("等于").append(formatForSpeech(keyInputBuffer.toString()));
					speak(s1.toString());
				}
				ch = '\0';
			} else if (keyIndex > keyLabels.length + 1) {
				ch = '=';
			} else if (keyIndex == keyLabels.length) {
				ch = "归零".charAt(0);
			} else {
				ch = keyLabels[keyIndex].charAt(0);
			}
			if (ch == '.') {
				// The last character decides how '.' goes in: after an operator "0." is appended,
				// so "3+" becomes "3+0."; right after a result a new "0." number starts.
				char c = keyInputBuffer.charAt(keyInputBuffer.length() - 1);
				if (c == '%') {
					speak("请输入正确的算式");
				} else {
					if (isOperatorSymbol(c)) {
						keyInputBuffer.append(0);
						keyInputBuffer.append(ch);
						dotCount += 1;
					} else if (c == '.') {
						dotCount += 1;
					} else if (dotCount == 0) {
						if (eq != 0) {
							expression = "";
							keyInputBuffer = new StringBuffer();
							keyInputBuffer.append(0);
							keyInputBuffer.append(ch);
							eq = 0;
						} else {
							keyInputBuffer.append(ch);
							dotCount += 1;
						}
					}
					speak(formatForSpeech(keyInputBuffer.toString()).toString());
				}
			} else if (ch == '%') {
				// On a bare 0, '%' resets the mode 2 state; otherwise it is appended only when the
				// last character is neither an operator nor '%'.
				if (keyInputBuffer.length() == 1 && keyInputBuffer.charAt(0) == '0') {
					touchActive = false;
					pressedKey = -1;
					decimalEntered = false;
					resultShown = false;
					keyInputBuffer = new StringBuffer();
					keyInputBuffer.append('0');
					expression = "";
					dotCount = 0;

				} else {
					char c = keyInputBuffer
							.charAt(keyInputBuffer.length() - 1);
					if (isOperatorSymbol(c)) {
						speak("请输入正确的算式");
					} else if (keyInputBuffer
							.charAt(keyInputBuffer.length() - 1) == '%') {
						speak("请输入正确的算式");
					} else {
						keyInputBuffer.append(ch);
					}
				}
			} else if (ch == 'C') {
				if (keyInputBuffer.length() == 1) {
					if (keyInputBuffer.charAt(0) != '0') {
						keyInputBuffer.deleteCharAt(0);
						keyInputBuffer.append('0');
					} else {
						// 已经没有东西了
						speak("已清零");
					}
				} else {
					char last = keyInputBuffer
							.charAt(keyInputBuffer.length() - 1);
					keyInputBuffer.deleteCharAt(keyInputBuffer.length() - 1);
					if (last == '.') {
						dotCount = 0;
						decimalEntered = false;
					}
					if (keyInputBuffer.length() == 1
							&& keyInputBuffer.charAt(0) == '-') {
						keyInputBuffer.deleteCharAt(0);
						keyInputBuffer.append('0');
					}
				}
				speak(formatForSpeech(keyInputBuffer.toString()).toString());
			} else if (ch == '=') {
				dotCount = 0;
				char c = keyInputBuffer.charAt(keyInputBuffer.length() - 1);
				if (isOperatorSymbol(c)) {
					speak("请输入正确的算式");
				} else {
					if (keyInputBuffer.charAt(0) == '-') {
						signPrefix = "-";
					} else {
						signPrefix = "";
					}
					try {
						ArrayList<String> rpnList = toRpn(keyInputBuffer
								.toString());
						if (!evaluateRpn(rpnList)) {
							keyInputBuffer.insert(0, signPrefix);
							// A refused division has been spoken already: nothing more is said
							// and no record is kept.
							playKeySound();
							invalidate();
							return;
						}
						// eq counts evaluated results: a following digit or '.' starts a new
						// expression, while an operator resets eq and continues from the result.
						eq += 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
					speak(formatForSpeech(keyInputBuffer.toString())
							.toString());
					// A pair whose result equals its expression, such as "=" pressed on a plain 5,
					// is not recorded.
					if (!TextUtils.equals(keyInputBuffer, expression)) {
						history.addRecord(expression,
								keyInputBuffer.toString());
					}
				}

			} else if (ch == "归零".charAt(0)) {
				touchActive = false;
				pressedKey = -1;
				decimalEntered = false;
				resultShown = false;
				keyInputBuffer = new StringBuffer();
				keyInputBuffer.append('0');
				expression = "";
				dotCount = 0;
				speak("已归零");
			} else if (isOperatorSymbol(ch)) {
				dotCount = 0;
				eq = 0;
				if (keyInputBuffer.length() == 1
						&& keyInputBuffer.charAt(0) == '0') {
					if (ch == '-') {
						keyInputBuffer = new StringBuffer();
						keyInputBuffer.append(ch);
						speak("负");
					} else {
						keyInputBuffer = new StringBuffer();
						keyInputBuffer.append(0);
					}
				} else {
					char c = keyInputBuffer
							.charAt(keyInputBuffer.length() - 1);
					if (isOperatorSymbol(c)) {
						if (keyInputBuffer.length() == 1
								&& keyInputBuffer.charAt(0) == '-') {
							keyInputBuffer = new StringBuffer();
							keyInputBuffer.append(0);
						} else {
							keyInputBuffer
									.deleteCharAt(keyInputBuffer.length() - 1);
							keyInputBuffer.append(ch);
						}
					} else {
						keyInputBuffer.append(ch);
					}
				}
			} else if (keyIndex >= 0) {
				// Digits are refused after '%'; after a result (eq != 0) the buffer is cleared
				// first.
				char c = keyInputBuffer.charAt(keyInputBuffer.length() - 1);
				if (c == '%') {
					speak("请输入正确的算式");
				} else {
					if (eq != 0) {
						expression = "";
						keyInputBuffer = new StringBuffer();
						eq = 0;
					}
					if (keyInputBuffer.length() == 1
							&& keyInputBuffer.charAt(0) == '0' && keyIndex >= 0) {
						keyInputBuffer.deleteCharAt(0);
					}
					if (decimalEntered) {
						if (keyInputBuffer.substring(
								keyInputBuffer.lastIndexOf(".")).length() < 10)
							keyInputBuffer.append(ch);
						else
							speak("位数已满,输入无效");
					} else {
						// When decimalEntered is clear, the whole expression text is capped at 30
						// characters: at 29 one more digit goes in, at 30 it is refused.
						if (keyInputBuffer.length() < 30)
							keyInputBuffer.append(ch);
						else
							speak("位数已满,输入无效");
					}
				}
			}
			playKeySound();
			invalidate();
		}

		/**
		 * Precedence for toRpn and token type for evaluateRpn: 1 for + and -, 2 for * and /, 3 for
		 * %, and 0 for anything else, which is how numbers, including a signed token like "-5",
		 * are recognized.
		 */
		public int operatorPriority(String operator) {
			if (operator.equals("+") || operator.equals("-")) {
				return 1;
			}
			if (operator.equals("*") || operator.equals("/")) {
				return 2;
			}
			if (operator.equals("%")) {
				return 3;
			}
			return 0;
		}

		/**
		 * Two passes. The first splits the keyInputBuffer field itself into numbers and operators;
		 * the second is a shunting-yard that pops stacked operators of equal or higher priority.
		 * "8-2*3" gives infix [8, -, 2, *, 3] and postfix [8, 2, 3, *, -], which evaluates to 2.
		 */
		public ArrayList<String> toRpn(String argExpression) throws Exception {
			Stack<String> stack = new Stack<String>();
			ArrayList<String> infixList = new ArrayList<String>();
			ArrayList<String> postfixList = new ArrayList<String>();
			String current = "";

			// split the input buffer into number and operator tokens
			for (int i = 0; i < keyInputBuffer.length(); i++) {
				String prefix;
				// A leading minus is removed from the buffer in place and glued to the first
				// digit, so "-5+3" tokenizes as [-5, +, 3]; afterwards the buffer no longer starts
				// with '-', so this runs once.
				if (keyInputBuffer.charAt(0) == '-') {
					keyInputBuffer.deleteCharAt(0).toString();
					String n = keyInputBuffer.substring(i, i + 1);
					prefix = "-";
					current = "-" + n;
				} else {
					String next = keyInputBuffer.substring(i, i + 1);
					char c = next.charAt(0);
					// Digits and '.' extend the number held in current; any other character closes
					// it, with prefix holding the finished number.
					if (Character.isDigit(c) || c == '.') {
						next = current + next;
					}
					prefix = current;
					current = next;
				}

				// A number stays open until the last character, where it is flushed.
				if (operatorPriority(current) == 0) {
					if (i + 1 != keyInputBuffer.length()) {
						continue;
					} else
						infixList.add(current);
				} else {
					// An empty prefix means the operator follows '%', whose token already closed
					// the number, so only the operator is added: "5%+2" gives [5, %, +, 2].
					if (prefix == "") {
						infixList.add(current);
						current = prefix;
						continue;
					}
					infixList.add(prefix);
					infixList.add(current);
				}
				current = "";
			}

			int size = infixList.size();
			for (int i = 0; i < size; i++) {
				int priority = operatorPriority(infixList.get(i));
				if (priority == 0) {
					postfixList.add(infixList.get(i));
				} else {
					if (stack.isEmpty()) {
						stack.push(infixList.get(i));
					} else {
						// Pops while the incoming operator does not outrank the top, giving left
						// association: "8-2-1" becomes 8 2 - 1 -, which is 5.
						while (!stack.isEmpty()
								&& priority <= operatorPriority(stack.peek())) {
							postfixList.add(stack.pop());
						}

						stack.push(infixList.get(i));
					}
				}
			}

			while (!stack.isEmpty()) {
				postfixList.add(stack.pop());
			}

			return postfixList;
		}

		/**
		 * Recomputes the layout from the current size on each draw: the key area is the bottom 80%
		 * in 5 rows and each cell is a quarter of the width, so 480x800 gives keyAreaTop 160,
		 * cellWidth 120 and rowHeight 128. It paints the grid, the labels, the display lines and,
		 * while a key is touched, its label enlarged in red.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			w = getWidth();
			h = getHeight();

			h0 = (int) (h * 0.8);
			w0 = w;
			keyAreaTop = h - h0;
			placeHV = w;
			// whole-pixel cell sizes
			cellWidth = w / 4;
			rowHeight = h0 / 5;
			paint.setColor(Color.WHITE);
			// Both rectangles are built at the first draw and reused, so they keep the size of
			// that first draw.
			if (rectBg == null) {
				rectBg = new Rect(0, 0, w, keyAreaTop);
			}
			canvas.drawRect(rectBg, paint);

			paint.setColor(Color.BLACK);
			if (rect == null) {
				rect = new Rect(0, keyAreaTop, w0, keyAreaTop + h0);
			}
			canvas.drawRect(rect, paint);
			paint.setColor(Color.WHITE);

			if (deviceModel.startsWith("samsung_GT-B5510_GT-B5510")) {
				paint.setStrokeWidth(2);
			} else {
				paint.setStrokeWidth(5);
			}
			float startX = 0f;
			float startY = keyAreaTop;
			float endX = w0;
			// Vertical lines stop at the top of the last row; that row gets its own dividers
			// further down.
			float endY = keyAreaTop + h0 - rowHeight;

			for (int i = 0; i < 3; i++) {
				startX += cellWidth;
				canvas.drawLine(startX, startY, startX, endY, paint);
			}

			endX = w0;
			startY = keyAreaTop;

			for (int i = 0; i < 4; i++) {
				endY = startY + rowHeight;
				canvas.drawLine(0, endY, endX, endY, paint);
				startY = endY;
			}

			float yOffset = keyAreaTop;
			float xOffset = 0f;

			paint.setColor(Color.WHITE);
			if (deviceModel.startsWith("samsung_GT-B5510_GT-B5510")) {
				paint.setTextSize(20);
				// Labels for indices 0..15: the baseline sits (rowHeight - textSize) / 2 above the
				// row's bottom edge, roughly centring the text; a label wider than its cell gets a
				// fixed left margin.
				for (int r = 0; r < 4; r++) {
					yOffset += rowHeight;
					xOffset = -cellWidth;
					for (int c = 0; c < 4; c++) {
						xOffset += cellWidth;
						String buttonLabel = keyLabels[r * 4 + c];

						float textOffset = paint.measureText(buttonLabel);

						textOffset = (cellWidth - textOffset) / 2;

						if (textOffset < 0)
							textOffset = 5;

						canvas.drawText(buttonLabel, 0 + xOffset
								+ textOffset, yOffset - (rowHeight - 20) / 2,
								paint);

					}
				}
			} else {
				paint.setTextSize(40);
				for (int r = 0; r < 4; r++) {
					yOffset += rowHeight;
					xOffset = -cellWidth;
					for (int c = 0; c < 4; c++) {
						xOffset += cellWidth;
						String buttonLabel = keyLabels[r * 4 + c];

						float textOffset = paint.measureText(buttonLabel);
						textOffset = (cellWidth - textOffset) / 2;
						if (textOffset < 0)
							textOffset = 10;
						canvas.drawText(buttonLabel, 0 + xOffset
								+ textOffset, yOffset - (rowHeight - 40) / 2,
								paint);

					}
				}
			}

			// Fifth row: its three dividers run from the bottom up to endY, which the loop above
			// left at the row's top. Its labels %, 归零, 更多 and = are drawn by name in columns 0..3,
			// matching indices 16..19 in keyIndexAt.
			float dx = keyAreaTop + h0;
			canvas.drawLine(cellWidth, dx, cellWidth, endY, paint);
			canvas.drawLine(cellWidth * 2, dx, cellWidth * 2, endY, paint);

			canvas.drawLine(cellWidth * 3, dx, cellWidth * 3, endY, paint);

			float dy = dx;
			float c3 = paint.measureText("=");
			float c4 = paint.measureText("归零");
			float c5 = paint.measureText("%");
			float c6 = paint.measureText("更多");

			float c7 = cellWidth * 3 + (cellWidth - c3) / 2;
			float c8 = cellWidth + (cellWidth - c4) / 2;
			float c9 = (cellWidth - c5) / 2;
			float c10 = cellWidth * 2 + (cellWidth - c6) / 2;
			float ch1 = 0f;
			float ch2 = 0f;
			float ch3 = 0f;
			float ch4 = 0f;

			if (deviceModel.startsWith("samsung_GT-B5510_GT-B5510")) {
				ch1 = (rowHeight - 20) / 2;
				ch2 = (rowHeight - 20) / 2;
				ch3 = (rowHeight - 20) / 2;
				ch4 = (rowHeight - 20) / 2;

			} else {
				ch1 = (rowHeight - 40) / 2;
				ch2 = (rowHeight - 40) / 2;
				ch3 = (rowHeight - 40) / 2;
				ch4 = (rowHeight - 40) / 2;
			}

			canvas.drawText("=", c7, dy - ch1, paint);
			canvas.drawText("%", c9, dy - ch3, paint);
			canvas.drawText("归零", c8, dy - ch2, paint);
			canvas.drawText("更多", c10, dy - ch4, paint);

			// Upper display line: mode 2 shows the last evaluated expression, any other mode the
			// accumulator with its pending operator; both are right-aligned in the top 40% of the
			// display.
			if (calculatorMode == 2) {// 算式模式
				paint.setColor(Color.BLACK);
				if (deviceModel.startsWith("samsung_GT-B5510_GT-B5510")) {
					paint.setTextSize(15);
					paint.setTypeface(Typeface.MONOSPACE);
					int displayHeight = (int) (keyAreaTop * 0.4);
					String curval2 = expression;
					float offset = paint.measureText(curval2);
					offset = placeHV - offset - 5.0f;
					float yoffset = (displayHeight - 15) / 2;
					canvas.drawText(curval2, offset, displayHeight - yoffset,
							paint);
				} else {
					paint.setTextSize(30);
					paint.setTypeface(Typeface.MONOSPACE);
					int displayHeight = (int) (keyAreaTop * 0.4);
					String curval2 = expression;
					float offset = paint.measureText(curval2);
					offset = placeHV - offset - 10.0f;
					float yoffset = (displayHeight - 30) / 2;
					canvas.drawText(curval2, offset, displayHeight - yoffset,
							paint);

				}
			} else if (accumulator != null) {// 简易模式

				paint.setColor(Color.BLACK);
				if (deviceModel.startsWith("samsung_GT-B5510_GT-B5510")) {
					paint.setTextSize(15);
					paint.setTypeface(Typeface.MONOSPACE);
					int displayHeight = (int) (keyAreaTop * 0.4);
					String curval2 = accumulator.toPlainString();
					// Long totals fall back to toString after stripping zeros, which can switch to
					// exponent notation.
					if (curval2.length() > 13)
						curval2 = accumulator.stripTrailingZeros().toString();
					if (pendingOperator != 0)
						curval2 = curval2 + pendingOperator;
					float offset = paint.measureText(curval2);
					offset = placeHV - offset - 5.0f;
					float yoffset = (displayHeight - 15) / 2;
					canvas.drawText(curval2, offset,
							displayHeight - yoffset, paint);
				} else {
					paint.setTextSize(30);
					paint.setTypeface(Typeface.MONOSPACE);
					int displayHeight = (int) (keyAreaTop * 0.4);
					String curval2 = accumulator.toPlainString();
					if (curval2.length() > 13)
						curval2 = accumulator.stripTrailingZeros().toString();
					if (pendingOperator != 0)
						curval2 = curval2 + pendingOperator;
					float offset = paint.measureText(curval2);
					offset = placeHV - offset - 10.0f;
					float yoffset = (displayHeight - 30) / 2;
					canvas.drawText(curval2, offset,
							displayHeight - yoffset, paint);

				}
			}
			// Lower display line: the current entry, right-aligned, in the remaining 60% above the
			// keys.
			paint.setColor(Color.BLACK);

			if (deviceModel.startsWith("samsung_GT-B5510_GT-B5510")) {
				paint.setTextSize(25);
				paint.setTypeface(Typeface.MONOSPACE);
				String curval = keyInputBuffer.toString();
				float offset = paint.measureText(curval);
				offset = placeHV - offset - 5.0f;
				int displayTop = keyAreaTop;
				int displayHeight = (int) ((keyAreaTop * 0.6 - 25) / 2);
				canvas.drawText(curval,
						offset, displayTop - displayHeight, paint);
			} else {
				paint.setTextSize(50);
				paint.setTypeface(Typeface.MONOSPACE);
				String curval = keyInputBuffer.toString();
				float offset = paint.measureText(curval);
				offset = placeHV - offset - 10.0f;
				int displayTop = keyAreaTop;
				int displayHeight = (int) ((keyAreaTop * 0.6 - 50) / 2);
				canvas.drawText(curval,
						offset, displayTop - displayHeight, paint);

			}

			// draw the touched key enlarged
			if (touchActive && pressedKey >= 0) {
				String l = "=";
				// Indices past keyLabels map as in keyIndexAt: 17 is 归零, 18 is 更多, and 19 or
				// higher keeps "=".
				if (pressedKey < keyLabels.length) {
					l = keyLabels[pressedKey];
					if (l == ".")
						l = "·";
				} else if (pressedKey == keyLabels.length) {
					l = "归零";
				} else if (pressedKey == keyLabels.length + 1) {
					l = "更多";
				} else if (pressedKey <= keyLabels.length + 1) {
					l = "";
				}
				paint.setColor(Color.RED);
				if (deviceModel.startsWith("samsung_GT-B5510_GT-B5510")) {
					paint.setTextSize(125);
					paint.setTypeface(Typeface.SERIF);
					float xoffset = paint.measureText(l);
					xoffset = (w - xoffset) / 2;
					int yoffset = (h - 200) / 2;
					canvas.drawText(l, xoffset, h - yoffset,
							paint);
				} else {
					paint.setTextSize(150);
					paint.setTypeface(Typeface.SERIF);
					float xoffset = paint.measureText(l);
					xoffset = (w - xoffset) / 2;
					int yoffset = (h - 400) / 2;
					canvas.drawText(l, xoffset, h - yoffset,
							paint);
				}
			}
		}

		private int keyAreaTop;

		private Rect rect = null;

		private Rect rectBg = null;

		/**
		 * Turns buffer text into speech: a leading '-' is read as the sign 负 and any later '-' as
		 * minus, so "-3+4%" gives "负3加4百分比". The string must not be empty, since its first
		 * character is read.
		 */
		public StringBuffer formatForSpeech(String str) {
			String temp = str;
			StringBuffer s = new StringBuffer();
			if (temp.charAt(0) == '-') {
				temp = temp.substring(1);
				s.append("负");
			}
			return s.append(temp.replace('+', '加').replace('-', '减')
					.replace('*', '乘').replace('/', '除')
					.replaceAll("%", "百分比"));
		}

		/**
		 * With touch exploration on, hover events are converted into touch events and fed to
		 * onTouchEvent, so the keypad works the same under a screen reader; otherwise hovers are
		 * consumed and ignored.
		 */
		@Override
		public boolean onHoverEvent(MotionEvent event) {
			if (!SpeechManager.getInstance().isTouchExplorationActive())
				return true;
			MotionEvent e = HoverEventHelper.convertHoverToTouch(event);
			boolean b = onTouchEvent(e);
			e.recycle();
			return b;
		}

		
		/**
		 * Speaks a key name; -1 (the display) reads the running value: the entry alone, 负 plus the
		 * entry after a leading minus, or accumulator, operator name and entry, so 12, '+', 3
		 * gives "读数:12加3".
		 */
		public void announceKeyFull(int keyIdx) {
			String sKeyName;
			if (keyIdx == -1) {
				if (pendingOperator == 0)
					sKeyName = "读数:" + keyInputBuffer.toString();
				else if (pendingOperator == '-' && accumulator.signum() == 0) {
					sKeyName = "读数:负" + keyInputBuffer.toString();
				} else
					sKeyName = "读数:" + accumulator.toPlainString() + keySpeechName("" + pendingOperator) + keyInputBuffer.toString();
			} else if (keyIdx > keyLabels.length + 1)
				sKeyName = "等于";
			else if (keyIdx == keyLabels.length)
				sKeyName = "归零";
			else if (keyIdx == keyLabels.length + 1) {
				sKeyName = "更多";
			} else {
				sKeyName = keySpeechNames[keyIdx];
			}
			speak(sKeyName);
		}
		
		/**
		 * Mode 2 variant: the display is announced without any value.
		 */
		public void announceKeyLabel(int keyIdx) {
			String sKeyName;
			if (keyIdx == -1) {
				sKeyName = "读数:";
			} else  if (keyIdx > keyLabels.length + 1)
				sKeyName = "等于";
			else if (keyIdx == keyLabels.length)
				sKeyName = "归零";
			else if (keyIdx == keyLabels.length + 1) {
				sKeyName = "更多";
			} else {
				sKeyName = keySpeechNames[keyIdx];
			}
			speak(sKeyName);
		}

		/**
		 * DOWN schedules a LongPressTask 50 ms later, and lifting before it runs cancels the
		 * touch. Once active, MOVE announces each new key entered and can open the copy menu by
		 * gesture. UP leaves on gesture 258, opens the menu for index 18, or applies the key under
		 * the finger. Every event is consumed.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				prepareForGesture(event);
				longPressFired = false;
				if (handler == null)
					handler = new Handler();
				// A task left from an earlier touch is cancelled, so only one is pending at a
				// time.
				if (pendingLongPress != null) {
					handler.removeCallbacks(pendingLongPress);
				}
				pendingLongPress = new LongPressTask(CalculatorSimple.this, this, MotionEvent.obtain(event));
				handler.postDelayed(pendingLongPress, 50);
				
				break;
			case MotionEvent.ACTION_MOVE:
				addForGesture(event, false);
				if (touchActive) {
					int ki = keyIndexAt(event.getX(), event.getY());
					// gesture code 267 opens the copy menu
					if (ki == -1 && !longPressFired
							&& AppContextHolder.detectGesture(TouchFormActivity.points, TouchFormActivity.point2s) == 267) {
						longPressFired = true;
						showCopyMenu();
						return true;
					}
					// Each change of key vibrates, clicks and speaks once; staying on the same key
					// is silent.
					if (ki != pressedKey) {
						pressedKey = ki;
						AppContextHolder.vibrate(CalculatorSimple.this);
						Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
						if (calculatorMode == 2) {
							announceKeyLabel(ki);
						} else {
							announceKeyFull(ki);
						}
						postInvalidate();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				addForGesture(event, true);
				if (longPressFired)
					return true;
				// Not yet active means the touch ended within 50 ms: the pending task is cancelled
				// and the touch ignored.
				synchronized (CalculatorSimple.this) {
					if (!touchActive) {
						if (pendingLongPress != null) {
							handler.removeCallbacks(pendingLongPress);
						}
						return true;
					}
				}
				// gesture code 258 leaves the calculator
				if (AppContextHolder.detectGesture(TouchFormActivity.points, TouchFormActivity.point2s) == 258) {
					speakNow("返回");
					CalculatorSimple.this.finish();
				} else {
					if (handler == null)
						handler = new Handler();
					synchronized (CalculatorSimple.this) {
						if (touchActive) {
							touchActive = false;
							int ki = keyIndexAt(event.getX(), event.getY());
							// Index 18 is the menu cell, which the key handlers do not take; a
							// lift on the display (-1) reaches the handler as a read-back request.
							if (ki == keyLabels.length + 1) {
								openMenuChoose();
							} else {
								if (calculatorMode == 2) {
									onAdvancedKey(ki);
								} else {
									onSimpleKey(ki);
								}
								postInvalidate();
							}
						}
					}
				}
				break;
			default:
				break;
			}
			return true;
		}

	}

	/**
	 * Keeps remoteService in step with the binding and re-initializes SpeechManager on both
	 * connect and disconnect, with null after a disconnect.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			remoteService = null;
			SpeechManager.getInstance().initialize(remoteService, AppContextHolder.appContext, serviceConnection);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			remoteService = SpeakService.Stub.asInterface(service);
			SpeechManager.getInstance().initialize(remoteService, AppContextHolder.appContext, serviceConnection);
		}
	};
	
	/**
	 * Order matters: deviceModel must be set before KeypadView is constructed, and the Config file
	 * path before the mode is read. It then opens history, sets up speech and the key sound, and
	 * registers this activity as the KeyEventHelper listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		deviceModel = AppContextHolder.getDeviceModel();

		keypad = new KeypadView(this);
		setContentView(keypad);

		AppContextHolder.initActivity(this);
		
		AppContextHolder.registerActivity(this);

		Config.setConfigFilePath(getFilesDir().getAbsolutePath() + "/config.data");

		calculatorMode = Config.getInstance().GInt("CalculatorMode", 2);
		
		history = new BookManager(this);
		
		SpeechManager.getInstance().initAccessibility(this);
		SpeechManager.getInstance().bindSpeakService(this, serviceConnection);
		
		loadKeySound(getApplicationContext());
		keyEventHelper.setKeyEventListener(this);

		
		// If a package with this id is installed, a prompt offering to uninstall it appears 500 ms
		// later.
		if (AppContextHolder.isPackageInstalled(this, "com.elvator.calculator"))
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				confirmUninstall("com.elvator.calculator");
			}
		}, 500);
		
		toolbox = new SelectableAdapter("星辰工具箱", "toolbox", this);
		toolbox.check();
		
	}
	
	private KeypadView keypad = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;

	}

	/**
	 * onActivityResult runs before onResume, so after MenuChoose the newly chosen mode is the one
	 * announced.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(calculatorMode==2){
			SpeechManager.getInstance().speakNow(mContext, "进入算式计算器");			
		}else{
			SpeechManager.getInstance().speakNow(mContext, "进入简易计算器");			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request 1000 concerns only toolbox: it is refreshed on RESULT_OK and the mode check is
		// skipped.
		if (requestCode == 1000) {
			if (resultCode == Activity.RESULT_OK) {
				toolbox.refresh();
			}
			
			return;
		}
		
		switch (requestCode) {
		case 1:
			// The mode is re-read from Config whatever the result code; on a change the mode 2
			// text state is reset to the "0" placeholder.
			int mode = Config.getInstance().GInt("CalculatorMode", 2);
			if (calculatorMode != mode) {				
				keyInputBuffer = new StringBuffer();
				keyInputBuffer.append('0');
				expression = "";
				decimalEntered = false;
				dotCount = 0;
				calculatorMode = mode;
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// unbindService throws when the connection is not bound; that exception is ignored so
		// destruction continues.
		history.close();
		try {
			unbindService(serviceConnection);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Acts only when the dialog was confirmed, then opens the system uninstall screen for the
	 * package.
	 */
	private void uninstallPackage(String aApkPkgName, boolean ok) {
		if (!ok)
			return;
		Uri packageUri;
		packageUri = Uri.parse("package:" + aApkPkgName);
		startActivity(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri));
	}
	
	private void confirmUninstall(final String aApkPkgName) {
		ConfirmDialog.open(this, "原星辰计算器已迁移至星辰工具箱-计算器，为了节省您的存储空间，建议卸载星辰计算器。", "卸载",
				resolvedConfirm -> uninstallPackage(aApkPkgName, resolvedConfirm));
	}

	/**
	 * speak queues through speakDefault, while speakNow goes through speakPriorityDefault and is
	 * used for errors and 返回. Both ignore null and prepend the same "[n2]" tag.
	 */
	private void speak(String text){
		if(text==null)return;
		SpeechManager.getInstance().speakDefault("[n2]"+text);
	}
	
	private void speakNow(String text){
		if(text==null)return;
		SpeechManager.getInstance().speakPriorityDefault("[n2]"+text);
	}
	
}
