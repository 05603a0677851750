package com.elvator.game;

import static com.elvator.game.GameUser.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.elvator.common.DialogActivity;
import com.elvator.game.mahjong.MJGameActivity;
import com.elvator.game.mahjong.MJTableActivity;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 四川血战到底 with three robots: choose the missing suit, discard a tile, hand over to trustee, and the hand ends. */
@RunWith(RobolectricTestRunner.class)
public class MahjongHandTest {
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
    public void handIsPlayedToItsResult() {
        GameSelectActivity select = user.loginNormal("13800000001", "123456");
        becomeVip(select);
        tap(select, "麻将");
        tap(select, "四川血战到底");
        MJTableActivity table = sitAtFirstTable("新手房间", MJTableActivity.class);
        for (String seat : new String[] {"座位2", "座位3", "座位4"}) {
            seatRobot(table, seat);
        }
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(table, MJTableActivity.class);
        shadowOf((ActivityManager) table.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        tap(table, "准备");

        MJGameActivity hand = next(MJGameActivity.class);
        waitSpoken("请选择要缺掉的花色");
        tap(hand, "缺万");
        // the dealer may first be offered a kong or a win on the dealt tiles
        waitFor(() -> shows(hand, "轮到您出牌") || shows(hand, "跳过"));
        if (shows(hand, "跳过")) tap(hand, "跳过");
        waitFor(() -> shows(hand, "轮到您出牌"));
        int title = 0;
        while (!String.valueOf(hand.mItemList.get(title).getCommonTitle()).startsWith("轮到您出牌")) title++;
        tap(hand, String.valueOf(hand.mItemList.get(title + 1).getCommonTitle()));
        waitFor(() -> !shows(hand, "轮到您出牌"));
        tap(hand, "托管");
        answer(hand, Activity.RESULT_OK, null);
        waitSpoken("托管成功");
        // the client takes one packet every 300 ms: its clock runs on while the robots play the hand out
        for (int second = 0; second < 600 && !hand.isFinishing(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            idleFor(20);
        }
        waitFor(hand::isFinishing);
        // as the system destroys the finished screen (the shared controller then no longer holds a hand open)
        hand.onDestroy();
        String result = next(DialogActivity.class).getIntent().getStringExtra("PromptString");
        assertTrue(result, result.contains("赢") || result.contains("流局"));
    }
}
