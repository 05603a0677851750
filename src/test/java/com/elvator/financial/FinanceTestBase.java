package com.elvator.financial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.elvator.common.BaseItem2;
import com.elvator.common.TouchFormActivity;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Starts the finance app behind its edition gate (the speech stand-in refuses it, so the gate's
 * pending check is dropped and the app is entered as it is after the gate) on its real Room
 * database, and drives it with the keys a user presses.
 */
public abstract class FinanceTestBase {
    protected MainActivity activity;

    @Before
    public void enterBehindTheGate() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        SpeechStandIn.install();
        startBehindTheGate();
        call("enterApp");
        settle();
    }

    /** Starts the app again, up to where its edition gate would decide. */
    protected void startBehindTheGate() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Field handler = TouchFormActivity.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        ((Handler) handler.get(activity)).removeCallbacksAndMessages(null);
    }

    protected Object call(String method, Object... args) throws Exception {
        for (Method m : MainActivity.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(activity, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Lets the database executor, Room's LiveData and the main looper (its clock too) run. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (BaseItem2 item : activity.getListItems()) {
            titles.add(String.valueOf(item.getCommonTitle()));
        }
        return titles;
    }

    /** The row whose text starts with prefix, with its value: "text|value". */
    protected String row(String prefix) {
        for (BaseItem2 item : activity.getListItems()) {
            String t = String.valueOf(item.getCommonTitle());
            if (t.startsWith(prefix)) return t + "|" + item.getCommonDescription();
        }
        return null;
    }

    protected void key(int keyCode) throws InterruptedException {
        press(keyCode);
        settle();
    }

    private void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the centre key, as a user does to switch a list into multi-select. */
    protected void longPress() throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        settle();
    }

    /** Moves the focus down to the row whose text starts with prefix and presses the centre key. */
    protected void open(String prefix) throws InterruptedException {
        select(prefix);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    protected void select(String prefix) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            BaseItem2 item = activity.getListView().getSelectedListItem();
            if (item != null && String.valueOf(item.getCommonTitle()).startsWith(prefix)) return;
            press(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        throw new AssertionError("no row " + prefix + " in " + titles());
    }

    protected static void type(String text) throws InterruptedException {
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.elvator.support.R.id.name)).setText(text);
        dialog.findViewById(com.elvator.support.R.id.finish).performClick();
        settle();
    }

    /** Records an expense of the amount under 其他 from the bill tab. */
    protected void spendOnOther(String amount) throws InterruptedException {
        open("支一笔");
        open("金额");
        type(amount);
        open("分类");
        open("其他");
        open("保存");
    }

    protected static void confirm() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        settle();
    }

    /** Answers the picker the screen opened (SelectorWidget) with the given values. */
    protected void pick(int... values) throws InterruptedException {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        for (int i = 0; i < values.length; i++) {
            result.putExtra("SelectResult" + (i + 1), values[i]);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        settle();
    }

    /** Keys a four-digit password into the password pad that is showing. */
    protected static void password(String digits) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (char c : digits.toCharArray()) {
            int keyCode = KeyEvent.KEYCODE_0 + (c - '0');
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        settle();
    }

    protected static boolean spoke(String text) {
        for (String s : SpeechStandIn.spoken()) {
            if (s.contains(text)) return true;
        }
        return false;
    }

    /** Reads the database off the main thread, as Room requires. */
    protected static <T> T db(Callable<T> query) throws Exception {
        return Executors.newSingleThreadExecutor().submit(query).get();
    }

    protected static AccountEntity account(String name) throws Exception {
        for (AccountEntity a : db(() -> DatabaseManager.getInstance().accountDao.getByDel(false))) {
            if (a.accountName.equals(name)) return a;
        }
        return null;
    }
}
