package com.elvator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.elvator.phoneapp.SpeechStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {
    @Test
    public void picksABookFileWithTheEnterKey() throws Exception {
        SpeechStandIn.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File books = new File(Environment.getExternalStorageDirectory(), "书籍");
        books.mkdirs();
        File book = new File(books, "三国演义.txt");
        book.createNewFile();
        new File(books, "封面.jpg").createNewFile();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorer.class);
        intent.putExtra("TargetPath", books.getAbsolutePath());
        intent.putExtra("InvokeType", 2);
        FileExplorer activity = Robolectric.buildActivity(FileExplorer.class, intent).setup().get();
        assertEquals("目录文件列表界面,共1项,1本书目", SpeechStandIn.lastSpoken());

        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(SpeechStandIn.lastSpoken(), SpeechStandIn.lastSpoken().contains("三国演义.txt"));
        press(activity, KeyEvent.KEYCODE_ENTER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(book.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("FilePathName"));
    }

    private static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
