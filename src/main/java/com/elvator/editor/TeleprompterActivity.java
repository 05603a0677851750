/*
 * Reads a list of command items aloud one at a time, either as a single step or continuously with
 * a configurable pause. launch passes the settings and items through static fields, which
 * onDestroy nulls, so each activity needs a fresh launch call. playIndex of -1 means idle, playing
 * marks continuous mode, and speechId ties each speech-finished callback to the utterance that
 * requested it. Volume keys, a right fling and phone call changes drive seekAndPlay and
 * stopPlayback; on back, the selected item's cmdStrId is returned when it differs from the
 * starting focus.
 */
package com.elvator.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.FinishCallback;
import com.elvator.common.SpeechManager;
import com.elvator.common.WeakHandler;
import com.elvator.support.Fusion;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;
import storage.KeyEventHelper;

@SuppressLint("NewApi")
public class TeleprompterActivity extends CommonListActivity implements
		FinishCallback {

	private static EditorConfig settings;

	private static List<CommandItem> items;

	private String prefix;
	private String cnPrefix;
	private String enPrefix;

	private boolean reloadPending = false;

	private final static class TeleprompterHandler extends
			WeakHandler<TeleprompterActivity> {

		public TeleprompterHandler(TeleprompterActivity host) {
			super(host);
		}

		@Override
		protected void handleMessage(Message msg, TeleprompterActivity host) {
			// Every message advances playback; only message code 1 is sent and later removed.
			host.playItem(false);
		}
	}

	private TeleprompterHandler handler = new TeleprompterHandler(this);

	private void loadPrefixes() {
		InVoiceHelper.reloadPrefix(EditorConfig.voicePreference);
		prefix = InVoiceHelper.getPrefix();
		cnPrefix = InVoiceHelper.getCNPrefix();
		enPrefix = InVoiceHelper.getENPrefix();
	}

	private int playIndex = -1;
	private boolean playing = false;
	private int speechId = -1;

	/**
	 * Row selected on entry from the intent, also used on back to decide whether to return a
	 * result.
	 */
	private int focusIndex = -1;

	private boolean isActive() {
		return playIndex != -1;
	}

	private void showList(int selectIndex) {
		enter(new CommonListFragment(TeleprompterActivity.this) {
			
			@Override
			public void onRightFling() {
				seekAndPlay(true, true);
			}

			@Override
			public void fillListView(List<BaseItem2> lvi) {
				lvi.addAll(items);
			}

			@Override
			public String getPromptText() {
				return "题词器界面";
			}
		});
		if (selectIndex != -1) {
			handler.postDelayed(new java.lang.Runnable() {

				@Override
				public void run() {
					// The delayed selection applies only if the list is still at level 1 after the
					// one-second wait.
					if (mCurrentLevel == 1) {
						mListView.selectPositionIfIdle(selectIndex);
					}
				}
			}, 1000);
		}
	}

	/**
	 * Without continuous play, or with no interval, playItem runs at once; when not playing it
	 * resets playIndex to -1, so single-step mode ends after one item.
	 */
	private void scheduleNext() {
		int delay = settings.getPlayInterval();
		if (playing && delay > 0) {
			handler.sendEmptyMessageDelayed(1, delay);
		} else {
			playItem(false);
		}
	}

	/**
	 * With 10 items and continuous play, finishing index 9 moves to 10, which is out of range and
	 * returns to idle.
	 */
	private void playItem(boolean keepIndex) {
		if (!keepIndex) {
			if (playing) {
				playIndex++;
			} else {
				playIndex = -1;
			}
		}
		if (items == null || playIndex >= items.size() || playIndex < 0) {
			playIndex = -1;
			return;
		}

		mListView.setSelectedPositionInternal(playIndex, false, !playing);
		mListView.scrollIntoViewLater(playIndex);
		// Drops any pending delayed advance so a manual seek is not followed by a second item.
		handler.removeMessages(1);
		SpeechManager.getInstance().resetService();
		CommandItem ci = items.get(playIndex);
		InVoiceEngine ive = EditorConfig.voicePreference.getInVoiceEngine();
		String text = ci.cmdStr;
		// speechId records the returned id so onFinished only reacts to this utterance.
		switch (ive) {
		case SingleVoice:
			speechId = SpeechManager.getInstance().speakDefault(1,
					prefix + text, this);
			break;
		case DoubleVoice:
			speechId = SpeechManager.getInstance().speakWithPrefixes(cnPrefix,
					enPrefix, text, 2, this);
			break;
		case ThirdVoice:
			speechId = SpeechManager.getInstance().speakWithThirdTts(
					EditorConfig.voicePreference.getThirdTtsName(), text, 2, this);
			break;
		case FollowDMVoice:
			speechId = SpeechManager.getInstance().speakWithPrefixes(null, null, text,
					2, this);
			break;
		case Off:
			speechId = SpeechManager.getInstance().speakDefault(0, text,
					this);
			break;
		case ByteDanceVoice:
			speechId = SpeechManager.getInstance().speakWithBytedance(
					EditorConfig.voicePreference.getBytedanceTtsPrefix(), text, 2,
					this);
			break;
		default:
			break;
		}
	}

	private void setItemsClickable(boolean clickable) {
		if (items == null) {
			return;
		}
		for (CommandItem ci : items) {
			ci.setClickable(clickable);
		}
	}

	private TelephonyManager telephonyManager = null;
	private final PhoneStateListener phoneListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only continuous playback reacts to call state changes.
			if (!isActive() || !playing) {
				return;
			}
			final int oldIndex = playIndex;
			// Stopping clears speech and pending messages, but playing and the index are put back
			// so the activity stays active during the call; on idle, playback resumes from the
			// selected row.
			stopPlayback();
			playing = true;
			playIndex = oldIndex;
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				seekAndPlay(true, false);
			}
		}
	};

	private final KeyEventHelper volumeKeyHandler = new KeyEventHelper();

	public static void launch(Activity parent, EditorConfig settings,
			List<CommandItem> items, int focusIndex, int requestCode) {
		TeleprompterActivity.settings = settings;
		TeleprompterActivity.items = items;
		final Intent intent = new Intent(parent, TeleprompterActivity.class);
		// A focus of -1 starts without requesting a result.
		if (focusIndex == -1) {
			parent.startActivity(intent);
		} else {
			intent.putExtra("focusIndex", focusIndex);
			parent.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * stay plays the selected row and continues; otherwise it steps once, e.g. row 3 forward plays
	 * 4, and stepping back from row 0 gives -1, which playItem treats as idle.
	 */
	private void seekAndPlay(boolean stay, boolean forward) {
		// Clearing speechId first makes the finish callback of the interrupted utterance be
		// ignored.
		speechId = -1;
		playing = stay;
		int selected = mListView.getSelectedPosition();
		playIndex = selected + (stay ? 0 : (forward ? 1 : -1));
		if (forward && selected == -1) {
			playIndex = 0;
		}
		playItem(true);
	}

	/**
	 * Returns false when idle, so the first back press stops playback and the next one leaves.
	 */
	private boolean stopPlayback() {
		if (!isActive()) {
			return false;
		}
		playIndex = -1;
		speechId = -1;
		playing = false;
		handler.removeMessages(1);
		SpeechManager.getInstance().setPlaybackMode(1, 2);
		SpeechManager.getInstance().resetService();
		return true;
	}

	@Override
	public void onBackPressed() {
		if (stopPlayback()) {
			return;
		}
		int position = mListView.getSelectedPosition();
		if (position != -1 && position != focusIndex) {
			BaseItem2 item = mListView.getSelectedListItem();
			if (item != null && item instanceof CommandItem) {
				CommandItem ci = (CommandItem) item;
				Intent intent = new Intent();
				// The result carries the item's cmdStrId, not its list position.
				intent.putExtra("focusIndex", ci.cmdStrId);
				setResult(RESULT_OK, intent);
			}
		}
		Fusion.syncForceTTS("返回");
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		loadPrefixes();
		telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		volumeKeyHandler.setListener(new KeyEventHelper.KeyEventListener() {

			@Override
			public boolean onKeyTap(int keyCode) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
						|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					seekAndPlay(false, keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
				}
				return false;
			}

			@Override
			public boolean onKeyLongPress(int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					seekAndPlay(true, true);
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					SpeechManager.getInstance().runFunction("SWITCH_ONOFF_SCREEN_FREEZE", null, null);
				}
				return false;
			}
		});

		// Items are shared with the launching screen, so they are made unclickable here and
		// clickable again in onDestroy.
		setItemsClickable(false);

		focusIndex = this.getIntent().getIntExtra("focusIndex", -1);

		showList(focusIndex);

		mListView.setGestureAction(-13, new TouchGestureHandler.GestureAction() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot ms) {
				if (isActive()) {
					return;
				}
				// Settings are edited elsewhere, so onResume rebuilds the config and prefixes once
				// this flag is set.
				reloadPending = true;
				DMEditorSettings.start(TeleprompterActivity.this, true);
			}
		});

		mListView.setGestureAction(-14, new TouchGestureHandler.GestureAction() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot ms) {
				if (isActive()) {
					return;
				}
				// Jumps to the first row, or to the last if already on the first.
				if (mListView.getSelectedPosition() != 0) {
					mListView.selectPositionIfIdle(0);
				} else {
					mListView.selectPositionIfIdle(items.size() - 1);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (telephonyManager != null) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		stopPlayback();
		setItemsClickable(true);
		items = null;
		settings = null;
	}

	@Override
	public void onFinished(int id, int totalItems) {
		if (id == speechId) {
			scheduleNext();
		}
	}

	/**
	 * Every key except back is consumed and passed to KeyEventHelper, which separates taps from
	 * long presses.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		volumeKeyHandler.onKeyDown(keyCode, event);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyUp(keyCode, event);
		}
		volumeKeyHandler.onKeyUp(keyCode, event);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (reloadPending) {
			settings = new EditorConfig(false);
			loadPrefixes();
			reloadPending = false;
		}
	}

}
