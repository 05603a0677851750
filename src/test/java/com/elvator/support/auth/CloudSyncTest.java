package com.elvator.support.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elvator.notepad.Syncv1Activity;
import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.support.app.AsyncTaskDialog;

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
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;
import standin.cloud.DmAccountApp;

/**
 * Cloud login through the account app, and the sync screen's gate and list, against the cloud
 * stand-in on 127.0.0.1 (the notepad's and stocks' tests back up and restore through it).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    @Rule
    public TemporaryFolder store = new TemporaryFolder();
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        SpeechStandIn.install();
        NewDAuth.getInstance().setAuthToken(null);
        server = new CloudServer(8080, new File("stubs/standin/cloud/users.json"), store.getRoot()).start();
    }

    @After
    public void tearDown() {
        server.stop();
        NewDAuth.getInstance().setAuthToken(null);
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
    public void syncScreenClosesWithoutTokenAndSaysWhenTheListCannotBeHad() throws Exception {
        Syncv1Activity closed = Robolectric.buildActivity(Syncv1Activity.class).setup().get();
        assertTrue(spoke("您需要先登录云服务"));
        assertTrue(closed.isFinishing());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Syncv1Activity.class).putExtra("token", "stale");
        Syncv1Activity sync = Robolectric.buildActivity(Syncv1Activity.class, intent).setup().get();
        waitFor(() -> spoke("获取云端备份失败,请您稍后再试"));
        assertFalse(sync.isFinishing());
        assertEquals(1, sync.getListItems().size());
    }
}
