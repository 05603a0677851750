package com.elvator.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.elvator.common.BaseItem2;
import com.elvator.news.chanel.BeanListItem;
import com.elvator.news.chanel.NewsArticleOpener;
import com.elvator.news.entity.Article;
import com.elvator.news.service.AutoReadService;
import com.elvator.news.service.NewsAutoReadActivity;
import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import config.CallReadConfig;
import app.autoplay.SpeechManager;
import standin.news.NewsServer;

/**
 * The news app driven as a user does, against the news stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private NewsServer server;

    @Before
    public void setUp() throws Exception {
        System.setProperty("dmlive.address", "life.example:8080");
        System.setProperty("news.sina.base", "http://interface.sina.cn/");
        server = new NewsServer(new File("stubs/standin/news/news.json")).start(80, 8080, 3199);
        SpeechStandIn.install();
        NewsServiceHelper.getInstance().remoteService = null;
        NewsServiceHelper.getInstance().init(RuntimeEnvironment.getApplication());
        AutoReadService.readItems.clear();
        AutoReadService.currentItem = null;
    }

    @After
    public void tearDown() {
        // a reading left running would go on driving the shared reading state in the next test
        app.autoplay.SpeechManager.getInstance().stopAll();
        server.stop();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; spoken: " + SpeechStandIn.spoken());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static boolean spoke(String text) {
        for (String s : SpeechStandIn.spoken()) {
            if (s.contains(text)) return true;
        }
        return false;
    }

    static void tap(CommonListActivity activity, String label) {
        List<BaseItem2> items = activity.getListItems();
        for (int i = 0; i < items.size(); i++) {
            if (String.valueOf(items.get(i).getCommonTitle()).startsWith(label)) {
                activity.getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(label + " not in " + items.size() + " items");
    }

    static boolean shows(CommonListActivity activity, String label) {
        for (BaseItem2 item : activity.getListItems()) {
            if (String.valueOf(item.getCommonTitle()).startsWith(label)) return true;
        }
        return false;
    }

    static void confirmLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The reader opens after the first-run help is confirmed, on the article the user chose. */
    static void readerOpensOn(String text) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(spoke("新闻阅读界面"));
        confirmLatestDialog();
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewsAutoReadActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(AutoReadService.currentItem.getItem() + ": " + AutoReadService.currentItem.getDescription(),
                AutoReadService.currentItem.getDescription().contains(text));
    }

    @Test
    public void homeMenuCrawlerSourceToCategoryArticlesMorePagesAndArticle() {
        News news = Robolectric.buildActivity(News.class).setup().get();
        assertTrue(spoke("新闻主界面"));
        assertTrue(shows(news, "新闻源") && shows(news, "新闻播放历史") && shows(news, "新闻设置"));

        tap(news, "新闻源");
        waitFor(() -> shows(news, "本地新闻"));
        assertTrue(shows(news, "新浪新闻") && shows(news, "新闻设置"));

        tap(news, "本地新闻");
        waitFor(() -> shows(news, "国内"));
        assertEquals(3, news.getListItems().size());

        tap(news, "国内");
        waitFor(() -> shows(news, "加载更多"));
        assertEquals(11, news.getListItems().size());
        tap(news, "加载更多");
        waitFor(() -> news.getListItems().size() == 21);
        assertTrue(spoke("已加载第2页，共10条"));

        tap(news, "图书馆推出有声读物借阅服务（1）");
        readerOpensOn("馆方表示");
        assertEquals(20, AutoReadService.readItems.size());
    }

    @Test
    public void readerStartsOnTheChosenArticleWhenAnEarlierOneHasNoLink() {
        News news = Robolectric.buildActivity(News.class).setup().get();
        List<Article> articles = Arrays.asList(new Article("无链接", null, null, ""),
                new Article("第一条", null, null, "http://life.example:8080/a/100.html"),
                new Article("第二条", null, null, "http://life.example:8080/a/101.html"));
        NewsArticleOpener.showArticleDetail("正文。", news, "http://life.example:8080/a/101.html", "第二条", true, false,
                null, null, null, null, articles);
        assertEquals(2, AutoReadService.readItems.size());
        assertEquals(1, AutoReadService.currentIndex);
    }

    @Test
    public void jsonCrawlSourceAndCrawlerTestReachArticles() {
        News news = Robolectric.buildActivity(News.class).setup().get();
        tap(news, "新闻源");
        waitFor(() -> shows(news, "本地快讯"));
        tap(news, "本地快讯");
        waitFor(() -> shows(news, "科技"));
        tap(news, "科技");
        waitFor(() -> shows(news, "加载更多"));
        tap(news, "科技馆举办触摸展览（1）");
        readerOpensOn("展览将持续到年底");

        news.onBackPressed();
        news.onBackPressed();
        news.onBackPressed();
        tap(news, "爬虫引擎测试");
        CrawlEngineTestActivity test = startNext(news, CrawlEngineTestActivity.class);
        waitFor(() -> test.getListItems() != null && !test.getListItems().isEmpty());
    }

    @Test
    public void sinaChannelPagesAndArticle() {
        SinaNewsActivity sina = Robolectric.buildActivity(SinaNewsActivity.class).setup().get();
        assertEquals(10, sina.mItemList.size());
        sina.mListView.performItemClick(null, 0, 0);
        assertEquals(2, sina.mItemList.size());
        sina.mListView.performItemClick(null, 0, 0);
        waitFor(() -> sina.mItemList.size() == 11);
        sina.mListView.performItemClick(null, 10, 10);
        waitFor(() -> sina.mItemList.size() == 21);
        assertTrue(spoke("成功加载10条新闻"));
        sina.mListView.performItemClick(null, 0, 0);
        readerOpensOn("。");
    }

    @Test
    public void sinaLoadMoreAfterAFailedLoadFetchesTheNextPage() throws Exception {
        SinaNewsActivity sina = Robolectric.buildActivity(SinaNewsActivity.class).setup().get();
        sina.mListView.performItemClick(null, 0, 0);
        sina.mListView.performItemClick(null, 0, 0);
        waitFor(() -> sina.mItemList.size() == 11);
        server.stop();
        sina.mListView.performItemClick(null, 10, 10);
        waitFor(() -> spoke("加载失败"));
        server.start(80, 8080, 3199);
        sina.mListView.performItemClick(null, 10, 10);
        waitFor(() -> sina.mItemList.size() == 21);
        assertTrue(((BeanListItem) sina.mItemList.get(10)).getItem().endsWith("（11）"));
    }

    @Test
    public void tencentCategoriesAndPagedListFromClassicNews() {
        News news = Robolectric.buildActivity(News.class).setup().get();
        tap(news, "经典新闻");
        NewsMainActivity classic = startNext(news, NewsMainActivity.class);
        assertTrue(shows(classic, "新浪新闻") && shows(classic, "凤凰新闻"));
        tap(classic, "腾讯新闻");
        GetNewsActivity tencent = startNext(classic, GetNewsActivity.class);
        waitFor(() -> shows(tencent, "财经"));
        tap(tencent, "要闻");
        waitFor(() -> shows(tencent, "加载更多"));
        tap(tencent, "加载更多");
        waitFor(() -> tencent.getListItems().size() == 21);
        assertEquals(20, AutoReadService.readItems.size());
        tap(tencent, "图书馆推出有声读物借阅服务（1）");
        readerOpensOn("馆方表示");
    }

    @Test
    public void eastdayChannelList() {
        News news = Robolectric.buildActivity(News.class).setup().get();
        tap(news, "东方头条");
        EastdayNewsActivity eastday = startNext(news, EastdayNewsActivity.class);
        assertEquals(14, eastday.mItemList.size());
        eastday.mListView.performItemClick(null, 7, 7);
        waitFor(() -> eastday.mItemList.get(0) instanceof EastDayItem.EastDayEntry);
        assertTrue(spoke("成功加载10条内容"));
        assertEquals(10, AutoReadService.readItems.size());
    }

    @Test
    public void moreNewsTypesPortalArticles() {
        News news = Robolectric.buildActivity(News.class).setup().get();
        tap(news, "门户网站");
        NewsMainActivity portal = startNext(news, NewsMainActivity.class);
        assertTrue(shows(portal, "人民网"));
        tap(portal, "新华网");
        waitFor(() -> shows(portal, "加载更多"));
        assertTrue(spoke("成功加载10条内容"));
        tap(portal, "加载更多");
        waitFor(() -> portal.getListItems().size() == 21);
        tap(portal, "图书馆推出有声读物借阅服务（1）");
        readerOpensOn("馆方表示");
    }

    @Test
    public void historyAndCurrentReadFromTheMenu() {
        AutoReadService.readItems.add(new BeanListItem("第一条", null, "http://life.example:8080/a/100.html"));
        AutoReadService.readItems.add(new BeanListItem("第二条", null, "http://life.example:8080/a/101.html"));
        CallReadConfig.getInstance().setFirstAutoReadHelp(false);
        News news = Robolectric.buildActivity(News.class).setup().get();
        tap(news, "新闻播放历史");
        com.elvator.news.service.NewReadHistoryActivity history = startNext(news, com.elvator.news.service.NewReadHistoryActivity.class);
        assertEquals(2, history.getListItems().size());
        tap(history, "第二条");
        assertEquals(1, AutoReadService.currentIndex);
        assertEquals(NewsAutoReadActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        tap(news, "当前阅读新闻");
        assertEquals(NewsAutoReadActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void articleOperationsShareCopyViewTextAndBrowserGate() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsOperationActivity.class)
                .putExtra("webUrl", "http://life.example:8080/a/100.html").putExtra("webTitle", "标题");
        NewsOperationActivity ops = Robolectric.buildActivity(NewsOperationActivity.class, intent).setup().get();
        assertTrue(spoke("新闻操作界面"));

        tap(ops, "复制新闻");
        waitFor(() -> spoke("复制成功"));
        ClipboardManager clipboard = (ClipboardManager) ops.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("馆方表示"));

        tap(ops, "分享新闻");
        Intent chooser = shadowOf(ops).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("馆方表示"));

        tap(ops, "查看新闻文本");
        Intent editor = shadowOf(ops).getNextStartedActivity();
        assertEquals("com.elvator.editor.ContentDetailEditor", editor.getComponent().getClassName());

        tap(ops, "浏览器打开");
        assertTrue(shadowOf(ops).getNextStartedActivity() == null);
    }

    @Test
    public void settingsVoiceGateAutoSpeakClockAndAutoReadSource() {
        PackageInfo clock = new PackageInfo();
        clock.packageName = "com.elvator.clock";
        clock.versionCode = 3039;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(clock);
        NewsSettingActivity settings = Robolectric.buildActivity(NewsSettingActivity.class).setup().get();
        assertTrue(spoke("新闻设置界面"));

        tap(settings, "声音引擎设置");
        assertTrue(spoke("此功能仅对正式版用户开放"));
        assertEquals(1, settings.mCurrentLevel);

        boolean autoSpeak = CallReadConfig.getInstance().isAutoSpeak();
        tap(settings, "自动读新闻");
        assertEquals(!autoSpeak, CallReadConfig.getInstance().isAutoSpeak());

        tap(settings, "定时播报");
        Intent alarm = null;
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if ("com.elvator.clock".equals(started.getComponent() == null ? null : started.getComponent().getPackageName())) alarm = started;
        }
        assertEquals("com.elvator.news.setclock", alarm.getAction());
        assertEquals(7, alarm.getIntExtra("hours", -1));
        assertEquals(30, alarm.getIntExtra("minutes", -1));
        assertTrue(CallReadConfig.getInstance().isClockEnabled());

        tap(settings, "定时时间");
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("com.elvator.common.SelectorWidget", picker.getComponent().getClassName());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("SelectResult1", 6).putExtra("SelectResult2", 5));
        assertEquals("6-5", CallReadConfig.getInstance().getClockTime());
        assertTrue(shows(settings, "定时时间"));

        tap(settings, "自动播报新闻源");
        waitFor(() -> shows(settings, "本地新闻"));
        assertTrue(shows(settings, "新浪新闻"));
        tap(settings, "本地新闻");
        waitFor(() -> shows(settings, "国内"));
        tap(settings, "国内");
        waitFor(() -> "新闻源-本地新闻-国内".equals(CallReadConfig.getInstance().getNewsSource()));
        assertEquals("/cat/1", CallReadConfig.getInstance().getCrawlCategoryLink());
        assertTrue(CallReadConfig.getInstance().getCrawlSourceJson().contains("本地新闻"));
        assertEquals(1, settings.mCurrentLevel);
    }

    static void key(NewsAutoReadActivity reader, int keyCode) {
        reader.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autoReadSpeaksTitleAndSentencesPausesMovesAndPausesOnACall() {
        // the stand-in speaks at once: without this an article would end and read on before a key comes
        NewsServiceHelper.getInstance().getContext().getSharedPreferences("dmnews", 0).edit().putBoolean("auto_read_next", false).commit();
        AutoReadService.readItems.add(new BeanListItem("第一条", null, "http://life.example:8080/a/100.html"));
        AutoReadService.readItems.add(new BeanListItem("第二条", null, "http://life.example:8080/a/101.html"));
        AutoReadService.currentItem = AutoReadService.readItems.get(0);
        NewsAutoReadActivity reader = Robolectric.buildActivity(NewsAutoReadActivity.class).setup().get();
        waitFor(() -> spoke("市图书馆从本月起推出有声读物借阅服务"));
        assertTrue(spoke("第一条"));
        waitFor(() -> spoke("读者凭借阅证可以借用播放器"));

        reader.onKeyTap(reader.getCenterKeyCode());
        assertFalse(SpeechManager.getInstance().isActive());
        assertTrue(spoke("暂停"));
        reader.onKeyTap(reader.getCenterKeyCode());
        assertTrue(SpeechManager.getInstance().isActive());

        key(reader, reader.getDownKeyCode());
        waitFor(() -> spoke("首批语音报站公交站台已在主城区投入使用"));
        assertEquals(1, AutoReadService.currentIndex);
        key(reader, reader.getDownKeyCode());
        assertTrue(spoke("已是最后一个了"));
        key(reader, reader.getUpKeyCode());
        assertEquals(0, AutoReadService.currentIndex);

        reader.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        waitFor(() -> !SpeechManager.getInstance().isActive());
        reader.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        waitFor(() -> SpeechManager.getInstance().isActive());

        key(reader, reader.getLeftKeyCode());
        assertTrue(reader.isFinishing());
    }

    @Test
    public void clockReadFetchesTheChosenCrawlSourceAndTurnsToTheNextPageAtTheEnd() {
        CallReadConfig.getInstance().setClockEnabled(true);
        CallReadConfig.getInstance().setNewsSource("新闻源-本地新闻-国内");
        CallReadConfig.getInstance().setCrawlRuleJson(NewsServer.ruleFor(1, "本地新闻", "http://life.example:8080"));
        CallReadConfig.getInstance().setCategoryLink("/cat/1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsAutoReadActivity.class).putExtra("clockRead", true);
        NewsAutoReadActivity reader = Robolectric.buildActivity(NewsAutoReadActivity.class, intent).setup().get();
        assertTrue(spoke("晨光新闻为您播报"));
        waitFor(() -> spoke("图书馆推出有声读物借阅服务（1）"));
        assertEquals(10, AutoReadService.readItems.size());

        // read on by itself: at the end of page 1 it fetches page 2
        waitFor(() -> spoke("图书馆推出有声读物借阅服务（11）"));
        assertFalse(reader.isFinishing());
    }
}
