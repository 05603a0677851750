package com.elvator.remotecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.remotecontroller.air.Air321;
import com.elvator.remotecontroller.air.Air322;
import com.elvator.remotecontroller.air.Air326;
import com.elvator.remotecontroller.air.Air381;
import com.elvator.remotecontroller.air.Air671;
import com.elvator.remotecontroller.air.Air881;
import com.elvator.remotecontroller.air.AirCondition;
import com.elvator.remotecontroller.dao.KeyFunction;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import standin.remote.MarketServer;

/** Using a downloaded remote: its keys, its other keys, an air conditioner's states, a desktop shortcut. */
public class UseRemoteTest extends RemoteTestCase {

    private ControllerLayoutActivity open(String model) throws InterruptedException {
        tap(activity, model);
        return started(activity, ControllerLayoutActivity.class);
    }

    @Test
    public void sendsTheFocusedKey() throws Exception {
        download("电视", "海尔", "LE32A");
        plugIn();
        ControllerLayoutActivity remote = open("LE32A");
        assertTrue(spoken().contains("遥控器LE32A使用界面"));
        press(remote, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        waitFor(() -> !dongle.frames().isEmpty());
        assertEquals("静音", MarketServer.necWave(4, 9), dongle.frames().get(0).durations);
    }

    @Test
    public void sendsAKeyTheLayoutHasNotFromOtherKeys() throws Exception {
        download("电视", "海尔", "LE32A");
        plugIn();
        ControllerLayoutActivity remote = open("LE32A");
        press(remote, KeyEvent.KEYCODE_DPAD_UP);
        ControllerOtherKeyActivity others = started(remote, ControllerOtherKeyActivity.class);
        tap(others, "画中画");
        waitFor(() -> !dongle.frames().isEmpty());
        assertEquals(MarketServer.necWave(4, 64), dongle.frames().get(0).durations);
    }

    @Test
    public void airConditionerKeysSendTheNewStateAndSpeakIt() throws Exception {
        download("空调", "格力", "KFR-26GW");
        plugIn();
        ControllerLayoutActivity remote = open("KFR-26GW");
        press(remote, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        waitFor(() -> !dongle.frames().isEmpty() && spoken().contains("27"));
        Air381 expected = new Air381();
        expected.function(KeyFunction.temp_up);
        assertEquals(expected.getRealWave(), dongle.frames().get(0).durations);
        press(remote, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(spoken(), spoken().contains("温度27"));
    }

    @Test
    public void airConditionerModesHaveBitsOfTheirOwn() {
        Air671 air = new Air671();
        air.setMode(AirCondition.Mode.wind);
        String wind = air.getAirStatus();
        air.setMode(AirCondition.Mode.auto);
        assertNotEquals("fan mode of 671", air.getAirStatus(), wind);
        Air881 air881 = new Air881();
        air881.setFuctionKey(KeyFunction.mode);
        air881.setMode(AirCondition.Mode.auto);
        String auto = air881.getAirStatus();
        air881.setMode(AirCondition.Mode.cold);
        assertNotEquals("auto mode of 881", air881.getAirStatus(), auto);
    }

    @Test
    public void airConditionerDisplayKeyReachesTheFrame() {
        for (AirCondition air : new AirCondition[] {new Air321(), new Air322(), new Air326()}) {
            String before = air.getAirStatus();
            assertEquals("开", air.function(KeyFunction.air_digital));
            assertNotEquals(air.getClass().getSimpleName(), before, air.getAirStatus());
        }
    }

    @Test
    public void aFastSwipeLeavesTheRemote() throws Exception {
        download("电视", "海尔", "LE32A");
        ControllerLayoutActivity remote = open("LE32A");
        View pad = remote.findViewById(R.id.layout);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, pad.getWidth() - 10, 10, 0));
        idle();
        assertTrue(remote.isFinishing());
    }

    @Test
    public void desktopShortcutOpensTheRemoteWhichSendsWithoutTheHomePage() throws Exception {
        download("电视", "海尔", "LE32A");
        tap(activity, "遥控器管理");
        tap(activity, "LE32A");
        tap(activity, "发送到桌面");
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        Intent intent = pinned.get(0).getIntent();
        assertEquals(101L, intent.getLongExtra("cid", -1));
        main.destroy();
        org.robolectric.android.controller.ActivityController<ControllerLayoutActivity> shortcut =
                Robolectric.buildActivity(ControllerLayoutActivity.class, intent).setup();
        assertTrue(spoken().contains("遥控器LE32A使用界面"));
        plugIn();
        press(shortcut.get(), KeyEvent.KEYCODE_DPAD_DOWN);
        waitFor(() -> !dongle.frames().isEmpty());
        assertEquals(MarketServer.necWave(4, 8), dongle.frames().get(0).durations);
        shortcut.destroy();
    }
}
