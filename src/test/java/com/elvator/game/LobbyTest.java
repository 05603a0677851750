package com.elvator.game;

import static com.elvator.game.GameUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.elvator.common.DialogActivity;
import com.elvator.game.poker.TableActvity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Choosing a game, the rooms by level, the table list, quick start, and a 斗地主 table: sit, ready,
 * cancel, robot, kick, chat, leave.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameUser user;

    @Before
    public void setUp() throws Exception {
        user = new GameUser(true, folder.newFolder());
    }

    @After
    public void tearDown() {
        user.stop();
    }

    private GetInGameActivity threePlayerDoudizhu() {
        return threePlayerDoudizhu(user.loginNormal("13800000001", "123456"));
    }

    private GetInGameActivity threePlayerDoudizhu(GameSelectActivity select) {
        tap(select, "斗地主");
        tap(select, "三人斗地主");
        return next(GetInGameActivity.class);
    }

    private TableActvity firstTable(GetInGameActivity game) {
        tap(game, "新手房间");
        TableListActivity tables = next(TableListActivity.class);
        assertEquals(10, tables.mItemList.size() - 1);
        tap(tables, "1号桌子");
        return next(TableActvity.class);
    }

    @Test
    public void roomsByLevelAndTheTableList() {
        GetInGameActivity game = threePlayerDoudizhu();
        tap(game, "会员房间");
        waitSpoken("会员房间需要VIP会员");
        tap(game, "新手房间");
        TableListActivity tables = next(TableListActivity.class);
        assertTrue(shows(tables, "快速开始游戏"));
        assertTrue(shows(tables, "10号桌子(0人)"));
    }

    @Test
    public void quickStartSeatsThePlayerAtAFreeTable() {
        tap(threePlayerDoudizhu(), "新手房间");
        TableListActivity tables = next(TableListActivity.class);
        tap(tables, "快速开始游戏");
        TableActvity table = next(TableActvity.class);
        assertTrue(shows(table, "准备"));
        assertTrue(shows(table, "座位1(用户测试用户一,未准备)"));
    }

    @Test
    public void sitReadyCancelAndLeave() {
        TableActvity table = firstTable(threePlayerDoudizhu());
        tap(table, "座位1");
        waitSpoken("坐下");
        tap(table, "准备");
        waitSpoken("您已准备");
        assertTrue(shows(table, "取消准备"));
        tap(table, "取消准备");
        waitSpoken("您已取消准备");
        tap(table, "退出桌子");
        waitFor(table::isFinishing);
        assertEquals(-1, user.server.player("cloud:1001").seat);
    }

    @Test
    public void robotJoinsAndCannotBeKicked() {
        GameSelectActivity select = user.loginNormal("13800000001", "123456");
        becomeVip(select);
        TableActvity table = firstTable(threePlayerDoudizhu(select));
        tap(table, "座位1");
        waitSpoken("坐下");
        tap(table, "座位2");
        answer(table, Activity.RESULT_OK, null);
        waitSpoken("添加机器人成功");
        assertTrue(shows(table, "座位2(用户机器人"));

        tap(table, "座位2");
        Intent asked = answer(table, Activity.RESULT_OK, null);
        assertEquals(DialogActivity.class.getName(), asked.getComponent().getClassName());
        waitSpoken("您不能踢除机器人");
    }

    @Test
    public void chatPhraseIsHeardAtTheTable() {
        TableActvity table = firstTable(threePlayerDoudizhu());
        tap(table, "座位1");
        waitSpoken("坐下");
        table.onKeyUp(KeyEvent.KEYCODE_0, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(table).getNextStartedActivityForResult();
        assertNotNull(asked);
        ChatListActivity chat = Robolectric.buildActivity(ChatListActivity.class, asked.intent).setup().get();
        tap(chat, String.valueOf(chat.mItemList.get(0).getCommonTitle()));
        shadowOf(table).receiveResult(asked.intent, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        waitFor(() -> user.server.received.contains(9));
        waitSpoken("测试用户一");
        assertFalse(table.isFinishing());
    }
}
