package com.elvator.notepad;

import static com.elvator.notepad.NotepadUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elvator.support.auth.NewDAuth;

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

import standin.cloud.CloudServer;
import standin.cloud.DmAccountApp;

/**
 * Cloud backup of the notes: closed until the user has signed in with the account app, then a
 * backup is made and restored into the notes.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteSyncTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        NewDAuth.getInstance().setAuthToken(null);
        cloud = new CloudServer(8080, new File("stubs/standin/cloud/users.json"), folder.newFolder()).start();
    }

    @After
    public void stopCloud() {
        cloud.stop();
        NewDAuth.getInstance().setAuthToken(null);
    }

    @Test
    public void backsUpAndRestoresNotesOnlyAfterSignIn() {
        Notepad notepad = start();
        tap(notepad, "快速记事");
        type("密码本。邮箱密码");
        tap(notepad, "云同步");
        assertSpoke("请先在星河App中登录星河账号");
        assertEquals(null, shadowOf(notepad).getNextStartedActivity());

        assertTrue(DmAccountApp.signIn(RuntimeEnvironment.getApplication(), "13800000001", "123456"));
        tap(notepad, "云同步");
        waitFor(() -> shadowOf(notepad).peekNextStartedActivity() != null);
        Intent sync = shadowOf(notepad).getNextStartedActivity();
        Syncv1Activity activity = Robolectric.buildActivity(Syncv1Activity.class, sync).setup().get();
        waitFor(() -> spoke("云端还没有备份"));

        tap(activity, "立即备份");
        waitFor(() -> spoke("的流量,确定开始同步吗"));
        confirm();
        waitFor(() -> spoke("备份成功"));
        waitFor(() -> activity.getListItems().size() == 2);

        notepad.getContentResolver().delete(com.elvator.notepad.provider.DmNoteProvider.CONTENT_URI, null, null);
        tap(activity, String.valueOf(activity.getListItems().get(1).getCommonTitle()));
        waitFor(() -> spoke("恢复数据成功"));
        assertEquals("密码本。/快速记事/密码本。邮箱密码\n", notes(activity));
    }
}
