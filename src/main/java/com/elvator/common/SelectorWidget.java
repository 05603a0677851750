/*
 * Runs a full-screen picker for one to three integer values, driven by vertical drags, swipe
 * gestures and direction keys, and returns them to the caller as SelectResult extras. Intent
 * extras set each selector's range, starting value and spoken prompts. Further intent flags turn
 * each change into a live preview of speech speed, speech volume, pitch or a stream volume. Slot 0
 * of the value arrays is the working copy of the selector on screen; moving forward or back copies
 * it into that selector's own slot and loads the neighbour's. A right swipe or enter moves forward
 * and finishes after the last selector, while a left swipe or back moves back and cancels on the
 * first.
 */
package com.elvator.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@TargetApi(15)
public class SelectorWidget extends TouchFormActivity {
	/**
	 * Receives the value each time announceCurrentValue runs.
	 */
	public interface ValueListener {
		void onValueChanged(int value);
	}
	/**
	 * Static, so one registration serves whichever instance is running; onDestroy clears it, so it
	 * has to be set again for each new picker.
	 */
	private static ValueListener listener = null;

	private TextView display;

	/**
	 * Index 0 holds the range and value of the selector on screen; indexes 1 to 3 hold each
	 * selector's own, so at most three selectors fit.
	 */
	private int startvalue[] = new int[4];
	private int endvalue[] = new int[4];
	private int currentvalue[] = new int[4];
	/**
	 * Count of selectors taken from the intent; currentselector runs from 1 up to it.
	 */
	private int selectors;
	private int currentselector;

	private String counterPrompt[] = new String[4];
	private String promptSuffix[] = new String[4];

	private boolean specialForVoiceSpeed = false;
	private boolean specialForVoiceSpeedB = false;
	private boolean specialForVoiceSize = false;
	private boolean nextValueWithLimit = false;
	private boolean specialForVoiceVolume = false;
	private boolean specialForVoicePitch = false;	
	private boolean specialForDate = false;		
	private boolean specialForVoiceVolumeInCall = false;
	private Ringtone ringtone;
	private AudioManager audioManager;
	/**
	 * streamType only chooses which default sound plays as a sample; volumeStreamType is the
	 * stream whose volume is actually set, the same stream in the size mode and the music stream
	 * in the in-call mode.
	 */
	private int streamType;
	private int volumeStreamType;
	private TextToSpeech tts;

	protected List<TouchPoint> touchPoints = new ArrayList<TouchPoint>();
	/**
	 * Origin of the current drag; downY moves to the finger each time a step is applied, so the
	 * next step is measured from there.
	 */
	private int downX;
	private int downY;
	private int touchX;
	private int touchY;
	private int dragStep;
	/**
	 * Value when the finger went down, compared on lift to decide whether to preview the change.
	 */
	private int valueAtTouchDown;

