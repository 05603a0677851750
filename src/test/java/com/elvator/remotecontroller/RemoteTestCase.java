package com.elvator.remotecontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.elvator.common.BaseItem2;
import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.support.CommonListActivity;
import com.elvator.support.PrefUtils;
import com.elvator.support.RCFusion;

import com.elvator.remotecontroller.dao.Controller;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import database.DaoManager;
import standin.remote.IrDongle;
import standin.remote.MarketServer;

/**
 * The remote control started from its main screen, with its outside world under Robolectric: the
 * IR-code market stand-in on 127.0.0.1 and the IR device stand-in on the earphone jack, which hears
 * what the phone plays and answers into the microphone. Helpers for what the user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RemoteTestCase {
    final IrDongle dongle = new IrDongle();
    MarketServer market;
    File store;
    ActivityController<MainActivity> main;
    MainActivity activity;
    private volatile List<Integer> pauseOn;
    private final CountDownLatch paused = new CountDownLatch(1);
    private final CountDownLatch resumed = new CountDownLatch(1);
    private final Object lock = new Object();
    private short[] pending;
    private int position;
    private long reads;
    private long drainedAt = -1;
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, pcm, format) -> {
        int frames = dongle.frames().size();
        answer(dongle.hear(pcm, format.getChannelCount()));
        if (dongle.frames().size() > frames && dongle.frames().get(frames).durations.equals(pauseOn)) {
            paused.countDown();
            try {
                resumed.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    };

    @Before
    public void startRemote() throws Exception {
        SpeechStandIn.install();
        resetStatics();
        store = new File(RuntimeEnvironment.getApplication().getCacheDir(), "market-store");
        market = new MarketServer(0, new File("stubs/standin/remote/market.json"), store).start();
        RCFusion.SERVER_ADDRESS = market.address();
        PrefUtils.setBoolean("raid_compatibility_test", true);
        ShadowAudioTrack.addAudioDataListener(listener);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return read(data, offset, size);
            }
        });
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
    }

    /** Static state of the app (the database session, its preferences, cached lists) from an earlier test. */
    private static void resetStatics() throws Exception {
        DaoManager.close();
        Field sp = PrefUtils.class.getDeclaredField("sp");
        sp.setAccessible(true);
        sp.set(null, null);
        Field products = com.elvator.remotecontroller.listui.WebProductListPage.class.getDeclaredField("mRemoteItems");
        products.setAccessible(true);
        ((java.util.List<?>) products.get(null)).clear();
        RCFusion.TOKEN = "";
    }

    @After
    public void stopRemote() {
        if (!activity.isDestroyed()) {
            main.destroy();
        }
        ShadowAudioTrack.removeAudioDataListener(listener);
        ShadowAudioRecord.clearSource();
        market.stop();
    }

    /** The user plugs the IR device into the earphone jack. */
    void plugIn() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1).putExtra("microphone", 1));
        idle();
    }

    private void answer(short[] reply) {
        if (reply == null) {
            return;
        }
        synchronized (lock) {
            pending = reply;
            position = 0;
            long deadline = System.currentTimeMillis() + 5000;
            // the device answers while the phone listens: wait until the recorder has taken it all in
            while ((pending != null || reads <= drainedAt) && System.currentTimeMillis() < deadline) {
                try {
                    lock.wait(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private int read(short[] data, int offset, int size) {
        synchronized (lock) {
            reads++;
            lock.notifyAll();
            if (pending != null) {
                int n = Math.min(size, pending.length - position);
                System.arraycopy(pending, position, data, offset, n);
                position += n;
                if (position >= pending.length) {
                    pending = null;
                    drainedAt = reads;
                }
                return n;
            }
        }
        Arrays.fill(data, offset, offset + size, (short) 0);
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * The appliance in front of the device reacts to this frame: the sending stops there until
     * the user has done what the test does next (then resume()).
     */
    void pauseOn(List<Integer> durations) {
        pauseOn = durations;
    }

    void awaitPause() throws InterruptedException {
        waitFor(() -> paused.getCount() == 0);
    }

    void resume() {
        resumed.countDown();
    }

    /** The user goes back n levels (or screens). */
    static void back(Activity activity, int n) {
        for (int i = 0; i < n; i++) {
            activity.onBackPressed();
            idle();
        }
    }

    /** Downloads a remote from the market through the pages, then goes back to the home page. */
    void download(String product, String vendor, String model) throws InterruptedException {
        tap(activity, "添加遥控器");
        tap(activity, product);
        tap(activity, vendor);
        tap(activity, model);
        tap(activity, "直接下载");
        waitFor(() -> stored(model) != null);
        waitFor(RemoteTestCase::settled);
        back(activity, 4);
    }

    /** The request on screen has finished (its progress dialog is gone). */
    static boolean settled() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing();
    }

    static String spoken() {
        return SpeechStandIn.spoken().toString();
    }

    static Controller stored(String name) {
        for (Controller c : DaoManager.getInstance().getControllerDao().loadAll()) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /** The screen the last tap opened. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The user types the text into the input dialog on top and taps 完成. */
    static void type(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.name);
        input.setText(text);
        dialog.findViewById(R.id.finish).performClick();
        idle();
    }

    /** The user taps the dialog on top at height y. */
    static void touch(float y) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        long now = android.os.SystemClock.uptimeMillis();
        dialog.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 100, y, 0));
        dialog.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 100, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The user presses a key of the D-pad on the dialog on top. */
    static void key(int keyCode) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** The screen is drawn, so its keys have their places; then the D-pad moves the focus and presses it. */
    static void press(ControllerLayoutActivity remote, int... moves) {
        View pad = remote.findViewById(R.id.layout);
        pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)));
        for (int move : moves) {
            remote.onKeyDown(move, new KeyEvent(KeyEvent.ACTION_DOWN, move));
        }
        remote.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle();
    }

    /** Runs the main looper until the condition holds (background tasks and the network take real time). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static int indexOf(CommonListActivity activity, String title) {
        for (int i = 0; i < activity.getListItems().size(); i++) {
            BaseItem2 item = activity.getListItems().get(i);
            Object t = item.getCommonTitle();
            if (t != null && t.toString().startsWith(title)) {
                return i;
            }
        }
        return -1;
    }

    /** The user taps the list item whose title starts with the text, once it is listed. */
    static void tap(CommonListActivity activity, String title) throws InterruptedException {
        waitFor(() -> indexOf(activity, title) >= 0);
        int position = indexOf(activity, title);
        activity.getListView().performItemClick(null, position, position);
        idle();
    }

    /** The user confirms the dialog on top with the centre key. */
    static void confirm() {
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }
}
