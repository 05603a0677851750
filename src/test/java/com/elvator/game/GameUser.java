package com.elvator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.KeyEvent;

import com.elvator.common.BaseItem2;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.support.app.InputDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.game.GameConnection;
import app.game.LoginConnector;
import standin.cloud.CloudServer;
import standin.game.GameServer;

/**
 * A player of the game client: logs in from LoginActivity against the game server stand-in, taps
 * list rows by their title, answers dialogs, follows the screens the client opens, and reads what
 * was spoken.
 */
public final class GameUser {
    static {
        System.setProperty("game.server.host", "game.example");
    }

    public final GameServer server;
    private CloudServer cloud;
    public LoginActivity login;

    /** With the help server, and the cloud login server too when withCloud. */
    public GameUser(boolean withCloud, File cloudStore) throws Exception {
        server = new GameServer(new File("stubs/standin/game/game.json")).start(9330, 8080);
        if (withCloud) {
            cloud = new CloudServer(8080, new File("stubs/standin/cloud/users.json"), cloudStore).start();
        }
        SpeechStandIn.install();
        // a new process holds no cloud token
        com.elvator.support.auth.NewDAuth.getInstance().setAuthToken(null);
        // an installed app is signed
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1})};
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    public void stop() {
        GameConnection.getInstance().logout();
        idleFor(500);
        server.stop();
        if (cloud != null) {
            cloud.stop();
            // the cloud token is held for the process: later tests start signed out
            com.elvator.support.auth.NewDAuth.getInstance().setAuthToken(null);
        }
    }

    public static void idleFor(long millis) {
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper, with its clock moving, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                fail("timed out; spoken: " + SpeechStandIn.spoken());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep();
        }
    }

    public static boolean spoke(String text) {
        for (String s : SpeechStandIn.spoken()) {
            if (s.contains(text)) return true;
        }
        return false;
    }

    public static void waitSpoken(String text) {
        waitFor(() -> spoke(text));
    }

    public static boolean shows(ListTouchFormActivity activity, String title) {
        for (BaseItem2 item : activity.mItemList) {
            if (String.valueOf(item.getCommonTitle()).startsWith(title)) return true;
        }
        return false;
    }

    public static void tap(ListTouchFormActivity activity, String title) {
        for (int i = 0; i < activity.mItemList.size(); i++) {
            if (String.valueOf(activity.mItemList.get(i).getCommonTitle()).startsWith(title)) {
                activity.mListView.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(title + " not among " + activity.mItemList.size() + " rows");
    }

    /** The next screen the client opened, brought up as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> type) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && intent[0].getComponent() != null && intent[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    /** Confirms (true) or declines the dialog that is showing. */
    public static void answerDialog(boolean yes) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        int key = yes ? KeyEvent.KEYCODE_DPAD_CENTER : KeyEvent.KEYCODE_BACK;
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the input dialog that is showing and confirms it. */
    public static void type(String text) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof InputDialog && ShadowDialog.getLatestDialog().isShowing());
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        dialog.setInput(text);
        answerDialog(true);
    }

    /** Logs in with account and password (the cloud, then the game server) and accepts the rules. */
    public GameSelectActivity loginNormal(String account, String password) {
        tap(login, "正常登录");
        type(account);
        idleFor(100);
        type(password);
        // the screen comes up at once, as on a device, before the rules query 200 ms later
        GameSelectActivity select = next(GameSelectActivity.class);
        waitFor(() -> LoginConnector.getInstance().isLoggedIn());
        answerDialog(true);
        return select;
    }

    /** The screen the activity asked a result of: its intent, then the answer given back. */
    public static Intent answer(Activity from, int resultCode, Intent data) {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(asked);
        shadowOf(from).receiveResult(asked.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return asked.intent;
    }

    /** Buys count of the store item, through the count selector and the confirmation. */
    public static void buy(StoreActivity store, String item, int count) {
        tap(store, item);
        answer(store, Activity.RESULT_OK, new Intent().putExtra("SelectResult1", count));
        answer(store, Activity.RESULT_OK, null);
    }

    /** Becomes a member with the VIP card from the store, back at the game menu. */
    public static void becomeVip(GameSelectActivity select) {
        tap(select, "我的资料");
        tap(select, "商城");
        StoreActivity store = next(StoreActivity.class);
        buy(store, "VIP月卡", 1);
        waitSpoken("购买成功");
        store.finish();
        select.onBackPressed();
    }

    /** Enters the room, opens table 1 and sits on seat 1: the table screen. */
    public static <T extends ListTouchFormActivity> T sitAtFirstTable(String room, Class<T> type) {
        tap(next(GetInGameActivity.class), room);
        tap(next(TableListActivity.class), "1号桌子");
        T table = next(type);
        tap(table, "座位1");
        waitSpoken("坐下");
        return table;
    }

    /** Seats a robot on the empty seat, as its dialog offers, and waits until it sits there. */
    public static void seatRobot(ListTouchFormActivity table, String seat) {
        tap(table, seat);
        answer(table, Activity.RESULT_OK, null);
        waitFor(() -> shows(table, seat + "("));
    }

    /** Logs in anonymously and accepts the player rules: the game select screen. */
    public GameSelectActivity loginAnonymous() {
        tap(login, "匿名登录");
        GameSelectActivity select = next(GameSelectActivity.class);
        waitFor(() -> LoginConnector.getInstance().isLoggedIn());
        answerDialog(true);
        return select;
    }
}
