package com.elvator.notepad;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elvator.notepad.provider.DmNoteProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Another app hands voice notes to content://dmnote1/voicenote: the day's note collects them.
 */
@RunWith(RobolectricTestRunner.class)
public class DmNoteProviderTest {

    @Test
    public void voiceNotesOfADayGoIntoOneDatedNote() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Uri voice = Uri.parse("content://dmnote1/voicenote");
        ContentValues v = new ContentValues();
        v.put("content", "买牛奶");
        cr.insert(voice, v);
        v.put("content", "交电费");
        cr.insert(voice, v);

        Cursor c = cr.query(DmNoteProvider.CONTENT_URI, new String[] { "title", "category", "content" }, "del=0", null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()), c.getString(0));
        assertEquals("语音记事", c.getString(1));
        assertEquals("买牛奶\n交电费", c.getString(2));
        c.close();
    }
}