	/**
	 * Saves the on-screen value into its selector's slot before moving on, then either loads the
	 * next selector and announces it, or, on the last selector, returns every selector's value
	 * with RESULT_OK. With one selector the first call finishes at once.
	 */
	private void advanceSelector() {
		// 选择下一个选项
		if (currentselector<selectors) {
			currentvalue[currentselector] = currentvalue[0];
			++currentselector;

			// In date mode the third selector is the day: its upper limit is recomputed from the
			// year in slot 1 and the month in slot 2, with the month made 0-based and the day set
			// to 1 so the calendar does not roll over. A month value of 4 gives 30, so a stored
			// day of 31 shows as 30. Only slot 0's range changes; endvalue[3] keeps its intent
			// value.
			if (specialForDate && currentselector==3) {//重算保证年月日合法性
				Calendar cal = Calendar.getInstance();
				cal.set(currentvalue[1], currentvalue[2]-1, 1);	       
				endvalue[0] = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				
				currentvalue[0] = Math.min(currentvalue[currentselector], endvalue[0]);
				startvalue[0] = Math.min(startvalue[currentselector], endvalue[0]);
			} else {
				currentvalue[0] = currentvalue[currentselector];
				startvalue[0] = startvalue[currentselector];
				endvalue[0] = endvalue[currentselector];
			}
			display.setText(currentvalue[0]+(promptSuffix[currentselector]==null?"":promptSuffix[currentselector]));
			// Spoken text is counter prompt, tag and value, then suffix; the display shows only
			// value and suffix.
			String speak = "[n2]"+currentvalue[0];
			if(counterPrompt[currentselector]!=null) {
				speak = counterPrompt[currentselector]+speak;
			}
			if(promptSuffix[currentselector]!=null) {
				speak = speak + promptSuffix[currentselector];
			}
			SpeechManager.getInstance().speakDefault(speak);
		} else {
			Intent result = new Intent();
			AppContextHolder.log("UtilBug","currentSelector:"+currentselector+", 0:"+currentvalue[0]+", 1:"+currentvalue[1]);
			// Write back the last selector's value so the extras below carry it.
			currentvalue[currentselector] = currentvalue[0];
			result.putExtra("SelectResult1", currentvalue[1]);
			if(selectors>1) result.putExtra("SelectResult2", currentvalue[2]);
			if(selectors>2) result.putExtra("SelectResult3", currentvalue[3]);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	public static void setValueListener(ValueListener l) {
		listener = l;
	}

	private void stopRingtone() {
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}

	/**
	 * Previews the value in slot 0 according to the first special mode set, checked in the order
	 * shown, then passes it to the listener. The listener gets the value read on entry, even where
	 * the music case below raises slot 0.
	 */
	private void announceCurrentValue() {	
		int currentValue = currentvalue[0];
		if (specialForVoiceSpeed) {
			SpeechManager.getInstance().stopSpeaking(0, "[s" + currentValue + "]");			
		} else if(specialForVoiceSpeedB) {
			SpeechManager.getInstance().stopSpeaking(0, "[s" + currentValue + "]");		
		} else if(specialForVoiceVolume) {
			SpeechManager.getInstance().speakCounted("[v" + currentValue + "]这是一段语音的测试", 2, null);	
		} else if(specialForVoicePitch) {
			SpeechManager.getInstance().speakCounted("[t" + currentValue + "]这是一段语音的测试", 2, null);	
		} else if(specialForVoiceSize) {
			// Sets the chosen stream's volume, then plays that stream's default sound as a sample;
			// a sound that is still playing is left running rather than restarted, so quick
			// changes do not stack.
			Uri notificatioon = null;
			switch (streamType) {
			case AudioManager.STREAM_RING:
				notificatioon = Settings.System.DEFAULT_RINGTONE_URI;
				break;
			case AudioManager.STREAM_MUSIC:
				// A value of 0 on the music stream is lifted to 1 in slot 0 before the volume is
				// applied.
				if (currentValue < 1) {
					currentvalue[0] = 1;
				}
				notificatioon = Settings.System.DEFAULT_ALARM_ALERT_URI;
				break;
			case AudioManager.STREAM_ALARM:
				notificatioon = Settings.System.DEFAULT_ALARM_ALERT_URI;
				break;
			case AudioManager.STREAM_NOTIFICATION:
				notificatioon = Settings.System.DEFAULT_NOTIFICATION_URI;
				break;
			default:
				break;
			}
			AppContextHolder.log("Util_", "valuechange:: " + volumeStreamType);
			audioManager.setStreamVolume(volumeStreamType, currentvalue[0], 0);
			if (notificatioon != null && (ringtone == null || !ringtone.isPlaying())) {
				ringtone = RingtoneManager.getRingtone(mContext, notificatioon);
				if (ringtone != null) {
					ringtone.setStreamType(volumeStreamType);
					ringtone.play();
				}
			}
		} else if(specialForVoiceVolumeInCall) {
			// Sets the music volume and speaks a fixed test phrase whose text does not depend on
			// the value.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentValue, 0);
			SpeechManager.getInstance().speakCounted("[v10]这是一段语音的测试", 2, null);
		}
		if(listener != null) {
			listener.onValueChanged(currentValue);
		}
	}

	/**
	 * Turns the vertical distance since downY into whole steps of 80 px, truncated toward zero, so
	 * a drag under 80 px returns -1, which callers treat as no change. Dragging down raises the
	 * value. Past either end it wraps: with range 0 to 9 and value 8, a step of 2 gives 8+2-9+0-1
	 * = 0 and a step of 3 gives 1; a result still outside the range after one wrap is clamped to
	 * the nearest end.
	 */
	int computeDragValue() {
		dragStep = (touchY-downY)/80;
		int value = -1;
		if(dragStep!=0) {
			if(dragStep > 0) {
				if(currentvalue[0]+dragStep>endvalue[0]) {
					value = currentvalue[0]+dragStep - endvalue[0] + startvalue[0] -1;
					if(value<startvalue[0]) value = startvalue[0];
					if(value>endvalue[0]) value = endvalue[0];
				} else {
					value = currentvalue[0]+dragStep;
				}
			} else {
				if(currentvalue[0]+dragStep<startvalue[0]) {
					// Downward wrap mirrors the upward one: range 0 to 9, value 1, step -3 gives
					// 1-3-0+9+1 = 8.
					value = currentvalue[0]+dragStep - startvalue[0] + endvalue[0] +1;
					if(value<startvalue[0]) value = startvalue[0];
					if(value>endvalue[0]) value = endvalue[0];
				} else {
					value = currentvalue[0]+dragStep;
				}
			}
		} else {
			value = -1;
		}
		return value;
	}

	/**
	 * Same wrapping arithmetic as computeDragValue, but with a caller-given step instead of one
	 * measured from the drag; it also overwrites dragStep.
	 */
	int stepValue(int step) {
		dragStep = step;
		int value = -1;
		if(dragStep!=0) {
			if(dragStep > 0) {
				if(currentvalue[0]+dragStep>endvalue[0]) {
					value = currentvalue[0]+dragStep - endvalue[0] + startvalue[0] -1;
					if(value<startvalue[0]) value = startvalue[0];
					if(value>endvalue[0]) value = endvalue[0];
				} else {
					value = currentvalue[0]+dragStep;
				}
			} else {
				if(currentvalue[0]+dragStep<startvalue[0]) {
					value = currentvalue[0]+dragStep - startvalue[0] + endvalue[0] +1;
					if(value<startvalue[0]) value = startvalue[0];
					if(value>endvalue[0]) value = endvalue[0];
				} else {
					value = currentvalue[0]+dragStep;
				}
			}
		} else {
			value = -1;
		}
		return value;
	}


	/**
	 * Like computeDragValue but stops at the ends instead of wrapping: range 0 to 9, value 8, step
	 * 3 gives 9.
	 */
	int computeLimitedDragValue() {
		dragStep = (touchY-downY)/80;
		int value = -1;
		if(dragStep!=0) {
			if(dragStep > 0) {
				if(currentvalue[0]+dragStep>endvalue[0]) {
					value = endvalue[0];
				} else {
					value = currentvalue[0]+dragStep;
				}
			} else {
				if(currentvalue[0]+dragStep<startvalue[0]) {
					value = startvalue[0];
				} else {
					value = currentvalue[0]+dragStep;
				}
			}
		} else {
			value = -1;
		}
		return value;
	}

	/**
	 * Key-step form of computeLimitedDragValue; a step of 0 still returns -1.
	 */
	int stepLimitedValue(int step) {
		dragStep = step;
		int value = -1;
		if(dragStep!=0) {
			if(dragStep > 0) {
				if(currentvalue[0]+dragStep>endvalue[0]) {
					value = endvalue[0];
				} else {
					value = currentvalue[0]+dragStep;
				}
			} else {
				if(currentvalue[0]+dragStep<startvalue[0]) {
					value = startvalue[0];
				} else {
					value = currentvalue[0]+dragStep;
				}
			}
		} else {
			value = -1;
		}
		return value;
	}

	/**
	 * Same navigation as a left swipe, without the spoken cue: returns to the previous selector
	 * with its saved value and range, or cancels on the first.
	 */
	@Override
	public void onBackPressed() {
		if(currentselector>1) {
			// Store the edited value first so moving forward again later shows it.
			currentvalue[currentselector] = currentvalue[0];
			--currentselector;
			currentvalue[0] = currentvalue[currentselector];
			startvalue[0] = startvalue[currentselector];
			endvalue[0] = endvalue[currentselector];				
			display.setText(currentvalue[0]+(promptSuffix[currentselector]==null?"":promptSuffix[currentselector]));
			String speak = "[n2]"+currentvalue[0];
			if(counterPrompt[currentselector]!=null) {
				speak = counterPrompt[currentselector]+speak;
			}
			if(promptSuffix[currentselector]!=null) {
				speak = speak + promptSuffix[currentselector];
			}
			SpeechManager.getInstance().speakDefault(speak);
		} else {
			// Slot 1 is only written when leaving selector 1 forward, so with one selector it
			// still holds the volume passed in as CurrentValue1.
			if (specialForVoiceSize) { // restore the original volume
				audioManager.setStreamVolume(volumeStreamType, currentvalue[1], 0);
				stopRingtone();
			}
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Reads mode flags and selector settings from the intent, fills slots 0 and 1 from the first
	 * selector's extras, announces it, and wires the touch and hover handlers that drive all
	 * changes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.selectwidget);

		Intent intent = getIntent();
		specialForVoiceSpeed = intent.getBooleanExtra("SpecialForVoiceSpeed", false);
		specialForVoiceSpeedB = intent.getBooleanExtra("SpecialForVoiceSpeed_b", false);
		specialForVoiceSize = intent.getBooleanExtra("SpecialForVoiceSize", false);
		streamType = intent.getIntExtra("SpecialForStreamType", -1);
		nextValueWithLimit = intent.getBooleanExtra("NextValueWithLimit", false);
		specialForVoiceVolume = intent.getBooleanExtra("SpecialForVoiceVolume", false);
		specialForVoicePitch = intent.getBooleanExtra("SpecialForVoicePitch", false);
		specialForDate = intent.getBooleanExtra("SpecialForDate", false);
		specialForVoiceVolumeInCall = intent.getBooleanExtra("specialForVoiceVolumeInCall", false);

		// The audio manager is only fetched in the two volume modes, the only paths that use it.
		if (specialForVoiceSize) {
			audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			volumeStreamType = streamType;
		} else if (specialForVoiceVolumeInCall) {
			audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			volumeStreamType = AudioManager.STREAM_MUSIC;
		}

		selectors = intent.getIntExtra("Selectors", 1);
		currentselector = 1;

		// Missing extras default to the range 0 to 9 and to the range start as the value.
		startvalue[0] = startvalue[1] = intent.getIntExtra("StartValue1", 0);
		endvalue[0] = endvalue[1] = intent.getIntExtra("EndValue1", 9);
		// Both speed modes ignore EndValue1 and take their upper limit from the installed version
		// of another package: 25 above that version code, 10 otherwise.
		if(specialForVoiceSpeed || specialForVoiceSpeedB) {
			if(Util2.getVersionCode(this, "com.elvator.phoneapp") > 4230) {
				endvalue[0] = endvalue[1] = 25;
			} else {
				endvalue[0] = endvalue[1] = 10;
			}
		}
		currentvalue[0] = currentvalue[1] = intent.getIntExtra("CurrentValue1", startvalue[0]);
		counterPrompt[0] = counterPrompt[1] = intent.getStringExtra("CounterPrompt1");
		promptSuffix[0] = promptSuffix[1] = intent.getStringExtra("PromptSuffix1");

		// The opening announcement only happens when the first selector has a counter prompt; the
		// gesture hint is added only at tip level 2.
		if(counterPrompt[1]!=null) {
			StringBuilder speech = new StringBuilder();
			speech.append(counterPrompt[0]);
			speech.append("[n2]");
			speech.append(currentvalue[0]);
			if(promptSuffix[0]!=null) {
				speech.append(promptSuffix[0]);
			}
			if(SpeechManager.getInstance().getIntSetting("ReportOperateTipLevel", 0) == 2) {
				speech.append(",");
				speech.append("单指上下拖动调节，右滑确认保存修改。");
			}
			SpeechManager.getInstance().speakNow(this, speech.toString());
		}

		// Later selectors are read only when the count asks for them, so otherwise their slots
		// stay zero or null.
		if(selectors>1) {
			startvalue[2] = intent.getIntExtra("StartValue2", 0);
			endvalue[2] = intent.getIntExtra("EndValue2", 9);
			currentvalue[2] = intent.getIntExtra("CurrentValue2", startvalue[2]);
			counterPrompt[2] = intent.getStringExtra("CounterPrompt2");
			promptSuffix[2] = intent.getStringExtra("PromptSuffix2");
		}

		if(selectors>2) {
			startvalue[3] = intent.getIntExtra("StartValue3", 0);
			endvalue[3] = intent.getIntExtra("EndValue3", 9);
			currentvalue[3] = intent.getIntExtra("CurrentValue3", startvalue[3]);
			counterPrompt[3] = intent.getStringExtra("CounterPrompt3");
			promptSuffix[3] = intent.getStringExtra("PromptSuffix3");
		}					

		display = (TextView) findViewById(R.id.displayedtext);

		// In simple mode every text shown is also read by a separate TextToSpeech, flushing
		// whatever it was saying.
		if(SimpleMode.isEnabled()) {
			tts = new TextToSpeech(this,null);
			display.addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable s) {
					String str=s.toString();
					tts.speak(str, TextToSpeech.QUEUE_FLUSH, null);
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
		}
		display.setText(currentvalue[0]+(promptSuffix[currentselector]==null?"":promptSuffix[currentselector]));

		final View linearlayout = findViewById(R.id.linearlayout);
		//响应拖拽事件，上下拖动改变参数值
		final View.OnTouchListener touchListener = new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent m) {
				switch(m.getAction()){
				// Touch down starts a new gesture: points are collected for recognition on lift,
				// and the value is remembered to detect a change.
				case MotionEvent.ACTION_DOWN:
					touchPoints.clear();
					touchPoints.add(new TouchPoint((int)m.getX(), (int)m.getY(), m.getEventTime()));
					downX = (int)m.getX();
					downY = (int)m.getY();
					valueAtTouchDown = currentvalue[0];
					// A sample still playing from the last change is stopped when a new touch
					// begins.
					if (specialForVoiceSize) {
						stopRingtone();
					}
					break;

				case MotionEvent.ACTION_UP:
					touchPoints.add(new TouchPoint((int)m.getX(), (int)m.getY(), m.getEventTime()));
					// The gesture is judged from every point since touch down.
					int answer = AppContextHolder.recognizeGesture(touchPoints,null);
					// A left swipe goes back one selector, or cancels on the first one; a right
					// swipe moves to the next selector or finishes.
					if (answer==DeviceInfo2.GESTURE_LEFT) {
						// go back to the previous selector, or cancel on the first one
						if(currentselector>1) {
							currentvalue[currentselector] = currentvalue[0];
							--currentselector;
							currentvalue[0] = currentvalue[currentselector];
							startvalue[0] = startvalue[currentselector];
							endvalue[0] = endvalue[currentselector];
							display.setText(currentvalue[0]+(promptSuffix[currentselector]==null?"":promptSuffix[currentselector]));
							String speak = "[n2]"+currentvalue[0];
							if(counterPrompt[currentselector]!=null) {
								speak = counterPrompt[currentselector]+speak;
							}
							if(promptSuffix[currentselector]!=null) {
								speak = speak + promptSuffix[currentselector];
							}
							SpeechManager.getInstance().speakDefault(speak);
						} else {
							if (specialForVoiceSize) { // restore the original volume
								audioManager.setStreamVolume(volumeStreamType, currentvalue[1], 0);
								stopRingtone();
							}
							setResult(RESULT_CANCELED);
							SpeechManager.getInstance().speakPriorityDefault("返回");
							finish();
						}
					} else if (answer==DeviceInfo2.GESTURE_RIGHT) {
						advanceSelector();
					} else {
						// Not a swipe: if a drag changed the value, preview it once on lift
						// instead of at every step.
						if (valueAtTouchDown != currentvalue[0]) {
							announceCurrentValue();
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					touchPoints.add(new TouchPoint((int)m.getX(), (int)m.getY(), m.getEventTime()));
					touchX = (int)m.getX();
					touchY = (int)m.getY();
					// Only mostly vertical movement adjusts the value, leaving horizontal motion
					// to the swipes.
					if (Math.abs(touchY-downY)>Math.abs(touchX-downX)) {
						int dragValue = nextValueWithLimit ? computeLimitedDragValue() : computeDragValue();					
						if(dragValue>=0 && dragValue != currentvalue[0]) { //新的参数值
							currentvalue[0] = dragValue;
							display.setText(dragValue+(promptSuffix[currentselector]==null?"":promptSuffix[currentselector]));
							SpeechManager.getInstance().speakDefault("[n2]"+dragValue+(promptSuffix[currentselector]==null?"":promptSuffix[currentselector]));
							AppContextHolder.vibrate(mContext);
							Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
							// Resetting the origin makes each further 80 px another step rather
							// than re-counting the whole drag.
							downY = touchY;
						}
					}
					break;
				default:
				}
				return true;
			}
		};
		linearlayout.setOnTouchListener(touchListener);
		linearlayout.setOnHoverListener(new View.OnHoverListener() {
			public boolean onHover(View v, MotionEvent event) {
				if (SpeechManager.getInstance().isTouchExplorationActive()) {
					// With touch exploration on, the view gets hover events instead of touches, so
					// they are converted and fed to the same handler, then recycled.
					MotionEvent touchEvent = MotionEventCopier.convertHoverToTouch(event);
					boolean ret = touchListener.onTouch(v, touchEvent);
					touchEvent.recycle();
					return ret;
				} else {
					return true;
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static listener keeps it from outliving this picker.
		listener = null;
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event) {
		// Center and enter act like a right swipe. The up key steps the value down by one and the
		// down key steps it up, matching the drag direction, and each step is previewed at once
		// since there is no lift to wait for.
		if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
			advanceSelector();
		} else if (keyCode == getUpKeyCode()) {
			int dragValue = nextValueWithLimit ? stepLimitedValue(-1) : stepValue(-1);
			if(dragValue>=0 && dragValue != currentvalue[0]) { //新的参数值
				currentvalue[0] = dragValue;
				display.setText(dragValue+(promptSuffix[currentselector]==null?"":promptSuffix[currentselector]));
				SpeechManager.getInstance().speakDefault("[n2]"+dragValue+(promptSuffix[currentselector]==null?"":promptSuffix[currentselector]));
				AppContextHolder.vibrate(mContext);
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				announceCurrentValue();
			}
		} else if (keyCode == getDownKeyCode()) {
			int dragValue = nextValueWithLimit ? stepLimitedValue(1) : stepValue(1);
			if(dragValue>=0 && dragValue != currentvalue[0]) { //新的参数值
				currentvalue[0] = dragValue;
				display.setText(dragValue+(promptSuffix[currentselector]==null?"":promptSuffix[currentselector]));
				SpeechManager.getInstance().speakDefault("[n2]"+dragValue+(promptSuffix[currentselector]==null?"":promptSuffix[currentselector]));
				AppContextHolder.vibrate(mContext);
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				announceCurrentValue();
			}
		}
		// The key is passed on to the superclass after being handled.
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping here ends a volume sample when the picker leaves the screen.
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}
}
