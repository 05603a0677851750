/*
 * Builds the mahjong settings list from values in the shared Config and lets the user change them.
 * Tapping a row does one of four things: it flips a boolean setting, opens a nested list of
 * sound-rate choices, opens the voice-engine fragment, or launches SelectorForGame to pick a
 * volume. Toggles and volume results each save Config, speak a confirmation through
 * GameConnection, rebuild mItemList with refreshItems and then post to refreshHandler so the
 * adapter redraws. Volume picks return through onActivityResult, matched by request code 10001 for
 * background volume and 10003 for game volume. The GameConnection heartbeat is paused from
 * onCreate until onDestroy.
 */
package com.elvator.game.mahjong;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;
import com.elvator.common.Config;
import com.elvator.game.R;
import com.elvator.game.SelectorForGame;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListActivity;

import app.game.GameConnection;
import app.qualavik.MahjongSoundManager;

/**
 * 游戏设置Activity，处理背景音乐、音效、语音等设置
 */
public class MJGameSetting extends CommonListActivity {
	public static int refreshWhat = 1;
    
    /**
     * Built in onCreate from the "dmgame" SharedPreferences; refreshItems reads its engine name,
     * and the voice-engine fragment receives it.
     */
    private InVoicePreference inVoicePreference;
    //刷新列表
    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler() {
        // The no-argument Handler uses the Looper of the thread that creates the activity;
        // msg.what is never checked, so refreshWhat and the 2 sent from onActivityResult both just
        // tell the adapter that mItemList changed.
        @Override
        public void handleMessage(Message msg) {
            mListAdapter.notifyDataSetChanged();
        }
    };
    
    // 刷新回调
    ItemListPreparer refreshCallback = new ItemListPreparer() {
        // Delegates building of the top-level rows to refreshItems whenever the base class asks
        // for items.
        @Override
        public void doSomethingWithItemList() {
            refreshItems();
        }
    };
    
    // 音效速率选项的字符串资源ID
    private int rateStrIds[] = new int[]{
        R.string.slow, 
        R.string.normal, 
        R.string.litter_fast, 
        R.string.fast, 
        R.string.very_fast 
    };
    
