package com.elvator.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.elvator.editor.ContentDetailEditor;
import com.elvator.financial.syncv1.Syncv1Activity;
import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.support.auth.NewDAuth;

import org.junit.After;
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

/** Settings (设置) and the other rows of the me tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends FinanceTestBase {
    @Rule
    public TemporaryFolder store = new TemporaryFolder();
    private CloudServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
        NewDAuth.getInstance().setAuthToken(null);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) settle();
        assertTrue(done.getAsBoolean());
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

    @Test
    public void addsAndDeletesCategoriesAndItemsWithTheirOwnWarnings() throws Exception {
        settings();
        open("分类管理");
        open("支出分类");
        open("添加分类");
        type("宠物");
        assertTrue(spoke("添加成功"));
        open("宠物");
        open("添加项目");
        type("猫粮");
        select("猫粮");
        key(KeyEvent.KEYCODE_DEL);
        open("删除");
        assertTrue(spoke("删除项目将同时删除所有相关的账单，确定要删除吗？"));
        confirm();
        assertEquals("[添加项目]", titles().toString());
        key(KeyEvent.KEYCODE_BACK);
        select("宠物");
        key(KeyEvent.KEYCODE_DEL);
        open("删除");
        assertTrue(spoke("删除分类将同时删除所有子分类和所有相关的账单，确定要删除吗？"));
        confirm();
        assertEquals("[其他, 个人日常, 家庭开销, 添加分类]", titles().toString());
    }

    @Test
    public void putsANewObjectIntoANewObjectCategory() throws Exception {
        settings();
        open("对象管理");
        open("添加对象");
        type("张三");
        open("张三");
        open("设置对象分类");
        open("添加对象分类");
        type("客户");
        open("客户");
        assertTrue(spoke("设置成功"));
        assertEquals(null, row("张三"));
        open("客户");
        assertEquals("[张三, 添加对象]", titles().toString());
    }

    @Test
    public void togglesPreferencesFoldingAndSortOrder() throws Exception {
        settings();
        open("偏好记忆设置");
        assertEquals("记住上次使用的账户|开启", row("记住上次使用的账户"));
        open("记住上次使用的账户");
        assertEquals("已关闭", SpeechStandIn.lastSpoken());
        assertEquals("记住上次使用的账户|关闭", row("记住上次使用的账户"));
        key(KeyEvent.KEYCODE_BACK);
        open("账单折叠");
        assertEquals("账单折叠|开启", row("账单折叠"));
        open("列表排序方式");
        assertEquals("切换为顺序", SpeechStandIn.lastSpoken());
        assertEquals("列表排序方式|顺序", row("列表排序方式"));
    }

    @Test
    public void showsHelpTopicsAndTheAgreement() throws Exception {
        for (int i = 0; i < 3; i++) key(KeyEvent.KEYCODE_DPAD_RIGHT);
        open("帮助");
        assertEquals("[帮助提示, 账单, 结算, 统计, 我的]", titles().toString());
        open("账单");
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentDetailEditor.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getStringExtra("ContentDetail").startsWith("账单界面可以支一笔、收一笔"));
        key(KeyEvent.KEYCODE_BACK);
        open("用户协议");
        shown = shadowOf(activity).getNextStartedActivity();
        assertTrue(shown.getStringExtra("ContentDetail").startsWith("用户协议：\n1、记账本，"));
    }

    @Test
    public void backsUpAndRestoresThroughTheCloudBehindItsLogin() throws Exception {
        NewDAuth.getInstance().setAuthToken(null);
        server = new CloudServer(8080, new File("stubs/standin/cloud/users.json"), store.getRoot()).start();
        settings();
        open("云同步");
        waitFor(() -> spoke("请先在星河App中登录星河账号"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(DmAccountApp.signIn(RuntimeEnvironment.getApplication(), "13800000001", "123456"));
        open("云同步");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Syncv1Activity sync = Robolectric.buildActivity(Syncv1Activity.class, intent).setup().get();
        waitFor(() -> spoke("云端还没有备份"));
        sync.getListView().performItemClick(null, 0, 0);
        waitFor(() -> spoke("确定开始同步吗"));
        confirm();
        waitFor(() -> spoke("备份成功") && sync.getListItems().size() == 2);

        key(KeyEvent.KEYCODE_BACK);
        for (int i = 0; i < 3; i++) key(KeyEvent.KEYCODE_DPAD_LEFT);
        spendOnOther("30");
        assertEquals(-30f, account("现金").money, 0.001);

        sync.getListView().performItemClick(null, 1, 1);
        waitFor(() -> spoke("恢复数据成功"));
        assertEquals(0f, account("现金").money, 0.001);
    }
}
