package com.elvator.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.elvator.phoneapp.SpeechStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.cloud.CloudServer;
import standin.cloud.DmAccountApp;

/** Settings (设置) and the other rows of the me tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends FinanceTestBase {
    @Rule
    public TemporaryFolder store = new TemporaryFolder();
    private CloudServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private void settings() throws Exception {
        for (int i = 0; i < 3; i++) key(KeyEvent.KEYCODE_DPAD_RIGHT);
        open("设置");
    }

    @Test
    public void setsVerifiesChangesAndDeletesThePassword() throws Exception {
        server = new CloudServer(8080, new File("stubs/standin/cloud/users.json"), store.getRoot()).start();
        assertTrue(DmAccountApp.signIn(RuntimeEnvironment.getApplication(), "13800000001", "123456"));
        settings();
        open("密码保护");
        confirm();
        type("wrong-pass");
        assertTrue(spoke("星河账号密码错误，请重新输入"));
        type("123456");
        password("1234");
        password("1234");
        assertTrue(spoke("密码保护已开启"));

        // the lock at the next start
        SpeechStandIn.clear();
        startBehindTheGate();
        call("requestPassword", "请输入密码");
        password("1111");
        assertTrue(spoke("密码错误，请重新输入"));
        password("1234");
        assertTrue(spoke("记账本主界面"));

        settings();
        open("密码保护");
        open("修改密码");
        password("1234");
        password("5678");
        password("5678");
        assertTrue(spoke("密码修改成功"));
        SpeechStandIn.clear();
        startBehindTheGate();
        call("requestPassword", "请输入密码");
        password("1234");
        assertTrue(spoke("密码错误，请重新输入"));
        password("5678");
        assertTrue(spoke("记账本主界面"));

        settings();
        open("密码保护");
        open("删除密码");
        password("5678");
        assertTrue(spoke("删除成功"));
        assertFalse(activity.passwordManager.hasSecurePassword());
    }
}
