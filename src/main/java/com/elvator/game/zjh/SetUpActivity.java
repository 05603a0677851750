/*
 * Shows the game's audio settings as a touch-driven, spoken list screen built on
 * ListTouchFormActivity's level mechanism. onCreate registers a top level whose rows buildItemList
 * derives from Config; mainItemClickListener toggles a setting or opens a sub-setting, saves
 * Config, rebuilds the rows and posts to refreshHandler so the adapter redraws. Picking the sound
 * rate pushes a second level over rateStrIds, whose listener stores the rate and steps back.
 * Background volume is chosen in SelectorWidget and applied in onActivityResult. The game
 * connection's heartbeat stays paused from onCreate until onDestroy.
 */
package com.elvator.game.zjh;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.Config;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SelectorWidget;
import com.elvator.common.CommandItem;
import com.elvator.game.R;

import app.qualavik.MahjongSoundManager;
import app.game.GameConnection;

public class SetUpActivity extends ListTouchFormActivity {
	
	
	public static int refreshWhat = 1;
	/**
	 * The handler ignores msg.what, so any posted code (refreshWhat, or the 2 sent from
	 * onActivityResult) redraws the adapter from the current mItemList.
	 */
	@SuppressLint("HandlerLeak")
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mListAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Passed twice to the top-level LevelInfo; each call rebuilds mItemList from the values Config
	 * holds at that moment.
	 */
	ItemListPreparer refreshAction = new ItemListPreparer() {

		@Override
		public void doSomethingWithItemList() {
			buildItemList();
		}
	};

	/**
	 * Row order of the rate sub-level; rateItemClickListener maps a clicked position back through
	 * this same array, so the two must stay in step.
	 */
	private int[] rateStrIds = { R.string.slow, R.string.normal,
			R.string.litter_fast, R.string.fast, R.string.very_fast };

	
	AudioManager audioManager = null;
	/**
	 * Music stream volume recorded before the volume selector opens and written back in
	 * onActivityResult; kept in the instance bundle so it survives recreation.
	 */
	int savedVolume = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			savedVolume = savedInstanceState.getInt("savedVolume", savedVolume);

		// Unlike the rate level, the top level passes no string-id array; its rows come from
		// refreshAction through buildItemList.
		LevelInfo setUpInfo = new LevelInfo(null,
				mainItemClickListener,
				refreshAction,
				refreshAction);

		setUpInfo
				.setStrings(
						"游戏设置界面",
						"游戏设置界面，该界面是一个列表界面，每个选项为一个游戏设置项，选中并点击，进入相应的设置");

