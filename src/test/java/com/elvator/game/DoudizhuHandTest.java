package com.elvator.game;

import static com.elvator.game.GameUser.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.elvator.game.poker.GamePlaying;
import com.elvator.game.poker.TableActvity;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 斗地主: with robots at the table, bid, play a card, hand over to trustee, and the hand ends. */
@RunWith(RobolectricTestRunner.class)
public class DoudizhuHandTest {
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

    @Test
    public void handIsBidPlayedAndEnds() {
        GameSelectActivity select = user.loginNormal("13800000001", "123456");
        tap(select, "斗地主");
        tap(select, "三人斗地主");
        TableActvity table = sitAtFirstTable("新手房间", TableActvity.class);
        seatRobot(table, "座位2");
        seatRobot(table, "座位3");
        GamePlaying hand = ready(table);
        waitSpoken("请您叫分");
        tap(hand, "3分");
        waitSpoken("您是地主");
        waitFor(() -> shows(hand, "第20张"));
        tap(hand, "第1张");
        tap(hand, "出牌");
        waitSpoken("您出");
        waitFor(() -> !shows(hand, "第20张"));
        tap(hand, "托管");
        waitSpoken("已托管");
        waitSpoken("本局结束");
        waitFor(hand::isFinishing);
    }

    /** 二人斗地主: with one robot, the landlord holds 20 cards and the hand ends. */
    @Test
    public void twoPlayerHandIsDealtAndEnds() {
        GameSelectActivity select = user.loginNormal("13800000001", "123456");
        tap(select, "斗地主");
        tap(select, "二人斗地主");
        TableActvity table = sitAtFirstTable("新手房间", TableActvity.class);
        seatRobot(table, "座位2");
        GamePlaying hand = ready(table);
        waitSpoken("请您叫分");
        tap(hand, "3分");
        waitSpoken("您是地主");
        waitFor(() -> shows(hand, "第20张"));
        tap(hand, "托管");
        waitSpoken("本局结束");
        waitFor(hand::isFinishing);
    }

    /** Readies at the full table with this app in front: the hand's screen. */
    private static GamePlaying ready(TableActvity table) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(table, TableActvity.class);
        shadowOf((ActivityManager) table.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        tap(table, "准备");
        return next(GamePlaying.class);
    }
}
