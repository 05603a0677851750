package com.elvator.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.elvator.common.BaseItem2;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.phoneapp.SpeechStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The book app as a new user meets it from BookList: books chosen from storage and read, bookmarks,
 * the local shelf, the reading settings, the cloud backup gate, and the live stations.
 */
@RunWith(RobolectricTestRunner.class)
public class BookListTest {
    static final String CHAPTER = "第一回 宴桃园豪杰三结义\n话说天下大势，分久必合，合久必分。\n";
    File storage;
    BookList list;

    @Before
    public void setUp() {
        SpeechStandIn.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        storage = Environment.getExternalStorageDirectory();
        BookContentRead.mTotalPage = -1;
        list = Robolectric.buildActivity(BookList.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        for (Activity a : new java.util.ArrayList<>(screens.keySet())) {
            leave(a);
        }
        BookPreferences.closeDatabase();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + SpeechStandIn.spoken(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static boolean spoke(String text) {
        return String.join("|", SpeechStandIn.spoken()).contains(text);
    }

    static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    static String titles(ListTouchFormActivity a) {
        StringBuilder sb = new StringBuilder();
        for (BaseItem2 item : a.mItemList) sb.append(item.getCommonTitle()).append('|');
        return sb.toString();
    }

    /** A tap on the list item whose title starts with the text. */
    static void open(ListTouchFormActivity a, String title) {
        int found = -1;
        for (int i = a.mItemList.size() - 1; i >= 0; i--) {
            String t = String.valueOf(a.mItemList.get(i).getCommonTitle());
            if (t.equals(title) || (t.startsWith(title) && (found < 0 || !String.valueOf(a.mItemList.get(found).getCommonTitle()).equals(title)))) {
                found = i;
            }
        }
        if (found < 0) throw new AssertionError(title + " not in " + titles(a));
        a.mListView.performItemClick(null, found, found);
        idle();
    }

    static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> screens = new java.util.HashMap<>();

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The user backs out of the screen. */
    static void leave(Activity a) {
        a.finish();
        screens.remove(a).pause().stop().destroy();
        idle();
    }

    static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /** Types into the input dialog and finishes it. */
    static void input(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.elvator.support.R.id.name)).setText(text);
        dialog.findViewById(com.elvator.support.R.id.finish).performClick();
        idle();
    }

    /** The centre key on the confirmation dialog. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle();
    }

    /** The user answers yes on the confirmation screen the list started. */
    static void yes(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null);
        idle();
    }