		notifyNewLevelEnter(this, setUpInfo);
		GameConnection.getInstance().setHeartbeatPaused(true);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("savedVolume", savedVolume);
	}

	@Override
    protected void onDestroy() {
        GameConnection.getInstance().setHeartbeatPaused(false);
        super.onDestroy();
    }

	/**
	 * Clears first so repeated rebuilds after each toggle do not duplicate rows; rows are game
	 * sound, sound rate, background music, background volume, in that order.
	 */
	public void buildItemList() {

		mItemList.clear();

		mItemList
				.add(new CommandItem(
						R.string.game_sound,
						getString(R.string.game_sound),
						getString(Config.getInstance().GBool("GAME_SOUND",
								true) ? R.string.open : R.string.close)));

		// Only these five stored rates have a label; any other AUDIO_RATE value adds no rate row,
		// leaving three rows and no way to reach the rate sub-level.
		switch (Config.getInstance().GInt("AUDIO_RATE", 44100)) {
		case 40000:
			mItemList.add(new CommandItem(R.string.game_sound_rate,
					getString(R.string.game_sound_rate),
					getString(R.string.slow)));
			break;
		case 44100:
			mItemList.add(new CommandItem(R.string.game_sound_rate,
					getString(R.string.game_sound_rate),
					getString(R.string.normal)));
			break;
		case 50000:
			mItemList.add(new CommandItem(R.string.game_sound_rate,
					getString(R.string.game_sound_rate),
					getString(R.string.litter_fast)));
			break;

		case 55000:
			mItemList.add(new CommandItem(R.string.game_sound_rate,
					getString(R.string.game_sound_rate),
					getString(R.string.fast)));
			break;
		case 65000:
			mItemList.add(new CommandItem(R.string.game_sound_rate,
					getString(R.string.game_sound_rate),
					getString(R.string.very_fast)));
			break;
		}

		mItemList
				.add(new CommandItem(
						R.string.bg_music,
						getString(R.string.bg_music),
						getString(Config.getInstance().GBool("BG_MUSIC", true) ? R.string.open
								: R.string.close)));
		// BG_VOL is scaled to a 0–10 figure and truncated, e.g. 0.5 gives 5 and 0.29 gives 2.
		int value = (int) (Config.getInstance().GFloat("BG_VOL", 0.5f) * 10);
		mItemList.add(new CommandItem(R.string.bg_vol, getString(R.string.bg_vol), value + ""));

	}

	AdapterView.OnItemClickListener mainItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// position indexes mItemList, and the item's string id picks the action.
			int id = ((CommandItem) mItemList.get(position)).cmdStrId;
			// Each toggle reads the current flag and sets the opposite; rebuilding after
			// saveToFile makes the row label show whatever Config now holds.
			if (id == R.string.bg_music) {
				if (Config.getInstance().GBool("BG_MUSIC", true)) {
					MahjongSoundManager.setBgMusicEnabled(false);
					GameConnection.getInstance().speakTip("背景音乐已关闭");
				} else {
					MahjongSoundManager.setBgMusicEnabled(true);
					GameConnection.getInstance().speakTip("背景音乐已开启");
				}
				Config.getInstance().saveToFile();
				buildItemList();
				refreshHandler.sendEmptyMessage(refreshWhat);
			} else if (id == R.string.game_sound) {
				if (Config.getInstance().GBool("GAME_SOUND", true)) {
					MahjongSoundManager.setGameSoundEnabled(false);
					GameConnection.getInstance().speakTip("已关闭");
				} else {
					MahjongSoundManager.setGameSoundEnabled(true);
					GameConnection.getInstance().speakTip("已开启");
				}
				Config.getInstance().saveToFile();
				buildItemList();
				refreshHandler.sendEmptyMessage(refreshWhat);
			} else if (id == R.string.bg_vol) {
				// Records the music stream volume so onActivityResult can put it back once the
				// selector returns, whatever its result.
				audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				savedVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				Intent intent = new Intent(getApplication(),
						SelectorWidget.class);
				intent.putExtra("NextValueWithLimit", true);
				intent.putExtra("Selectors", 1);
				intent.putExtra("SpecialForStreamType",
						AudioManager.STREAM_MUSIC);
				intent.putExtra("SpecialForVoiceSize", true);
				intent.putExtra("StartValue1", 0);
				intent.putExtra("EndValue1", 10);
				// Starts the selector on the same 0–10 scale as the row, e.g. a volume of 0.7
				// opens at 7.
				intent.putExtra(
						"CurrentValue1",
						(int) (MahjongSoundManager.getBgVolume() * 10f));
				// Request code 1 is the only case onActivityResult handles.
				startActivityForResult(intent, 1);
				GameConnection.getInstance().speakTip(
								"背景音量设置界面，请上滑或者下滑来调节背景音量大小");
			} else if (id == R.string.broadcast_set) {
				if (Config.getInstance().GBool("SHIELD_BROAD", false)) {
					Config.getInstance().PBool("SHIELD_BROAD", false);
					GameConnection.getInstance().speakTip("切换为显示广播");
				} else {
					Config.getInstance().PBool("SHIELD_BROAD", true);
					GameConnection.getInstance().speakTip("切换为屏蔽广播");
				}
				Config.getInstance().saveToFile();
				// 刷新列表
				buildItemList();
				refreshHandler.sendEmptyMessage(refreshWhat);
			} else if (id == R.string.game_sound_rate) {
				// Pushes the rate sub-level; its rows come from rateStrIds and no preparer is
				// given.
				LevelInfo setUpInfo = new LevelInfo(
						rateStrIds,
						rateItemClickListener,
						null,
						null);
				setUpInfo.setStrings("音效速率设置",
						"音效速率设置，该界面是一个列表界面，进入选择锁屏时是否保持游戏在线");
				notifyNewLevelEnter(SetUpActivity.this, setUpInfo);
			}
		}
	};

	AdapterView.OnItemClickListener rateItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// The five rate labels map to 40000, 44100, 50000, 55000 and 65000, the same values
			// buildItemList recognises.
			int id = rateStrIds[position];
			if (id == R.string.slow) {
				Config.getInstance().PInt("AUDIO_RATE", 40000);
			} else if (id == R.string.normal) {
				Config.getInstance().PInt("AUDIO_RATE", 44100);
			} else if (id == R.string.litter_fast) {
				Config.getInstance().PInt("AUDIO_RATE", 50000);
			} else if (id == R.string.fast) {
				Config.getInstance().PInt("AUDIO_RATE", 55000);
			} else if (id == R.string.very_fast) {
				Config.getInstance().PInt("AUDIO_RATE", 65000);
			}
			Config.getInstance().saveToFile();
			// Clears the shared pcmTrack field after the rate changes.
			MahjongSoundManager.pcmTrack = null;
			GameConnection.getInstance().speakMessage("设置成功");
			// 返回上一层
			notifyBackToPreviousLevel(SetUpActivity.this);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// If the extra is missing, the current volume is kept.
			if (resultCode == RESULT_OK) {
				// The selector returns a 0–10 value that is passed straight to setBgVolume.
				int value = data.getIntExtra("SelectResult1",
						(int) (MahjongSoundManager.getBgVolume() * 10f));
				MahjongSoundManager.setBgVolume(value);
				Config.getInstance().saveToFile();
				GameConnection.getInstance().speakMessage("设置成功");
				buildItemList();
				refreshHandler.sendEmptyMessage(2);
			}
			// audioManager is not in the bundle, so after recreation it is fetched again; the
			// saved volume is restored even when the selector was cancelled.
			if (audioManager == null)
				audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
					0);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Above level 1 the user is inside the rate sub-level, so back returns to the main list
		// instead of closing the activity.
		if (mCurrentLevel > 1)
			notifyBackToPreviousLevel(this);
		else
			super.onBackPressed();
	}

}
