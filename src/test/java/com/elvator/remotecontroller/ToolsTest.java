package com.elvator.remotecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvator.remotecontroller.syncv1.Syncv1Activity;
import com.elvator.support.PrefUtils;
import com.elvator.support.RCFusion;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import database.DaoManager;
import standin.cloud.CloudServer;
import standin.cloud.DmAccountApp;
import standin.remote.MarketServer;

/** Settings, About, the engineering screen and the cloud backup. */
public class ToolsTest extends RemoteTestCase {

    @Test
    public void settingsRunTheTestsAndReportThem() throws Exception {
        plugIn();
        tap(activity, "设置");
        tap(activity, "帮助模式");
        assertTrue(PrefUtils.isHelper() && RCFusion.HELP_MODE);
        tap(activity, "作者名称");
        type("张三");
        assertEquals("张三", RCFusion.AUTHOR);
        tap(activity, "手机兼容性测试");
        touch(700);
        assertTrue(spoken().contains("请插入耳机"));
        confirm();
        tap(activity, "红外设备兼容性测试");
        confirm();
        waitFor(() -> spoken().contains("红外设备适配成功"));
        assertEquals(Integer.valueOf(0x84), dongle.commands().get(0));
        tap(activity, "红外信号测试");
        touch(300);
        waitFor(() -> dongle.frames().size() == 6);
        confirm();
        tap(activity, "提交测试报告");
        type("13800000000");
        File report = new File(store, "report-" + RCFusion.acquireMAC(activity) + ".json");
        waitFor(report::exists);
        String sent = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        assertTrue(sent, sent.contains("\"CONTACT\":\"13800000000\"") && sent.contains("\"SIGNAL\":\"1\"") && sent.contains("\"ROUTER\":\"1\""));
        tap(activity, "音量调节");
        assertTrue(spoken().contains("音量调节界面"));
    }

    @Test
    public void aboutShowsTheDeviceUpgradesItsFirmwareUntilUnpluggedAndListsTheFaq() throws Exception {
        plugIn();
        tap(activity, "关于");
        tap(activity, "红外设备信息");
        tap(activity, "序列号");
        assertEquals("1A.2B.3C.4D.5E.6F", activity.getListItems().get(0).getCommonDescription());
        assertEquals("3.4", activity.getListItems().get(2).getCommonDescription());
        File firmware = new File(RCFusion.DEBUG_DIR, "MYDATA.BIN");
        firmware.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(firmware)) {
            out.write(new byte[0x9000 + 300]);
        }
        tap(activity, "固件升级");
        waitFor(() -> dongle.commands().contains(0x8B));
        assertEquals(3, dongle.firmwareFrames().size());
        // the device is unplugged in the middle of the next upgrade: it ends, leaving IAP mode
        try (FileOutputStream out = new FileOutputStream(firmware)) {
            out.write(new byte[0x9000 + 128 * 20]);
        }
        waitFor(RemoteTestCase::settled);
        tap(activity, "固件升级");
        waitFor(() -> dongle.firmwareFrames().size() > 3);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0));
        waitFor(() -> dongle.commands().lastIndexOf(0x8B) > dongle.commands().lastIndexOf(0x8C));
        assertTrue(dongle.firmwareFrames().size() < 3 + 20);
        back(activity, 1);
        tap(activity, "常见问题");
        assertTrue(indexOf(activity, "如何调高耳机音量") >= 0);
        assertTrue("the FAQ does not touch the help mode", !PrefUtils.isHelper());
    }

    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void engineeringScreenReadsLearnsAndResendsAKey() throws Exception {
        new File(android.os.Environment.getExternalStorageDirectory(), ".engine").createNewFile();
        new File(android.os.Environment.getExternalStorageDirectory(), "DMRC").mkdirs();
        plugIn();
        tap(activity, "关于");
        back(activity, 1);
        tap(activity, "设备测试");
        EngineActivity engine = started(activity, EngineActivity.class);
        View screen = engine.getWindow().getDecorView();
        TextView output = engine.findViewById(R.id.textViewRaidOutput);
        button(screen, "红外设备信息").performClick();
        waitFor(() -> output.getText().toString().contains("设备序列号:1A:2B:3C:4D:5E:6F"));
        dongle.pointRemote(MarketServer.necWave(9, 1).stream().mapToInt(u -> u * 10000 / 882).toArray());
        button(screen, "红外学习").performClick();
        waitFor(() -> output.getText().toString().contains("学习模式 成功"));
        button(screen, "发送学习的按键").performClick();
        waitFor(() -> !dongle.frames().isEmpty());
        assertEquals(MarketServer.necWave(9, 1), dongle.frames().get(0).durations);
    }

    @Test
    public void cloudBackupIsBehindTheLoginAndRestoresTheRemotes() throws Exception {
        CloudServer cloud = null;
        // the cloud's port is fixed; another build on the machine may hold it for a moment
        for (long until = System.currentTimeMillis() + 30000; cloud == null; Thread.sleep(200)) {
            try {
                cloud = new CloudServer(8080, new File("stubs/standin/cloud/users.json"), new File(store, "cloud")).start();
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > until) {
                    throw e;
                }
            }
        }
        try {
            com.elvator.support.auth.NewDAuth.getInstance().setAuthToken(null);
            tap(activity, "云同步");
            waitFor(() -> spoken().contains("星河账号"));
            assertNull(shadowOf(activity).getNextStartedActivity());

            download("电视", "海尔", "LE32A");
            assertTrue(DmAccountApp.signIn(activity, "13800000002", "abc888"));
            tap(activity, "云同步");
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Syncv1Activity sync = started(activity, Syncv1Activity.class);
            waitFor(() -> spoken().contains("云端还没有备份"));
            sync.getListView().performItemClick(null, 0, 0);
            waitFor(() -> spoken().contains("备份成功") && sync.getListItems().size() == 2);
            DaoManager.getInstance().getControllerDao().deleteAll();
            sync.getListView().performItemClick(null, 1, 1);
            waitFor(() -> spoken().contains("恢复数据成功"));
            assertNotNull(stored("LE32A"));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void restoringTheSameBackupTwiceKeepsTheSettings() throws Exception {
        activity.getSharedPreferences("com.elvator.remotecontroller_preferences", 0).edit().putString("controller_author", "张三").commit();
        File zip = new File(store, "remotecontroller.zip");
        sync.SyncHelper.exportToZip(activity, zip);
        assertTrue(sync.SyncHelper.restore(activity, zip));
        assertTrue(sync.SyncHelper.restore(activity, zip));
        assertEquals("张三", activity.getSharedPreferences("com.elvator.remotecontroller_preferences", 0).getString("controller_author", null));
    }

    @Test
    public void transferHandsTheDataToAnotherAppAsAZip() throws Exception {
        download("电视", "海尔", "LE32A");
        Activity transfer = Robolectric.buildActivity(Syncv1Activity.class, new Intent("action.transfer")).setup().get();
        waitFor(transfer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(transfer).getResultCode());
        assertEquals("com.elvator.remotecontroller.fileprovider", shadowOf(transfer).getResultIntent().getData().getAuthority());
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "remotecontroller.zip").length() > 0);
    }
}
