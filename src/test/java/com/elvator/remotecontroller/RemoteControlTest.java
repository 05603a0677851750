package com.elvator.remotecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elvator.remotecontroller.RemoteWorld.tap;
import static com.elvator.remotecontroller.RemoteWorld.waitFor;

import com.elvator.phoneapp.SpeechStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import database.DaoManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private RemoteWorld world;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        world = new RemoteWorld();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        world.close();
    }

    @Test
    public void downloadsARemoteFromTheMarket() throws Exception {
        assertTrue(SpeechStandIn.spoken().toString(), SpeechStandIn.spoken().toString().contains("遥控器首页面"));
        tap(activity, "添加遥控器");
        tap(activity, "电视");
        tap(activity, "海尔");
        tap(activity, "LE32A");
        tap(activity, "直接下载");
        waitFor(() -> DaoManager.getInstance().getControllerDao().load(101L) != null);
        assertEquals(7, DaoManager.getInstance().getControllerDao().load(101L).getKeys().size());
    }

    @Test
    public void usesARemoteToSendAKey() throws Exception {
        tap(activity, "添加遥控器");
        tap(activity, "电视");
        tap(activity, "海尔");
        tap(activity, "LE32A");
        tap(activity, "直接下载");
        waitFor(() -> DaoManager.getInstance().getControllerDao().load(101L) != null);
        for (int i = 0; i < 4; i++) {
            activity.onBackPressed();
        }
        world.plugIn(activity);
        tap(activity, "LE32A");
        android.content.Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        ControllerLayoutActivity remote = Robolectric.buildActivity(ControllerLayoutActivity.class, started).setup().get();
        android.view.View pad = remote.findViewById(R.id.layout);
        pad.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        remote.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_DOWN, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_DOWN));
        remote.onKeyUp(android.view.KeyEvent.KEYCODE_DPAD_CENTER, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_CENTER));
        waitFor(() -> !world.dongle.frames().isEmpty());
        assertEquals(standin.remote.MarketServer.necWave(4, 8), world.dongle.frames().get(0).durations);
    }
}
