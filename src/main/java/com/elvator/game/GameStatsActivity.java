/*
 * Shows three game counters (total games, wins, winning streak) parsed from a binary stats body
 * that comes either from the launching intent's "data" extra or from a later command 590 packet.
 * refreshAction rebuilds the list from statsData, and the visibility flag set in onResume and
 * onPause lets the game menu avoid opening a second copy of this screen.
 */
package com.elvator.game;

import android.os.Bundle;

import com.elvator.common.CommandItem;

import app.game.GameConnection;
import net.renvatec.ByteUtil;
import net.renvatec.Packet;

public class GameStatsActivity extends GameListTouchFormActivity {
    /**
     * Raw packet body, replaced on each 590 packet. It is null when the intent has no "data"
     * extra, and then the list stays empty.
     */
    private byte[] statsData;

    ItemListPreparer refreshAction = new ItemListPreparer() {

        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();
            // The list is cleared first, so a missing or short body gives an empty list rather
            // than stale rows.
            if (statsData == null || statsData.length < 4) return;
            buildStatsItems();
        }
    };

    // Skips the variable-length profile fields that precede the game counters.
    private void buildStatsItems() {
        // The counters follow a text block whose length is an int at offset 4. The text starts at
        // 8 and is followed by one extra byte. For example, msgLen 3 puts the type byte at 12 and
        // skips 13..16, so with type 0 the counters start at 17.
        int pos = 8;
        if (!hasBytes(4, 4)) return;
        int msgLen = ByteUtil.readIntAt(statsData, 4);
        if (msgLen < 0 || msgLen > statsData.length) return;
        pos += msgLen + 1;
        if (!hasBytes(pos, 1)) return;
        byte type = statsData[pos++];
        pos += 4;
        // Only type 1 carries an 8-byte block and a parent id. When the parent id is not -1, two
        // strings follow, each prefixed by its 4-byte length.
        if (type == 1) {
            pos += 8;
            if (!hasBytes(pos, 4)) return;
            int parentId = ByteUtil.readIntAt(statsData, pos);
            pos += 4;
            if (parentId != -1) {
                if (!hasBytes(pos, 4)) return;
                int familyLen = ByteUtil.readIntAt(statsData, pos);
                if (familyLen < 0 || !hasBytes(pos + 4, familyLen)) return;
                pos += 4 + familyLen;
                if (!hasBytes(pos, 4)) return;
                int unionLen = ByteUtil.readIntAt(statsData, pos);
                if (unionLen < 0 || !hasBytes(pos + 4, unionLen)) return;
                pos += 4 + unionLen;
            }
        }
        // The 16 bytes hold total at pos, wins at pos+4, four skipped bytes, and streak at pos+12.
        // A truncated body at any step returns before any row is added.
        if (!hasBytes(pos, 16)) return;
        int totalCount = ByteUtil.readIntAt(statsData, pos);
        pos += 4;
        int winCount = ByteUtil.readIntAt(statsData, pos);
        pos += 8;
        int winningStreak = ByteUtil.readIntAt(statsData, pos);

        mItemList.add(new CommandItem(0, getString(R.string.game_total_count) + ":" + totalCount));
        mItemList.add(new CommandItem(1, getString(R.string.game_win_count) + ":" + winCount));
        mItemList.add(new CommandItem(2, getString(R.string.game_win_streak) + ":" + winningStreak));
    }

    private boolean hasBytes(int pos, int count) {
        // Written as pos <= length - count rather than pos + count <= length, so a huge count
        // cannot overflow int and pass the check.
        return pos >= 0 && count >= 0 && pos <= statsData.length - count;
    }

    @Override
    public void onPacket(Packet receivePacket) {
        super.onPacket(receivePacket);
        if (receivePacket.cmdId == 590) {
            statsData = receivePacket.body;
            refreshAction.doSomethingWithItemList();
            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
        }
    }
    @Override
    public void onBackPressed() {
        GameConnection.getInstance().speakMessage("返回");
        finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statsData = getIntent().getByteArrayExtra("data");
        LevelInfo levelInfo = new LevelInfo(null, null, refreshAction, refreshAction);
        String header = getString(R.string.game_stats_title);
        levelInfo.setStrings(header, header + "，显示当前用户的游戏统计");
        notifyNewLevelEnter(this, levelInfo);
    }

    @Override
    protected void onPause() {
        // GetInGameActivity reads this flag on a 590 reply and skips starting another stats screen
        // while this one is in front.
        GameConnection.statsScreenVisible = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameConnection.statsScreenVisible = true;
    }

}
