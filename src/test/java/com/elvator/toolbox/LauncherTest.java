package com.elvator.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.elvator.common.Touch;
import com.elvator.phoneapp.SpeechStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Started from the home screen, the Launcher shows its grid: focus moves over the items, each spoken, and an item opens its app. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private static final List<String> NAMES = Arrays.asList("记账本", "记事本", "录音机", "文件管理", "遥控器", "计算器",
            "文本转音频", "音频转文字", "音乐", "读书", "游戏", "新闻", "股票");

    @Test
    public void focusMovesOverTheItemsAndActivatingOpensTheirApps() {
        SpeechStandIn.install();
        // as on a device, the speech service connects after the screen's onCreate
        shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(false);
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class, new Intent(Intent.ACTION_MAIN)).setup();
        Launcher launcher = controller.get();
        assertEquals("记账本", SpeechStandIn.lastSpoken());
        for (int i = 1; i < NAMES.size(); i++) {
            Touch.stroke(launcher, 160, 80, 165, 320, 120); // swipe down: next
            assertEquals(NAMES.get(i), SpeechStandIn.lastSpoken());
        }
        key(launcher, KeyEvent.KEYCODE_DPAD_DOWN); // past the last: the first again
        assertEquals("记账本", SpeechStandIn.lastSpoken());

        // a double tap on the focused item opens the finance book, which speaks its edition notice and closes
        doubleTapFocused(launcher);
        controller.pause(); // under the app it opened, the grid stays
        Activity finance = open(launcher, com.elvator.financial.MainActivity.class).get();
        assertTrue(SpeechStandIn.spoken().contains("记账本功能需商业版星河软件支持，请联系400-555-0199或授权销售代理商购买软件商业版，即可享受更多精彩功能。"));
        assertTrue(finance.isFinishing());
        assertFalse(launcher.isFinishing());
        controller.resume();

        for (int i = 0; i < 8; i++) {
            key(launcher, KeyEvent.KEYCODE_DPAD_UP);
        }
        assertEquals("计算器", SpeechStandIn.lastSpoken());
        key(launcher, KeyEvent.KEYCODE_ENTER);
        controller.pause();
        ActivityController<? extends Activity> calculator = open(launcher, com.elvator.calculator.CalculatorSimple.class);
        assertTrue(SpeechStandIn.spoken().contains("进入算式计算器"));

        // BACK closes the calculator; the grid under it speaks again
        key(calculator.get(), KeyEvent.KEYCODE_BACK);
        assertTrue(calculator.get().isFinishing());
        calculator.pause().stop().destroy();
        idle(10); // the unbinding has run its course
        controller.resume();
        key(launcher, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("文本转音频", SpeechStandIn.lastSpoken());
    }

    /** The app the Launcher started, brought up as the system would. */
    private static ActivityController<? extends Activity> open(Activity launcher, Class<? extends Activity> type) {
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(type, started).setup();
        idle(500);
        return activity;
    }

    private static void key(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(10);
    }

    private static void doubleTapFocused(Launcher launcher) {
        GridView grid = launcher.findViewById(com.elvator.stock.R.id.gridview);
        View cell = grid.getChildAt(0);
        int[] at = new int[2];
        cell.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        for (long down = t; down < t + 240; down += 120) {
            send(launcher, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + cell.getWidth() / 2f, at[1] + cell.getHeight() / 2f, 0));
            send(launcher, MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, at[0] + cell.getWidth() / 2f, at[1] + cell.getHeight() / 2f, 0));
        }
        idle(1500);
    }

    private static void send(Activity activity, MotionEvent event) {
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
