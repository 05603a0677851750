/*
 * Shows the game settings list, backed by Config keys. Each row reads its key, and a click on a
 * toggle flips the key, saves the file, rebuilds the items and posts a message so the adapter
 * redraws. The level row opens a nested list instead, which stores 0, 1 or 2 and returns to the
 * previous level. The connection heartbeat is paused while this screen exists and resumed in
 * onDestroy.
 */
package com.elvator.game.xiangqi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import app.game.GameConnection;

import com.elvator.common.CommandItem;
import com.elvator.common.Config;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.game.GameListTouchFormActivity;
import com.elvator.game.R;

public class SettingActivity extends GameListTouchFormActivity {
    /**
     * Click positions map into this array, so its order must match the item order that
     * refreshItems builds (ids 0 to 4).
     */
    int settingItems[] = { R.string.play_level, R.string.play_mode, R.string.player_color, R.string.go_first, R.string.nav_sound,
            R.string.broadcast_set };
    public static int REFRESH_MESSAGE = 1;
    /**
     * A Handler built without a Looper binds to the thread that constructs the activity. The
     * redraw therefore runs as a queued message after the click handler returns.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Rebuilds the rows from Config on each call, using the same defaults as the toggles below.
     * PLAY_LEVEL 0, 1 and 2 map to beginner, amateur and expert; any other value leaves levelText
     * null.
     */
    public void refreshItems() {
        mItemList.clear();
        String levelText = null;
        int level = Config.getInstance().GInt("PLAY_LEVEL", 0);
        if (level == 0)
            levelText = getString(R.string.beginner);
        else if (level == 1)
            levelText = getString(R.string.amateur);
        else if (level == 2)
            levelText = getString(R.string.expert);
        mItemList.add(new CommandItem(0, getString(R.string.play_level), levelText));

        int playMode = Config.getInstance().GInt("PLAY_MODE", 0);
        mItemList.add(new CommandItem(1, getString(R.string.play_mode), playMode == 0 ? getString(R.string.touchmode) : getString(R.string.navmode)));

        int playerColor = Config.getInstance().GInt("PLAYER_COLOR", 1);
        mItemList.add(new CommandItem(2, getString(R.string.player_color), playerColor == 1 ? getString(R.string.chess_red) : getString(R.string.chess_black)));

        // The key is spelled GO_FRIST in both the reader and the writer below, so the two must
        // stay identical.
        int goFirst = Config.getInstance().GInt("GO_FRIST", 0);
        mItemList.add(new CommandItem(3, getString(R.string.go_first), goFirst == 0 ? getString(R.string.red_frist) : getString(R.string.black_frist)));

        int navSound = Config.getInstance().GInt("NAV_SOUND", 1);
        // This row alone reports itself as switchable, through an anonymous CommandItem subclass.
        mItemList.add(new CommandItem(4, getString(R.string.nav_sound), navSound == 1 ? getString(R.string.sound_on) : getString(R.string.sound_off)) {
            @Override
            public boolean isSwitchable() {
                return true;
            }
        });
    }

