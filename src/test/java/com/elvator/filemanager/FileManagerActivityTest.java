package com.elvator.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;

import com.elvator.common.BaseItem2;
import com.elvator.common.Config;
import com.elvator.phoneapp.SpeechStandIn;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The file manager as a user meets it: storage and media categories on the root page, folders,
 * the operations menu, archives, search and the entry intents.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {
    private FileManagerActivity activity;
    private File storage;

    @Before
    public void setUp() {
        SpeechStandIn.install();
        Robolectric.setupContentProvider(host.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storage = Environment.getExternalStorageDirectory();
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int indexOf(String title) {
        List<BaseItem2> items = activity.getListItems();
        for (int i = 0; i < items.size(); i++) {
            Object t = items.get(i).getCommonTitle();
            if (t != null && t.toString().startsWith(title)) return i;
        }
        throw new AssertionError(title + " not in " + titles());
    }

    private String titles() {
        StringBuilder sb = new StringBuilder();
        for (BaseItem2 item : activity.getListItems()) sb.append(item.getCommonTitle()).append('|');
        return sb.toString();
    }

    /** A double tap on the item. */
    private void open(String title) {
        int i = indexOf(title);
        activity.getListView().performItemClick(null, i, i);
        idle();
    }

    /** Focus the item, then the delete key for its operations menu. */
    private void menu(String title) {
        activity.mListView.setSelectedPosition(indexOf(title));
        key(KeyEvent.KEYCODE_DEL);
    }

    private void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** The centre key on the confirmation dialog. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle();
    }

    /** Types into the input dialog and finishes it. */
    static void input(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.elvator.support.R.id.name)).setText(text);
        dialog.findViewById(com.elvator.support.R.id.finish).performClick();
        idle();
    }

    /** Runs the progress screen the last step started until it finishes, and hands back its result. */
    private <T extends Activity> T runStarted(Class<T> type) throws InterruptedException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        finish(intent, screen);
        return screen;
    }

    private void finish(Intent intent, Activity screen) throws InterruptedException {
        waitUntil(screen::isFinishing);
        shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static boolean spoke(String text) {
        for (String s : SpeechStandIn.spoken()) {
            if (s.contains(text)) return true;
        }
        return false;
    }

    private String description(String title) {
        Object d = activity.getListItems().get(indexOf(title)).getCommonDescription();
        return d == null ? null : d.toString();
    }

    /** Runs the main looper until the background work behind a step has shown its result. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private void waitFor(String title, String description) throws InterruptedException {
        waitUntil(() -> description.equals(description(title)));
        assertEquals(title, description, description(title));
    }

    private String prompt() {
        return activity.getCurrentFragment().getPromptText();
    }

    @Test
    public void rootPageCountsTheMediaAndKeepsSettings() throws Exception {
        write(new File(storage, "Music/歌.mp3"), "mp3");
        write(new File(storage, "Documents/说明.txt"), "说明");
        write(new File(storage, "Download/资料.zip"), "zip");
        write(new File(storage, "Download/工具.apk"), "apk");
        start(new Intent());

        assertTrue(titles(), titles().startsWith("搜索|内部存储|快捷访问|最近文件|全部音乐|全部文档"));
        waitFor("全部音乐", "1");
        waitFor("全部文档", "1");
        waitFor("全部压缩文件", "1");
        waitFor("全部安装包", "1");
        waitFor("全部图片", "0");

        open("全部安装包");
        waitUntil(() -> activity.getCurrentFragment() instanceof FileListModel2);
        assertEquals("安装包列表界面", prompt());
        menu("工具.apk");
        open("安装");
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
        while (!prompt().equals("文件管理器主界面")) {
            activity.onBackPressed();
            idle();
        }

        open("设置");
        open("文件排序方式");
        assertTrue(spoke("切换为按名称排序"));
        assertEquals(0, (int) Config.getInstance().GInt("FileSortType", 1));
        assertEquals(0, FileSettings.getSortType());
    }

    @Test
    public void browsesFoldersSelectsSeveralAndOpensFilesByType() throws Exception {
        File books = new File(storage, "书");
        File txt = write(new File(books, "三国.txt"), "滚滚长江东逝水");
        File mp3 = write(new File(books, "歌.mp3"), "mp3");
        write(new File(books, "表.xlsx"), "xlsx");
        start(new Intent());

        open("内部存储");
        open("书");
        assertEquals("文件管理器,书", prompt());
        assertEquals("书", activity.getListItems().get(0).getCommonTitle());
        open("三国.txt");
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.elvator.book.BookContentRead", reader.getComponent().getClassName());
        assertEquals(txt.getAbsolutePath(), reader.getStringExtra("BookPathName"));
        open("歌.mp3");
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.elvator.music.MusicPlayUI", player.getComponent().getClassName());
        assertEquals(mp3.getPath(), player.getStringExtra("MusicPathName"));
        open("表.xlsx");
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", other.getType());

        // Holding the centre key switches to multi-select.
        for (int repeat = 0; repeat < 10; repeat++) {
            activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, repeat));
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(spoke("切换到多选模式"));
        open("三国.txt");
        open("歌.mp3");
        assertTrue(spoke("选中歌.mp3,共2项已选中"));
        key(KeyEvent.KEYCODE_DEL);
        assertEquals("复制|移动|删除|压缩|", titles());
    }

    @Test
    public void copiesAndPastesIntoAnotherFolder() throws Exception {
        File source = write(new File(storage, "甲/文.txt"), "一二三");
        new File(storage, "乙").mkdirs();
        start(new Intent());

        open("内部存储");
        open("甲");
        menu("文.txt");
        open("复制");
        assertTrue(spoke("已复制"));
        activity.onBackPressed();
        idle();
        menu("乙");
        open("粘贴");
        confirm();
        runStarted(FileOperateProgress.class);

        assertTrue(spoke("复制成功"));
        assertTrue(source.exists());
        assertEquals("一二三", new String(java.nio.file.Files.readAllBytes(new File(storage, "乙/文.txt").toPath()), "UTF-8"));
    }

    @Test
    public void copyingAFileIntoItsOwnFolderKeepsItsContent() throws Exception {
        File file = write(new File(storage, "甲/文.txt"), "一二三");
        assertFalse(FileSettings.copy(RuntimeEnvironment.getApplication(), file, file.getParentFile(), null).isSuccess());
        assertEquals("一二三", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void renamesMakesAFolderAndDeletes() throws Exception {
        write(new File(storage, "甲/文.txt"), "一二三");
        start(new Intent());
        open("内部存储");
        open("甲");

        menu("文.txt");
        open("重命名");
        input("新文");
        assertTrue(spoke("重命名成功"));
        File renamed = new File(storage, "甲/新文.txt");
        assertTrue(renamed.exists());

        menu("甲");
        open("新建目录");
        input("子目录");
        assertTrue(spoke("目录子目录创建成功"));
        assertTrue(new File(storage, "甲/子目录").isDirectory());
        menu("甲");
        open("属性");
        assertTrue(spoke("9字节"));
        activity.onBackPressed();
        idle();

        menu("新文.txt");
        open("删除");
        assertTrue(spoke("确定要删除文件新文.txt吗"));
        confirm();
        runStarted(DecompressionProgress.class);
        assertTrue(spoke("删除成功"));
        assertTrue(!renamed.exists());
    }

    @Test
    public void sendsSetsTheRingtoneAndRemembersTheAppToOpenWith() throws Exception {
        File song = write(new File(storage, "铃声/歌.mp3"), "mp3");
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Play");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("audio/mpeg");
        packages.addIntentFilterForActivity(player, filter);
        start(new Intent());
        open("内部存储");
        open("铃声");

        menu("歌.mp3");
        open("发送");
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.elvator.toolbox.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        open("设为来电铃声");
        assertTrue(spoke("设置成功"));
        assertEquals(Uri.fromFile(song), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        menu("歌.mp3");
        open("打开方式");
        assertEquals("打开方式选择界面", prompt());
        activity.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(player, shadowOf(activity).getNextStartedActivity().getComponent());
        open("歌.mp3");
        assertEquals(player, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    /** A RAR 4 archive holding one stored (uncompressed) entry. */
    static void writeRar(File rar, String entryName, String text) throws IOException {
        byte[] data = text.getBytes("UTF-8");
        byte[] name = entryName.getBytes("UTF-8");
        CRC32 crc = new CRC32();
        crc.update(data);
        ByteBuffer file = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        file.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue()).putInt(0x5A210000)
                .put((byte) 20).put((byte) 0x30).putShort((short) name.length).putInt(0x20).put(name);
        try (FileOutputStream out = new FileOutputStream(rar)) {
            out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
            out.write(rarBlock(0x73, 0, new byte[6]));
            out.write(rarBlock(0x74, 0x8000, file.array()));
            out.write(data);
            out.write(rarBlock(0x7B, 0x4000, new byte[0]));
        }
    }

    private static byte[] rarBlock(int type, int flags, byte[] body) {
        ByteBuffer block = ByteBuffer.allocate(7 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        block.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
        CRC32 crc = new CRC32();
        crc.update(block.array(), 2, 5 + body.length);
        return block.putShort(0, (short) crc.getValue()).array();
    }

    @Test
    public void compressesAndExtractsZipWithItsPasswordAndRar() throws Exception {
        File dir = new File(storage, "包");
        File text = write(new File(dir, "文.txt"), "一二三");
        ZipParameters encrypted = new ZipParameters();
        encrypted.setEncryptFiles(true);
        encrypted.setEncryptionMethod(EncryptionMethod.AES);
        new ZipFile(new File(dir, "密.zip"), "秘密".toCharArray()).addFile(write(new File(storage, "秘.txt"), "机密"), encrypted);
        writeRar(new File(dir, "书.rar"), "章.txt", "第一章");
        start(new Intent());
        open("内部存储");
        open("包");

        menu("文.txt");
        open("压缩");
        input("文");
        runStarted(DecompressionProgress.class);
        assertTrue(spoke("压缩成功"));
        assertEquals("文.txt", new ZipFile(new File(dir, "文.zip")).getFileHeaders().get(0).getFileName());

        open("密.zip");
        confirm();
        Intent extract = shadowOf(activity).getNextStartedActivity();
        DecompressionProgress progress = Robolectric.buildActivity(DecompressionProgress.class, extract).setup().get();
        waitUntil(() -> spoke("该压缩文件已加密"));
        input("错的");
        waitUntil(() -> spoke("密码错误"));
        input("秘密");
        finish(extract, progress);
        assertEquals(Activity.RESULT_OK, shadowOf(progress).getResultCode());
        assertEquals("机密", new String(java.nio.file.Files.readAllBytes(new File(dir, "秘.txt").toPath()), "UTF-8"));

        menu("书.rar");
        open("解压到目录");
        confirm();
        runStarted(DecompressionProgress.class);
        assertEquals("第一章", new String(java.nio.file.Files.readAllBytes(new File(dir, "书/章.txt").toPath()), "UTF-8"));
    }

    @Test
    public void searchesByKeywordAndAnswersTheEntryIntents() throws Exception {
        File notes = write(new File(storage, "笔记/会议记录.txt"), "十点开会");
        new File(storage, "会议").mkdirs();
        start(new Intent());

        open("搜索");
        input("会议");
        open("搜索目录");
        waitUntil(() -> activity.getCurrentFragment() instanceof FileListModel2);
        assertEquals("目录搜索结果界面", prompt());
        assertEquals("会议|", titles());

        activity.onNewIntent(new Intent("com.elvator.filemanager.action.filesearch").putExtra("keyword", "会议"));
        waitUntil(() -> "文件搜索结果界面".equals(prompt()));
        assertEquals("会议记录.txt|", titles());

        activity.onNewIntent(new Intent("com.elvator.filemanager.action.opendir").putExtra("path", notes.getAbsolutePath()));
        idle();
        assertEquals("文件管理器,笔记", prompt());
        activity.onBackPressed();
        idle();
        assertEquals("文件管理器," + storage.getName(), prompt());

        ShortcutLauncher launcher = Robolectric.buildActivity(ShortcutLauncher.class,
                new Intent().putExtra("path", notes.getAbsolutePath())).setup().get();
        assertTrue(launcher.isFinishing());
        assertEquals(notes.getAbsolutePath(), shadowOf(launcher).getNextStartedActivity().getStringExtra("BookPathName"));
    }

    @Test
    public void opensTheStorageRootThroughTheOpenDirIntent() throws Exception {
        start(new Intent());
        activity.onNewIntent(new Intent("com.elvator.filemanager.action.opendir").putExtra("path", storage.getAbsolutePath()));
        idle();
        assertEquals("文件管理器," + storage.getName(), prompt());
    }

    @Test
    public void scansAFolderThroughTheScannerService() throws Exception {
        File dir = new File(storage, "新歌");
        write(new File(dir, "歌.mp3"), "mp3");
        start(new Intent());
        open("内部存储");

        menu("新歌");
        open("扫描文件");
        confirm();
        Intent scan = shadowOf(activity).getNextStartedService();
        while (scan.getComponent() == null) {
            scan = shadowOf(activity).getNextStartedService();
        }
        assertEquals(MediaFileScanner.class.getName(), scan.getComponent().getClassName());
        assertTrue(MediaFileScanner.isScanning());
        Robolectric.buildService(MediaFileScanner.class, scan).create().startCommand(0, 1);
        waitUntil(() -> spoke("扫描成功"));
        assertTrue(spoke("扫描成功"));
        assertFalse(MediaFileScanner.isScanning());
    }

    /**
     * The code names the device's Android/data folder by its path, /storage/emulated/0, so this
     * test puts the external storage there and removes it afterwards.
     * (Copying out of it is left out: closing a provider's file descriptor needs
     * --add-opens java.base/java.io under this JDK.)
     */
    @Test
    public void opensWeChatDataThroughTheFolderPicker() throws Exception {
        File device = new File("/storage/emulated/0");
        boolean created = !new File("/storage").exists();
        try {
            ShadowEnvironment.setExternalStorageDirectory(device.toPath());
            storage = device;
            Robolectric.setupContentProvider(host.ExternalStorageDocumentsStandIn.class, host.ExternalStorageDocumentsStandIn.AUTHORITY);
            File data = new File(device, "Android/data/com.tencent.mm");
            write(new File(data, "MicroMsg/Download/项目/合同.txt"), "合同条款");
            start(new Intent());
            open("快捷访问");
            open("微信文件");
            open("应用数据目录");
            Intent picker = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                    .setData(Uri.parse(SafUtils.toSafUri(data.getAbsolutePath())))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            waitUntil(() -> activity.getCurrentFragment() instanceof FileListFragment);
            assertEquals("项目|", titles());

            open("项目");
            open("打开");
            assertEquals("项目|合同.txt|", titles());
            open("合同.txt");
            open("属性");
            assertTrue(spoke("12字节,书目,合同.txt"));
            activity.onBackPressed();
            idle();
            open("合同.txt");
            open("删除");
            confirm();
            assertTrue(spoke("删除成功"));
            assertTrue(!new File(data, "MicroMsg/Download/项目/合同.txt").exists());
        } finally {
            delete(created ? new File("/storage") : device);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
