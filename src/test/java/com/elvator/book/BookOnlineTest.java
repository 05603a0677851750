package com.elvator.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.elvator.book.BookListTest.confirm;
import static com.elvator.book.BookListTest.idle;
import static com.elvator.book.BookListTest.input;
import static com.elvator.book.BookListTest.menu;
import static com.elvator.book.BookListTest.open;
import static com.elvator.book.BookListTest.spoke;
import static com.elvator.book.BookListTest.titles;
import static com.elvator.book.BookListTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.elvator.book.downloads.DownloadService;
import com.elvator.book.novelmake.NovelmakeService;
import com.elvator.book.records.RecordProvider;
import com.elvator.book.records.RecordsListActivity;
import com.elvator.common.SpeechManager;
import com.elvator.music.downloadmanager.DownloadMainActivity;
import com.elvator.phoneapp.SpeechStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.download.DownloadClient;
import cache.BookSourceCache;
import com.evlelix.legado.booksource.api.ContentRuleJson;
import com.evlelix.legado.booksource.parse.LegadoWebParser;
import ipc.callback.SpeakService;
import standin.book.BookServer;
import standin.net.NetCheckServer;

/**
 * The book app's online part as a new user meets it from BookList, against the book stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BookOnlineTest {
    private BookServer server;
    private BookList list;
    private final Map<Activity, ActivityController<?>> screens = new LinkedHashMap<>();

    @Before
    public void setUp() throws Exception {
        server = new BookServer(new File("stubs/standin/book/books.json")).start(80, 8080);
        System.setProperty("book.23wxc.base", "http://www.23wxc.com/");
        SpeechStandIn.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ActivityController<BookList> controller = Robolectric.buildActivity(BookList.class).setup();
        list = controller.get();
        screens.put(list, controller);
        idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the list's own start of the download service
        }
    }

    @After
    public void tearDown() {
        for (Activity a : new ArrayList<>(screens.keySet())) {
            a.finish();
            screens.remove(a).pause().stop().destroy();
        }
        idle();
        server.stop();
        System.clearProperty("book.23wxc.base");
    }

    <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The full-site search's pool threads alive now (a search left without backing out of it keeps its pools). */
    static long searchWorkers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("SearchWorker") || t.getName().startsWith("DetailLoader")).count();
    }

    /** The next start of the service, which the system would carry out. */
    static Intent started(Class<?> service) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The user backs out of the screen; the one below comes back. */
    void leave(Activity a) {
        a.finish();
        screens.remove(a).pause().stop().destroy();
        idle();
        // a screen that unbinds from the speech service gets a disconnection from Robolectric, which a device does not send
        SpeechManager.getInstance().initialize(SpeakService.Stub.asInterface(
                SpeechStandIn.service().onBind(SpeechManager.createServiceIntent())), RuntimeEnvironment.getApplication(), null);
        List<ActivityController<?>> below = new ArrayList<>(screens.values());
        if (!below.isEmpty()) below.get(below.size() - 1).pause().resume();
        idle();
    }

    /** The user backs out of every screen down to the book list. */
    void backToList() {
        List<Activity> shown = new ArrayList<>(screens.keySet());
        for (int i = shown.size() - 1; i > 0; i--) leave(shown.get(i));
    }

    /** 网络书城, its notice accepted. */
    BookStoreListActivity store() {
        open(list, "网络书城");
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            confirm();
        }
        BookStoreListActivity store = next(BookStoreListActivity.class);
        waitFor(() -> titles(store).contains("星光小说网"));
        return store;
    }

    /** Store, a source, a kind, a book and 在线阅读: the book's chapters are listed. */
    BookStoreListActivity chapters(String book, String chapter) {
        BookStoreListActivity store = store();
        open(store, "星光小说网");
        waitFor(() -> titles(store).contains("玄幻"));
        open(store, "玄幻");
        waitFor(() -> titles(store).contains(book));
        open(store, book);
        waitFor(() -> titles(store).contains("在线阅读"));
        open(store, "在线阅读");
        waitFor(() -> titles(store).contains(chapter));
        return store;
    }

    /** Store, a source, a kind, a book, 在线阅读 and a chapter: the reader opens on it. */
    BookContentRead readOnline(String book, String chapter) {
        BookStoreListActivity store = chapters(book, chapter);
        open(store, chapter);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next(BookContentRead.class);
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** How many observers watch the book's net-shelf record. */
    static int watchers(String book) {
        Context app = RuntimeEnvironment.getApplication();
        String id;
        try (Cursor c = app.getContentResolver().query(RecordProvider.myBooksUri, new String[] { "_id" },
                "bookitem like ?", new String[] { "%" + book + "%" }, null)) {
            assertTrue(c.moveToFirst());
            id = c.getString(0);
        }
        return shadowOf(app.getContentResolver()).getContentObservers(Uri.withAppendedPath(RecordProvider.myBooksUri, id)).size();
    }

    static File chapterFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "smbook.txt");
    }

    @Test
    public void bookSourcesPagedAndCachedThenAKindABookAndAChapterReadOnline() throws Exception {
        BookStoreListActivity store = store();
        assertEquals("全站搜索|书城|星光小说网|晨曦书库|加载更多|", titles(store));
        open(store, "加载更多");
        waitFor(() -> titles(store).contains("云端书阁"));
        BookSourceCache cache = BookSourceCache.getInstance(store);
        assertEquals("云端书阁", Executors.newSingleThreadExecutor().submit(() -> cache.findById(3).getName()).get());
        leave(store);

        readOnline("山海行记", "第二章");
        assertTrue(read(chapterFile()).startsWith("第二章 夜渡\n\n黑水河上没有桥"));
        assertTrue(spoke("阅读界面"));
    }

    @Test
    public void chapterOfAStoppedSiteSkippedThenTheNextReadOnceTheSiteAnswers() throws Exception {
        NetCheckServer net = new NetCheckServer().start();
        System.setProperty("net.check.url", "http://www.baidu.com/");
        try {
            BookStoreListActivity store = chapters("山海行记", "第一章");
            server.stop(); // the novel site goes down
            open(store, "第一章");
            waitFor(() -> spoke("章节资源不存在，跳过一个章节")); // six tries a second apart, then the network check
            server.start(80, 8080); // the site answers again while the next chapter is being tried
            waitFor(() -> chapterFile().exists() && read(chapterFile()).startsWith("第二章 夜渡"));
        } finally {
            net.stop();
            System.clearProperty("net.check.url");
        }
    }

    /** Searches 长街 in the 晨曦书库 source and waits for its book. */
    private BookStoreListActivity searchOneSource() {
        BookStoreListActivity store = store();
        open(store, "晨曦书库");
        waitFor(() -> titles(store).contains("搜索书籍"));
        open(store, "搜索书籍");
        input("长街");
        waitFor(() -> titles(store).contains("长街灯火"));
        return store;
    }

    @Test
    public void searchesOneSourceThenAllSourcesWithPauseAndContinue() {
        BookStoreListActivity store = searchOneSource();
        leave(store);

        BookStoreListActivity again = store();
        long idleWorkers = searchWorkers();
        open(again, "全站搜索");
        input("山海");
        waitFor(() -> titles(again).startsWith("暂停搜索"));
        open(again, "暂停搜索");
        assertTrue(spoke("搜索已暂停"));
        assertTrue(titles(again).startsWith("继续搜索"));
        // as a user would, continue once the paused search has wound down
        waitFor(() -> searchWorkers() <= idleWorkers);
        open(again, "继续搜索");
        waitFor(() -> spoke("全站搜索完成"));
        waitFor(() -> titles(again).contains("云端书阁") && titles(again).contains("晨曦书库") && titles(again).contains("星光小说网"));
        open(again, "云端书阁");
        waitFor(() -> titles(again).contains("山海行记"));
        open(again, "山海行记");
        waitFor(() -> titles(again).contains("在线阅读"));
        // backing out of the book, the site and the search ends the search's threads
        for (int i = 0; i < 3; i++) again.onBackPressed();
        idle();
        assertEquals("全站搜索|书城|星光小说网|晨曦书库|加载更多|", titles(again));
        waitFor(() -> searchWorkers() <= idleWorkers);
    }

    @Test
    public void oneSourceSearchKeepsItsBooksWhenTheNextPageIsEmpty() {
        BookStoreListActivity store = searchOneSource();
        open(store, "加载更多");
        waitFor(() -> spoke("没有更多小说了"));
        idle();
        assertTrue(titles(store), titles(store).contains("长街灯火") && !titles(store).contains("加载更多"));
    }

    @Test
    public void catalogueBookDownloadedUnpackedListedAndOpened() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("zip", "application/zip");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        BookStoreListActivity store = store();
        open(store, "书城");
        waitFor(() -> titles(store).contains("武侠小说"));
        open(store, "武侠小说");
        waitFor(() -> titles(store).contains("江湖夜雨"));
        open(store, "江湖夜雨");
        waitFor(() -> titles(store).contains("下载"));
        open(store, "下载");
        assertTrue(spoke("书籍已加入下载列表"));
        Robolectric.buildService(DownloadService.class, started(DownloadService.class)).create().startCommand(0, 1);
        waitFor(() -> titles(store).contains("阅读"));
        File book = new File(DownloadClient.getDownloadDir(store), "示例书库/江湖夜雨.txt");
        assertTrue(read(book).contains("雨下了一整夜"));
        assertFalse(new File(book.getParentFile(), "江湖夜雨.zip").exists());
        open(store, "阅读");
        BookContentRead reader = next(BookContentRead.class);
        assertEquals(book.getAbsolutePath(), reader.getIntent().getStringExtra("BookPathName"));
        leave(reader);
        leave(store);

        open(list, "下载管理");
        DownloadMainActivity downloads = next(DownloadMainActivity.class);
        open(downloads, "已下载任务");
        assertTrue(titles(downloads), titles(downloads).contains("江湖夜雨"));
    }

    @Test
    public void allChaptersDownloadedIntoTheDownloadFolderWithProgressNotification() throws Exception {
        BookStoreListActivity store = store();
        open(store, "星光小说网");
        waitFor(() -> titles(store).contains("都市"));
        open(store, "都市");
        waitFor(() -> titles(store).contains("长街灯火"));
        open(store, "长街灯火");
        waitFor(() -> titles(store).contains("下载全部章节"));
        open(store, "下载全部章节");
        NovelmakeService service = Robolectric.buildService(NovelmakeService.class, started(NovelmakeService.class))
                .create().startCommand(0, 1).get();
        assertTrue(spoke("小说已加入下载列表"));
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean[] progressShown = new boolean[1];
        // paused once the first chapter is written, before the service goes on to the next: it goes no further
        File file = new File(DownloadClient.getDownloadDir(service), "星光小说网/长街灯火.txt");
        for (int i = 0; !(file.exists() && read(file).contains("第一章")); i++) {
            assertTrue(i < 500);
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(20);
        }
        int id;
        try (Cursor c = service.getContentResolver().query(RecordProvider.novelMakesUri, new String[] { "_id" }, "title=?", new String[] { "长街灯火" }, null)) {
            assertTrue(c.moveToFirst());
            id = c.getInt(0);
        }
        service.onStartCommand(new Intent(service, NovelmakeService.class).putExtra("command", 2).putExtra("_id", id), 0, 2);
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(50);
        }
        assertFalse(read(file).contains("第二章"));
        // resumed, each chapter once
        NovelmakeService.resumeDownload(service, id);
        service.onStartCommand(started(NovelmakeService.class), 0, 3);
        waitFor(() -> (progressShown[0] |= !shadowOf(notifications).getAllNotifications().isEmpty()) && spoke("长街灯火下载完成！"));
        String text = read(file);
        assertTrue(text, text.contains("第一章 书店\n\n林家书店") && text.contains("第三章 修表铺") && text.indexOf("第二章") < text.indexOf("第三章"));
        assertTrue(text, text.indexOf("第一章") == text.lastIndexOf("第一章") && text.indexOf("第二章") == text.lastIndexOf("第二章"));

        service.sendBroadcast(new Intent("com.elvator.book.DOWNLOAD_WAKEUP").setPackage(service.getPackageName()));
        idle();
        assertEquals(5, started(NovelmakeService.class).getIntExtra("command", -1));
    }

    @Test
    public void netShelfReadsChangesSourceAndDeletesWhileNetBookmarksStayBehindTheGate() {
        BookContentRead reader = readOnline("山海行记", "第一章");
        menu(reader, "添加书签");
        assertTrue(spoke("该功能公益版用户暂不支持"));
        backToList();
        open(list, "网络书签");
        assertTrue(spoke("您没有保留任何网络书签"));

        open(list, "网络书架");
        RecordsListActivity shelf = next(RecordsListActivity.class);
        assertTrue(titles(shelf), titles(shelf).startsWith("山海行记|"));
        open(shelf, "山海行记");
        open(shelf, "阅读");
        assertTrue(titles(shelf), titles(shelf).contains("第二章 夜渡"));
        shelf.back();
        idle();
        open(shelf, "换源");
        waitFor(() -> titles(shelf).contains("晨曦书库") && titles(shelf).contains("云端书阁"));
        shelf.back();
        idle();
        open(shelf, "删除该网络小说");
        confirm();
        assertTrue(spoke("删除成功"));
        assertTrue(shelf.isFinishing());
        assertFalse(RecordProvider.hasRecords(shelf, RecordProvider.myBooksUri));
    }

    @Test
    public void chapterListsStopWatchingTheBookOnceLeft() {
        // the reading menu's chapter page, then the menu closed
        BookContentRead reader = readOnline("山海行记", "第一章");
        int watching = watchers("山海行记");
        menu(reader, "章节跳转");
        assertEquals(watching + 1, watchers("山海行记"));
        ShadowDialog.getLatestDialog().onBackPressed();
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertEquals(watching, watchers("山海行记"));
        backToList();

        // a shelf book whose chapter list cannot load while its site is down
        MusicPlayService voice = Robolectric.buildService(MusicPlayService.class).create().get();
        voice.onStartCommand(new Intent("com.elvator.dmvoice.searchbook").putExtra("searchkey", "星河"), 0, 1);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(BookContentRead.class);
        backToList();
        server.stop();
        open(list, "网络书架");
        RecordsListActivity shelf = next(RecordsListActivity.class);
        open(shelf, "星河旧梦");
        open(shelf, "阅读");
        waitFor(() -> titles(shelf).startsWith("阅读|"));
        assertEquals(0, watchers("星河旧梦"));
    }

    @Test
    public void chapterTextTakesTheReplacementOfAReplaceRuleOrLosesAPlainPattern() {
        String page = "<div id=\"content\">黑水河上没有桥<br>本站 novel.example 首发</div>";
        String source = "{\"bookSourceUrl\":\"http://novel.example\",\"bookSourceName\":\"星光小说网\"}";
        String swapped = LegadoWebParser.INSTANCE.parseChapterContent(page, "http://novel.example/c/1",
                new ContentRuleJson("div#content@html", null, null, null, "##novel\\.example##星光"), source, null, null, null, null, null);
        assertTrue(swapped, swapped.contains("本站 星光 首发"));
        String deleted = LegadoWebParser.INSTANCE.parseChapterContent(page, "http://novel.example/c/1",
                new ContentRuleJson("div#content@html", null, null, null, "##本站.*首发"), source, null, null, null, null, null);
        assertTrue(deleted, deleted.contains("黑水河上没有桥") && !deleted.contains("首发"));
    }

    @Test
    public void voiceAssistantStartsSearchesTheNetShelfReadsStatusAndNextChapter() throws Exception {
        MusicPlayService voice = Robolectric.buildService(MusicPlayService.class).create().get();
        voice.onStartCommand(new Intent("com.elvator.book.quickstart"), 0, 1);
        assertEquals(BookList.class.getName(), shadowOf(voice).getNextStartedActivity().getComponent().getClassName());

        readOnline("山海行记", "第一章");
        backToList();
        assertTrue(chapterFile().delete());
        voice.onStartCommand(new Intent("com.elvator.dmvoice.searchbook").putExtra("searchkey", "山海"), 0, 2);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(BookContentRead.class);
        assertTrue(read(chapterFile()).startsWith("第一章 出山"));

        // reading starts or pauses; it stays closed, as the speech service's signature is not the companion app's
        SpeechStandIn.clear();
        voice.onStartCommand(new Intent("com.elvator.dmvoice.readstatus"), 0, 3);
        idle();
        assertTrue(SpeechStandIn.spoken().isEmpty());
        assertFalse(TtsManager.getInstance().isReading());
        voice.onStartCommand(new Intent("com.elvator.dmvoice.readUporDown"), 0, 4);
        waitFor(() -> read(chapterFile()).startsWith("第二章 夜渡"));
    }

    @Test
    public void voiceSearchOpensABookOnNoShelfFromTheNovelSiteThenItStandsOnTheNetShelf() throws Exception {
        MusicPlayService voice = Robolectric.buildService(MusicPlayService.class).create().get();
        voice.onStartCommand(new Intent("com.elvator.dmvoice.searchbook").putExtra("searchkey", "无名之书"), 0, 1);
        // the search, then the chapter it would load, have run their course
        for (int i = 0; i < 2; i++) {
            FutureTask<Void> done = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(done);
            done.get(30, TimeUnit.SECONDS);
            idle();
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        voice.onStartCommand(new Intent("com.elvator.dmvoice.searchbook").putExtra("searchkey", "星河"), 0, 2);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(BookContentRead.class);
        String first = read(chapterFile());
        assertTrue(first, first.startsWith("第一章 守夜人\n\n") && first.contains("观星台建在城北最高的山上"));
        backToList();

        open(list, "网络书架");
        RecordsListActivity shelf = next(RecordsListActivity.class);
        assertTrue(titles(shelf), titles(shelf).startsWith("星河旧梦|"));
        open(shelf, "星河旧梦");
        open(shelf, "阅读");
        waitFor(() -> titles(shelf).contains("第二章 多出的星"));
        open(shelf, "第二章 多出的星");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(BookContentRead.class);
        String other = read(chapterFile());
        assertTrue(other, other.startsWith("第二章 多出的星\n\n") && other.contains("这一夜他数到最后"));
    }
}