    AdapterView.OnItemClickListener settingClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int selIdx, long l) {
            int resId = settingItems[selIdx];
            if (resId == R.string.play_level) {
                ListTouchFormActivity.LevelInfo levelInfo = new ListTouchFormActivity.LevelInfo(levelItems, levelClickListener, null, null);
                levelInfo.setStrings(
                        getString(R.string.level_sel), getString(R.string.level_sel) + "，该界面是一个列表界面，每项为一个游戏难度等级，选中并点击，设置游戏难度等级");
                notifyNewLevelEnter(SettingActivity.this, levelInfo);
            } else if (resId == R.string.play_mode) {
                // Each toggle follows the same order: flip the key, speak the new state, save,
                // rebuild the items, then post the redraw. Skipping saveToFile would lose the
                // change when the config is reloaded.
                if (Config.getInstance().GInt("PLAY_MODE", 0) == 0) {
                    Config.getInstance().PInt("PLAY_MODE", 1);
                    GameConnection.getInstance().speakTip("切换为导航模式");
                } else {
                    Config.getInstance().PInt("PLAY_MODE", 0);
                    GameConnection.getInstance().speakTip("切换为触摸模式");
                }
                Config.getInstance().saveToFile();
                refreshItems();
                refreshHandler.sendEmptyMessage(REFRESH_MESSAGE);
            } else if (resId == R.string.player_color) {
                // PLAYER_COLOR defaults to 1, shown as red, so the first click switches to black
                // (0).
                if (Config.getInstance().GInt("PLAYER_COLOR", 1) == 1) {
                    Config.getInstance().PInt("PLAYER_COLOR", 0);
                    GameConnection.getInstance().speakTip("切换为执黑棋");
                } else {
                    Config.getInstance().PInt("PLAYER_COLOR", 1);
                    GameConnection.getInstance().speakTip("切换为执红棋");
                }
                Config.getInstance().saveToFile();
                refreshItems();
                refreshHandler.sendEmptyMessage(REFRESH_MESSAGE);
            } else if (resId == R.string.go_first) {
                if (Config.getInstance().GInt("GO_FRIST", 0) == 0) {
                    Config.getInstance().PInt("GO_FRIST", 1);
                    GameConnection.getInstance().speakTip("切换为黑棋先走");
                } else {
                    Config.getInstance().PInt("GO_FRIST", 0);
                    GameConnection.getInstance().speakTip("切换为红棋先走");
                }
                Config.getInstance().saveToFile();
                refreshItems();
                refreshHandler.sendEmptyMessage(REFRESH_MESSAGE);
            } else if (resId == R.string.nav_sound) {
                if (Config.getInstance().GInt("NAV_SOUND", 1) == 1) {
                    Config.getInstance().PInt("NAV_SOUND", 0);
                    GameConnection.getInstance().speakTip("已关闭");
                } else {
                    Config.getInstance().PInt("NAV_SOUND", 1);
                    GameConnection.getInstance().speakTip("已开启");
                }
                Config.getInstance().saveToFile();
                refreshItems();
                refreshHandler.sendEmptyMessage(REFRESH_MESSAGE);
            }else if (resId == R.string.broadcast_set) { // 是否屏蔽广播
                // SHIELD_BROAD is stored as a boolean through GBool/PBool, unlike the int keys
                // above, and has no row in refreshItems.
                if (Config.getInstance().GBool("SHIELD_BROAD", false)) {
                    Config.getInstance().PBool("SHIELD_BROAD", false);
                    GameConnection.getInstance().speakTip("切换为显示广播");
                } else {
                    Config.getInstance().PBool("SHIELD_BROAD", true);
                    GameConnection.getInstance().speakTip("切换为屏蔽广播");
                }
                Config.getInstance().saveToFile();
                refreshItems();
                refreshHandler.sendEmptyMessage(REFRESH_MESSAGE);
            }

        }
    };

    ItemListPreparer refreshLoader = new ItemListPreparer() {
        @Override
        public void doSomethingWithItemList() {
            refreshItems();
        }
    };

    int levelItems[] = { R.string.beginner, R.string.amateur, R.string.expert, };

    /**
     * position indexes levelItems, whose order matches the stored values 0 to 2.
     */
    AdapterView.OnItemClickListener levelClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            int resId = levelItems[position];
            if (resId == R.string.beginner) {
                Config.getInstance().PInt("PLAY_LEVEL", 0);
            } else if (resId == R.string.amateur) {
                Config.getInstance().PInt("PLAY_LEVEL", 1);
            } else if (resId == R.string.expert) {
                Config.getInstance().PInt("PLAY_LEVEL", 2);
            }
            Config.getInstance().saveToFile();
            GameConnection.getInstance().speakMessage("设置成功");
            // Stores and saves the level, then returns to the settings level. The loaders in
            // onCreate then rebuild the rows, so the new level label appears.
            notifyBackToPreviousLevel(SettingActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // refreshLoader is passed as both loaders, so the rows come from refreshItems rather than
        // an item array.
        ListTouchFormActivity.LevelInfo levelInfo = new ListTouchFormActivity.LevelInfo(null, settingClickListener, refreshLoader, refreshLoader);
        levelInfo.setStrings(
                getString(R.string.setting) + "界面",
                getString(R.string.setting) + "界面，该界面是一个列表界面，每个选项为一个蓝桥中国象棋设置选项，选中并点击，进入相应的设置界面");
        notifyNewLevelEnter(this, levelInfo);
        // The heartbeat stays paused for the whole life of this activity and is resumed in
        // onDestroy, before the superclass teardown.
        GameConnection.getInstance().setHeartbeatPaused(true);
    }

    @Override
    protected void onDestroy() {
        GameConnection.getInstance().setHeartbeatPaused(false);
        super.onDestroy();
    }
}
