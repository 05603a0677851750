/*
 * Lets the user pick up to three integers one after another, by vertical swipes or up/down keys,
 * speaking each value and returning them as SelectResult1 to SelectResult3. Slot 0 of each array
 * is the working copy of the active selector, and slots 1 to 3 hold each selector's own value and
 * range. Moving forward or back copies slot 0 into the active slot and then loads the next or
 * previous one. Boolean extras pick a preview behaviour, such as speaking a test sentence with the
 * value in a tag or setting a stream volume and playing a ringtone.
 */
package com.elvator.game.zjh;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.common.DeviceInfo2;
import com.elvator.common.HoverEventHelper;
import com.elvator.common.SpeakManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.TouchPoint;
import com.elvator.common.Util2;

import app.game.GameConnection;
import app.qualavik.GameAudioGate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class SelectorForZJH extends TouchFormActivity {

    /**
     * 1-based index of the active selector, from 1 up to selectors.
     */
    private int currentSelector;

    private TextView valueText;

    /**
     * Touch coordinates in pixels. downY is moved forward each time a swipe changes the value, so
     * steps count from the last change and not from the first touch.
     */
    private int downX, downY, moveX, moveY, steps;
    private Ringtone ringtone;
    /**
     * valueAtDown is slot 0 at ACTION_DOWN, compared on lift to decide whether a preview should
     * play.
     */
    private int selectors, valueAtDown;

    protected List<TouchPoint> touchPoints = new ArrayList<TouchPoint>();
    /**
     * Amount one step adds or subtracts; it is also the gap used when a wrapped value crosses from
     * one end of the range to the other.
     */
    private int increase = 1;
    private int[] startValue = new int[4];
    private int[] endValue = new int[4];
    private int[] currentValue = new int[4];
    private String[] counterPrompt = new String[4];
    private boolean voiceSpeedMode = false, voiceSpeedBMode = false, voiceSizeMode = false,
            nextValueWithLimit = false, voiceVolumeMode = false, voicePitchMode = false,
            dateMode = false, voiceVolumeInCallMode = false;
    private AudioManager audioManager;
    private int volumeType;
    private int streamType;

    /**
     * Before advancing, saves the working value into the current slot so that stepping back later
     * restores it. On the last selector, it stores the value and returns all of them with
     * RESULT_OK instead.
     */
    private void nextSelector() {
        if (currentSelector < selectors) {
            currentValue[currentSelector] = currentValue[0];
            currentSelector++;
            // In date mode the third selector is the day. Its maximum is the actual length of the
            // month given by selector 1 as year and selector 2 as a 1-based month (hence the - 1).
            // For example, month 2 in a non-leap year gives 28, so a stored day of 31 is shown as
            // 28.
            if (dateMode && currentSelector == 3) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(currentValue[1], currentValue[2] - 1, 1);
                endValue[0] = calendar.getActualMaximum(Calendar.DATE);
                currentValue[0] = Math.min(currentValue[currentSelector], endValue[0]);
                startValue[0] = Math.min(startValue[currentSelector], endValue[0]);
            } else {
                currentValue[0] = currentValue[currentSelector];
                startValue[0] = startValue[currentSelector];
                endValue[0] = endValue[currentSelector];
            }
            valueText.setText("" + currentValue[0]);
            if (counterPrompt[currentSelector] != null) {
                GameConnection.getInstance().speakTip(counterPrompt[currentSelector] + "[n2]" + currentValue[0]);
            }
        } else {
            Intent intent = new Intent();
            DeviceInfo2.log("UtilBug", "currentSelector:" + currentSelector + ", 0:" + currentValue[0]
                    + ", 1:" + currentValue[1]);
            // The last selector's working value has not been saved yet, so it is stored before
            // results are read from slots 1 to 3.
            currentValue[currentSelector] = currentValue[0];
            intent.putExtra("SelectResult1", currentValue[1]);
            // SelectResult1 is always set; the second and third results are added only when that
            // many selectors were requested.
            if (selectors > 1) {
                intent.putExtra("SelectResult2", currentValue[2]);
            }
            if (selectors > 2) {
                intent.putExtra("SelectResult3", currentValue[3]);
            }
            setResult(Activity.RESULT_OK, intent);
            SelectorForZJH.this.finish();
        }
    }

    private void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    /**
     * Plays feedback for the working value according to the mode flags. The first flag set in this
     * order wins, and with no flag set nothing plays.
     */
    private void playPreviewSound() {
        int value = currentValue[0];
        if (voiceSpeedMode) {
            // Both speed modes build the same text: the value in a bracketed tag before a fixed
            // test sentence.
            GameConnection.getInstance().speakTip("[s" + value + "]这是一段语音的测试");
        } else if (voiceSpeedBMode) {
            GameConnection.getInstance().speakTip("[s" + value + "]这是一段语音的测试");
        } else if (voiceVolumeMode) {
            GameConnection.getInstance().speakTip("[v" + value + "]这是一段语音的测试");
        } else if (voicePitchMode) {
            GameConnection.getInstance().speakTip("[t" + value + "]这是一段语音的测试");
        } else if (voiceSizeMode) {
            Uri uri = null;
            // Chooses a default system sound for the stream being adjusted. STREAM_MUSIC shares
            // the alarm sound, and any other stream leaves uri null.
            switch (streamType) {
                case AudioManager.STREAM_NOTIFICATION:
                    uri = Settings.System.DEFAULT_NOTIFICATION_URI;
                    break;
                case AudioManager.STREAM_MUSIC:
                case AudioManager.STREAM_ALARM:
                    uri = Settings.System.DEFAULT_ALARM_ALERT_URI;
                    break;
                case AudioManager.STREAM_RING:
                    uri = Settings.System.DEFAULT_RINGTONE_URI;
                    break;
                default:
                    break;
            }
            // The chosen value is applied to the stream immediately, so dragging changes the real
            // volume, not just a preview.
            audioManager.setStreamVolume(volumeType, value, 0);
            if (GameAudioGate.isMuted()) {
                stopRingtone();
            } else {
                // A ringtone that is still playing is left alone, so repeated changes do not
                // restart it; the ringtone plays on the same stream whose volume was just set.
                if (ringtone == null || !ringtone.isPlaying()) {
                    if ((ringtone = RingtoneManager.getRingtone(mContext, uri)) != null) {
                        ringtone.setStreamType(volumeType);
                        ringtone.play();
                    }
                }
            }
        } else if (voiceVolumeInCallMode) {
            // Sets the music stream to the chosen value and speaks with a fixed tag, so the test
            // sentence is heard at the new stream volume.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
            GameConnection.getInstance().speakTip("[v10]这是一段语音的测试");
        }
    }

    /**
     * Turns vertical drag into steps of 80 pixels. Integer division truncates toward zero, so
     * under 80 pixels gives 0 steps and returns -1, and dragging down adds. Past either end the
     * value wraps: with range 0 to 9, increase 1 and value 8, three steps down give 11, then 11 -
     * 9 + 0 - 1 = 1. Three steps up from 1 give -2, then -2 - 0 + 9 + 1 = 8. The final checks keep
     * an overshoot larger than the range inside the bounds.
     */
    int getSwipeValueWrapped() {
        int swipeValue = -1;
        steps = ((moveY - downY) / 80);

        if (steps != 0) {
            if (steps > 0) {
                swipeValue = currentValue[0] + increase * steps;
                if (swipeValue > endValue[0]) {
                    swipeValue = swipeValue - endValue[0] + startValue[0] - increase;
                    if (swipeValue < startValue[0]) {
                        swipeValue = startValue[0];
                    }
                    if (swipeValue > endValue[0]) {
                        swipeValue = endValue[0];
                    }
                }
            } else {
                swipeValue = currentValue[0] + increase * steps;
                if (swipeValue < startValue[0]) {
                    swipeValue = swipeValue - startValue[0] + endValue[0] + increase;
                    if (swipeValue < startValue[0]) {
                        swipeValue = startValue[0];
                    }
                    if (swipeValue > endValue[0]) {
                        swipeValue = endValue[0];
                    }
                }
            }
        }

        return swipeValue;
    }

    /**
     * Same wrap-around arithmetic as getSwipeValueWrapped, with the step count supplied by the
     * caller and copied into the steps field; a count of 0 returns -1.
     */
    int getStepValueWrapped(int steps) {
        int swipeValue = -1;
        this.steps = steps;

        if (this.steps != 0) {
            if (this.steps > 0) {
                swipeValue = currentValue[0] + increase * this.steps;
                if (swipeValue > endValue[0]) {
                    swipeValue = swipeValue - endValue[0] + startValue[0] - increase;
                    if (swipeValue < startValue[0]) {
                        swipeValue = startValue[0];
                    }
                    if (swipeValue > endValue[0]) {
                        swipeValue = endValue[0];
                    }
                }
            } else {
                swipeValue = currentValue[0] + increase * this.steps;
                if (swipeValue < startValue[0]) {
                    swipeValue = swipeValue - startValue[0] + endValue[0] + increase;
                    if (swipeValue < startValue[0]) {
                        swipeValue = startValue[0];
                    }
                    if (swipeValue > endValue[0]) {
                        swipeValue = endValue[0];
                    }
                }
            }
        }

        return swipeValue;
    }

    /**
     * Same step count as getSwipeValueWrapped, but the value stops at the range ends: with end 9
     * and value 8, three steps down give 9. It returns -1 when the drag is under one step.
     */
    int getSwipeValueClamped() {
        int swipeValue = -1;
        steps = ((moveY - downY) / 80);

        if (steps != 0) {
            if (steps > 0) {
                swipeValue = currentValue[0] + increase * steps;
                if (swipeValue > endValue[0]) {
                    swipeValue = endValue[0];
                }
            } else {
                swipeValue = currentValue[0] + increase * steps;
                if (swipeValue < startValue[0]) {
                    swipeValue = startValue[0];
                }
            }
        }

        return swipeValue;
    }

    /**
     * Clamped variant for a caller-supplied step count; it returns -1 for 0 steps, and callers
     * accept only results of zero or more.
     */
    int getStepValueClamped(int steps) {
        int swipeValue = -1;
        this.steps = steps;

        if (this.steps != 0) {
            if (this.steps > 0) {
                swipeValue = currentValue[0] + increase * this.steps;
                if (swipeValue > endValue[0]) {
                    swipeValue = endValue[0];
                }
            } else {
                swipeValue = currentValue[0] + increase * this.steps;
                if (swipeValue < startValue[0]) {
                    swipeValue = startValue[0];
                }
            }
        }

        return swipeValue;
    }

    @Override
    public void onBackPressed() {
        // Above the first selector, saves the working value and reloads the previous selector's
        // value and range. On the first selector it cancels instead.
        if (currentSelector > 1) {
            currentValue[currentSelector] = currentValue[0];
            currentSelector--;
            currentValue[0] = currentValue[currentSelector];
            startValue[0] = startValue[currentSelector];
            endValue[0] = endValue[currentSelector];
            valueText.setText("" + currentValue[0]);
            if (counterPrompt[currentSelector] != null) {
                GameConnection.getInstance().speakTip(counterPrompt[currentSelector] + "[n2]" + currentValue[0]);
            }
        } else {
            // In size mode the stream was changed while adjusting. With one selector,
            // currentValue[1] still holds the CurrentValue1 extra, so the starting volume is
            // restored before cancelling.
            if (voiceSizeMode) {
                audioManager.setStreamVolume(volumeType, currentValue[1], 0);
                stopRingtone();
            }
            setResult(Activity.RESULT_CANCELED);
            SelectorForZJH.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.elvator.game.R.layout.selectwidget);

        Intent intent = getIntent();

        voiceSpeedMode = intent.getBooleanExtra("SpecialForVoiceSpeed", false);
        voiceSpeedBMode = intent.getBooleanExtra("SpecialForVoiceSpeed_b", false);
        voiceSizeMode = intent.getBooleanExtra("SpecialForVoiceSize", false);
        streamType = intent.getIntExtra("SpecialForStreamType", -1);
        nextValueWithLimit = intent.getBooleanExtra("NextValueWithLimit", false);
        voiceVolumeMode = intent.getBooleanExtra("SpecialForVoiceVolume", false);
        voicePitchMode = intent.getBooleanExtra("SpecialForVoicePitch", false);
        dateMode = intent.getBooleanExtra("SpecialForDate", false);
        voiceVolumeInCallMode = intent.getBooleanExtra("specialForVoiceVolumeInCall", false);

        // An AudioManager is obtained only for the two modes whose previews change a stream
        // volume, the only modes in which playPreviewSound uses it.
        if (voiceSizeMode) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            volumeType = streamType;
        } else if (voiceVolumeInCallMode) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            volumeType = AudioManager.STREAM_MUSIC;
        }

        // Slot 0 and slot 1 start identical. Missing extras give one selector, range 0 to 9,
        // current value equal to the start, and increase 1.
        selectors = intent.getIntExtra("Selectors", 1);
        currentSelector = 1;

        startValue[0] = startValue[1] = intent.getIntExtra("StartValue1", 0);
        endValue[0] = endValue[1] = intent.getIntExtra("EndValue1", 9);
        currentValue[0] = currentValue[1] = intent.getIntExtra("CurrentValue1", startValue[0]);
        counterPrompt[0] = counterPrompt[1] = intent.getStringExtra("CounterPrompt1");
        increase = intent.getIntExtra("Increase", 1);
        // The opening prompt is spoken only when CounterPrompt1 was supplied, with the starting
        // value appended after the [n2] tag.
        if (counterPrompt[1] != null) {
            GameConnection.getInstance().speakTip(counterPrompt[0] + "[n2]" + currentValue[0]);
        }

        // Selectors 2 and 3 are read only when requested; their values are loaded into slot 0
        // later by nextSelector.
        if (selectors > 1) {
            startValue[2] = intent.getIntExtra("StartValue2", 0);
            endValue[2] = intent.getIntExtra("EndValue2", 9);
            currentValue[2] = intent.getIntExtra("CurrentValue2", startValue[2]);
            counterPrompt[2] = intent.getStringExtra("CounterPrompt2");
        }

        if (selectors > 2) {
            startValue[3] = intent.getIntExtra("StartValue3", 0);
            endValue[3] = intent.getIntExtra("EndValue3", 9);
            currentValue[3] = intent.getIntExtra("CurrentValue3", startValue[3]);
            counterPrompt[3] = intent.getStringExtra("CounterPrompt3");
        }

        valueText = (TextView) findViewById(com.elvator.game.R.id.displayedtext);
        valueText.setText("" + currentValue[0]);

        View v = findViewById(com.elvator.game.R.id.linearlayout);
        final View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new gesture starts a fresh point list, and any preview ringtone is
                        // stopped while the user touches.
                        touchPoints.clear();
                        touchPoints.add(new TouchPoint((int) event.getX(), (int) event.getY(), event
                                .getEventTime()));
                        downX = (int) event.getX();
                        downY = (int) event.getY();
                        valueAtDown = currentValue[0];
                        if (voiceSizeMode) {
                            stopRingtone();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchPoints.add(new TouchPoint((int) event.getX(), (int) event.getY(), event
                                .getEventTime()));
                        // The gesture detector's results change selectors: 257 advances as
                        // nextSelector does, and 258 steps back or cancels, as onBackPressed does,
                        // with a spoken 返回 when cancelling.
                        switch (DeviceInfo2.detectGesture(touchPoints, null)) {
                            case 257:
                                nextSelector();
                                break;
                            case 258:
                                if (currentSelector > 1) {
                                    currentValue[currentSelector] = currentValue[0];
                                    currentSelector--;
                                    currentValue[0] = currentValue[currentSelector];
                                    startValue[0] = startValue[currentSelector];
                                    endValue[0] = endValue[currentSelector];
                                    valueText.setText("" + currentValue[0]);
                                    if (counterPrompt[currentSelector] != null) {
                                        GameConnection.getInstance().speakTip(counterPrompt[currentSelector]
                                                + "[n2]" + currentValue[0]);
                                    }
                                } else {
                                    if (voiceSizeMode) {
                                        audioManager.setStreamVolume(volumeType, currentValue[1], 0);
                                        stopRingtone();
                                    }
                                    setResult(Activity.RESULT_CANCELED);
                                    GameConnection.getInstance().speakMessage("返回");
                                    SelectorForZJH.this.finish();
                                }
                                break;
                            default:
                                // Any other lift plays the preview once, and only if the drag
                                // changed the value, so nothing plays while the finger moves.
                                if (valueAtDown != currentValue[0]) {
                                    playPreviewSound();
                                }
                                break;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int swipeValue;
                        touchPoints.add(new TouchPoint((int) event.getX(), (int) event.getY(), event
                                .getEventTime()));
                        moveX = (int) event.getX();
                        moveY = (int) event.getY();
                        // Only mostly vertical movement adjusts the value; horizontal movement is
                        // left for gesture detection on lift.
                        if (Math.abs(moveY - downY) > Math.abs(moveX - downX)) {
                            if (nextValueWithLimit) {
                                swipeValue = getSwipeValueClamped();
                            } else {
                                swipeValue = getSwipeValueWrapped();
                            }
                            // A result of -1, or a value already reached, such as at a clamped
                            // end, leaves downY unchanged, so the drag keeps building toward the
                            // next 80-pixel step.
                            if (swipeValue >= 0 && swipeValue != currentValue[0]) {
                                currentValue[0] = swipeValue;
                                valueText.setText("" + swipeValue);
                                GameConnection.getInstance().speakTip("[n2]" + swipeValue);
                                DeviceInfo2.touchFeedback(mContext);
                                Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
                                // Re-anchoring here means a 170-pixel drag in one move event
                                // counts as two steps, and the next step needs another 80 pixels
                                // from this point.
                                downY = moveY;
                            }
                        }
                        break;
                }
                return true;
            }
        };
        v.setOnTouchListener(touchListener);
        v.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                // With touch exploration on, hover events are converted to touch events and fed
                // through the same listener; the converted copy is recycled afterwards. Hover is
                // consumed either way.
                if (SpeakManager.getInstance().isTouchExplorationActive()) {
                    MotionEvent touchEvent = HoverEventHelper.convertHoverToTouch(event);
                    boolean result = touchListener.onTouch(v, touchEvent);
                    touchEvent.recycle();
                    return result;
                }
                return true;
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Center and enter advance like a forward gesture. Up subtracts one step and down adds
        // one, using the same wrap or clamp rule as swiping. Unlike touch, the preview plays at
        // once on each key change.
        if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
            nextSelector();
        } else if (keyCode == getUpKeyCode()) {
            int swipeValue;
            if (nextValueWithLimit) {
                swipeValue = getStepValueClamped(-1);
            } else {
                swipeValue = getStepValueWrapped(-1);
            }
            if (swipeValue >= 0) {
                if (swipeValue != currentValue[0]) {
                    currentValue[0] = swipeValue;
                    valueText.setText("" + swipeValue);
                    GameConnection.getInstance().speakTip("[n2]" + swipeValue);
                    DeviceInfo2.touchFeedback(mContext);
                    Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
                    playPreviewSound();
                }
            }
        } else if (keyCode == getDownKeyCode()) {
            int swipeValue;
            if (nextValueWithLimit) {
                swipeValue = getStepValueClamped(1);
            } else {
                swipeValue = getStepValueWrapped(1);
            }
            if (swipeValue >= 0) {
                if (swipeValue != currentValue[0]) {
                    currentValue[0] = swipeValue;
                    valueText.setText("" + swipeValue);
                    GameConnection.getInstance().speakTip("[n2]" + swipeValue);
                    DeviceInfo2.touchFeedback(mContext);
                    Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
                    playPreviewSound();
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops and drops any preview ringtone when the screen is no longer visible, so it does
        // not keep playing after the activity closes.
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
