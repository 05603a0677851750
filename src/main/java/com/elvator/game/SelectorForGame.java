/*
 * Lets the user pick one to three integers in turn, each in its own range from intent extras, by
 * vertical swipes or up/down keys, and returns them as result extras. Index 0 of each value array
 * is the working slot every handler edits, while slots 1 to the selector count keep each
 * selector's own range and value. Swipes and keys go through a clamping or wrapping step
 * calculator, then update the text, speak the value and give feedback. Recognized gestures and the
 * center or enter key move between selectors, finishing with RESULT_OK after the last or
 * RESULT_CANCELED before the first.
 */
package com.elvator.game;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.common.AppContextHolder;
import com.elvator.common.HoverEventHelper;
import com.elvator.common.SpeakManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.TouchPoint;
import com.elvator.common.Util2;

import app.game.GameConnection;

import java.util.ArrayList;
import java.util.List;

@TargetApi(15)
public class SelectorForGame extends TouchFormActivity {
    /**
     * Value in the working slot when the current touch began, compared on release so the feedback
     * sound plays only if the swipe changed it.
     */
    private int valueAtTouchStart;
    /**
     * Reference point for counting swipe steps; its Y is moved to the latest move position after
     * each applied change.
     */
    private int touchStartX, touchStartY;
    private int touchMoveX, touchMoveY;
    /**
     * Last computed step count, signed: positive for downward movement or the down key, negative
     * for upward movement or the up key.
     */
    private int scrollSteps;
    /**
     * Points of the current touch, reset on press and handed to the gesture recognizer on release.
     */
    protected List<TouchPoint> touchPoints = new ArrayList<TouchPoint>();
    private TextView displayText;
    /**
     * Taken from the Selectors extra; the arrays hold slots 0 to 3, so at most three selectors fit
     * beside the working slot.
     */
    private int selectorCount;
    /**
     * One-based index of the selector being edited; slot 0 mirrors that selector's range and value
     * while it is active.
     */
    private int currentIndex;

    /**
     * Slot 0 holds the active selector's range and value; slots 1 to 3 hold each selector's own,
     * saved and reloaded when switching.
     */
    private int[] startValues = new int[4];
    private int[] endValues = new int[4];
    private int[] currentValues = new int[4];
    /**
     * Spoken before the value when a selector is entered; null means only the value is spoken.
     */
    private String[] counterPrompts = new String[4];
    /**
     * Appended after the value both on screen and in speech; null adds nothing.
     */
    private String[] promptSuffixes = new String[4];
    private Ringtone ringtone;
    private boolean voiceSizeMode; // voice size
    /**
     * Static, so one player is shared across instances of this activity; createPlayer releases the
     * previous one before making another.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * True selects the clamping step calculators, false the wrapping ones.
     */
    private boolean limitMode;

