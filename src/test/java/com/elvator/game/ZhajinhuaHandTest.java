package com.elvator.game;

import static com.elvator.game.GameUser.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.elvator.common.DialogActivity;
import com.elvator.game.zjh.PlayingActivity;
import com.elvator.game.zjh.TableActivity;

import game.zhajinhua.PokerTable;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 扎金花: alone at a table the owner starts with two robots, looks, raises, compares, and the hand ends. */
@RunWith(RobolectricTestRunner.class)
public class ZhajinhuaHandTest {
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

    /** The owner starts alone at the first beginners' table; robots sit down and the hand waits for his bet. */
    private PlayingActivity startHand() {
        GameSelectActivity select = user.loginNormal("13800000001", "123456");
        tap(select, "扎金花");
        TableActivity table = sitAtFirstTable("新手房间", TableActivity.class);
        tap(table, "开始游戏");
        waitFor(() -> shows(table, "座位3(机器人"));
        waitSpoken("十秒后游戏开始");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        PlayingActivity hand = next(PlayingActivity.class);
        waitSpoken("等待您下注");
        return hand;
    }

    @Test
    public void handIsLookedRaisedComparedAndEnds() {
        PlayingActivity hand = startHand();
        tap(hand, "看牌");
        waitFor(() -> PokerTable.getInstance().getCardBytes() != null);
        tap(hand, "加注");
        answer(hand, Activity.RESULT_OK, new Intent().putExtra("SelectResult1", 80));
        waitSpoken("加注成功");
        waitSpoken("跟注，轮到您下注");
        tap(hand, "比牌");
        tap(hand, "座位2");
        answer(hand, Activity.RESULT_OK, null);
        waitFor(hand::isFinishing);
        hand.onDestroy(); // as the system would: the table no longer counts as playing
        next(DialogActivity.class);
        waitSpoken("获胜");
    }

    @Test
    public void theSeatBeforeTheOwnerDeals() {
        PlayingActivity hand = startHand();
        // the owner in seat 1 speaks first, so seat 3, the one before him, is the dealer
        String dealer = null;
        for (int i = 0; i < hand.mItemList.size(); i++) {
            String title = String.valueOf(hand.mItemList.get(i).getCommonTitle());
            if (title.endsWith(",庄家)")) dealer = title.substring(0, 3);
        }
        assertEquals("座位3", dealer);
    }
}
