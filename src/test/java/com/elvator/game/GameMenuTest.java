package com.elvator.game;

import static com.elvator.game.GameUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvator.game.poker.TableActvity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game menu's match room, ranking and statistics, and the game records under 我的资料.
 */
@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {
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

    private GetInGameActivity doudizhu() {
        tap(select, "斗地主");
        tap(select, "三人斗地主");
        return next(GetInGameActivity.class);
    }

    @Test
    public void matchRoomSeatsThePlayerAndShowsTheMatchInfo() {
        CompetitiveRoomActivity match;
        GetInGameActivity game = doudizhu();
        tap(game, "比赛房间");
        match = next(CompetitiveRoomActivity.class);
        tap(match, "个人信息");
        waitFor(() -> shows(match, "金币"));
        match.onBackPressed();
        tap(match, "进入");
        TableActvity table = next(TableActvity.class);
        assertTrue(shows(table, "座位1(用户测试用户一"));
    }

    @Test
    public void rankingListsThePlayers() {
        GetInGameActivity game = doudizhu();
        tap(game, "排行榜");
        tap(game, "总局数排行榜");
        RankListActivity rank = next(RankListActivity.class);
        assertTrue(shows(rank, "第1名:测试用户一"));
        assertTrue(shows(rank, "我当前的排名"));
    }

    @Test
    public void statisticsShowTheGameCounts() {
        GetInGameActivity game = doudizhu();
        tap(game, "游戏统计");
        GameStatsActivity stats = next(GameStatsActivity.class);
        assertTrue(shows(stats, "总局数:0"));
        assertTrue(shows(stats, "胜局数:0"));
    }

    @Test
    public void recordsListWhatTheAccountDid() {
        tap(select, "我的资料");
        tap(select, "游戏记录");
        waitSpoken("没有查到任何历史记录");
        tap(select, "兑换码兑换");
        type("HAPPY2024");
        waitSpoken("兑换成功");
        tap(select, "游戏记录");
        RecordActivity records = next(RecordActivity.class);
        assertEquals(1, records.mItemList.size());
        assertTrue(shows(records, "兑换码"));
    }
}
