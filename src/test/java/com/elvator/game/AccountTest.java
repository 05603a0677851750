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
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.game.GameConnection;
import standin.game.GameServer;

/**
 * The account extras under 我的资料 and the game menu: store, bag, points exchange, CDK, personal
 * info, broadcast messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameUser user;
    private GameSelectActivity select;
    private GameServer.Player me;

    @Before
    public void setUp() throws Exception {
        user = new GameUser(true, folder.newFolder());
        select = user.loginNormal("13800000001", "123456");
        me = user.server.player("cloud:1001");
        tap(select, "我的资料");
    }

    @After
    public void tearDown() {
        user.stop();
    }

    @Test
    public void storeBuysAPropAndHandsOutThePrize() {
        tap(select, "商城");
        StoreActivity store = next(StoreActivity.class);
        buy(store, "喇叭", 2);
        waitSpoken("购买成功");
        assertEquals(Integer.valueOf(2), me.bag.get(7));
        assertEquals(4900, me.coin);

        tap(store, "连续在线半小时奖励");
        answer(store, Activity.RESULT_OK, null);
        waitSpoken("奖励点明豆50");
        assertEquals(4950, GameConnection.getInstance().getCurrentRoom().getCoin());
    }

    @Test
    public void bagUsesAPropAndReturnsTheLoudspeaker() {
        tap(select, "商城");
        StoreActivity store = next(StoreActivity.class);
        buy(store, "喇叭", 1);
        waitSpoken("购买成功");
        buy(store, "双倍卡", 1);
        waitFor(() -> me.bag.containsKey(8));
        store.finish();

        tap(select, "背包");
        PackageActivity bag = next(PackageActivity.class);
        tap(bag, "双倍卡:1个");
        answerDialog(true);
        waitSpoken("双倍卡使用成功");
        tap(bag, "喇叭:1个");
        answerDialog(true);
        waitSpoken("喇叭已退还");
        assertTrue(me.bag.isEmpty());
    }

    @Test
    public void pointsAreExchangedForBeans() {
        tap(select, "积分兑换");
        waitFor(() -> shows(select, "使用星辰商城积分兑换"));
        assertTrue(shows(select, "使用星辰圈积分兑换（暂不可用）"));
        tap(select, "使用星辰商城积分兑换");
        type("5");
        answer(select, Activity.RESULT_OK, null);
        waitSpoken("兑换成功，获得50个点明豆");
        assertEquals(5050, me.coin);
    }

    @Test
    public void cdkRedeemsOnce() {
        tap(select, "兑换码兑换");
        type("happy2024");
        waitSpoken("兑换成功，获得300个点明豆");
        tap(select, "兑换码兑换");
        type("HAPPY2024");
        waitSpoken("该兑换码已使用");
        assertEquals(5300, me.coin);
    }

    @Test
    public void personalInfoChangesNicknameAndGender() {
        tap(select, "个人信息");
        SelfInfoActivity info = next(SelfInfoActivity.class);
        assertTrue(shows(info, "用户ID:1001"));
        tap(info, "昵称:测试用户一");
        ShadowActivity.IntentForResult asked = shadowOf(info).getNextStartedActivityForResult();
        ChangNickName change = Robolectric.buildActivity(ChangNickName.class, asked.intent).setup().get();
        ((EditText) change.findViewById(R.id.nickname)).setText("棋王");
        change.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        waitSpoken("昵称修改成功");
        assertEquals("棋王", me.name);

        tap(info, "性别");
        answer(info, Activity.RESULT_OK, null);
        tap(info, "女");
        waitSpoken("性别设置成功");
        assertEquals(1, me.sex);
    }

    @Test
    public void broadcastsAreListedAndAcknowledged() {
        select.onBackPressed();
        tap(select, "广播消息");
        BroadcastListActivity list = next(BroadcastListActivity.class);
        assertTrue(shows(list, "系统公告"));
        assertTrue(shows(list, "棋友小张"));
        waitFor(() -> me.ackedBroadcast == 1);
        assertFalse(shows(select, "广播消息（"));
    }
}
