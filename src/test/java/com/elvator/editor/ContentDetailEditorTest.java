package com.elvator.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.elvator.common.BaseItem2;
import com.elvator.common.FileExplorer;
import com.elvator.notepad.DirectorySelector;
import com.elvator.notepad.provider.DmNoteProvider;
import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.ui.CommonListActivity;

import standin.translate.TranslateServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ContentDetailEditorTest {

    static ActivityController<ContentDetailEditor> editorController;

    @Before
    public void setUp() {
        SpeechStandIn.install();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void key(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(10);
    }

    static void longKey(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(10);
    }

    static ContentDetailEditor open(String text) {
        Activity caller = Robolectric.setupActivity(Activity.class);
        ContentDetailEditor.startWithContent(caller, text, "测试编辑界面");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        editorController = Robolectric.buildActivity(ContentDetailEditor.class, intent).setup();
        return editorController.get();
    }

    static PromptListDialog menu(ContentDetailEditor editor) {
        longKey(editor, KeyEvent.KEYCODE_DPAD_CENTER);
        return (PromptListDialog) ShadowDialog.getLatestDialog();
    }

    static void click(CommonListActivity activity, String label) {
        for (int i = 0; i < activity.getListItems().size(); i++) {
            if (String.valueOf(activity.getListItems().get(i).getCommonTitle()).equals(label)) {
                activity.getListView().performItemClick(null, i, i);
                idle(10);
                return;
            }
        }
        throw new AssertionError(label + " not in the list");
    }

    static void click(PromptListDialog dialog, String label) {
        for (int i = 0; i < dialog.listView.getAdapter().getCount(); i++) {
            BaseItem2 item = (BaseItem2) dialog.listView.getAdapter().getItem(i);
            if (String.valueOf(item.getCommonTitle()).equals(label)) {
                dialog.listView.performItemClick(null, i, i);
                idle(10);
                return;
            }
        }
        throw new AssertionError(label + " not in the list");
    }

    static String spokenLine() {
        String last = SpeechStandIn.lastSpoken();
        return last == null ? null : last.trim();
    }

    @Test
    public void readsByLineCharacterAndWord() {
        ContentDetailEditor editor = open("第一行\n第二行 hello\n第三行");
        assertTrue(SpeechStandIn.spoken().contains("测试编辑界面：第一行\n第二行 hello\n第三行"));

        key(editor, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("第二行 hello", spokenLine());
        key(editor, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("二", spokenLine());
        key(editor, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(editor, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(editor, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("hello", spokenLine());
        key(editor, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("第三行", spokenLine());
        key(editor, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(",已到末尾", spokenLine());
        key(editor, KeyEvent.KEYCODE_DPAD_UP);
        key(editor, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("第一行", spokenLine());
    }

    static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Types into the input dialog on top and confirms with the centre key. */
    static void input(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.elvator.support.R.id.name)).setText(text);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle(10);
    }

    /** Marks the start of a selection at the cursor and moves the cursor right. */
    static void select(ContentDetailEditor editor, int moves) {
        click(menu(editor), "设置选区起始点");
        for (int i = 0; i < moves; i++) {
            key(editor, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
    }

    @Test
    public void selectsAndCopiesCutsDeletesAndEditsTheSelection() {
        ContentDetailEditor editor = open("甲乙丙丁戊己庚");
        select(editor, 2);
        click(menu(editor), "复制选区");
        assertEquals("甲乙丙", clipboard());

        select(editor, 1);
        click(menu(editor), "剪切选区");
        assertEquals("甲丁戊己庚", editor.editText.getText().toString());
        assertEquals("乙丙", clipboard());

        select(editor, 1);
        click(menu(editor), "删除选区");
        assertEquals("甲戊己庚", editor.editText.getText().toString());

        select(editor, 1);
        click(menu(editor), "编辑选区");
        input("新");
        assertEquals("甲新己庚", editor.editText.getText().toString());
        assertTrue(SpeechStandIn.spoken().contains("编辑完成"));
    }

    @Test
    public void searchesReplacesAndCleansUp() {
        ContentDetailEditor editor = open("春眠 不觉晓，\n处处 闻啼鸟。\n夜来风雨声，花落知多少。");
        PromptListDialog menu = menu(editor);
        click(menu, "快捷编辑");
        click(menu, "查找");
        input("声");
        assertTrue(SpeechStandIn.spoken().contains("共找到1条结果。"));
        click(menu, "第3行第5字");
        assertEquals(20, editor.editText.getSelectionStart());

        menu = menu(editor);
        click(menu, "快捷编辑");
        click(menu, "替换");
        input("处处");
        input("时时");
        click(menu, "第2行第1字");
        swipeRight(menu);
        assertEquals("春眠 不觉晓，\n时时 闻啼鸟。\n夜来风雨声，花落知多少。", editor.editText.getText().toString());

        menu = menu(editor);
        click(menu, "快捷编辑");
        click(menu, "删除空格");
        assertEquals("春眠不觉晓，\n时时闻啼鸟。\n夜来风雨声，花落知多少。", editor.editText.getText().toString());
    }

    static ContentDetailEditor openFile(File file) throws InterruptedException {
        Activity caller = Robolectric.setupActivity(Activity.class);
        ContentDetailEditor.openFile(caller, file);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ContentDetailEditor editor = Robolectric.buildActivity(ContentDetailEditor.class, intent).setup().get();
        for (int i = 0; i < 200 && editor.editText.length() == 0; i++) {
            Thread.sleep(10);
            idle(10);
        }
        return editor;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void savesSavesAsAndReopensFromHistory() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File file = new File(folder, "诗.txt");
        Files.write(file.toPath(), "床前明月光\n疑是地上霜".getBytes(StandardCharsets.UTF_8));
        ContentDetailEditor editor = openFile(file);
        assertTrue(SpeechStandIn.spoken().contains("文档编辑器界面：床前明月光\n疑是地上霜"));

        PromptListDialog edit = menu(editor);
        click(edit, "快捷编辑");
        click(edit, "删除所有换行");
        click(menu(editor), "保存");
        assertEquals("床前明月光疑是地上霜", read(file));
        assertTrue(SpeechStandIn.spoken().contains("保存成功"));

        click(menu(editor), "另存为");
        input("副本");
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(DirectorySelector.class.getName(), pick.getComponent().getClassName());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("FilePathName", folder.getAbsolutePath()));
        idle(10);
        assertEquals("床前明月光疑是地上霜", read(new File(folder, "副本.txt")));

        click(menu(editor), "打开");
        Intent explorer = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(FileExplorer.class.getName(), explorer.getComponent().getClassName());
        shadowOf(editor).receiveResult(explorer, Activity.RESULT_OK, new Intent().putExtra("FilePathName", file.getAbsolutePath()));
        assertEquals(file.getAbsolutePath(), shadowOf(editor).getNextStartedActivity().getStringExtra("ContentFile"));
        assertTrue(editor.isFinishing());

        editor = openFile(new File(folder, "副本.txt"));
        PromptListDialog menu = menu(editor);
        click(menu, "打开历史");
        click(menu, "诗.txt");
        assertEquals(file.getAbsolutePath(), shadowOf(editor).getNextStartedActivity().getStringExtra("ContentFile"));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void keepsTextsOverFiveThousandCharactersWhole() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 7000; i++) {
            text.append("床前明月光疑是\n");
        }
        File middle = new File(folder, "中篇.txt");
        Files.write(middle.toPath(), text.substring(0, 6000).getBytes(StandardCharsets.UTF_8));
        click(menu(openFile(middle)), "保存");
        assertEquals(text.substring(0, 6000), read(middle));

        // over 50000 characters the editor holds a window of the text: typing goes into its place
        File large = new File(folder, "长篇.txt");
        Files.write(large.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        ContentDetailEditor editor = openFile(large);
        key(editor, KeyEvent.KEYCODE_DPAD_CENTER);
        key(editor, KeyEvent.KEYCODE_DPAD_CENTER);
        InputConnection input = editor.editText.onCreateInputConnection(new EditorInfo());
        input.setComposingText("新", 1);
        input.finishComposingText();
        click(menu(editor), "保存");
        assertEquals("新" + text, read(large));

        // the input method moves the cursor to the end, where the editor shows the last window
        input.setSelection(editor.editText.length(), editor.editText.length());
        input.commitText("完", 1);
        input.finishComposingText();
        click(menu(editor), "保存");
        assertEquals("新" + text + "完", read(large));

        // selecting from the head or to the end loads another window and keeps the cursor's place
        String whole = "新" + text + "完";
        editor.editText.setSelection(100, 101);
        click(menu(editor), "从开头选择到此处");
        click((PromptListDialog) ShadowDialog.getLatestDialog(), "复制选区");
        assertEquals(whole.substring(0, 6103), clipboard());
        click(menu(editor), "从此处选择到末尾");
        click((PromptListDialog) ShadowDialog.getLatestDialog(), "复制选区");
        assertEquals(whole.substring(6101), clipboard());
    }

    @Test
    public void savesAsANoteAndUpdatesIt() {
        ContentDetailEditor editor = open("今天 天气很好");
        click(menu(editor), "保存为记事");
        input("天气");
        assertTrue(SpeechStandIn.spoken().contains("已保存,记事编辑器界面"));

        PromptListDialog menu = menu(editor);
        click(menu, "快捷编辑");
        click(menu, "删除空格");
        click(menu(editor), "保存记事");
        Cursor cursor = editor.getContentResolver().query(DmNoteProvider.CONTENT_URI, null, "title=?", new String[] {"天气"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("今天天气很好", cursor.getString(cursor.getColumnIndex("content")));
        cursor.close();
    }

    /** Waits for the background split to hand its list to the main thread. */
    static void waitForSplit() throws InterruptedException {
        for (int i = 0; i < 200 && EditorUtil.busy; i++) {
            Thread.sleep(10);
        }
        idle(10);
    }

    @Test
    public void splitEditsATeleprompterReadsAndSettingsApply() throws Exception {
        ContentDetailEditor editor = open("第一句。第二句！\n第三行");
        PromptListDialog menu = menu(editor);
        click(menu, "拆分编辑");
        click(menu, "按行拆分");
        waitForSplit();
        click(menu, "第三行");
        input("第3行");
        assertEquals("第一句。第二句！\n第3行", editor.editText.getText().toString());
        menu.dismiss();

        click(menu(editor), "提词器");
        waitForSplit();
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        TeleprompterActivity teleprompter = Robolectric.buildActivity(TeleprompterActivity.class, intent).setup().get();
        SpeechStandIn.clear();
        key(teleprompter, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(SpeechStandIn.lastSpoken().endsWith("第一句。第二句！"));
        SpeechStandIn.clear();
        key(teleprompter, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(SpeechStandIn.lastSpoken().endsWith("第3行"));

        longKey(editor, KeyEvent.KEYCODE_DPAD_LEFT);
        Intent settingsIntent = shadowOf(editor).getNextStartedActivity();
        DMEditorSettings settings = Robolectric.buildActivity(DMEditorSettings.class, settingsIntent).setup().get();
        click(settings, "字体大小设置");
        click(settings, "大字体");
        assertTrue(SpeechStandIn.spoken().contains("设置成功!"));
        editorController.pause().resume();
        assertEquals(32f, editor.editText.getTextSize(), 0.01f);

        // the voice settings show the speed and volume that the teleprompter speaks with
        click(settings, "提词器设置");
        click(settings, "语音设置");
        StringBuilder shown = new StringBuilder();
        for (BaseItem2 item : settings.getListItems()) {
            if ("语速".equals(item.getCommonTitle()) || "音量".equals(item.getCommonTitle())) {
                shown.append(item.getCommonTitle()).append(item.getCommonDescription());
            }
        }
        assertEquals("语速6音量8", shown.toString());
    }

    static void back(Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(10);
    }

    @Test
    public void extractsNumbersAddressesAndMailAndActsOnThem() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.elvator.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = "com.elvator.browser";
        browser.applicationInfo.nonLocalizedLabel = "星光浏览器";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);
        ContentDetailEditor editor = open("请拨打13812345678，或访问www.example.com，来信请寄li@example.cn");
        PromptListDialog menu = menu(editor);
        click(menu, "提取内容");
        click(menu, "提取电话号码");
        click(menu, "13812345678");
        click(menu, "拨打电话");
        Intent call = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13812345678", call.getDataString());
        click(menu, "发短信");
        assertEquals("smsto:13812345678", shadowOf(editor).getNextStartedActivity().getDataString());

        back(menu);
        back(menu);
        click(menu, "提取网址");
        click(menu, "www.example.com");
        click(menu, "星光浏览器打开");
        Intent view = shadowOf(editor).getNextStartedActivity();
        assertEquals("https://www.example.com", view.getDataString());
        assertEquals("com.elvator.browser", view.getPackage());

        back(menu);
        back(menu);
        click(menu, "提取邮箱");
        click(menu, "li@example.cn");
        click(menu, "发送邮件");
        Intent mail = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("li@example.cn", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void extractsAnIdNumberBornInSeptember() {
        PromptListDialog menu = menu(open("身份证号310101198809153216，请核对"));
        click(menu, "提取内容");
        click(menu, "提取身份证号");
        click(menu, "310101198809153216");
        click(menu, "替换复制");
        assertEquals("310101198809153216", clipboard());
    }

    @Test
    public void translatesWhileCloudClipboardAndTextToAudioStayBehindTheirGates() throws Exception {
        TranslateServer server = new TranslateServer(80, new File("stubs/standin/translate/dict.txt")).start();
        try {
            ContentDetailEditor editor = open("你好，世界");
            click(menu(editor), "中英互译");
            for (int i = 0; i < 300 && !SpeechStandIn.spoken().contains("hello， world"); i++) {
                Thread.sleep(10);
            }
            assertEquals("hello， world", clipboard());
        } finally {
            server.stop();
        }

        Activity caller = Robolectric.setupActivity(Activity.class);
        ContentDetailEditor.startForNote(caller, 7, "记事内容", 1);
        ContentDetailEditor note = Robolectric.buildActivity(ContentDetailEditor.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        NewDAuth.getInstance().setAuthToken(null);
        click(menu(note), "保存到云剪贴板");
        // not signed in to the account app: nothing is sent
        for (int i = 0; i < 300 && !SpeechStandIn.spoken().contains("您需要登陆一个示例账户,之后才能进行同步"); i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertTrue(SpeechStandIn.spoken().contains("您需要登陆一个示例账户,之后才能进行同步"));
        assertFalse(NewDAuth.isLogin());

        click(menu(note), "文本转音频");
        assertTrue(SpeechStandIn.spoken().contains("文本转音频功能需商业版示例软件支持，请联系400-000-0000或授权销售代理商购买软件商业版，即可享受更多精彩功能。"));
    }

    static void swipeRight(Dialog dialog) {
        View view = dialog.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 30, 200, 0));
        for (int i = 1; i <= 12; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, 30 + 23 * i, 200 + i / 4f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 306, 203, 0));
        idle(600);
    }
}
