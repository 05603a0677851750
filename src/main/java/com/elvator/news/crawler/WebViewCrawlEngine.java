/*
 * Crawls pages by loading them in an off-screen Android WebView and running a configured script
 * whose answer is JSON text, then turns that text into categories, articles or detail content.
 * Each fetch method checks its config, builds the URL and calls loadPageContent, which posts a
 * PageLoadTask to the main thread and blocks on a one-count latch. PageLoadClient does the
 * selector wait and scrolling on its own thread, then ScriptRunnable runs the script and
 * ScriptResultCallback appends the answer to the shared holder and releases the latch. Fetch
 * methods must be called off the main thread: on it, the queued task could not run until the
 * 15-second wait ended, giving an empty result.
 */
package com.elvator.news.crawler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.news.entity.Article;
import com.elvator.news.entity.Category;
import com.elvator.news.entity.CrawlRule;

import util.Logger2;
import util.StringUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WebViewCrawlEngine implements CrawlEngine {

    private static final String TAG = "WebViewCrawlEngine";

    /**
     * Application context, not the caller's, so the engine holds no reference to an activity; null
     * when the constructor was given null.
     */
    private final Context appContext;

    /** Posts to the main thread, where the WebView is created and its scripts run and answer. */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebViewCrawlEngine(Context context) {
        this.appContext = (context != null) ? context.getApplicationContext() : null;
    }

    @Override
    public String getType() {
        return "webview";
    }

    @Override
    public int getPriority() {
        return 3;
    }

    @Override
    public boolean isBrowserRequired() {
        return true;
    }

    @Override
    public List<Category> fetchCategories(CrawlRule.EngineConfig engineConfig) throws Exception {
        // Category pages need both a URL and a script; the wait selector is optional and skipped
        // when empty.
        CrawlRule.CategoryConfig catCfg = engineConfig.getCategory();
        if (catCfg == null || StringUtils2.isEmpty(catCfg.getUrl())) {
            throw new IllegalArgumentException("Category config or URL is empty");
        }
        if (StringUtils2.isEmpty(catCfg.getJsScript())) {
            throw new IllegalArgumentException("Category jsScript is empty");
        }

        String url = catCfg.getUrl();
        String jsScript = catCfg.getJsScript();
        String waitForSelector = catCfg.getWaitForSelector();
        Logger2.debug(TAG, "Fetching categories via WebView from: " + url);

        // Category pages are never scrolled, hence false and zero.
        String result = loadPageContent(url, jsScript, waitForSelector, false, 0);
        return parseCategories(result, catCfg);
    }

    @Override
    public List<Category> fetchSubCategories(CrawlRule.EngineConfig engineConfig, String parentCategoryUrl) throws Exception {
        CrawlRule.CategoryConfig catCfg = engineConfig.getCategory();
        if (catCfg == null || !catCfg.hasSubCategoryConfig()) {
            throw new IllegalArgumentException("SubCategory config is not configured");
        }

        CrawlRule.CategoryConfig subCatCfg = catCfg.getSubCategoryConfig();
        // The URL is built by the parent config from the parent category's URL, while the script
        // and wait selector come from the sub-category config.
        String url = catCfg.buildSubCategoryUrl(parentCategoryUrl);
        if (StringUtils2.isEmpty(url)) {
            throw new IllegalArgumentException("SubCategory URL is empty");
        }
        if (StringUtils2.isEmpty(subCatCfg.getJsScript())) {
            throw new IllegalArgumentException("SubCategory jsScript is empty");
        }

        String jsScript = subCatCfg.getJsScript();
        String waitForSelector = subCatCfg.getWaitForSelector();
        Logger2.debug(TAG, "Fetching sub-categories via WebView from: " + url);

        String result = loadPageContent(url, jsScript, waitForSelector, false, 0);
        // The parent config is passed so the whitelist check can consult it as well as the
        // sub-category config.
        List<Category> subCategories = parseCategoriesWithParent(result, subCatCfg, catCfg);

        // Links are rewritten only when a link template is set and the parent URL is known; empty
        // links are left untouched.
        if (!StringUtils2.isEmpty(subCatCfg.getCategoryLinkTemplate()) && parentCategoryUrl != null) {
            for (Category sub : subCategories) {
                String subLink = sub.getLink();
                if (!StringUtils2.isEmpty(subLink)) {
                    String resolved = subCatCfg.applyCategoryLinkTemplate(subLink, parentCategoryUrl);
                    sub.setLink(resolved);
                }
            }
            Logger2.debug(TAG, "Applied categoryLinkTemplate to " + subCategories.size() + " sub-categories");
        }

        return subCategories;
    }

    @Override
    public List<Article> fetchArticles(CrawlRule.EngineConfig engineConfig, String categoryUrl, int page) throws Exception {
        CrawlRule.ListConfig listCfg = engineConfig.getList();
        if (listCfg == null) {
            throw new IllegalArgumentException("List config is empty");
        }
        if (StringUtils2.isEmpty(listCfg.getJsScript())) {
            throw new IllegalArgumentException("List jsScript is empty");
        }

        // A null return means the category URL did not match the list config's regex, so nothing
        // can fill the {categoryLink} placeholder and the call fails early.
        String category = listCfg.applyCategoryLinkRegex(categoryUrl);
        if (category == null) {
            throw new IllegalArgumentException("Category URL regex no match, pattern: " + listCfg.getCategoryLinkRegex());
        }
        String url = buildListUrl(listCfg.getUrlTemplate(), category, page, listCfg.getPagination());
        String jsScript = listCfg.getJsScript();
        String waitForSelector = listCfg.getWaitForSelector();
        boolean scrollToLoad = listCfg.isScrollToLoad();
        int scrollCount = listCfg.getScrollCount();
        Logger2.debug(TAG, "Fetching list via WebView from: " + url);

        // List pages are the only ones that may scroll, so pages that append items on scroll can
        // be loaded before extraction.
        String jsResult = loadPageContent(url, jsScript, waitForSelector, scrollToLoad, scrollCount);
        return parseArticles(jsResult, listCfg);
    }

    @Override
    public String fetchDetail(CrawlRule.EngineConfig engineConfig, String detailUrl) throws Exception {
        CrawlRule.DetailConfig detailCfg = engineConfig.getDetail();
        if (detailCfg == null) {
            throw new IllegalArgumentException("Detail config is empty");
        }
        if (StringUtils2.isEmpty(detailCfg.getJsScript())) {
            throw new IllegalArgumentException("Detail jsScript is empty");
        }

        String processedDetailUrl = detailCfg.applyDetailUrlRegex(detailUrl);
        if (processedDetailUrl == null) {
            throw new IllegalArgumentException("Detail URL regex no match, pattern: " + detailCfg.getDetailUrlRegex());
        }
        String url = resolveDetailUrl(detailCfg.getUrlTemplate(), processedDetailUrl);
        String jsScript = detailCfg.getJsScript();
        String waitForSelector = detailCfg.getWaitForSelector();
        Logger2.debug(TAG, "Fetching detail via WebView from: " + url);

        String result = loadPageContent(url, jsScript, waitForSelector, false, 0);
        // The detail result is returned as raw text after unquoting, not parsed into objects.
        return extractResult(result);
    }

    // Loads the page on the main thread and blocks the caller until the script result arrives or the wait times out.
    private String loadPageContent(String url, String jsScript, String waitForSelector,
                                   boolean scrollToLoad, int scrollCount) throws Exception {
        // One count: the first countDown, from the script answer, a load error or a setup failure,
        // releases the caller.
        final CountDownLatch latch = new CountDownLatch(1);
        final StringBuilder resultHolder = new StringBuilder();

        mainHandler.post(new PageLoadTask(this, waitForSelector, scrollToLoad, scrollCount, jsScript, resultHolder, latch, url));

        // The 15 s budget covers loading, the selector wait (up to about 10 × 500 ms), every
        // scroll (up to 1000 + 800 ms each) and the 500 ms settle delay; for example five scrolls
        // can use up to 9 s alone. On timeout the method still returns whatever the holder
        // contains, empty if no answer came.
        boolean completed = latch.await(15000, TimeUnit.MILLISECONDS);
        if (!completed) {
            Logger2.warn(TAG + ": WebView page load timed out for: " + url);
        }

        String result = resultHolder.toString();
        Logger2.debug(TAG, "WebView crawl completed, result: "
                + ((result != null) ? result.substring(0, Math.min(result.length(), 200)) : "null"));
        return result;
    }

    @SuppressLint("SetJavaScriptEnabled")
    final WebView createWebView() {
        // Called from PageLoadTask, so the WebView is created on the main thread where its scripts
        // later run.
        WebView wv = new WebView(appContext);
        WebSettings ws = wv.getSettings();
        // The configured scripts need JavaScript; DOM storage is enabled for pages that rely on
        // web storage.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setUserAgentString("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Mobile Safari/537.36");
        wv.setWebChromeClient(new WebChromeClient());
        return wv;
    }

    /**
     * Polls up to maxAttempts times; each attempt posts a querySelector check and waits at most
     * intervalMs for its answer. That wait is the only delay between attempts, so quick "false"
     * answers make the next attempt start at once and the whole loop can end well before 10 × 500
     * ms. Either way it just returns and extraction proceeds.
     */
    final void waitForElement(final WebView webView, String selector, int maxAttempts, long intervalMs) {
        for (int i = 0; i < maxAttempts; i++) {
            try {
                // Single-element array so the anonymous callback can write the answer back to this
                // thread.
                final boolean[] found = new boolean[]{false};
                final CountDownLatch latch = new CountDownLatch(1);
                // The selector is escaped because it sits inside a single-quoted JavaScript string
                // literal.
                final String checkScript = "(function(){ return document.querySelector('" + escapeJsString(selector) + "') !== null; })()";
                // This wait runs off the main thread; the script starts on the main thread, where the
                // WebView lives and its answer arrives.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(checkScript, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                // evaluateJavascript hands back the JSON text of the script's
                                // value, so a true boolean arrives as the string "true".
                                found[0] = "true".equals(value);
                                latch.countDown();
                            }
                        });
                    }
                });
                // An answer that arrives after intervalMs writes only to this attempt's own flag
                // and latch, so it is ignored and the next attempt starts.
                boolean completed = latch.await(intervalMs, TimeUnit.MILLISECONDS);
                if (completed && found[0]) {
                    Logger2.debug(TAG, "Element found: " + selector);
                    return;
                }
            } catch (Exception e) {
                Logger2.error(TAG, "Error waiting for element: " + selector + ": " + e.getMessage());
            }
        }
        Logger2.warn(TAG + ": Element not found after retries: " + selector);
    }

    /**
     * Each of the given number of rounds scrolls to the bottom, waits up to 1 s for the script's
     * answer, then sleeps 800 ms so newly appended content can load; three rounds therefore take
     * at least 2.4 s.
     */
    final void scrollPage(final WebView webView, int times) {
        for (int i = 0; i < times; i++) {
            try {
                final CountDownLatch latch = new CountDownLatch(1);
                final String scrollScript = "(function(){ window.scrollTo(0, document.body.scrollHeight); return 'ok'; })()";
                // As in waitForElement: this runs off the main thread, the script on it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(scrollScript, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                latch.countDown();
                            }
                        });
                    }
                });
                // The await result is ignored: a round proceeds to its sleep even when the scroll
                // script did not answer in time.
                latch.await(1000, TimeUnit.MILLISECONDS);
                Thread.sleep(800);
            } catch (Exception e) {
                // A failed round, including an interrupted sleep, is logged and the loop continues
                // with the next round.
                Logger2.error(TAG, "Error during scroll " + i + ": " + e.getMessage());
            }
        }
    }

    /**
     * Null becomes an empty selector. Backslashes are doubled first so the backslashes added by
     * the later replacements are not doubled again; for example it's becomes it\'s.
     */
    private String escapeJsString(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * evaluateJavascript returns a JSON-encoded value, so a script that returns a string, such as
     * a JSON.stringify result, arrives wrapped in quotes with escapes; this unwraps it back to the
     * plain text. If fastjson cannot parse it, the fallback strips the outer quotes and undoes
     * only \", \n and \t. Unquoted answers, such as an array returned directly, pass through
     * unchanged.
     */
    final String unquoteJson(String value) {
        if (StringUtils2.isEmpty(value)) return "";
        if (value.startsWith("\"") && value.endsWith("\"")) {
            try {
                return JSON.parseObject(value, String.class);
            } catch (Exception e) {
                return value.substring(1, value.length() - 1)
                        .replace("\\\"", "\"")
                        .replace("\\n", "\n")
                        .replace("\\t", "\t");
            }
        }
        return value;
    }

    private List<Category> parseCategories(String jsResult, CrawlRule.CategoryConfig catCfg) {
        return parseCategoriesWithParent(jsResult, catCfg, null);
    }

    /**
     * Expects a JSON array of objects with name and link. On any parse error it logs and returns
     * the categories gathered before the failing item, possibly none. The parent config is null
     * for top-level categories.
     */
    private List<Category> parseCategoriesWithParent(String jsResult, CrawlRule.CategoryConfig catCfg, CrawlRule.CategoryConfig parentCatCfg) {
        List<Category> categories = new ArrayList<>();
        if (StringUtils2.isEmpty(jsResult)) return categories;
        try {
            JSONArray array = JSON.parseArray(jsResult);
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String name = obj.getString("name");
                // With no config, every category is kept without a whitelist check.
                if (catCfg != null && !catCfg.isCategoryNameAllowed(name, parentCatCfg)) {
                    Logger2.debug(TAG, "Category filtered by whitelist: " + name);
                    continue;
                }
                Category cat = new Category();
                cat.setName(name);
                cat.setLink(obj.getString("link"));
                categories.add(cat);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Failed to parse category JSON from WebView: " + e.getMessage());
        }
        return categories;
    }

    /**
     * Expects a JSON array of objects with title, summary, author, publishTime and detailUrl. An
     * item is kept only if its detailUrl is non-null after the optional item-field regex, so items
     * with a missing URL or a null regex result are dropped. A parse error returns the items
     * gathered so far.
     */
    private List<Article> parseArticles(String jsResult, CrawlRule.ListConfig listCfg) {
        List<Article> articles = new ArrayList<>();
        if (StringUtils2.isEmpty(jsResult)) return articles;
        try {
            JSONArray array = JSON.parseArray(jsResult);
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Article a = new Article();
                a.setTitle(obj.getString("title"));
                a.setSummary(obj.getString("summary"));
                a.setAuthor(obj.getString("author"));
                a.setPublishTime(obj.getString("publishTime"));
                String detailUrl = obj.getString("detailUrl");
                if (listCfg != null && listCfg.getItemFields() != null) {
                    detailUrl = listCfg.getItemFields().applyDetailUrlRegex(detailUrl);
                }
                if (detailUrl != null) {
                    a.setDetailUrl(detailUrl);
                    articles.add(a);
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Failed to parse article JSON from WebView: " + e.getMessage());
        }
        return articles;
    }

    private String buildListUrl(String urlTemplate, String category, int page,
                                CrawlRule.PaginationConfig pagination) {
        // Without pagination the limit defaults to 10. Offset counts from a 1-based page: page 1
        // gives offset 0, and page 3 with limit 20 gives offset 40. Each placeholder is replaced
        // wherever it occurs in the template.
        int limit = (pagination != null) ? pagination.getLimit() : 10;
        int offset = (page - 1) * limit;
        return urlTemplate.replace("{categoryLink}", category != null ? category : "")
                .replace("{page}", String.valueOf(page))
                .replace("{offset}", String.valueOf(offset))
                .replace("{limit}", String.valueOf(limit));
    }

    /**
     * With no template the raw URL is used as is, or an empty string for null. Absolute http or
     * https URLs also bypass the template. Otherwise one leading slash is dropped before
     * substitution, so template X/{detailUrl} with /a/1.html gives X/a/1.html.
     */
    private String resolveDetailUrl(String urlTemplate, String rawUrl) {
        if (StringUtils2.isEmpty(urlTemplate)) {
            return rawUrl != null ? rawUrl : "";
        }
        if (rawUrl != null && (rawUrl.startsWith("http://") || rawUrl.startsWith("https://"))) {
            return rawUrl;
        }
        String path = rawUrl;
        if (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }
        return urlTemplate.replace("{detailUrl}", path != null ? path : "");
    }

    /**
     * Empty input gives an empty string; otherwise the answer is unquoted the same way as category
     * and list results.
     */
    private String extractResult(String jsResult) {
        if (StringUtils2.isEmpty(jsResult)) return "";
        return unquoteJson(jsResult);
    }
}
