/*
 * Numeric picker shown as a TextView. It holds an int value clamped to [minValue, maxValue] and
 * speaks the value through SpeechManager after each change. D-pad keys step the value by one.
 * Digit keys build a typed number that is committed when no further digit could fit, after three
 * seconds without input, or on the pound key. The star key negates the typed number and commits
 * it. A KeyEventHelper sees every key first.
 */
package com.elvator.common.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.common.SpeechManager;
import com.elvator.common.Util2;

import storage.KeyEventHelper;

public class CommonPicker extends TextView {
  private int minValue;
  private int maxValue;
  /**
   * While this is -1, setValueInternal ignores every value. Otherwise it is the period used to
   * wrap values.
   */
  private int cycleSize;
  private int value;
  private String[] valueStrings;
  private boolean circulation;
  private int maxDigits;
  private int scrollThreshold;
  private int commitDelayMs;
  private Handler handler = new Handler();
  /**
   * Guards pendingCommitRunnable and hasPendingCommit, which the speech completion callback also
   * touches.
   */
  private Object handlerLock = new byte[0];
  private Runnable pendingCommitRunnable;
  private boolean hasPendingCommit = false;
  private KeyEventHelper keyEventHandler = new KeyEventHelper();
  private int typedValue = 0;
  private boolean hasTypedInput = false;
  private Handler timeoutHandler = new Handler();
  private Runnable timeoutRunnable = null;
  private Object timeoutLock = new byte[0];

  public CommonPicker(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initDefaults();
  }

  public CommonPicker(Context context, AttributeSet attrs) {
    super(context, attrs);
    initDefaults();
  }

  private void setValueInternal(int v) {
    if (cycleSize != -1) {
      clearPendingCommit();
      if (Math.abs(v - value) == 1) {
        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
      }
      // wrap around into [minValue, maxValue] when circulation is enabled
      if ((v < minValue || v > maxValue) && circulation) {
        // The second modulo lifts Java's negative remainders. With minValue 1, maxValue 12 and
        // cycleSize 12, 13 becomes 1 and 0 becomes 12.
        v = (((v - minValue) % cycleSize) + cycleSize) % cycleSize + minValue;
      }
      v = Math.max(minValue, Math.min(maxValue, v));
      value = v;
      updateText();
      announceValue(null);
    }
  }

  private synchronized void inputDigit(int digit) {
    // A pending timeout means digits are still being collected, so the new digit is appended.
    // Otherwise a new number starts. For example, 2 then 5 within three seconds gives 25.
    if (cancelTimeout()) {
      typedValue = typedValue * 10 + digit;
    } else {
      typedValue = digit;
    }
    hasTypedInput = true;
    // commit at once when another digit could not fit, otherwise wait for more input
    if (typedValue * 10 > maxValue && -typedValue < minValue) {
      commitTypedValue();
    } else {
      scheduleTimeout();
    }
  }

  private boolean commitTypedValue() {
    // An out-of-range typed value is not committed, and hasTypedInput stays set.
    if (hasTypedInput && typedValue >= minValue && typedValue <= maxValue) {
      setValueInternal(typedValue);
      hasTypedInput = false;
      return true;
    }
    return false;
  }

  private void clearPendingCommit() {
    SpeechManager.getInstance().resetService();
    synchronized (handlerLock) {
      if (hasPendingCommit) {
        handler.removeCallbacks(pendingCommitRunnable);
      }
      pendingCommitRunnable = null;
      hasPendingCommit = false;
    }
  }

  // commits the typed digits if no further digit arrives within 3 seconds
  private void scheduleTimeout() {
    // A new instance for each schedule lets ConfirmRunnable check that it is still the current
    // timeout.
    timeoutRunnable = new ConfirmRunnable();
    timeoutHandler.postDelayed(timeoutRunnable, 3000);
  }

  private boolean cancelTimeout() {
    synchronized (timeoutLock) {
      if (timeoutRunnable == null) {
        return false;
      }
      timeoutHandler.removeCallbacks(timeoutRunnable);
      timeoutRunnable = null;
      return true;
    }
  }

  /**
   * Returns true when no typed digits were pending. Otherwise it returns whether the typed value
   * was in range and committed.
   */
  public synchronized boolean flushInput() {
    return !cancelTimeout() || commitTypedValue();
  }