    /** A tap on an entry of the reader's menu. */
    static void menu(BookContentRead reader, String title) {
        key(reader, KeyEvent.KEYCODE_MENU);
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (String.valueOf(((BaseItem2) lv.getAdapter().getItem(i)).getCommonTitle()).startsWith(title)) {
                lv.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(title + " not in the reading menu");
    }

    /** 选择书目, then the storage card, the folder and the book. */
    BookContentRead choose(String folder, String name) {
        open(list, "选择书目");
        FileExplorer explorer = next(list, FileExplorer.class);
        open(explorer, "存储卡1");
        open(explorer, folder);
        open(explorer, name);
        waitFor(() -> shadowOf(explorer).peekNextStartedActivity() != null);
        return next(explorer, BookContentRead.class);
    }

    static String row(String sql, String... args) {
        try (Cursor c = BookPreferences.getWritableDb(RuntimeEnvironment.getApplication()).rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void readsAGb2312BookChosenFromStorageAndKeepsItsPage() throws Exception {
        write(new File(storage, "books/三国.txt"), CHAPTER.repeat(400).getBytes("GB2312"));
        BookContentRead reader = choose("books", "三国");
        waitFor(() -> BookContentRead.mTotalPage > 2);
        assertEquals("gb2312", row("select encode from table_books where bookname=?", "三国.txt"));

        // sentence by sentence; the reading that follows stays closed, as the speech service's signature is not the companion app's
        SpeechStandIn.clear();
        key(reader, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(reader.currentSelection().getSelectedText().startsWith("话说天下大势，分久必合，合久必分。"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(SpeechStandIn.spoken().isEmpty());
        assertFalse(TtsManager.getInstance().isReading());
        key(reader, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(reader.currentSelection().getSelectedText().startsWith("第一回 宴桃园豪杰三结义"));
        key(reader, KeyEvent.KEYCODE_2);
        input("2");
        // the jump seeks on a thread of its own: its page is read once it is saved
        waitFor(() -> "2".equals(row("select currentpagenumber from table_books where bookname=?", "三国.txt")));
        int page2 = reader.currentSelection().getStartOffset();
        assertTrue(page2 > 0);
        // the percent jump is closed in the evaluation version the speech service reports
        menu(reader, "位置跳转");
        assertTrue(spoke("公益版用户暂不支持"));
        leave(reader);
        assertEquals("2", row("select currentpagenumber from table_books where bookname=?", "三国.txt"));

        // the next start of the app opens the book again at its page
        SpeechStandIn.clear();
        BookList again = Robolectric.buildActivity(BookList.class).setup().get();
        idle();
        BookContentRead reopened = next(again, BookContentRead.class);
        assertTrue(spoke("三国 阅读界面"));
        assertEquals(page2, reopened.currentSelection().getStartOffset());
    }

    /** 导入图书 from the shelf: the folder, the book, the way it is imported. */
    void importBook(String folder, String name, String how, String set) {
        SpeechStandIn.clear();
        open(list, "导入图书");
        Intent started = shadowOf(list).peekNextStartedActivity();
        FileExplorer explorer = next(list, FileExplorer.class);
        open(explorer, "存储卡1");
        open(explorer, folder);
        open(explorer, name);
        open(explorer, how);
        if (set != null) open(explorer, set);
        waitFor(() -> spoke("导入成功") && explorer.isFinishing());
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void keepsBookSetsOnTheLocalShelf() throws Exception {
        File one = write(new File(storage, "水浒/一.txt"), CHAPTER.getBytes("UTF-8"));
        File two = write(new File(storage, "水浒/二.txt"), CHAPTER.getBytes("UTF-8"));
        File west = write(new File(storage, "西游/西游.txt"), CHAPTER.getBytes("UTF-8"));
        open(list, "本地书架");
        importBook("水浒", "一", "导入到新书集", null);
        importBook("水浒", "二", "导入到已有书集", "一");
        importBook("西游", "西游", "导入到新书集", null);
        assertEquals("搜索|导入图书|西游|一|", titles(list));

        open(list, "搜索");
        input("西");
        assertEquals("西游|", titles(list));
        list.onBackPressed();
        idle();

        open(list, "一");
        open(list, "打开书集");
        assertEquals("一.txt|二.txt|", titles(list));
        open(list, "二.txt");
        open(list, "上移");
        assertEquals("二.txt|一.txt|", titles(list));
        open(list, "二.txt");
        open(list, "编码选择");
        open(list, "BIG5");
        assertEquals("big5", row("select encode from table_books where bookpath=?", two.getPath()));
        leave(next(list, BookContentRead.class));
        for (int i = 0; i < 4; i++) {
            list.onBackPressed();
            idle();
        }
        assertEquals("搜索|导入图书|西游|一|", titles(list));

        // deleting a set takes only that set off the shelf and leaves its file
        open(list, "西游");
        open(list, "删除");
        yes(list);
        assertEquals("搜索|导入图书|一|", titles(list));
        assertNull(row("select _id from table_bookset where setname=?", "西游"));
        assertEquals("2", row("select count(*) from table_books"));
        assertTrue(west.exists());

        open(list, "一");
        open(list, "删除含文件");
        yes(list);
        assertEquals("搜索|导入图书|", titles(list));
        assertEquals("0", row("select count(*) from table_books"));
        assertFalse(one.exists());
        assertFalse(two.exists());
    }

    @Test
    public void marksAPlaceAndFindsItInTheLocalBookmarks() throws Exception {
        write(new File(storage, "books/红楼.txt"), CHAPTER.repeat(300).getBytes("UTF-8"));
        BookContentRead reader = choose("books", "红楼");
        waitFor(() -> BookContentRead.mTotalPage > 3);
        key(reader, KeyEvent.KEYCODE_3);
        input("3");
        waitFor(() -> "3".equals(row("select currentpagenumber from table_books where bookname=?", "红楼.txt")));
        int page3 = reader.currentSelection().getStartOffset();
        menu(reader, "添加书签");
        confirm();
        assertTrue(spoke("添加成功"));
        // notes and marks are closed in the evaluation version
        menu(reader, "笔记");
        assertTrue(spoke("公益版用户暂不支持"));
        leave(reader);

        open(list, "本地书签");
        assertEquals("红楼.txt|", titles(list));
        open(list, "红楼");
        open(list, "打开书签");
        BookContentRead again = next(list, BookContentRead.class);
        assertEquals(page3, again.currentSelection().getStartOffset());
        leave(again);

        open(list, "删除");
        yes(list);
        assertEquals("0", row("select count(*) from table_bookmarks"));
        assertTrue(titles(list).startsWith("选择书目|"));
    }

    @Test
    public void keepsTheReadingSettings() throws Exception {
        open(list, "读书设置");
        assertEquals("语音设置|背景音乐|定时睡眠|自动阅读下一本|字号|背景|记忆上次阅读|", titles(list));
        open(list, "字号");
        open(list, "大号字体");
        open(list, "背景");
        open(list, "咖啡时光");
        open(list, "定时睡眠");
        open(list, "30分钟");
        open(list, "自动阅读下一本");
        open(list, "记忆上次阅读");
        AppSettings settings = AppSettings.getInstance();
        assertEquals(96, settings.getFontSize());
        assertEquals(6, settings.getBackgroundMode());
        assertEquals(5, settings.getAutoSleepValue());
        assertFalse(settings.isAutoReadNext());
        assertFalse(settings.isRememberLastReading());

        open(list, "背景音乐");
        open(list, "播放背景音乐");
        open(list, "选择背景音乐");
        // the bundled music
        list.mListView.performItemClick(null, 0, 0);
        idle();
        assertTrue(settings.isBookPlayBgMusic());
        assertEquals(String.valueOf(R.raw.bgmusic), settings.getBgMusicPosition().getPathName());
        // music picked from the card stays on the list
        open(list, "选择背景音乐");
        open(list, "从SD卡中选取背景音乐");
        shadowOf(list).receiveResult(new Intent(list, FileExplorer.class), Activity.RESULT_OK,
                new Intent().putExtra("FilePathName", new File(storage, "music/雨声.mp3").getPath()));
        open(list, "选择背景音乐");
        assertTrue(titles(list), titles(list).contains("雨声.mp3"));
        list.onBackPressed();
        idle();

        list.onBackPressed();
        idle();
        // the voice engines are for paying users only
        SpeechStandIn.clear();
        open(list, "语音设置");
        assertTrue(spoke("此功能仅对正式版用户开放"));

        // a book opened brings up the background music service
        write(new File(storage, "books/西厢.txt"), CHAPTER.getBytes("UTF-8"));
        list.onBackPressed();
        idle();
        leave(choose("books", "西厢"));
        Intent music = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (music != null && (music.getComponent() == null || !MusicPlayService.class.getName().equals(music.getComponent().getClassName()))) {
            music = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertTrue(music != null);
    }

    @Test
    public void backsTheShelfUpToTheCloudOnceSignedIn() throws Exception {
        org.junit.rules.TemporaryFolder store = new org.junit.rules.TemporaryFolder();
        store.create();
        standin.cloud.CloudServer server = new standin.cloud.CloudServer(8080, new File("stubs/standin/cloud/users.json"), store.getRoot()).start();
        try {
            com.elvator.support.auth.NewDAuth.getInstance().setAuthToken(null);
            // the voice engine the app stores on its first run, which a backup must hold to be restored
            AppSettings.getInstance().putInt(ReadingSession.prefs.PRE_INVOICE_ORDINAL, 0);
            write(new File(storage, "books/水浒.txt"), CHAPTER.getBytes("UTF-8"));
            choose("books", "水浒").finish();
            idle();
            open(list, "云同步");
            waitFor(() -> spoke("请先在星河App中登录星河账号"));
            assertNull(shadowOf(list).peekNextStartedActivity());

            assertTrue(standin.cloud.DmAccountApp.signIn(list, "13800000002", "abc888"));
            open(list, "云同步");
            waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
            com.elvator.book.syncv1.Syncv1Activity sync = next(list, com.elvator.book.syncv1.Syncv1Activity.class);
            waitFor(() -> spoke("云端还没有备份"));
            sync.getListView().performItemClick(null, 0, 0);
            waitFor(() -> spoke("确定开始同步吗"));
            confirm();
            waitFor(() -> spoke("备份成功") && sync.getListItems().size() == 2);
            // the shelf lost, then the backup restored
            BookPreferences.getWritableDb(list).delete("table_bookset", null, null);
            sync.getListView().performItemClick(null, 1, 1);
            waitFor(() -> spoke("恢复数据成功"));
            assertEquals("水浒", row("select setname from table_bookset"));
        } finally {
            server.stop();
        }
    }

    static void zip(File file, String[][] entries) throws IOException {
        file.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(file))) {
            for (String[] e : entries) {
                out.putNextEntry(new java.util.zip.ZipEntry(e[0]));
                out.write(e[1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
    }

    /** A PalmDB book with one uncompressed text record, as MOBI files are laid out. */
    static void mobi(File file, String html) throws IOException {
        byte[] text = html.getBytes("UTF-8");
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(78 + 2 * 8 + 2 + 32 + text.length);
        b.put(new byte[60]).put("BOOKMOBI".getBytes("US-ASCII")).put(new byte[8]).putShort((short) 2);
        int record0 = 78 + 16 + 2;
        b.putInt(record0).putInt(0).putInt(record0 + 32).putInt(1).putShort((short) 0);
        // PalmDOC header: no compression, text length, one text record; the MOBI header's encoding 65001 (UTF-8)
        b.putShort((short) 1).putShort((short) 0).putInt(text.length).putShort((short) 1).putShort((short) 4096)
                .putInt(0).put(new byte[12]).putInt(65001);
        b.put(text);
        write(file, b.array());
    }

    @Test
    public void opensBooksOfTheOtherFormats() throws Exception {
        File dir = new File(storage, "formats");
        try (org.apache.pdfbox.pdmodel.PDDocument pdf = new org.apache.pdfbox.pdmodel.PDDocument()) {
            org.apache.pdfbox.pdmodel.PDPage page = new org.apache.pdfbox.pdmodel.PDPage();
            pdf.addPage(page);
            try (org.apache.pdfbox.pdmodel.PDPageContentStream text = new org.apache.pdfbox.pdmodel.PDPageContentStream(pdf, page)) {
                text.beginText();
                text.setFont(org.apache.pdfbox.pdmodel.font.PDType1Font.HELVETICA, 12);
                text.newLineAtOffset(50, 700);
                text.showText("Chapter one of the pdf book");
                text.endText();
            }
            dir.mkdirs();
            pdf.save(new File(dir, "pdfbook.pdf"));
        }
        try (org.apache.poi.xwpf.usermodel.XWPFDocument docx = new org.apache.poi.xwpf.usermodel.XWPFDocument();
             FileOutputStream out = new FileOutputStream(new File(dir, "docxbook.docx"))) {
            docx.createParagraph().createRun().setText("第一回 文档里的书");
            docx.write(out);
        }
        zip(new File(dir, "epubbook.epub"), new String[][] {
                { "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>" },
                { "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>" },
                { "OEBPS/c1.xhtml", "<html><body><p>第一回 电子书里的书</p></body></html>" } });
        mobi(new File(dir, "mobibook.mobi"), "<html><body><p>第一回 MOBI里的书</p></body></html>");
        zip(new File(dir, "zipbook.zip"), new String[][] { { "压缩的书.txt", CHAPTER } });

        String[][] books = { { "pdfbook", "pdfbook.txt", "Chapter one of the pdf book" }, { "docxbook", "docxbook.txt", "文档里的书" },
                { "epubbook", "epubbook.txt", "电子书里的书" }, { "mobibook", "mobibook.txt", "MOBI里的书" }, { "zipbook", "压缩的书.txt", "宴桃园豪杰三结义" } };
        for (String[] book : books) {
            SpeechStandIn.clear();
            BookContentRead reader = choose("formats", book[0]);
            File txt = new File(dir, book[1]);
            waitFor(() -> spoke("阅读界面"));
            assertTrue(book[0], new String(java.nio.file.Files.readAllBytes(txt.toPath()), "UTF-8").contains(book[2]));
            leave(reader);
        }
    }

    @Test
    public void turnsThePagesOfAUtf16BookForwardAndBack() throws Exception {
        File book = write(new File(storage, "books/红楼.txt"), ("\uFEFF" + (CHAPTER + "话说天下大势，分久必合，合久必分。".repeat(40) + "\n").repeat(20)).getBytes("UTF-16LE"));
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(book, "r")) {
            PageLayout layout = new PageLayout(list, 800, 480,
                    file.getChannel().map(java.nio.channels.FileChannel.MapMode.READ_ONLY, 0, book.length()), book.length());
            layout.setCharset("utf-16");
            layout.setOffset(0);
            layout.fillPageLines();
            String page1 = layout.getPageText();
            // page 2 starts right after the mark and page 1's characters, two bytes each
            layout.refresh();
            int page2 = layout.getPageStart();
            assertEquals(2 + 2 * page1.length(), page2);
            String page2Text = layout.getPageText();
            layout.refresh();
            layout.prevPage();
            assertEquals(page2, layout.getPageStart());
            assertEquals(page2Text, layout.getPageText());
            layout.prevPage();
            assertEquals(page1, layout.getPageText());
        }
    }

    @Test
    public void followingTheSystemVoiceAgainClearsTheBooksOwnVoices() throws Exception {
        write(new File(storage, "books/聊斋.txt"), CHAPTER.getBytes("UTF-8"));
        BookContentRead reader = choose("books", "聊斋");
        // a book once given its own voices for the quoted speakers
        BookPreferences.getWritableDb(reader).execSQL("update table_books set voice_sub0_enable=1, voice_sub1_enable=1");
        menu(reader, "语音个性化配置");
        VoiceSettingsActivity voices = next(reader, VoiceSettingsActivity.class);
        open(voices, "跟随系统配置");
        assertTrue(spoke("设置成功"));
        assertEquals("0", row("select voice_sub0_enable from table_books"));
        assertEquals("0", row("select voice_sub1_enable from table_books"));
    }

    static Intent startedMusic() {
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (started.getComponent() != null && com.elvator.music.MusicPlayService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void playsAProgrammeOfALiveStation() throws Exception {
        standin.music.MusicServer server = new standin.music.MusicServer(8080, new File("stubs/standin/music/music.json")).start();
        try {
            org.robolectric.android.controller.ActivityController<com.elvator.book.dmlive.DMLiveMainActivity> controller =
                    Robolectric.buildActivity(com.elvator.book.dmlive.DMLiveMainActivity.class).setup();
            com.elvator.book.dmlive.DMLiveMainActivity live = controller.get();
            screens.put(live, controller);
            waitFor(() -> titles(live).contains("交通广播"));
            assertEquals("交通广播|喜马拉雅|", titles(live));
            open(live, "交通广播");
            waitFor(() -> titles(live).contains("早间节目"));
            open(live, "早间节目");
            waitFor(() -> titles(live).contains("月光小夜曲"));
            open(live, "春天的故事");
            // the address fetched, the programme and its list go to the music player
            waitFor(() -> startedMusic() != null);
            assertEquals(1, com.elvator.music.MusicSessionManager.getInstance().getPlaylistPosition());
            assertEquals("早间节目", com.elvator.music.MusicSessionManager.getInstance().getPlaylist().getAlbum());
            // a station that has no parts says so, and asks no more
            android.content.Intent station = new android.content.Intent(live, com.elvator.book.dmlive.DMLiveMainActivity.class)
                    .putExtra("station", "{\"id\":9,\"title\":\"空电台\"}");
            com.elvator.book.dmlive.DMLiveMainActivity empty = Robolectric.buildActivity(com.elvator.book.dmlive.DMLiveMainActivity.class, station).setup().get();
            waitFor(() -> spoke("没有相关内容"));
            assertEquals("", titles(empty));
        } finally {
            server.stop();
        }
    }
}
