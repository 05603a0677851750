package com.elvator.game;

import static com.elvator.game.GameUser.*;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elvator.common.ListTouchFormActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The table screens of 扎金花 (whose first player owns the table), 麻将 and 网络象棋: sit, ready, leave.
 */
@RunWith(RobolectricTestRunner.class)
public class TablesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameUser user;
    private GameSelectActivity select;

    @Before
    public void setUp() throws Exception {
        user = new GameUser(true, folder.newFolder());
        select = user.loginNormal("13800000001", "123456");
    }

    @After
    public void tearDown() {
        user.stop();
    }

    private <T extends ListTouchFormActivity> T firstTable(Class<T> type) {
        GetInGameActivity game = next(GetInGameActivity.class);
        tap(game, "新手房间");
        TableListActivity tables = next(TableListActivity.class);
        tap(tables, "1号桌子");
        T table = next(type);
        tap(table, "座位1");
        waitSpoken("坐下");
        return table;
    }

    private <T extends ListTouchFormActivity> void sitReadyAndLeave(Class<T> type) {
        T table = firstTable(type);
        tap(table, "准备");
        waitSpoken("您已准备");
        tap(table, "退出桌子");
        answer(table, Activity.RESULT_OK, null);
        waitFor(table::isFinishing);
    }

    @Test
    public void zhajinhuaTableOwnerMayStartAndLeaves() {
        tap(select, "扎金花");
        com.elvator.game.zjh.TableActivity table = firstTable(com.elvator.game.zjh.TableActivity.class);
        assertTrue(shows(table, "新手房间1号桌子"));
        assertTrue(shows(table, "开始游戏"));
        assertTrue(shows(table, "座位1(测试用户一,房主)"));
        tap(table, "退出桌子");
        waitFor(table::isFinishing);
    }

    @Test
    public void mahjongTable() {
        tap(select, "麻将");
        tap(select, "标准麻将");
        sitReadyAndLeave(com.elvator.game.mahjong.MJTableActivity.class);
    }

    @Test
    public void chessTable() {
        tap(select, "象棋");
        tap(select, "网络象棋");
        sitReadyAndLeave(com.elvator.game.xiangqi.TableActvity.class);
    }
}
