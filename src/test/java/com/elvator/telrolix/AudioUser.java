package com.elvator.telrolix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.elvator.common.BaseItem2;
import com.elvator.common.Touch;
import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.support.R;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import ipc.callback.SpeakService;

/**
 * A user of the audio apps: the speech service there, storage granted; taps rows by title, types
 * into input dialogs, confirms, swipes, and reads what was spoken.
 */
public final class AudioUser {
    private AudioUser() {
    }

    public static void setUp() {
        SpeechStandIn.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Starts a screen as the speech service of this machine answers: the evaluation edition.
     */
    public static <T extends CommonListActivity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(500);
        return activity;
    }

    /**
     * Starts a screen behind its commercial gate: the service the screen asks answers as the
     * commercial edition would, everything else goes to the speech stand-in.
     */
    public static <T extends CommonListActivity> T startBehindGate(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        final SpeakService standIn = CommonListActivity.mService;
        CommonListActivity.mService = (SpeakService) Proxy.newProxyInstance(SpeakService.class.getClassLoader(),
                new Class<?>[] { SpeakService.class }, (proxy, method, args) ->
                        method.getName().equals("isSpeaking") || method.getName().equals("isReady")
                                ? Boolean.FALSE : method.invoke(standIn, args));
        controller.start().postCreate(null).resume().visible();
        idle(500);
        return controller.get();
    }

    /** The activity the given one started last, built and shown. */
    public static <T extends CommonListActivity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void waitFor(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                fail("timed out; spoken: " + SpeechStandIn.spoken());
            }
            idle(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static int row(CommonListActivity activity, String title) {
        List<BaseItem2> items = activity.getListItems();
        for (int i = 0; i < items.size(); i++) {
            if (String.valueOf(items.get(i).getCommonTitle()).startsWith(title)) {
                return i;
            }
        }
        return -1;
    }

    public static void tap(CommonListActivity activity, String title) {
        int i = row(activity, title);
        if (i < 0) fail("no row " + title + " in " + titles(activity));
        activity.getListView().performItemClick(null, i, i);
        idle(100);
    }

    /** Puts the focus on the row and swipes right over the screen. */
    public static void swipeRightOn(CommonListActivity activity, String title) {
        int i = row(activity, title);
        if (i < 0) fail("no row " + title + " in " + titles(activity));
        activity.getListView().setSelectedPosition(i);
        Touch.swipeRight(activity);
    }

    /** A finger held on the list for 1.6 seconds. */
    public static void hold(Activity activity) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, 200, 0));
        idle(1600);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 1600, MotionEvent.ACTION_UP, 150, 200, 0));
        idle(100);
    }

    public static String titles(CommonListActivity activity) {
        StringBuilder sb = new StringBuilder();
        for (BaseItem2 item : activity.getListItems()) {
            sb.append(item.getCommonTitle()).append('(').append(item.getCommonDescription()).append(")|");
        }
        return sb.toString();
    }

    public static String description(CommonListActivity activity, String title) {
        int i = row(activity, title);
        return i < 0 ? null : String.valueOf(activity.getListItems().get(i).getCommonDescription());
    }

    public static void type(String text) {
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(text);
        dialog.findViewById(R.id.finish).performClick();
        idle(100);
    }

    public static void confirm() {
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle(100);
    }

    public static boolean spoke(String text) {
        for (String s : SpeechStandIn.spoken()) {
            if (s.contains(text)) return true;
        }
        return false;
    }
}