    /**
     * Dispatches on the row's cmdStrId rather than its position, so the row order set in
     * refreshItems can change without touching this listener.
     */
    AdapterView.OnItemClickListener mainItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
            int command = ((CommandItem) mItemList.get(position)).cmdStrId;
            // The current value is read with default true, so an unset BG_MUSIC counts as on and
            // the first tap turns music off.
            if (command == R.string.bg_music) {
                if (Config.getInstance().GBool("BG_MUSIC", true)) {
                    MahjongSoundManager.setBgMusicEnabled(false);
                    GameConnection.getInstance().speakTip("背景音乐已关闭");
                } else {
                    MahjongSoundManager.setBgMusicEnabled(true);
                    GameConnection.getInstance().speakTip("背景音乐已开启");
                }
                // Saves first, then rebuilds the rows before notifying the adapter so the
                // open/close text shown matches the new value.
                Config.getInstance().saveToFile();
                refreshItems();
                refreshHandler.sendEmptyMessage(refreshWhat);
            } else if (command == R.string.game_sound) {
                if (Config.getInstance().GBool("GAME_SOUND", true)) {
                    MahjongSoundManager.setGameSoundEnabled(false);
                    GameConnection.getInstance().speakTip("已关闭");
                } else {
                    MahjongSoundManager.setGameSoundEnabled(true);
                    GameConnection.getInstance().speakTip("已开启");
                }
                Config.getInstance().saveToFile();
                refreshItems();
                refreshHandler.sendEmptyMessage(refreshWhat);
            } else if (command == R.string.game_vol) {
                // The selector gets one wheel limited to 1 to 10, and the stored 0.0 to 1.0 float
                // is scaled by 10 for its start, e.g. the default 0.5 opens at 5; the reply
                // returns under request code 10003.
                Intent intent = new Intent(getApplication(), SelectorForGame.class);
                intent.putExtra("NextValueWithLimit", true);
                intent.putExtra("Selectors", 1);
                intent.putExtra("SpecialForVoiceSize", true);
                intent.putExtra("StartValue1", 1);
                intent.putExtra("EndValue1", 10);
                int curVolume = (int) (Config.getInstance().GFloat("GAME_VOL", 0.5F) * 10);
                intent.putExtra("CurrentValue1", curVolume);
                startActivityForResult(intent, 10003);
                GameConnection.getInstance().speakTip("游戏音量设置界面，请上滑或者下滑来调节游戏音量大小");
            } else if (command == R.string.game_vol_settings) {
                // 语音引擎设置
                enter(new InVoiceEngineSettingsFragment(MJGameSetting.this, inVoicePreference));
            } else if (command == R.string.bg_vol) {
                // Same selector setup as game volume, but for BG_VOL, answered under request code
                // 10001.
                Intent intent = new Intent(getApplication(), SelectorForGame.class);
                intent.putExtra("NextValueWithLimit", true);
                intent.putExtra("Selectors", 1);
                intent.putExtra("SpecialForVoiceSize", true);
                intent.putExtra("StartValue1", 1);
                intent.putExtra("EndValue1", 10);
                int curVolume = (int) (Config.getInstance().GFloat("BG_VOL", 0.5F) * 10);
                intent.putExtra("CurrentValue1", curVolume);
                startActivityForResult(intent, 10001);
                GameConnection.getInstance().speakTip("背景音量设置界面，请上滑或者下滑来调节背景音量大小");
            } else if (command == R.string.broadcast_set) {
                // SHIELD_BROAD defaults to false, so the first tap switches to shielding
                // broadcasts; the value is written directly with PBool.
                if (Config.getInstance().GBool("SHIELD_BROAD", false)) {
                    Config.getInstance().PBool("SHIELD_BROAD", false);
                    GameConnection.getInstance().speakTip("切换为显示广播");
                } else {
                    Config.getInstance().PBool("SHIELD_BROAD", true);
                    GameConnection.getInstance().speakTip("切换为屏蔽广播");
                }
                Config.getInstance().saveToFile();
                refreshItems();
                refreshHandler.sendEmptyMessage(refreshWhat);
            } else if (command == R.string.game_sound_rate) {
                // Pushes a second list level built from the five rateStrIds with
                // rateItemClickListener handling picks; onBackPressed pops it while mCurrentLevel
                // is above 1.
                LevelInfo levelInfo = new LevelInfo(rateStrIds, rateItemClickListener, null, null);
                levelInfo.setStrings("音效速率设置", "音效速率设置，该界面是一个列表界面，进入选择音效速率");
                notifyNewLevelEnter(MJGameSetting.this, levelInfo);
            }
        }
    };

    /**
     * Maps each rate label to the AUDIO_RATE value stored in Config: slow 40000, normal 44100,
     * then 50000, 55000 and 65000; position is used directly as an index into rateStrIds.
     */
    AdapterView.OnItemClickListener rateItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
            int command = rateStrIds[position];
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
            // Saves, sets MahjongSoundManager.pcmTrack to null, and returns to the top-level list
            // without calling refreshItems here.
            Config.getInstance().saveToFile();
            MahjongSoundManager.pcmTrack = null;
            GameConnection.getInstance().speakMessage("设置成功");
            notifyBackToPreviousLevel(MJGameSetting.this);
        }
    };

    /**
     * Rebuilds the top-level rows from Config in a fixed order: game sound, sound rate, background
     * music, game volume, voice engine, background volume.
     */
    public void refreshItems() {
        mItemList.clear();
        mItemList.add(new CommandItem(R.string.game_sound, getString(R.string.game_sound),
                getString(Config.getInstance().GBool("GAME_SOUND", true) ? R.string.open : R.string.close)));
        // Only the five rates the rate list can store are matched; the default 44100 shows normal,
        // and any other stored value adds no rate row.
        switch (Config.getInstance().GInt("AUDIO_RATE", 44100)) {
            case 40000:
            mItemList.add(new CommandItem(R.string.game_sound_rate, getString(R.string.game_sound_rate), getString(R.string.slow)));
            break;
            case 44100:
            mItemList.add(new CommandItem(R.string.game_sound_rate, getString(R.string.game_sound_rate), getString(R.string.normal)));
            break;
            case 50000:
            mItemList.add(new CommandItem(R.string.game_sound_rate, getString(R.string.game_sound_rate), getString(R.string.litter_fast)));
            break;
            case 55000:
            mItemList.add(new CommandItem(R.string.game_sound_rate, getString(R.string.game_sound_rate), getString(R.string.fast)));
            break;
            case 65000:
            mItemList.add(new CommandItem(R.string.game_sound_rate, getString(R.string.game_sound_rate), getString(R.string.very_fast)));
            break;
        }
        mItemList.add(new CommandItem(R.string.bg_music,
                getString(R.string.bg_music),
                getString(Config.getInstance().GBool("BG_MUSIC", true) ? R.string.open : R.string.close)));
        // Volume is shown as the stored float times 10 cast to int, e.g. 0.5 gives 5, matching the
        // selector's 1 to 10 scale.
        mItemList.add(new CommandItem(R.string.game_vol,
                getString(R.string.game_vol),
                "" + (int) (10 * Config.getInstance().GFloat("GAME_VOL", 0.5F))));
        // 添加语音引擎设置选项
        mItemList.add(new CommandItem(R.string.game_vol_settings,
                getString(R.string.game_vol_settings),
                inVoicePreference.getInVoiceEngine().getName()));
        mItemList.add(new CommandItem(R.string.bg_vol,
                getString(R.string.bg_vol),
                "" + (int) (10 * Config.getInstance().GFloat("BG_VOL", 0.5F))));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are used only when the selector returned RESULT_OK, so backing out leaves the
        // stored volume unchanged.
        if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                // The picked 1 to 10 is divided by 10 for storage, e.g. 7 becomes 0.7; a missing
                // extra falls back to 5, stored as 0.5.
                double result = data.getIntExtra("SelectResult1", 5) / 10.0;
                Config.getInstance().PFloat("BG_VOL", (float) result);
                Config.getInstance().saveToFile();
                GameConnection.getInstance().speakMessage("设置成功");
                refreshItems();
                refreshHandler.sendEmptyMessage(2);
            }
        } else if (requestCode == 10003) {
            if (resultCode == RESULT_OK) {
                double result = data.getIntExtra("SelectResult1", 5) / 10.0;
                Config.getInstance().PFloat("GAME_VOL", (float) result);
                Config.getInstance().saveToFile();
                // Unlike the background volume path, a game volume change also calls clearPcmTrack
                // on MahjongSoundManager before confirming.
                MahjongSoundManager.clearPcmTrack();
                GameConnection.getInstance().speakMessage("设置成功");
                refreshItems();
                refreshHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Level 1 is the settings list entered in onCreate; any deeper level, such as the rate list,
     * is popped instead of closing the activity.
     */
    @Override
    public void onBackPressed() {
        // 如果当前层级大于1，回退到上一层
        if (mCurrentLevel > 1) {
            notifyBackToPreviousLevel(this);
        } else {
            // 当前层级为1，直接退出Activity
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 初始化语音引擎设置
        SharedPreferences preferences = getSharedPreferences("dmgame", MODE_PRIVATE);
        // Created before notifyNewLevelEnter because refreshItems dereferences it when building
        // the voice-engine row.
        inVoicePreference = new InVoicePreference(preferences);
        
        // The same callback fills both preparer slots, so whichever one the base class calls
        // rebuilds the list through refreshItems.
        LevelInfo levelInfo = new LevelInfo(null, mainItemClickListener,
                refreshCallback, refreshCallback);
        levelInfo.setStrings("游戏设置界面", "游戏设置界面，该界面是一个列表界面，每个选项为一个游戏设置项，选中并点击，进入相应的设置");
        notifyNewLevelEnter(this, levelInfo);
        // The heartbeat stays paused for as long as this screen exists, and onDestroy resumes it.
        GameConnection.getInstance().setHeartbeatPaused(true);
    }
    
    @Override
    protected void onDestroy() {
        GameConnection.getInstance().setHeartbeatPaused(false);
        super.onDestroy();
    }
}
