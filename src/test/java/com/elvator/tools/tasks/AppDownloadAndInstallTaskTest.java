package com.elvator.tools.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.elvator.phoneapp.SpeechStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.download.DownloadServer;

/** The automation runner downloads an app, checks it and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class AppDownloadAndInstallTaskTest {
    private DownloadServer server;
    private File dir;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("apk").toFile();
        Files.copy(new File("stubs/standin/download/apk/com.elvator.notepad.apk").toPath(),
                new File(dir, "com.elvator.notepad.apk").toPath());
        server = new DownloadServer(0, dir).start();
        System.setProperty("elvator.download.server", server.address());
        SpeechStandIn.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("elvator.download.server");
    }

    private void runUntilSpoken(String text) throws InterruptedException {
        for (int i = 0; i < 250 && !SpeechStandIn.spoken().contains(text); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(SpeechStandIn.spoken().toString(), SpeechStandIn.spoken().contains(text));
    }

    @Test
    public void downloadedAppIsCheckedAndInstalled() throws Exception {
        AppDownloadAndInstallTask1.execute(activity, "com.elvator.notepad", "星光记事");
        runUntilSpoken("自动化配置完成");

        assertTrue(SpeechStandIn.spoken().contains("正在下载星光记事"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(Conditions.getDownloadDir(activity), "com.elvator.notepad.apk").isFile());
    }

    @Test
    public void aFileOfAnotherPackageIsDeletedAndTheRunFails() throws Exception {
        Files.move(new File(dir, "com.elvator.notepad.apk").toPath(), new File(dir, "com.example.other.apk").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        AppDownloadAndInstallTask1.execute(activity, "com.example.other", "其他");
        runUntilSpoken("下载安装出错，请稍后再试！");

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(Conditions.getDownloadDir(activity), "com.example.other.apk").exists());
    }

    @Test
    public void anAppTheServerLacksEndsInTheNetworkError() throws Exception {
        AppDownloadAndInstallTask1.execute(activity, "com.example.missing", "没有");
        runUntilSpoken("下载安装出错，请稍后再试！");
        assertTrue(SpeechStandIn.spoken().contains("网络连接失败，请检查网络后再试！"));
    }
}
