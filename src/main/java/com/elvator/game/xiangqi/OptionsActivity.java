/*
 * Shows the in-game options menu. The offline or online item set is chosen by
 * ChessGame.playOnline, and a click reports the choice to the caller through a result code or
 * opens another screen. Chat is the exception: it stays open, opens the chat picker, and sends the
 * picked text itself when that picker returns.
 */
package com.elvator.game.xiangqi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.game.GameConnection;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.Util2;
import com.elvator.game.ChatListActivity;
import com.elvator.game.R;

public class OptionsActivity extends ListTouchFormActivity {

    /**
     * Click indexes map into this array or onlineMenuItems, so their order must match the list
     * built in onCreate.
     */
    int normalMenuItems[] = { R.string.takeback, R.string.history, R.string.to_start, R.string.quik_chesssel, R.string.back_game,
            R.string.give_up, };

    int onlineMenuItems[] = { R.string.history, R.string.stepback, R.string.giveup_online, R.string.winwin, R.string.chat, // 互动聊天
    };

    AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int selIdx, long l) {
            int resId;
            // The array chosen here must be the one onCreate used. If playOnline changed in
            // between, the index would point at the wrong item.
            if (ChessGame.playOnline) {
                resId = onlineMenuItems[selIdx];
            } else {
                resId = normalMenuItems[selIdx];
            }
            if (resId == R.string.takeback) {
                // Offline choices return small fixed codes: takeback 1, history 0, to_start 9 and
                // give_up 7. back_game and quik_chesssel finish without setting a result, so
                // Android reports RESULT_CANCELED.
                setResult(1);
                finish();
            } else if (resId == R.string.history) {
                // History opens only when there are recorded moves; otherwise it speaks a tip.
                // Either way, this menu closes with result 0.
                if (ChessBoardView.moveNames.size() > 0) {
                    Intent intent = new Intent(OptionsActivity.this, HistoryActivity.class);
                    startActivity(intent);
                } else {
                    GameConnection.getInstance().speakTip("历史记录为空");
                }
                setResult(0);
                finish();
            } else if (resId == R.string.to_start) {
                setResult(9);
                finish();
            } else if (resId == R.string.quik_chesssel) {
                Intent intent = new Intent(OptionsActivity.this, MyChessList.class);
                startActivity(intent);
                finish();
            } else if (resId == R.string.back_game) {
                finish();
            } else if (resId == R.string.give_up) {
                setResult(7);
                finish();
            } else if (resId == R.string.stepback) {
                // Online choices use the string resource id itself as the result code, so the
                // caller must compare against the same R.string values.
                setResult(R.string.stepback);
                finish();
            } else if (resId == R.string.giveup_online) {
                setResult(R.string.giveup_online);
                finish();
            } else if (resId == R.string.winwin) {
                setResult(R.string.winwin);
                finish();
            } else if (resId == R.string.chat) { // 联网下互动聊天
                // Chat is rate-limited. If the last send was under 20000 ms ago, it only speaks a
                // warning. Otherwise it opens ChatListActivity with request code 40, and this menu
                // stays open for the reply.
                long timeOff = System.currentTimeMillis() - XiangqiCommands.getInstance().getLastSendTime();
                if (timeOff < 20000) {
                    GameConnection.getInstance().speakMessage("请不要连续使用聊天功能，请稍后再试");
                } else {
                    Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_LEFT);
                    Intent intent = new Intent(OptionsActivity.this, ChatListActivity.class);
                    startActivityForResult(intent, 40);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to request 40 that carries data is handled. The ChatContent text
        // is sent with the current room's table and seat numbers.
        if (requestCode == 40) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String str = data.getStringExtra("ChatContent");
                    XiangqiCommands.getInstance().sendCreateRoom(GameConnection.getInstance().getCurrentRoom().getTableNum(),
                            GameConnection.getInstance().getCurrentRoom().getSeatNum(), str);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListTouchFormActivity.LevelInfo levelInfo;
        if (ChessGame.playOnline) {
            levelInfo = new ListTouchFormActivity.LevelInfo(onlineMenuItems,
                    menuClickListener, null, null);
        } else {
            levelInfo = new ListTouchFormActivity.LevelInfo(
                    normalMenuItems, menuClickListener,
                    null, null);
        }
        levelInfo.setStrings(
                getString(R.string.option_view),
                getString(R.string.option_view)
                        + "，该界面是一个列表界面，每一项为一个中国象棋游戏操作选项，选中并点击，进行不同的选项操作");
        notifyNewLevelEnter(this, levelInfo);
    }
}
