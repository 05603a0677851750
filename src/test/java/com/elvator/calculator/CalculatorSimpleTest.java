package com.elvator.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.elvator.common.Config;
import com.elvator.phoneapp.SpeechStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import db.BookManager;

@RunWith(RobolectricTestRunner.class)
public class CalculatorSimpleTest {
    private static final int PLUS = KeyEvent.KEYCODE_DPAD_UP;
    private static final int MINUS = KeyEvent.KEYCODE_DPAD_DOWN;
    private static final int TIMES = KeyEvent.KEYCODE_DPAD_LEFT;
    private static final int DIVIDE = KeyEvent.KEYCODE_DPAD_RIGHT;
    private static final int EQUALS = KeyEvent.KEYCODE_ENTER;

    @Before
    public void setUp() {
        // the settings singleton outlives a test; a new user starts without settings
        Config.getInstance().clear();
        SpeechStandIn.install();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void press(Activity activity, int... keyCodes) {
        for (int keyCode : keyCodes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            idle(10);
        }
    }

    private static void longPress(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(10);
    }

    private static CalculatorSimple startCalculator() {
        CalculatorSimple calculator = Robolectric.buildActivity(CalculatorSimple.class).setup().get();
        assertTrue(SpeechStandIn.spoken().contains("进入算式计算器"));
        SpeechStandIn.clear();
        return calculator;
    }

    /** Double-tapping DEL opens the "more" menu; it is built from the intent the calculator sent. */
    private static MenuChoose openMenu(CalculatorSimple calculator) {
        press(calculator, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL);
        Intent intent = shadowOf(calculator).getNextStartedActivityForResult().intent;
        assertEquals(MenuChoose.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MenuChoose.class, intent).setup().get();
    }

    private static void click(MenuChoose menu, String label) {
        for (int i = 0; i < menu.getListItems().size(); i++) {
            if (String.valueOf(menu.getListItems().get(i).getCommonTitle()).contains(label)) {
                menu.getListView().performItemClick(null, i, i);
                idle(10);
                return;
            }
        }
        throw new AssertionError(label + " not in " + menu.getListItems());
    }

    private static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static int historySize() {
        BookManager db = new BookManager(RuntimeEnvironment.getApplication());
        Cursor cursor = db.queryAll();
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    @Test
    public void formulaModeHonoursPrecedenceRefusesAHangingOperatorAndKeepsHistory() {
        CalculatorSimple calculator = startCalculator();

        press(calculator, KeyEvent.KEYCODE_5, PLUS, EQUALS);
        assertEquals("请输入正确的算式", SpeechStandIn.lastSpoken());

        press(calculator, KeyEvent.KEYCODE_DEL);
        idle(400);
        press(calculator, TIMES, KeyEvent.KEYCODE_3, MINUS, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_STAR,
                KeyEvent.KEYCODE_5, DIVIDE, KeyEvent.KEYCODE_2, EQUALS);
        assertEquals("13.75", SpeechStandIn.lastSpoken());

        BookManager db = new BookManager(calculator);
        Cursor cursor = db.queryAll();
        assertTrue(cursor.moveToNext());
        assertEquals("5*3-2.5/2", cursor.getString(1));
        assertEquals("13.75", cursor.getString(2));
        cursor.close();
        db.close();
    }

    @Test
    public void formulaModeRefusesDivisionByZeroWithoutSpeakingOrKeepingIt() {
        CalculatorSimple calculator = startCalculator();
        press(calculator, KeyEvent.KEYCODE_7, DIVIDE, KeyEvent.KEYCODE_0, EQUALS);
        assertEquals("除数不能为零", SpeechStandIn.lastSpoken());
        assertEquals(0, historySize());
    }

    @Test
    public void formulaModeTakesOnePointInANumberBegunWithAPoint() {
        CalculatorSimple calculator = startCalculator();
        press(calculator, KeyEvent.KEYCODE_1, PLUS, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_5,
                KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_5, EQUALS);
        assertEquals("1.55", SpeechStandIn.lastSpoken());
    }

    @Test
    public void menuSwitchesToSimpleModeWhichComputesAtOnceAndRefusesDivisionByZero() {
        CalculatorSimple calculator = startCalculator();
        MenuChoose menu = openMenu(calculator);
        click(menu, "切换为简易计算器");
        assertTrue(SpeechStandIn.spoken().contains("切换成功"));
        shadowOf(calculator).receiveResult(new Intent(calculator, MenuChoose.class), Activity.RESULT_CANCELED, null);

        press(calculator, KeyEvent.KEYCODE_1, PLUS, KeyEvent.KEYCODE_2, TIMES);
        assertEquals("3乘", SpeechStandIn.lastSpoken());
        press(calculator, KeyEvent.KEYCODE_4, EQUALS);
        assertEquals("=12", SpeechStandIn.lastSpoken());

        // an operator on an empty entry replaces the pending one; a typed zero is an operand
        press(calculator, KeyEvent.KEYCODE_5, TIMES, PLUS, KeyEvent.KEYCODE_2, EQUALS);
        assertEquals("=7", SpeechStandIn.lastSpoken());
        press(calculator, KeyEvent.KEYCODE_5, TIMES, KeyEvent.KEYCODE_0, PLUS, KeyEvent.KEYCODE_2, EQUALS);
        assertEquals("=2", SpeechStandIn.lastSpoken());
        // after a zero result a '-' is a sign that the next digit keeps
        press(calculator, KeyEvent.KEYCODE_5, MINUS, KeyEvent.KEYCODE_5, EQUALS, MINUS, KeyEvent.KEYCODE_3, EQUALS);
        assertEquals("=-3", SpeechStandIn.lastSpoken());

        press(calculator, DIVIDE, KeyEvent.KEYCODE_0, EQUALS);
        assertTrue(SpeechStandIn.spoken().contains("除数不能为零"));
    }

    @Test
    public void copyMenuCopiesTheResult() {
        CalculatorSimple calculator = startCalculator();
        longPress(calculator, KeyEvent.KEYCODE_POUND);
        Dialog copyMenu = ShadowDialog.getLatestDialog();
        assertTrue(copyMenu instanceof TouchListDialog);
        ((TouchListDialog) copyMenu).onItemClick(null, null, 0, 0);
        assertEquals("请完成计算后复制", SpeechStandIn.lastSpoken());
        copyMenu.dismiss();

        press(calculator, KeyEvent.KEYCODE_7, TIMES, KeyEvent.KEYCODE_6, EQUALS);
        longPress(calculator, KeyEvent.KEYCODE_POUND);
        ((TouchListDialog) ShadowDialog.getLatestDialog()).onItemClick(null, null, 0, 0);
        assertEquals("42", clipboard());
        assertEquals("复制成功", SpeechStandIn.lastSpoken());
    }

    @Test
    public void historyListsCopiesDeletesAndClears() {
        CalculatorSimple calculator = startCalculator();
        MenuChoose menu = openMenu(calculator);
        click(menu, "历史记录");
        assertTrue(SpeechStandIn.spoken().contains("没有任何历史记录"));

        press(calculator, KeyEvent.KEYCODE_9, MINUS, KeyEvent.KEYCODE_4, EQUALS);
        press(calculator, KeyEvent.KEYCODE_8, PLUS, KeyEvent.KEYCODE_1, EQUALS);
        press(calculator, KeyEvent.KEYCODE_6, DIVIDE, KeyEvent.KEYCODE_3, EQUALS);
        menu = openMenu(calculator);
        click(menu, "历史记录");
        assertEquals(3, menu.getListItems().size());
        click(menu, "8+1 = 9");
        click(menu, "复制算式");
        assertEquals("8+1", clipboard());
        click(menu, "删除");
        assertTrue(SpeechStandIn.spoken().contains("已删除"));
        assertEquals(2, historySize());

        click(menu, "6/3 = 2");
        click(menu, "清空");
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        confirm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle(10);
        assertTrue(SpeechStandIn.spoken().contains("已清空"));
        assertEquals(0, historySize());
    }
}
