package com.elvator.notepad;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.elvator.common.BaseItem2;
import com.elvator.common.Touch;
import com.elvator.editor.PromptListDialog;
import com.elvator.notepad.provider.DmNoteProvider;
import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.support.R;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * A user of the notepad: starts it with the speech service there, taps rows by their title, types
 * into the input dialogs, confirms, and reads what was spoken and stored.
 */
public final class NotepadUser {
    private NotepadUser() {
    }

    public static Notepad start() {
        SpeechStandIn.install();
        // As on a device, the speech service connects after onCreate.
        shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Notepad notepad = Robolectric.buildActivity(Notepad.class).setup().get();
        idle();
        return notepad;
    }

    /** Runs the main looper until the condition holds (background tasks finish on it). */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tap(CommonListActivity activity, String title) {
        List<BaseItem2> items = activity.getListItems();
        for (int i = 0; i < items.size(); i++) {
            if (title.equals(String.valueOf(items.get(i).getCommonTitle()))) {
                activity.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no row " + title + " in " + titles(activity.getListItems()));
    }

    /** Moves the list's selection onto the row with this title and swipes right over it. */
    public static void swipeRightOn(CommonListActivity activity, String title) {
        List<BaseItem2> items = activity.getListItems();
        for (int i = 0; i < items.size(); i++) {
            if (title.equals(String.valueOf(items.get(i).getCommonTitle()))) {
                activity.getListView().setSelectedPosition(i);
                Touch.swipeRight(activity);
                return;
            }
        }
        fail("no row " + title + " in " + titles(activity.getListItems()));
    }

    /** A finger held on the list for 1.6 seconds. */
    public static void hold(Activity activity) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 1600, MotionEvent.ACTION_UP, 150, 200, 0));
        idle();
    }

    public static void tap(PromptListDialog dialog, String title) {
        for (int i = 0; i < dialog.listView.getCount(); i++) {
            if (title.equals(String.valueOf(((BaseItem2) dialog.listView.getItemAtPosition(i)).getCommonTitle()))) {
                dialog.listView.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no row " + title);
    }

    public static String titles(List<BaseItem2> items) {
        StringBuilder sb = new StringBuilder();
        for (BaseItem2 item : items) sb.append(item.getCommonTitle()).append('|');
        return sb.toString();
    }

    public static void type(String text) {
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(text);
        dialog.findViewById(R.id.finish).performClick();
        idle();
    }

    public static void key(Dialog dialog, int keyCode) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    public static void confirm() {
        key(ShadowDialog.getLatestDialog(), KeyEvent.KEYCODE_DPAD_CENTER);
    }

    public static boolean spoke(String text) {
        for (String s : SpeechStandIn.spoken()) {
            if (s.contains(text)) return true;
        }
        return false;
    }

    public static void assertSpoke(String text) {
        // background tasks (export, import) speak when they end
        for (int i = 0; i < 500 && !spoke(text); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (!spoke(text)) fail("not spoken: " + text + " in " + SpeechStandIn.spoken());
    }

    /** The stored notes that are not deleted, as "title/category/content" rows. */
    public static String notes(Activity activity) {
        Cursor c = activity.getContentResolver().query(DmNoteProvider.CONTENT_URI,
                new String[] { "title", "category", "content" }, "del=0", null, "id");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(0)).append('/').append(c.getString(1)).append('/').append(c.getString(2)).append('\n');
        c.close();
        return sb.toString();
    }

    public static int count(Activity activity, String where) {
        Cursor c = activity.getContentResolver().query(DmNoteProvider.CONTENT_URI, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
