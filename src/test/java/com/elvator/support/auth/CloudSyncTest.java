package com.elvator.support.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.support.Zip;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.auth.syncv1.Sync;
import com.elvator.support.auth.syncv1.SyncFragment;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.ui.CommonListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;
import standin.cloud.DmAccountApp;

/**
 * Cloud login through the account app, and a backup made, the data changed, and the backup restored
 * from the list of a SyncFragment, against the cloud stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    @Rule
    public TemporaryFolder store = new TemporaryFolder();
    private CloudServer server;

    /** A sync screen as the apps' Syncv1Activity make it, over one data file. */
    public static class DataSyncActivity extends CommonListActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            enter(new SyncFragment(this, SyncType.SYNC_NOTE,
                    file -> Sync.restore(this, NewDAuth.getInstance().getAuthToken(), SyncType.SYNC_NOTE, file.getId(), zip -> {
                        try {
                            Zip.upZipFile(zip, getFilesDir().getAbsolutePath());
                            return false;
                        } catch (Exception e) {
                            return true;
                        }
                    }),
                    type -> {
                        File zip = new File(getCacheDir(), "data.zip");
                        try {
                            Zip.zipFiles(Collections.singletonList(new File(getFilesDir(), "data.txt")), zip);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        Sync.upload(this, NewDAuth.getInstance().getAuthToken(), type, zip, true);
                    }));
        }
    }

    @Before
    public void setUp() throws Exception {
        SpeechStandIn.install();
        NewDAuth.getInstance().setAuthToken(null);
        server = new CloudServer(8080, new File("stubs/standin/cloud/users.json"), store.getRoot()).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean spoke(String text) {
        return SpeechStandIn.spoken().contains(text);
    }

    private static int[] login(Activity activity, String[] token, String[] message) throws InterruptedException {
        int[] code = {0};
        NewDAuth.getInstance().loginCloud(activity, activity.getPackageName(), new IDAuthTask() {
            @Override
            public int runAfter(Context context, AsyncTaskDialog dialog, String authToken) {
                token[0] = authToken;
                return 200;
            }

            @Override
            public void postTask(Context context, int resultCode, String msg) {
                code[0] = resultCode;
                message[0] = msg;
            }
        });
        waitFor(() -> code[0] != 0);
        return code;
    }

    @Test
    public void loginTakesTheTokenOfTheAccountSignedInWithItsPassword() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] token = new String[1];
        String[] message = new String[1];

        assertFalse(DmAccountApp.signIn(activity, "13800000001", "000000"));
        assertEquals(-1, login(activity, token, message)[0]);
        assertEquals("请先在星河App中登录星河账号", message[0]);
        assertFalse(NewDAuth.isLogin());

        assertTrue(DmAccountApp.signIn(activity, "13800000001", "123456"));
        assertEquals(200, login(activity, token, message)[0]);
        assertEquals(NewDAuth.getInstance().getAuthToken(), token[0]);
        assertEquals("13800000001", NewDAuth.getCloudAccount(activity).name);
        assertTrue(NewDAuth.getInstance().getAuthAccount().contains("\"id\":1001"));
    }

    @Test
    public void backupChangeAndRestoreFromTheList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File data = new File(app.getFilesDir(), "data.txt");
        Files.write(data.toPath(), "第一版".getBytes(StandardCharsets.UTF_8));
        assertTrue(DmAccountApp.signIn(app, "13800000002", "abc888"));
        Activity start = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(200, login(start, new String[1], new String[1])[0]);

        DataSyncActivity activity = Robolectric.buildActivity(DataSyncActivity.class).setup().get();
        waitFor(() -> spoke("云端还没有备份"));
        assertEquals(1, activity.getListItems().size());

        activity.getListView().performItemClick(null, 0, 0);
        waitFor(() -> spoke("备份成功") && activity.getListItems().size() == 2);
        assertFalse(new File(app.getCacheDir(), "data.zip").exists());

        Files.write(data.toPath(), "改过了".getBytes(StandardCharsets.UTF_8));
        activity.getListView().performItemClick(null, 1, 1);
        waitFor(() -> spoke("恢复数据成功"));
        assertEquals("第一版", new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }
}
