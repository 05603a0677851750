package com.elvator.stock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.elvator.common.BaseItem2;
import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.stock.db.DMStockDatabase;
import com.elvator.stock.net.OkHttpClientHelper;
import com.elvator.support.R;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.stock.MarketDataServer;

/**
 * DMStock started as the Launcher starts it, against the market data stand-in, and driven as a
 * user does: tap a row, type into the input dialog, wait for the spoken load.
 */
public abstract class StockScreens {
    protected MarketDataServer server;
    protected DMStock activity;
    /** The list screen that taps and rows go to: the stock app, or one it started. */
    protected CommonListActivity screen;

    @Before
    public void startStock() throws Exception {
        server = MarketDataServer.start();
        System.setProperty(OkHttpClientHelper.API_BASE_PROPERTY, server.baseUrl());
        SpeechStandIn.install();
        // What the Application does at start.
        DMStockApplication.getInstance().init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(DMStock.class).setup().get();
        screen = activity;
    }

    @After
    public void stopServer() {
        // The database singletons belong to one app process; every test is a new one.
        DMStockDatabase.closeAndReset();
        System.clearProperty(OkHttpClientHelper.API_BASE_PROPERTY);
        server.stop();
    }

    /** Taps the row whose text contains the given words, then waits until the screen has loaded. */
    protected void tap(String text) {
        int position = find(text);
        assertTrue("no row " + text + " in " + rows(), position >= 0);
        screen.getListView().performItemClick(null, position, position);
        settle();
    }

    protected int find(String text) {
        for (int i = 0; i < screen.getListItems().size(); i++) {
            if (row(screen.getListItems().get(i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    protected String rows() {
        StringBuilder sb = new StringBuilder();
        for (BaseItem2 item : screen.getListItems()) {
            sb.append(row(item)).append('\n');
        }
        return sb.toString();
    }

    private static String row(BaseItem2 item) {
        return item.getCommonTitle() + " " + item.getCommonDescription() + " " + item.getCommonDescription2();
    }

    /** Types into the open input dialog and finishes it. */
    protected void input(String text) {
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(text);
        dialog.findViewById(R.id.finish).performClick();
        settle();
    }

    /** Runs the main looper until background loads have finished and their results are shown. */
    protected void settle() {
        long until = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (loading() && System.currentTimeMillis() < until);
    }

    private static boolean loading() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof com.elvator.support.app.AsyncTaskDialog && dialog.isShowing();
    }

    protected void back() {
        screen.onBackPressed();
        settle();
    }

    /** Searches as the first root entry does and opens the detail of the result with this name. */
    protected void openDetail(String keyword, String name) {
        tap("股票查询");
        input(keyword);
        tap(name);
    }

    /** The activity the app asked the system to start last, or null. */
    protected android.content.Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static boolean spoke(String text) {
        for (String s : SpeechStandIn.spoken()) {
            if (s.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
