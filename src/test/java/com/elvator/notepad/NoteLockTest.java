package com.elvator.notepad;

import static com.elvator.notepad.NotepadUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.support.Md5;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.cloud.CloudServer;
import standin.cloud.DmAccountApp;

/**
 * The note lock: set after the cloud account's password is checked at the cloud, asked before the
 * notes open, changed and removed.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteLockTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudServer(8080, new File("stubs/standin/cloud/users.json"), folder.newFolder()).start();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    private static void digits(String code) {
        for (char c : code.toCharArray()) {
            key(ShadowDialog.getLatestDialog(), KeyEvent.KEYCODE_0 + (c - '0'));
        }
    }

    private static boolean locked(Notepad notepad) {
        return notepad.getSharedPreferences(PreferenceManager.PREFERENCES_NAME, 0).contains("password");
    }

    @Test
    public void setsVerifiesChangesAndRemovesThePassword() {
        Notepad notepad = start();
        tap(notepad, "快速记事");
        type("银行卡。尾号八八");
        assertTrue(DmAccountApp.signIn(RuntimeEnvironment.getApplication(), "13800000001", "123456"));

        tap(notepad, "笔记锁");
        confirm();
        type("654321");
        waitFor(() -> spoke("星光账号密码错误"));
        type("123456");
        waitFor(() -> spoke("请设置四位数密码"));
        digits("1234");
        assertSpoke("请确认密码");
        digits("1234");
        assertSpoke("密码设置成功");
        assertTrue(locked(notepad));

        tap(notepad, "查看笔记");
        assertSpoke("请输入密码");
        digits("0000");
        assertSpoke("密码错误");
        digits("1234");
        assertSpoke("密码正确");
        assertSpoke("笔记分组列表界面");
        notepad.onBackPressed();

        tap(notepad, "笔记锁");
        tap(notepad, "修改密码");
        digits("1234");
        digits("5678");
        digits("5678");
        assertSpoke("密码修改成功");

        tap(notepad, "删除密码");
        digits("1234");
        assertSpoke("密码错误，请重新输入");
        digits("5678");
        assertSpoke("删除成功");
        assertFalse(locked(notepad));
        assertEquals(1, notepad.mCurrentLevel);
    }

    @Test
    public void keepsTheDigitsSilentWhenSpeakingThePasswordIsOff() {
        RuntimeEnvironment.getApplication().getSharedPreferences(PreferenceManager.PREFERENCES_NAME, 0).edit()
                .putString("password", Md5.md5("1234")).putBoolean("speak_pwd_enable", false).commit();
        Notepad.secured = false;
        Notepad notepad = start();
        tap(notepad, "快速记事");
        type("银行卡");
        tap(notepad, "查看笔记");
        assertSpoke("请输入密码");
        digits("12");
        View strip = ShadowDialog.getLatestDialog().findViewById(R.id.myview);
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(spoke("您已输入"));
        key(ShadowDialog.getLatestDialog(), KeyEvent.KEYCODE_DEL);
        assertFalse(spoke("删除2"));
    }
}
