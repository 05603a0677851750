package com.elvator.notepad;

import static com.elvator.notepad.NotepadUser.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Notes going out and coming in: the share list hands a note to an ACTION_SEND target (here the
 * notepad's own NotepadShare, which makes a new note of it), and NoteSaveActivity saves a note for
 * another screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteShareTest {

    @Test
    public void sharesANoteThroughTheSendTargetsAndTakesSharedTextAsANote() {
        Notepad notepad = start();
        tap(notepad, "快速记事");
        type("会议纪要。下周交方案");
        tap(notepad, "查看笔记");
        tap(notepad, "全部笔记");
        tap(notepad, "会议纪要。");

        tap(notepad, "分享");
        assertSpoke("请选择分享渠道");
        tap(notepad, notepad.getListItems().get(0).getCommonTitle().toString());
        Intent send = shadowOf(notepad).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(NotepadShare.class.getName(), send.getComponent().getClassName());
        assertEquals("会议纪要。下周交方案", send.getStringExtra(Intent.EXTRA_TEXT));

        NotepadShare share = Robolectric.buildActivity(NotepadShare.class, send).setup().get();
        idle();
        assertSpoke("会议纪要。编辑界面");
        tap(share, "保存");
        assertSpoke("保存笔记成功");
        assertEquals("会议纪要。/快速记事/会议纪要。下周交方案\n会议纪要。/来自分享/会议纪要。下周交方案\n", notes(notepad));
    }

    @Test
    public void noteSaveActivityInsertsThenUpdatesAndAnswersTheId() {
        ContentValues note = new ContentValues();
        note.put("title", "草稿");
        note.put("content", "第一版");
        note.put("category", "未分组");
        note.put("del", 0);
        ActivityController<NoteSaveActivity> first = Robolectric.buildActivity(NoteSaveActivity.class,
                new Intent().putExtra("note", note)).setup();
        assertEquals(Activity.RESULT_OK, shadowOf(first.get()).getResultCode());
        int id = shadowOf(first.get()).getResultIntent().getIntExtra("noteId", -1);

        note.put("content", "第二版");
        NoteSaveActivity second = Robolectric.buildActivity(NoteSaveActivity.class,
                new Intent().putExtra("note", note).putExtra("id", id)).setup().get();
        assertEquals(id, shadowOf(second).getResultIntent().getIntExtra("noteId", -1));
        assertEquals("草稿/未分组/第二版\n", notes(second));
    }
}