    /***
     * currentIndex递增，绑定当前值并显示到屏幕上
     */
    private void goToNextOrFinish() {
        // While selectors remain, the working value is saved into the current slot before the
        // index moves, then the next selector's range and value are copied into slot 0 and
        // announced with its prompt and suffix.
        if (currentIndex < selectorCount) {
            currentValues[currentIndex] = currentValues[0];
            currentIndex++;
            currentValues[0] = currentValues[currentIndex];
            startValues[0] = startValues[currentIndex];
            endValues[0] = endValues[currentIndex];
            displayText.setText(""
                    + currentValues[0]
                    + (promptSuffixes[currentIndex] != null ? promptSuffixes[currentIndex] : ""));
            String prompt = "[n2]" + currentValues[0];
            if (counterPrompts[currentIndex] != null) {
                prompt = counterPrompts[currentIndex] + prompt;
            }
            if (promptSuffixes[currentIndex] != null) {
                prompt += promptSuffixes[currentIndex];
            }
            GameConnection.getInstance().speakTip(prompt);
        } else {
            // Past the last selector each selector's value is returned under its own key, e.g.
            // with two selectors only SelectResult1 and SelectResult2 are set.
            Intent data = new Intent();
            AppContextHolder.log("UtilBug", "currentSelector:" + currentIndex + ", 0:" + currentValues[0] + ", 1:" + currentValues[1]);
            // The last selector's edits live only in slot 0, so without this save they would be
            // missing from the result.
            currentValues[currentIndex] = currentValues[0];

            data.putExtra("SelectResult1", currentValues[1]);
            if (selectorCount > 1) {
                data.putExtra("SelectResult2", currentValues[2]);
            }
            if (selectorCount > 2) {
                data.putExtra("SelectResult3", currentValues[3]);
            }
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * Releasing first keeps repeated value changes from leaving several players alive; the new
     * player loops the raw sound.
     */
    private void createPlayer() {
        if (SelectorForGame.mediaPlayer != null) {
            SelectorForGame.mediaPlayer.release();
        }
        SelectorForGame.mediaPlayer = MediaPlayer.create(this, R.raw.test);
        SelectorForGame.mediaPlayer.setLooping(true);
    }

    private void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    private void playFeedbackSound() {
        if (voiceSizeMode) {
            createPlayer();
            if (SelectorForGame.mediaPlayer != null) {
                // Volume is the working value divided by ten, so value 5 plays at 0.5 and 10 at
                // full; MediaPlayer volumes are scalars from 0.0 to 1.0.
                float f = (float) currentValues[0] / 10;
                SelectorForGame.mediaPlayer.setVolume(f, f);
                SelectorForGame.mediaPlayer.start();
            }
        }
    }

    /**
     * Wrapping step calculation for swipes: values stepping past one end continue from the other.
     * Returns -1 when no step was taken, which callers treat as no change.
     */
    int calcScrollValueWrap() {
        // initialize returned value as invalid
        int scrolledValue = -1;
        // One step per 80 pixels; integer division truncates toward zero, so 79 pixels either way
        // gives 0 steps and 170 pixels down gives 2.
        scrollSteps = (touchMoveY - touchStartY) / 80;
        if (scrollSteps == 0) {
            return scrolledValue;
        }

        if (scrollSteps > 0) // moved down
        {
            scrolledValue = currentValues[0] + scrollSteps;
            if (scrolledValue > endValues[0]) {
                // Overshoot restarts at the start: range 0 to 9, value 8, 3 steps gives 11, then
                // 11 - 9 + 0 - 1 = 1, i.e. 9, 0, 1.
                scrolledValue =
                        scrolledValue - endValues[0] + startValues[0] - 1;
                // An overshoot wider than the range would still land outside it, e.g. value 8 plus
                // 20 steps gives 18, so the result is pinned to the bound it passed.
                if (scrolledValue < startValues[0]) {
                    scrolledValue = startValues[0];
                }
                if (scrolledValue > endValues[0]) {
                    scrolledValue = endValues[0];
                }
            }
        } else {
            scrolledValue = currentValues[0] + scrollSteps;
            if (scrolledValue < startValues[0]) {
                // Undershoot restarts from the end: range 0 to 9, value 1, 3 steps up gives -2,
                // then -2 - 0 + 9 + 1 = 8, i.e. 0, 9, 8.
                scrolledValue =
                        scrolledValue - startValues[0] + endValues[0] + 1;
                if (scrolledValue < startValues[0]) {
                    scrolledValue = startValues[0];
                }
                if (scrolledValue > endValues[0]) {
                    scrolledValue = endValues[0];
                }
            }
        }
        return scrolledValue;
    }

    /**
     * Same wrapping rule as the swipe version, but the step count comes from the caller; the key
     * handlers pass -1 or 1, so down from 9 in range 0 to 9 gives 0.
     */
    int calcKeyValueWrap(int steps) {
        // initialize returned value as invalid
        scrollSteps = steps;
        int scrolledValue = -1;

        if (scrollSteps == 0) {
            return scrolledValue;
        }

        if (scrollSteps > 0) // moved down
        {
            scrolledValue = currentValues[0] + scrollSteps;
            if (scrolledValue > endValues[0]) {
                scrolledValue =
                        scrolledValue - endValues[0] + startValues[0] - 1;
                if (scrolledValue < startValues[0]) {
                    scrolledValue = startValues[0];
                }
                if (scrolledValue > endValues[0]) {
                    scrolledValue = endValues[0];
                }
            }
        } else {
            scrolledValue = currentValues[0] + scrollSteps;
            if (scrolledValue < startValues[0]) {
                scrolledValue =
                        scrolledValue - startValues[0] + endValues[0] + 1;
                if (scrolledValue < startValues[0]) {
                    scrolledValue = startValues[0];
                }
                if (scrolledValue > endValues[0]) {
                    scrolledValue = endValues[0];
                }
            }
        }
        return scrolledValue;
    }

    /***
     * Moves the value by the scrolled steps, clamped to the current range
     *
     * @return -1 if no step was scrolled, or else the new value
     */
    int calcScrollValueClamp() {
        // initialize returned value as invalid
        int scrolledValue = -1;
        scrollSteps = (touchMoveY - touchStartY) / 80;
        if (scrollSteps == 0) {
            return scrolledValue;
        }

        if (scrollSteps > 0) // moved down
        {
            scrolledValue = currentValues[0] + scrollSteps;
            // Swipes past an end stop there: range 0 to 9, value 8, 3 steps down gives 9.
            if (scrolledValue > endValues[0]) {
                scrolledValue = endValues[0];
            }
        } else {
            scrolledValue = currentValues[0] + scrollSteps;
            if (scrolledValue < startValues[0]) {
                scrolledValue = startValues[0];
            }
        }

        return scrolledValue;
    }

    /**
     * Clamping counterpart for keys; pressing down at the end value returns the end again, which
     * the caller sees as no change.
     */
    int calcKeyValueClamp(int steps) {
        scrollSteps = steps;
        // initialize returned value as invalid
        int scrolledValue = -1;

        if (scrollSteps == 0) {
            return scrolledValue;
        }

        if (scrollSteps > 0) // moved down
        {
            scrolledValue = currentValues[0] + scrollSteps;
            if (scrolledValue > endValues[0]) {
                scrolledValue = endValues[0];
            }
        } else {
            scrolledValue = currentValues[0] + scrollSteps;
            if (scrolledValue < startValues[0]) {
                scrolledValue = startValues[0];
            }
        }
        return scrolledValue;
    }

    @Override
    public void onBackPressed() {

        // Back steps to the previous selector, saving the working value first, or cancels the
        // picker when already on the first.
        if (currentIndex > 1) {
            currentValues[currentIndex] = currentValues[0];
            currentIndex--;
            currentValues[0] = currentValues[currentIndex];
            startValues[0] = startValues[currentIndex];
            endValues[0] = endValues[currentIndex];
            displayText.setText(""
                    + currentValues[0]
                    + (promptSuffixes[currentIndex] != null ? promptSuffixes[currentIndex] : ""));
            String prompt = "[n2]" + currentValues[0];
            if (counterPrompts[currentIndex] != null) {
                prompt = counterPrompts[currentIndex] + prompt;
            }
            if (promptSuffixes[currentIndex] != null) {
                prompt += promptSuffixes[currentIndex];
            }
            GameConnection.getInstance().speakTip(prompt);
        } else {
            // Cancelling sets no result extras, so picks made so far are not returned.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Missing ranges default to 0 to 9 and a missing current value to that selector's start
        // value.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectwidget);
        Intent intent = getIntent();
        voiceSizeMode = intent.getBooleanExtra("SpecialForVoiceSize", false);
        limitMode = intent.getBooleanExtra("NextValueWithLimit", false);
        selectorCount = intent.getIntExtra("Selectors", 1);
        // Selector 1 is loaded into both slot 0 and slot 1, so the working slot starts as a copy
        // of the first selector.
        currentIndex = 1;
        startValues[0] = startValues[1] = intent.getIntExtra("StartValue1", 0);
        endValues[0] = endValues[1] = intent.getIntExtra("EndValue1", 9);
        currentValues[0] = currentValues[1]
                = intent.getIntExtra("CurrentValue1", startValues[0]);
        counterPrompts[0] = counterPrompts[1]
                = intent.getStringExtra("CounterPrompt1");
        promptSuffixes[0] = promptSuffixes[1] = intent.getStringExtra("PromptSuffix1");
        // The opening prompt is played only when the first selector has a counter prompt.
        if (counterPrompts[1] != null) {
            GameConnection.getInstance().playVoice(this,
                    counterPrompts[0] + "[n2]" + currentValues[0]
                            + (promptSuffixes[0] == null ? "" : promptSuffixes[0]));
        }

        // Slots for selectors 2 and 3 are filled only when that many selectors were requested.
        if (selectorCount > 1) {
            startValues[2] = intent.getIntExtra("StartValue2", 0);
            endValues[2] = intent.getIntExtra("EndValue2", 9);
            currentValues[2] = intent.getIntExtra("CurrentValue2", startValues[2]);
            counterPrompts[2] = intent.getStringExtra("CounterPrompt2");
            promptSuffixes[2] = intent.getStringExtra("PromptSuffix2");
        }

        if (selectorCount > 2) {
            startValues[3] = intent.getIntExtra("StartValue3", 0);
            endValues[3] = intent.getIntExtra("EndValue3", 9);
            currentValues[3] = intent.getIntExtra("CurrentValue3", startValues[3]);
            counterPrompts[3] = intent.getStringExtra("CounterPrompt3");
            promptSuffixes[3] = intent.getStringExtra("PromptSuffix3");
        }

        displayText = (TextView) findViewById(R.id.displayedtext);
        displayText.setText(""
                + currentValues[0]
                + (promptSuffixes[currentIndex] != null ? promptSuffixes[currentIndex] : ""));
        final View linearLayout = findViewById(R.id.linearlayout);
        // One listener drives both swipes and gestures; the hover listener below feeds it
        // converted events too.
        final View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchPoints.clear();
                        touchPoints.add(new TouchPoint((int) event.getX(),
                                (int) event.getY(), event.getEventTime()));
                        touchStartX = (int) event.getX();
                        touchStartY = (int) event.getY();
                        // Remembered so the release can tell whether this touch changed the value.
                        valueAtTouchStart = currentValues[0];
                        if (voiceSizeMode) {
                            stopRingtone();
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        touchPoints.add(new TouchPoint((int) event.getX(),
                                (int) event.getY(), event.getEventTime()));
                        touchMoveX = (int) event.getX();
                        touchMoveY = (int) event.getY();
                        // Only mostly vertical movement changes the value; other strokes are left
                        // to the gesture recognizer on release.
                        if (Math.abs(touchMoveY - touchStartY)
                                > Math.abs(touchMoveX - touchStartX)) {
                            int value;
                            if (limitMode) {
                                value = calcScrollValueClamp();
                            } else {
                                value = calcScrollValueWrap();
                            }
                            // A negative result means less than one step of travel; an equal
                            // result means a clamp already at its end.
                            if (value >= 0 && value != currentValues[0]) {
                                currentValues[0] = value;
                                displayText.setText(""
                                        + currentValues[0]
                                        + (promptSuffixes[currentIndex] != null ? promptSuffixes[currentIndex] : ""));
                                GameConnection.getInstance().speakTip("[n2]" + currentValues[0]
                                        + (promptSuffixes[currentIndex] != null
                                        ? promptSuffixes[currentIndex] : ""));
                                AppContextHolder.giveFeedback(mContext);
                                Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
                                // Resetting the reference makes a steady drag change the value one
                                // step per 80 pixels instead of reapplying the whole distance on
                                // each move.
                                touchStartY = touchMoveY;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchPoints.add(new TouchPoint((int) event.getX(),
                                (int) event.getY(), event.getEventTime()));
                        // The recognizer sees the whole path from press to release.
                        int returnValue = AppContextHolder.recognizeGesture(touchPoints, null);
                        // gesture codes returned by the recognizer
                        if (returnValue == 258) {
                            // This branch mirrors the back key, except that leaving also speaks a
                            // message.
                            if (currentIndex > 1) {
                                currentValues[currentIndex] = currentValues[0];
                                currentIndex--;
                                currentValues[0] = currentValues[currentIndex];
                                startValues[0] = startValues[currentIndex];
                                endValues[0] = endValues[currentIndex];
                                displayText.setText("" + currentValues[0]
                                        + (promptSuffixes[currentIndex] != null ? promptSuffixes[currentIndex] : ""));
                                String prompt = "[n2]" + currentValues[0];
                                if (counterPrompts[currentIndex] != null) {
                                    prompt = counterPrompts[currentIndex] + prompt;
                                }
                                if (promptSuffixes[currentIndex] != null) {
                                    prompt += promptSuffixes[currentIndex];
                                }
                                GameConnection.getInstance().speakTip(prompt);
                            } else {
                                setResult(Activity.RESULT_CANCELED);
                                GameConnection.getInstance().speakMessage("返回");
                                finish();
                            }
                        } else if (returnValue == 257) {
                            // This gesture advances exactly like the center or enter key.
                            goToNextOrFinish();
                        } else {
                            // Any other result counts as a plain swipe, and the sound plays once
                            // on release if the value moved.
                            if (valueAtTouchStart != currentValues[0]) {
                                playFeedbackSound();
                            }
                        }
                        break;
                }
                return true;
            }
        };

        linearLayout.setOnTouchListener(touchListener);
        linearLayout.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                // Under touch exploration, hover events are converted to touch events and sent
                // through the same listener, and the converted copy is recycled afterwards;
                // otherwise the hover is consumed with no effect.
                if (SpeakManager.getInstance().isTouchExplorationActive()) {
                    MotionEvent touchEvent = HoverEventHelper.convertHoverToTouch(event);
                    boolean handled = touchListener.onTouch(v, touchEvent);
                    touchEvent.recycle();
                    return handled;
                }
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Only voice size mode creates the player; exceptions during teardown are swallowed so
        // destruction still reaches super.onDestroy.
        if (voiceSizeMode) {
            try {
                if (SelectorForGame.mediaPlayer != null
                        && SelectorForGame.mediaPlayer.isPlaying()) {
                    SelectorForGame.mediaPlayer.stop();
                    SelectorForGame.mediaPlayer.release();
                }
                stopRingtone();
            } catch (Exception e) {
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Center or enter advances; up and down move one step through the same calculators as
        // swipes, and the sound plays on every applied change rather than on release.
        if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
            goToNextOrFinish();
        } else if (keyCode == getUpKeyCode()) {
            int value;
            if (limitMode) {
                value = calcKeyValueClamp(-1);
            } else {
                value = calcKeyValueWrap(-1);
            }

            if (value >= 0 && value != currentValues[0]) {
                currentValues[0] = value;
                displayText.setText(""
                        + value
                        + (promptSuffixes[currentIndex] != null ? promptSuffixes[currentIndex] : ""));
                GameConnection.getInstance().speakTip("[n2]" + value
                        + (promptSuffixes[currentIndex] != null ? promptSuffixes[currentIndex] : ""));
                AppContextHolder.giveFeedback(mContext);
                Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
                playFeedbackSound();
            }
        } else if (keyCode == getDownKeyCode()) {
            int value;
            if (limitMode) {
                value = calcKeyValueClamp(1);
            } else {
                value = calcKeyValueWrap(1);
            }

            if (value >= 0 && value != currentValues[0]) {
                currentValues[0] = value;
                displayText.setText(""
                        + value
                        + (promptSuffixes[currentIndex] != null ? promptSuffixes[currentIndex] : ""));
                GameConnection.getInstance().speakTip("[n2]" + value
                        + (promptSuffixes[currentIndex] != null ? promptSuffixes[currentIndex] : ""));
                AppContextHolder.giveFeedback(mContext);
                Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
                playFeedbackSound();
            }
        }

        // The super call runs for every key, whether handled here or not.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Same steps as stopRingtone.
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
