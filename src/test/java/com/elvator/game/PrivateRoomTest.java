package com.elvator.game;

import static com.elvator.game.GameUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.elvator.game.poker.TableActvity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.game.GameConnection;

/**
 * Private rooms: create a temporary room and sit in it, enter an existing room by number and
 * password, the VIP permanent room and its password reset.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateRoomTest {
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

    private SelfRoom privateRooms() {
        tap(select, "斗地主");
        tap(select, "三人斗地主");
        GetInGameActivity game = next(GetInGameActivity.class);
        tap(game, "私人房间");
        return next(SelfRoom.class);
    }

    private static void fillIn(android.app.Activity form, int first, String a, int second, String b, int ok) {
        ((EditText) form.findViewById(first)).setText(a);
        form.findViewById(first).requestFocus();
        form.findViewById(ok).performClick();
        ((EditText) form.findViewById(second)).setText(b);
        form.findViewById(ok).performClick();
    }

    @Test
    public void temporaryRoomIsCreatedAndEntered() {
        SelfRoom rooms = privateRooms();
        tap(rooms, "创建临时房间");
        CreateRoom form = next(CreateRoom.class);
        fillIn(form, R.id.roomName, "周末局", R.id.roomPassword, "8888", R.id.ok);
        waitSpoken("创建临时房间成功，进入桌子");
        waitSpoken("进入房间成功");
        TableActvity table = next(TableActvity.class);
        int room = GameConnection.getInstance().getCurrentRoom().getRoomType();
        assertTrue(shows(table, room + "号临时房间1号桌子"));
        assertTrue(form.isFinishing());

        tap(rooms, "创建临时房间");
        waitSpoken("您已创建过临时房间，不能再创建");
    }

    @Test
    public void existingRoomIsEnteredWithItsPassword() {
        SelfRoom rooms = privateRooms();
        tap(rooms, "创建临时房间");
        fillIn(next(CreateRoom.class), R.id.roomName, "周末局", R.id.roomPassword, "8888", R.id.ok);
        next(TableActvity.class).finish();
        int room = GameConnection.getInstance().getCurrentRoom().getRoomType();

        tap(rooms, "进入房间");
        GetInExistRoom wrong = next(GetInExistRoom.class);
        fillIn(wrong, R.id.roomNum1, String.valueOf(room), R.id.roomPassword1, "1234", R.id.ok1);
        waitSpoken("进入失败,密码错误");
        fillIn(wrong, R.id.roomNum1, String.valueOf(room), R.id.roomPassword1, "8888", R.id.ok1);
        waitSpoken("进入房间成功");
        next(TableActvity.class);
        assertEquals("周末局", GameConnection.getInstance().getCurrentRoom().getRoomName());
    }

    @Test
    public void permanentRoomNeedsVipAndItsPasswordCanBeReset() {
        tap(privateRooms(), "创建会员永久房间");
        waitSpoken("对不起，只有会员才可以创建会员房间");

        select.onBackPressed();
        becomeVip(select);
        SelfRoom rooms = privateRooms();
        tap(rooms, "创建会员永久房间");
        fillIn(next(CreateRoom.class), R.id.roomName, "我的包间", R.id.roomPassword, "1111", R.id.ok);
        waitSpoken("创建会员房间成功，进入桌子");
        next(TableActvity.class).finish();
        waitFor(() -> shows(rooms, "进入我的房间"));
        assertFalse(shows(rooms, "创建会员永久房间"));

        tap(rooms, "进入我的房间");
        tap(rooms, "重置房间密码");
        type("2222");
        waitSpoken("重置密码成功");
    }

    @Test
    public void refusedPermanentRoomKeepsTheCreateEntry() {
        becomeVip(select);
        user.server.player("cloud:1001").coin = 100;
        SelfRoom rooms = privateRooms();
        tap(rooms, "创建会员永久房间");
        fillIn(next(CreateRoom.class), R.id.roomName, "我的包间", R.id.roomPassword, "1111", R.id.ok);
        waitSpoken("创建VIP永久房间失败");
        assertTrue(shows(rooms, "创建会员永久房间"));
        assertFalse(shows(rooms, "进入我的房间"));
    }
}