  private class ConfirmRunnable implements Runnable {
    @Override
    public void run() {
      synchronized (timeoutLock) {
        // Skips the commit when this timeout was cancelled or replaced after it was posted.
        if (timeoutRunnable == this) {
          commitTypedValue();
          timeoutRunnable = null;
        }
      }
    }
  }

  public interface OnValueChangedListener {}

  private void announceValue(final String description) {
    String announceText = description != null ? description : getValueString();
    // setValueInternal clears this just before calling, so on that path the text is spoken
    // directly. A pending commit is posted only after speech ends, and only if it was not cleared
    // or replaced in the meantime.
    final Runnable pending = pendingCommitRunnable;
    if (pending != null) {
      SpeechManager.getInstance().speakThenRunAsync(announceText, new Runnable() {
        @Override
        public void run() {
          synchronized (handlerLock) {
            if (pendingCommitRunnable == pending) {
              handler.postDelayed(pendingCommitRunnable, commitDelayMs);
              hasPendingCommit = true;
            }
          }
        }
      });
    } else {
      SpeechManager.getInstance().speakDefault(announceText);
    }
  }

  public interface OnValueOverRangeListener {}

  public interface OnValueSetChangeListener {}

  private void updateText() {
    if (valueStrings != null) {
      // valueStrings is indexed by the value itself, so while it is set every value in range must
      // be a valid index.
      setText(valueStrings[value]);
    } else {
      setText(value + "");
    }
  }

  private void initDefaults() {
    circulation = false;
    cycleSize = -1;
    maxDigits = 10;
    scrollThreshold = 25;
  }

  private void toggleSign() {
    // Acts only while typed digits are pending. The negated number is committed at once, so 5
    // becomes -5 if minValue allows it.
    if (cancelTimeout()) {
      typedValue = -typedValue;
      commitTypedValue();
    }
  }

  public int getValue() {
    return value;
  }

  public String getValueString() {
    if (valueStrings != null) {
      return valueStrings[value];
    } else {
      return value + "";
    }
  }

  public void setCirculation(boolean circulation) {
    this.circulation = circulation;
  }

  public void stepValue(int delta) {
    setValueInternal(value + delta);
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyEventHandler.handleKeyDown(this, keyCode, event)) {
      return true;
    }
    switch (keyCode) {
      // Up decreases the value and down increases it.
      case KeyEvent.KEYCODE_DPAD_UP:
        stepValue(-1);
        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
        return true;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        stepValue(1);
        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
        return true;
      default:
        return false;
    }
  }

  @Override
  public final boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyEventHandler.handleKeyUp(this, keyCode, event)) {
      return true;
    }
    Log.d("xw", "keyCode:" + keyCode);
    switch (keyCode) {
      // Digits are taken on key-up, and each is spoken before it is added to the typed number.
      case KeyEvent.KEYCODE_0:
        speakAndInput(0);
        return true;
      case KeyEvent.KEYCODE_1:
        speakAndInput(1);
        return true;
      case KeyEvent.KEYCODE_2:
        speakAndInput(2);
        return true;
      case KeyEvent.KEYCODE_3:
        speakAndInput(3);
        return true;
      case KeyEvent.KEYCODE_4:
        speakAndInput(4);
        return true;
      case KeyEvent.KEYCODE_5:
        speakAndInput(5);
        return true;
      case KeyEvent.KEYCODE_6:
        speakAndInput(6);
        return true;
      case KeyEvent.KEYCODE_7:
        speakAndInput(7);
        return true;
      case KeyEvent.KEYCODE_8:
        speakAndInput(8);
        return true;
      case KeyEvent.KEYCODE_9:
        speakAndInput(9);
        return true;
      case KeyEvent.KEYCODE_STAR:
        toggleSign();
        return true;
      case KeyEvent.KEYCODE_POUND:
        flushInput();
        return true;
      default:
        return false;
    }
  }

  private void speakAndInput(int digit) {
    SpeechManager.getInstance().speakDefault(digit + "");
    inputDigit(digit);
  }

  public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
  }

  public void setOnValueOverRangeListener(OnValueOverRangeListener onValueOverRangeListener) {
  }

  public void setOnValueSetChangeListener(OnValueSetChangeListener onValueSetChangeListener) {
  }

  @Override
  public void setOnKeyListener(View.OnKeyListener lis) {
    keyEventHandler.setOnKeyListener(lis);
  }

  public void setOnKeyLongPressedListener(KeyEventHelper.KeyEventListener lis) {
    keyEventHandler.setOnKeyLongPressedListener(lis);
  }
}
