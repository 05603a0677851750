package com.elvator.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.elvator.stock.db.DMStockDatabase;
import com.elvator.stock.syncv1.Syncv1Activity;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stock data leaves the standalone stock app through its transfer export and comes back in
 * the suite's stock app, which restores it at its start.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends StockScreens {

    @Test
    public void dataOfTheStandaloneAppIsRestoredAtStart() throws Exception {
        openDetail("600000", "浦发银行");
        tap("添加到播报列表");
        Intent export = new Intent("action.transfer").setClass(activity, Syncv1Activity.class);
        Syncv1Activity standalone = Robolectric.buildActivity(Syncv1Activity.class, export).setup().get();
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(standalone).getResultCode());
        Intent answer = shadowOf(standalone).getResultIntent();
        assertEquals("com.elvator.stock.fileprovider", answer.getData().getAuthority());

        // A fresh suite with the standalone app still installed.
        DMStockDatabase.closeAndReset();
        assertTrue(activity.deleteDatabase("DMStock.db"));
        installStandaloneApp();
        activity = Robolectric.buildActivity(DMStock.class).setup().get();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("action.transfer", asked.getAction());
        assertEquals("com.elvator.stock", asked.getComponent().getPackageName());

        // The system hands the standalone app's file over to the suite.
        shadowOf(activity.getContentResolver()).registerInputStream(answer.getData(),
                new FileInputStream(new File(activity.getCacheDir(), "stock.zip")));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer);
        settle();
        assertEquals(1, ARManager.getInstance().getItems().size());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(spoke("原云帆股票数据已成功迁移至云帆工具箱-股票中"));
    }

    @Test
    public void anExportThatDidNotHappenIsNotCalledAMigration() {
        installStandaloneApp();
        activity = Robolectric.buildActivity(DMStock.class).setup().get();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;

        // The user backs out of the standalone app.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(spoke("建议卸载云帆股票"));
        assertFalse(spoke("已成功迁移"));
    }

    private static void installStandaloneApp() {
        PackageInfo old = new PackageInfo();
        old.packageName = "com.elvator.stock";
        old.applicationInfo = new ApplicationInfo();
        old.applicationInfo.packageName = "com.elvator.stock";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
    }
}
