package com.elvator.remotecontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.elvator.common.BaseItem2;
import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.support.CommonListActivity;
import com.elvator.support.PrefUtils;
import com.elvator.support.RCFusion;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import database.DaoManager;
import standin.remote.IrDongle;
import standin.remote.MarketServer;

/**
 * The remote control's outside world under Robolectric: the IR-code market stand-in on 127.0.0.1
 * and the IR device stand-in on the earphone jack, which hears what the phone plays and answers
 * into the microphone. Also the user's taps on list items and dialogs.
 */
final class RemoteWorld {
    final IrDongle dongle = new IrDongle();
    final MarketServer market;
    final File store;
    private final Object lock = new Object();
    private short[] pending;
    private int position;
    private long reads;
    private long drainedAt = -1;
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, pcm, format) -> answer(
            dongle.hear(pcm, format.getChannelCount()));

    RemoteWorld() throws Exception {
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

    void close() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        ShadowAudioRecord.clearSource();
        market.stop();
    }

    /** The user plugs the IR device into the earphone jack. */
    void plugIn(Activity activity) {
        activity.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1).putExtra("microphone", 1));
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
        shadowOf(Looper.getMainLooper()).idle();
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle();
    }
}
