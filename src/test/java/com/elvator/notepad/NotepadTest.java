package com.elvator.notepad;

import static com.elvator.notepad.NotepadUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.ContentValues;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

import com.elvator.common.DeviceInfo2;
import com.elvator.common.Touch;
import com.elvator.editor.PromptListDialog;
import com.elvator.notepad.old.NoteEditor;
import com.elvator.notepad.provider.DmNoteProvider;
import com.elvator.notepad.pdf.PdfActivity;
import com.elvator.notepad.provider.ND;
import com.elvator.phoneapp.SpeechStandIn;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import remote.RemoteDownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The notepad's note jobs, driven from its main screen as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class NotepadTest {

    @Test
    public void addsARapidAndANormalNote() {
        Notepad notepad = start();
        assertSpoke("记事本主界面");

        tap(notepad, "快速记事");
        type("明天上午开会。带上资料");
        assertSpoke("保存笔记成功");

        tap(notepad, "新建笔记");
        type("周末去公园散步");
        type("出游计划");
        PromptListDialog groups = (PromptListDialog) ShadowDialog.getLatestDialog();
        tap(groups, "创建新的分类");
        type("生活");

        assertEquals("明天上午开会。/快速记事/明天上午开会。带上资料\n出游计划/生活/周末去公园散步\n", notes(notepad));
    }

    @Test
    public void viewsEditsAndSoftDeletesANote() {
        Notepad notepad = start();
        tap(notepad, "快速记事");
        type("买菜。鸡蛋和牛奶");

        tap(notepad, "查看笔记");
        assertSpoke("笔记分组列表界面");
        tap(notepad, "快速记事");
        tap(notepad, "买菜。");
        assertSpoke("笔记操作界面");

        tap(notepad, "修改");
        type("买菜。鸡蛋");
        type("购物");
        tap((PromptListDialog) ShadowDialog.getLatestDialog(), "快速记事");
        assertSpoke("更新笔记成功");
        assertEquals("购物/快速记事/买菜。鸡蛋\n", notes(notepad));

        tap(notepad, "删除");
        confirm();
        assertSpoke("删除笔记成功");
        assertEquals("", notes(notepad));
        assertEquals(1, count(notepad, "del=1"));
    }

    @Test
    public void copiesExportsAndPinsANoteUpToTen() throws Exception {
        Notepad notepad = start();
        tap(notepad, "快速记事");
        type("电话:12345。找王师傅");
        tap(notepad, "查看笔记");
        tap(notepad, "全部笔记");
        tap(notepad, "电话:12345。");

        tap(notepad, "复制");
        ClipboardManager clipboard = (ClipboardManager) notepad.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("电话:12345。找王师傅", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tap(notepad, "导出为文本文件");
        tap(notepad, "导出到默认目录");
        assertSpoke("保存成功");
        File txt = new File(DeviceInfo2.getStorageRoot(notepad), "示例笔记/电话12345。.txt");
        assertEquals("电话:12345。找王师傅", new String(Files.readAllBytes(txt.toPath()), "UTF-8"));
        notepad.onBackPressed();

        tap(notepad, "添加常用笔记");
        assertSpoke("添加成功");
        assertEquals(1, count(notepad, "common=1"));
        tap(notepad, "移除常用笔记");
        assertEquals(0, count(notepad, "common=1"));

        for (int i = 0; i < 10; i++) {
            ContentValues v = new ContentValues();
            v.put("title", "常用" + i);
            v.put("content", "内容" + i);
            v.put("category", "未分组");
            v.put("del", 0);
            v.put("common", 1);
            notepad.getContentResolver().insert(DmNoteProvider.CONTENT_URI, v);
        }
        tap(notepad, "添加常用笔记");
        assertSpoke("常用笔记条数已达到10条上限");
        assertEquals(10, count(notepad, "common=1"));
    }

    @Test
    public void movesANoteDownAndToAnotherGroup() {
        Notepad notepad = start();
        tap(notepad, "快速记事");
        type("甲。一");
        tap(notepad, "快速记事");
        type("乙。二");
        tap(notepad, "新建笔记");
        type("周末去公园");
        type("出游");
        tap((PromptListDialog) ShadowDialog.getLatestDialog(), "创建新的分类");
        type("生活");

        tap(notepad, "查看笔记");
        tap(notepad, "快速记事");
        String first = String.valueOf(notepad.getListItems().get(0).getCommonTitle());
        tap(notepad, first);
        tap(notepad, "移动");
        assertSpoke("第1篇，共2篇");
        tap(notepad, "下移");
        assertSpoke("已下移");
        assertEquals(first, String.valueOf(ND.getNoteListSummury(notepad.getContentResolver()).get(2).getTitle()));

        tap(notepad, "移动到其他分组");
        tap(notepad, "生活");
        assertSpoke("已移动到生活分组");
        assertEquals(2, count(notepad, "category='生活'"));
    }

    @Test
    public void searchesRenamesAndDeletesGroups() {
        Notepad notepad = start();
        tap(notepad, "快速记事");
        type("甲。一");
        tap(notepad, "新建笔记");
        type("周末去公园，看花");
        type("出游");
        tap((PromptListDialog) ShadowDialog.getLatestDialog(), "创建新的分类");
        type("生活");

        tap(notepad, "查看笔记");
        tap(notepad, "搜索");
        type("公园");
        tap(notepad, "按内容搜索");
        assertEquals("周末去公园，|", titles(notepad.getListItems()));
        notepad.onBackPressed();

        swipeRightOn(notepad, "生活");
        tap(notepad, "修改");
        type("休闲");
        assertSpoke("修改成功");
        assertEquals(1, count(notepad, "category='休闲'"));

        swipeRightOn(notepad, "休闲");
        tap(notepad, "删除");
        confirm();
        assertSpoke("分组删除成功");
        assertEquals(2, count(notepad, "category IN ('快速记事','未分组')"));
    }

    @Test
    public void multiSelectExportsMovesAndDeletesNotes() {
        Notepad notepad = start();
        for (String text : new String[] { "甲。一", "乙。二", "丙。三" }) {
            tap(notepad, "快速记事");
            type(text);
        }
        tap(notepad, "查看笔记");
        tap(notepad, "全部笔记");
        hold(notepad);
        assertSpoke("切换到多选模式");
        tap(notepad, "甲。");
        tap(notepad, "乙。");
        Touch.swipeRight(notepad);
        assertSpoke("笔记操作界面");

        tap(notepad, "导出到默认目录");
        assertSpoke("保存成功");
        File dir = new File(DeviceInfo2.getStorageRoot(notepad), "示例笔记");
        assertTrue(new File(dir, "甲。.txt").exists() && new File(dir, "乙。.txt").exists());
        assertFalse(new File(dir, "丙。.txt").exists());

        tap(notepad, "移动到分组");
        tap(notepad, "创建新的分类");
        type("工作");
        assertSpoke("移动成功");
        assertEquals(2, count(notepad, "category='工作'"));

        assertSpoke("笔记列表界面");
        hold(notepad);
        tap(notepad, "丙。");
        Touch.swipeRight(notepad);
        tap(notepad, "删除");
        confirm();
        assertSpoke("已删除");
        assertEquals("甲。/工作/甲。一\n乙。/工作/乙。二\n", notes(notepad));
    }

    @Test
    public void exportFailsWhenNeitherTheFileNorTheFileServiceCanBeWritten() {
        Notepad notepad = start();
        tap(notepad, "快速记事");
        type("甲。一");
        assertTrue(new File(DeviceInfo2.getStorageRoot(notepad), "示例笔记/甲。.txt").mkdirs());
        Notepad.SOSevice = new RemoteDownloadService.Stub() {
            public int open(String path, boolean append) { return -1; }
            public int write(int fd, byte[] data, int offset, int length) { return 0; }
            public void close(int fd) { }
            public boolean delete(String path) { return false; }
            public boolean mkdirs(String path) { return false; }
            public boolean rename(String path, String newName) { return false; }
        };
        try {
            tap(notepad, "查看笔记");
            tap(notepad, "全部笔记");
            hold(notepad);
            tap(notepad, "甲。");
            Touch.swipeRight(notepad);
            tap(notepad, "导出到默认目录");
            confirm();
            assertSpoke("保存失败");
            assertFalse(spoke("保存成功"));
        } finally {
            Notepad.SOSevice = null;
        }
    }

    private static void pick(Notepad notepad, String extra, String value) {
        tap(notepad, "导入笔记");
        Intent explorer = shadowOf(notepad).getNextStartedActivityForResult().intent;
        assertEquals("com.elvator.common.FileExplorer", explorer.getComponent().getClassName());
        shadowOf(notepad).receiveResult(explorer, Activity.RESULT_OK, new Intent().putExtra(extra, value));
        idle();
    }

    @Test
    public void importsTxtAndDocxFilesAsNotesAndOpensAPdf() throws Exception {
        Notepad notepad = start();
        File root = DeviceInfo2.getStorageRoot(notepad);
        File txt = new File(root, "购物清单.txt");
        Files.write(txt.toPath(), "牛奶\n面包".getBytes("UTF-8"));
        File docx = new File(root, "会议.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
            doc.createParagraph().createRun().setText("周一九点开会");
            doc.write(out);
        }

        pick(notepad, "FilePathName", txt.getAbsolutePath());
        assertSpoke("保存笔记成功");
        pick(notepad, "FilePathNames", "[\"" + docx.getAbsolutePath() + "\"]");
        waitFor(() -> count(notepad, "title='会议'") == 1);
        assertEquals("购物清单/文件导入/牛奶\n面包\n会议/文件导入/周一九点开会\n\n", notes(notepad));

        File memo = new File(root, "备忘"), list = new File(root, "清单");
        Files.write(memo.toPath(), "带伞".getBytes("UTF-8"));
        Files.write(list.toPath(), "鸡蛋".getBytes("UTF-8"));
        pick(notepad, "FilePathName", memo.getAbsolutePath());
        pick(notepad, "FilePathNames", "[\"" + list.getAbsolutePath() + "\"]");
        waitFor(() -> count(notepad, "title IN ('备忘','清单')") == 2);

        pick(notepad, "FilePathName", new File(root, "报告.pdf").getAbsolutePath());
        assertEquals(PdfActivity.class.getName(), shadowOf(notepad).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void importingAnUpperCaseDocKeepsTheTextFileBesideIt() throws Exception {
        Notepad notepad = start();
        File root = DeviceInfo2.getStorageRoot(notepad);
        File txt = new File(root, "会议.txt");
        Files.write(txt.toPath(), "周一九点开会".getBytes("UTF-8"));
        File doc = new File(root, "会议.DOC");
        Files.write(doc.toPath(), new byte[0]);

        pick(notepad, "FilePathName", doc.getAbsolutePath());
        assertEquals("周一九点开会", new String(Files.readAllBytes(txt.toPath()), "UTF-8"));
    }

    @Test
    public void oldEditorReturnsAnEditedNoteBody() {
        SpeechStandIn.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteEditor.class)
                .putExtra("note_edit_type", NoteEditor.NOTE_EDIT_EDITOR).putExtra("note_body", "旧内容");
        NoteEditor editor = Robolectric.buildActivity(NoteEditor.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.note)).setText("新内容");
        editor.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(editor.isFinishing());
        assertEquals("新内容", shadowOf(editor).getResultIntent().getStringExtra("note_body"));
    }
}
