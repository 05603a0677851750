/*
 * Shows a list of game audio settings. Each row's label reflects the current value stored in
 * Config. When a row is clicked, the code either flips a boolean, opens a sub-level listing the
 * sound rates, opens the voice engine settings, or launches SelectorForGame to pick a volume from
 * 1 to 10. Toggles and results all follow the same order: write Config, call saveToFile, rebuild
 * mItemList, then post to refreshHandler so the adapter redraws. The connection heartbeat is
 * paused from onCreate until onDestroy.
 */
package com.elvator.game.poker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import app.game.GameConnection;
import app.qualavik.MahjongSoundManager;

import com.elvator.common.CommandItem;
import com.elvator.common.Config;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.game.R;
import com.elvator.game.SelectorForGame;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListActivity;

public class GameSetting extends CommonListActivity {
	
	private InVoicePreference voicePreference;
	
	/**
	 * handleMessage ignores msg.what, so the value 2 posted from onActivityResult has the same
	 * effect as this one.
	 */
	public static int REFRESH_WHAT = 1;
	
	@SuppressLint("HandlerLeak")
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mListAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Passed for both listener slots of the top-level LevelInfo in onCreate.
	 */
	ItemListPreparer refreshListener = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			buildItemList();
		}};
		
	/**
	 * The order must stay slow to very fast: rateItemClickListener maps a click position through
	 * this array to 40000, 44100, 50000, 55000 and 65000. The same array also supplies the rows of
	 * the rate sub-level.
	 */
	private int[] rateStrIds = new int[]{R.string.slow, R.string.normal, R.string.litter_fast, R.string.fast, R.string.very_fast};
	
	public void buildItemList() {
		// Clearing first stops each rebuild from appending a second copy of every row.
		mItemList.clear();
		
		// add game sound item
		{
			int titleStr = R.string.game_sound;
			mItemList.add(new CommandItem(titleStr, getString(titleStr),
					getString(Config.getInstance().GBool("GAME_SOUND", Boolean.TRUE) ? R.string.open : R.string.close)));
		}
		
		//add game sound rate item
		{
			// An unset rate defaults to 44100 and shows as normal. Any other stored value adds no
			// rate row at all. Clicks dispatch on cmdStrId rather than position, so a missing row
			// does not send later rows to the wrong branch.
			int rate = Config.getInstance().GInt("AUDIO_RATE", 44100);
			switch (rate) {
			case 40000:
				{
					int titleStr = R.string.game_sound_rate;
					mItemList.add(new CommandItem(titleStr, getString(titleStr),
							getString(R.string.slow)));
				}
				break;
			case 44100:
				{
					int titleStr = R.string.game_sound_rate;
					mItemList.add(new CommandItem(titleStr, getString(titleStr),
							getString(R.string.normal)));
				}
				break;
			case 50000:
				{
					int titleStr = R.string.game_sound_rate;
					mItemList.add(new CommandItem(titleStr, getString(titleStr),
							getString(R.string.litter_fast)));
				}
				break;
			case 55000:
				{
					int titleStr = R.string.game_sound_rate;
					mItemList.add(new CommandItem(titleStr, getString(titleStr),
							getString(R.string.fast)));
				}
				break;
			case 65000:
				{
					int titleStr = R.string.game_sound_rate;
					mItemList.add(new CommandItem(titleStr, getString(titleStr),
							getString(R.string.very_fast)));
				}
				break;
			default:
				break;
			}
		}
		
		// add background music item
		{
			int titleStr = R.string.bg_music;
			mItemList.add(new CommandItem(titleStr, getString(titleStr),
					getString(Config.getInstance().GBool("BG_MUSIC", Boolean.TRUE) ? R.string.open : R.string.close)));
		}

		// add game volume item
		{
			int titleStr = R.string.game_vol;
			mItemList.add(new CommandItem(titleStr, getString(titleStr),
					"" + ((int)(10 * Config.getInstance().GFloat("GAME_VOL", 0.5f)))));
		}
		
		// add game volume settings item
		{
			int titleStr = R.string.game_vol_settings;
			// This needs voicePreference, which onCreate assigns before it registers the first
			// level.
			mItemList.add(new CommandItem(titleStr, getString(titleStr),
					voicePreference.getInVoiceEngine().getName()));
		}
		
		// add background volume item
		{
			int titleStr = R.string.bg_vol;
			mItemList.add(new CommandItem(titleStr, getString(titleStr),
					"" + ((int)(10 * Config.getInstance().GFloat("BG_VOL", 0.5f)))));
		}
	}
	
	AdapterView.OnItemClickListener mainItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
			// Each branch is chosen by the row's cmdStrId, so reordering rows in buildItemList
			// does not change what a click does.
			int command = ((CommandItem) mItemList.get(pos)).cmdStrId;
			if (command == R.string.bg_music) {	// 背景音乐
				// The current value is read before the sound manager call, so the branch speaks
				// the state being switched to.
				if (Config.getInstance().GBool("BG_MUSIC", Boolean.TRUE)) {
					MahjongSoundManager.setBgMusicEnabled(false);
					GameConnection.getInstance().speakTip("背景音乐已关闭");
				} else {
					MahjongSoundManager.setBgMusicEnabled(true);
					GameConnection.getInstance().speakTip("背景音乐已开启");
				}
				// Config is saved before the rebuild, and the refresh is posted after it, so the
				// adapter only redraws once the new rows are in place.
				Config.getInstance().saveToFile();
				buildItemList();
				refreshHandler.sendEmptyMessage(REFRESH_WHAT);
			} else if (command == R.string.game_sound) { // 游戏音效
				if (Config.getInstance().GBool("GAME_SOUND", Boolean.TRUE)) {
					MahjongSoundManager.setGameSoundEnabled(false);
					GameConnection.getInstance().speakTip("已关闭");
				} else {
					MahjongSoundManager.setGameSoundEnabled(true);
					GameConnection.getInstance().speakTip("已开启");
				}
				Config.getInstance().saveToFile();
				buildItemList();
				refreshHandler.sendEmptyMessage(REFRESH_WHAT);
			}
			else if (command == R.string.game_vol) {	// 游戏音量
				Intent intent = new Intent(GameSetting.this.getApplication(), SelectorForGame.class);
				// Request code 10003 must match the case in onActivityResult. The starting value
				// uses the same 0 to 10 scaling as the list row.
				intent.putExtra("NextValueWithLimit", true);
				intent.putExtra("Selectors", 1);
				intent.putExtra("SpecialForVoiceSize", true);
				
				intent.putExtra("StartValue1", 1);
				intent.putExtra("EndValue1", 10);
				intent.putExtra("CurrentValue1", ((int)(10 * Config.getInstance().GFloat("GAME_VOL", 0.5f))));
				startActivityForResult(intent, 10003);
				GameConnection.getInstance().speakTip("游戏音量设置界面，请上滑或者下滑来调节游戏音量大小");
			}
			else if (command == R.string.game_vol_settings) {	// 游戏音量设置
				enter(new InVoiceEngineSettingsFragment(GameSetting.this, voicePreference));
			}
			else if (command == R.string.bg_vol) {	// 背景音量
				Intent intent = new Intent(GameSetting.this.getApplication(), SelectorForGame.class);
				intent.putExtra("NextValueWithLimit", true);
				intent.putExtra("Selectors", 1);
				intent.putExtra("SpecialForVoiceSize", true);
				
				intent.putExtra("StartValue1", 1);
				intent.putExtra("EndValue1", 10);
				intent.putExtra("CurrentValue1", ((int)(10 * Config.getInstance().GFloat("BG_VOL", 0.5f))));
				// Request code 10001 is the background-volume case in onActivityResult.
				startActivityForResult(intent, 10001);
				GameConnection.getInstance().speakTip("背景音量设置界面，请上滑或者下滑来调节背景音量大小");
			} 
			else if (command == R.string.broadcast_set) { // 广播设置
				// Unlike the sound toggles, this writes SHIELD_BROAD straight into Config with
				// PBool.
				if (Config.getInstance().GBool("SHIELD_BROAD", false)) {
					Config.getInstance().PBool("SHIELD_BROAD", false);
					GameConnection.getInstance().speakTip("切换为显示广播");
				} else {
					Config.getInstance().PBool("SHIELD_BROAD", true);
					GameConnection.getInstance().speakTip("切换为屏蔽广播");
				}
				Config.getInstance().saveToFile();
				buildItemList();
				refreshHandler.sendEmptyMessage(REFRESH_WHAT);
			} else if (command == R.string.game_sound_rate) {
				// Opens a sub-level whose rows come from rateStrIds; a pick there is handled by
				// rateItemClickListener.
				LevelInfo info = new LevelInfo(rateStrIds, rateItemClickListener, null, null);
				info.setStrings("音效速率设置", "音效速率设置，该界面是一个列表界面，进入选择锁屏时是否保持游戏在线");
				notifyNewLevelEnter(GameSetting.this, info);
			}
		}
	};
	
	AdapterView.OnItemClickListener rateItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
			// pos indexes rateStrIds directly, so it lines up with the order of the rows.
			int command = rateStrIds[pos];
			if (command == R.string.slow) {
				Config.getInstance().PInt("AUDIO_RATE", 40000);
			} else if (command == R.string.normal) {
				Config.getInstance().PInt("AUDIO_RATE", 44100);
			} else if (command == R.string.litter_fast) {
				Config.getInstance().PInt("AUDIO_RATE", 50000);
			} else if (command == R.string.fast) {
				Config.getInstance().PInt("AUDIO_RATE", 55000);
			} else if (command == R.string.very_fast) {
				Config.getInstance().PInt("AUDIO_RATE", 65000);
			}
			Config.getInstance().saveToFile();
			// The pcmTrack reference is cleared only after the new rate has been saved.
			MahjongSoundManager.pcmTrack = null;
			GameConnection.getInstance().speakMessage("设置成功");
			notifyBackToPreviousLevel(GameSetting.this);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 10001:
			if (resultCode == RESULT_OK) {
				// The selector's 1 to 10 result becomes 0.1 to 1.0, and a missing extra defaults
				// to 5, giving 0.5. Results other than RESULT_OK change nothing.
				double bgVol = data.getIntExtra("SelectResult1", 5) / 10.0;
				Config.getInstance().PFloat("BG_VOL", (float) bgVol);
				Config.getInstance().saveToFile();
				GameConnection.getInstance().speakMessage("设置成功");
				buildItemList();
				refreshHandler.sendEmptyMessage(2);
			}
			break;
		case 10003:
			if (resultCode == RESULT_OK) {
				double gameVol = data.getIntExtra("SelectResult1", 5) / 10.0;
				Config.getInstance().PFloat("GAME_VOL", (float) gameVol);
				Config.getInstance().saveToFile();
				
				// Only the game volume is also pushed to the sound manager; the background branch
				// just stores the value.
				MahjongSoundManager.updateGameVolume();
				GameConnection.getInstance().speakMessage("设置成功");
				buildItemList();
				refreshHandler.sendEmptyMessage(2);
			}
			break;
		default:
			break;
		}
	};

	@Override
	public void onBackPressed() {
		// A level above 1 means a sub-level is open, so back returns one level instead of closing
		// the activity.
		if (mCurrentLevel > 1) {
			notifyBackToPreviousLevel(GameSetting.this);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = this.getSharedPreferences(
				"dmgame", Context.MODE_PRIVATE);
		voicePreference = new InVoicePreference(prefs);

		LevelInfo info = new LevelInfo(null, mainItemClickListener,
				refreshListener, refreshListener);
		info.setStrings("游戏设置界面", "游戏设置界面，该界面是一个列表界面，每个选项为一个游戏设置项，选中并点击，进入相应的设置");
		notifyNewLevelEnter(GameSetting.this, info);
		
		// Paired with the resume in onDestroy, so the heartbeat stays paused for the whole life of
		// this screen.
		GameConnection.getInstance().setHeartbeatPaused(true);
	}
	
	@Override
	protected void onDestroy() {
		GameConnection.getInstance().setHeartbeatPaused(false);
		super.onDestroy();
	}
}
