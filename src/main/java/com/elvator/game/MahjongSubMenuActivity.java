/*
 * Lists the mahjong variants as one touch list, where each row starts that game, plus a final row
 * that opens the help sections. The preparer turns the fixed gameTypes array into rows keyed by
 * each type's id and appends a help row with id -1. The click listener either starts
 * HelpSectionListActivity with the standard mahjong id or resolves the id back to a GameType and
 * asks LoginConnector to enter it.
 */
package com.elvator.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.game.GameConnection;
import app.game.LoginConnector;

import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.game.enumerate.GameType;

public class MahjongSubMenuActivity extends GameListTouchFormActivity {
    /**
     * Rows follow this order; each entry's getId() becomes a row's command id and must not be -1,
     * which marks the help row.
     */
    private GameType[] gameTypes = new GameType[] {
            GameType.MJ,
            GameType.MJ_SICHUAN,
            GameType.MJ_GUANGDONG,
            GameType.MJ_WUHAN,
            GameType.MJ_SHANGHAI,
            GameType.MJ_CHANGSHA,
            GameType.MJ_BEIJING
    };

    @Override
    public void onBackPressed() {
        if (mCurrentLevel > 1) {
            notifyBackToPreviousLevel(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LevelInfo levelInfo = new LevelInfo(null, itemClickListener, menuLoader, menuLoader);
        levelInfo.setStrings(getString(R.string.mahjong_submenu), getString(R.string.mahjong_submenu) + ",此界面列出所有麻将规则，包括标准麻将与地方麻将，选中并点击进入对应游戏；末尾帮助项用于查看玩法帮助章节");
        notifyNewLevelEnter(this, levelInfo);
    }

    ItemListPreparer menuLoader = new ItemListPreparer() {
        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();
            for (int i = 0; i < gameTypes.length; i++) {
                GameType gt = gameTypes[i];
                // Only the standard entry uses a string resource; the regional entries show their
                // GameType name.
                String name = (gt == GameType.MJ) ? getString(R.string.standard_mahjong) : gt.getName();
                mItemList.add(new CommandItem(gt.getId(), name));
            }
            mItemList.add(new CommandItem(-1, getString(R.string.help_section)));
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
            BaseItem2 li = mItemList.get(position);
            if (!(li instanceof CommandItem)) return;
            CommandItem ci = (CommandItem) li;
            // The help row opens help for standard mahjong (GameType.MJ) whichever variant the
            // user is looking at.
            if (ci.cmdStrId == -1) {
                Intent intent = new Intent(MahjongSubMenuActivity.this, HelpSectionListActivity.class);
                // Only the id is sent, so the help screen uses its default title.
                intent.putExtra("extra_game_id", GameType.MJ.getId());
                startActivity(intent);
                return;
            }
            // An id with no matching type speaks an error and stays on this menu.
            GameType gameType = GameType.getGameTypeById(ci.cmdStrId);
            if (gameType == null) {
                GameConnection.getInstance().speakMessage("未找到对应游戏");
                return;
            }
            LoginConnector.getInstance().enterGame(608, gameType);
        }
    };
}
