/*
 * Wraps a CrawlEngineDispatcher with argument checks, timing logs and background-thread variants
 * of the four fetch operations. The constructor registers the default engines into a dispatcher
 * owned by this instance, so every call through this object uses the same engine set. Each
 * synchronous method validates the rule, delegates to the dispatcher, logs the elapsed
 * milliseconds and rethrows any failure unchanged. Each async method runs the matching synchronous
 * method on a new thread and reports the outcome through a Callback.
 */
package com.elvator.news.crawler;

import android.content.Context;

import com.elvator.news.entity.Article;
import com.elvator.news.entity.Category;
import com.elvator.news.entity.CrawlRule;

import util.Logger2;
import util.StringUtils2;

import java.util.List;

/**
 * 爬虫统一门面 — 提供同步调用与异步回调两种方式。
 */
public class CrawlManager {

    /** 异步回调接口 */
    public interface Callback<T> {
        /**
         * Called on the worker thread started by the async method, never on the caller's thread.
         * onSuccess receives the dispatcher's result; onError receives the validation or dispatch
         * exception.
         */
        void onSuccess(T result);
        void onError(Exception e);
    }

    /**
     * Created in the constructor and holds the registered engines for this manager's lifetime; it
     * is not shared with other CrawlManager instances.
     */
    private final CrawlEngineDispatcher engineDispatcher;
    // context用于WebViewCrawlEngine
    private final Context appContext;

    /**
     * 使用Application Context。
     */
    public CrawlManager(Context context) {
        // getApplicationContext() gives a context tied to the whole app rather than to the
        // caller's component. A null context is passed on as null to the WebView engine.
        this.appContext = context != null ? context.getApplicationContext() : null;
        this.engineDispatcher = new CrawlEngineDispatcher();
        // Must run after appContext is assigned, because the WebView engine is constructed with
        // it.
        registerDefaultEngines();
    }

    /**
     * 注册默认引擎（构造时调用）
     */
    private void registerDefaultEngines() {
        // Registration order does not decide which engine is tried first; the dispatcher orders by
        // each rule config's priority. A later engine with the same type would replace an earlier
        // one.
        engineDispatcher.registerEngine(new XPathCrawlEngine());
        engineDispatcher.registerEngine(new JsonPathCrawlEngine());
        engineDispatcher.registerEngine(new WebViewCrawlEngine(appContext));
        Logger2.info("CrawlManager", "Default engines registered: XPath, JsonPath, WebView");
    }

    /**
     * 校验CrawlRule非空且siteId非空
     * 
     * @param rule 爬取规则
     * @throws IllegalArgumentException 规则为空或siteId为空
     */
    private void validateRule(CrawlRule rule) {
        if (rule == null) {
            throw new IllegalArgumentException("CrawlRule must not be null");
        }
        // The dispatcher does not check siteId. This rejects an empty one before any engine runs.
        if (StringUtils2.isEmpty(rule.getSiteId())) {
            throw new IllegalArgumentException("CrawlRule.siteId must not be empty");
        }
    }

    // ===== 同步方法 =====

    /**
     * 获取栏目列表（一级栏目）
     * 
     * @param rule 爬取规则
     * @return 栏目列表
     * @throws Exception 所有引擎均失败时
     */
    public List<Category> fetchCategories(CrawlRule rule) throws Exception {
        validateRule(rule);
        Logger2.info("CrawlManager", "fetchCategories started for site: " + rule.getSiteId());
        // Elapsed time covers every engine attempt the dispatcher makes, including failed and
        // deferred ones.
        long startTime = System.currentTimeMillis();
        try {
            List<Category> categories = engineDispatcher.fetchCategories(rule);
            long elapsed = System.currentTimeMillis() - startTime;
            Logger2.info("CrawlManager", "fetchCategories completed in " + elapsed + "ms, got "
                    + (categories != null ? categories.size() : 0) + " categories");
            return categories;
        } catch (Exception e) {
            Logger2.error("CrawlManager", "fetchCategories failed for site: " + rule.getSiteId()
                    + ": " + e.getMessage());
            // The original exception is rethrown after logging, so callers see the dispatcher's
            // message listing every engine error.
            throw e;
        }
    }

    /**
     * 获取文章列表
     * 
     * @param rule 爬取规则
     * @param categoryCode 栏目编码
     * @param page 页号
     * @return 文章列表
     * @throws Exception 所有引擎均失败时
     */
    public List<Article> fetchList(CrawlRule rule, String categoryCode, int page) throws Exception {
        validateRule(rule);
        Logger2.info("CrawlManager", "fetchList started for site: " + rule.getSiteId()
                + ", category: " + categoryCode + ", page: " + page);
        long startTime = System.currentTimeMillis();
        try {
            // Article lists are not deduplicated anywhere on this path.
            List<Article> articles = engineDispatcher.fetchList(rule, categoryCode, page);
            long elapsed = System.currentTimeMillis() - startTime;
            Logger2.info("CrawlManager", "fetchList completed in " + elapsed + "ms, got "
                    + (articles != null ? articles.size() : 0) + " articles");
            return articles;
        } catch (Exception e) {
            Logger2.error("CrawlManager", "fetchList failed for site: " + rule.getSiteId()
                    + ": " + e.getMessage());
            throw e;
        }
    }

    /**
     * 获取详情内容
     * 
     * @param rule 爬取规则
     * @param detailUrl 详情页URL
     * @return 详情内容
     * @throws Exception 所有引擎均失败时
     */
    public String fetchDetail(CrawlRule rule, String detailUrl) throws Exception {
        validateRule(rule);
        Logger2.info("CrawlManager", "fetchDetail started for site: " + rule.getSiteId()
                + ", detailUrl: " + detailUrl);
        long startTime = System.currentTimeMillis();
        try {
            // An empty string is not returned on success, because the dispatcher treats it as a
            // failure and tries the next engine.
            String content = engineDispatcher.fetchDetail(rule, detailUrl);
            long elapsed = System.currentTimeMillis() - startTime;
            Logger2.info("CrawlManager", "fetchDetail completed in " + elapsed + "ms, got "
                    + (content != null ? content.length() : 0) + " chars");
            return content;
        } catch (Exception e) {
            Logger2.error("CrawlManager", "fetchDetail failed for site: " + rule.getSiteId()
                    + ": " + e.getMessage());
            throw e;
        }
    }

    /**
     * 获取二级栏目列表
     * 
     * @param rule 爬取规则
     * @param parentCode 父栏目编码
     * @return 二级栏目列表
     * @throws Exception 所有引擎均失败时
     */
    public List<Category> fetchSubCategories(CrawlRule rule, String parentCode) throws Exception {
        validateRule(rule);
        Logger2.info("CrawlManager", "fetchSubCategories started for site: " + rule.getSiteId()
                + ", parent: " + parentCode);
        long startTime = System.currentTimeMillis();
        try {
            List<Category> subCategories = engineDispatcher.fetchSubCategories(rule, parentCode);
            long elapsed = System.currentTimeMillis() - startTime;
            Logger2.info("CrawlManager", "fetchSubCategories completed in " + elapsed + "ms, got "
                    + (subCategories != null ? subCategories.size() : 0) + " sub-categories");
            return subCategories;
        } catch (Exception e) {
            Logger2.error("CrawlManager", "fetchSubCategories failed for site: " + rule.getSiteId()
                    + ": " + e.getMessage());
            throw e;
        }
    }

    // ===== 异步方法 =====

    /**
     * 异步获取栏目列表
     * 
     * @param rule 爬取规则
     * @param callback 回调（调用者需自行切换到UI线程）
     */
    public void fetchCategoriesAsync(final CrawlRule rule, final Callback<List<Category>> callback) {
        // With a null callback no thread is started and no request is made.
        if (callback == null) return;
        // Starts a new unpooled thread per call, so concurrent calls run in parallel and their
        // callbacks may arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Validation errors also end up in onError instead of being thrown to the
                    // caller, because validateRule runs inside this thread. An exception thrown by
                    // onSuccess itself is caught as well and passed to onError.
                    List<Category> result = fetchCategories(rule);
                    callback.onSuccess(result);
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        }).start();
    }

    /**
     * 异步获取文章列表
     * 
     * @param rule 爬取规则
     * @param categoryCode 栏目编码
     * @param page 页号
     * @param callback 回调（调用者需自行切换到UI线程）
     */
    public void fetchListAsync(final CrawlRule rule, final String categoryCode, final int page,
                               final Callback<List<Article>> callback) {
        // Same threading and error routing as fetchCategoriesAsync; categoryCode and page are
        // captured as final values at call time.
        if (callback == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Article> result = fetchList(rule, categoryCode, page);
                    callback.onSuccess(result);
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        }).start();
    }

    /**
     * 异步获取详情内容
     * 
     * @param rule 爬取规则
     * @param detailUrl 详情页URL
     * @param callback 回调（调用者需自行切换到UI线程）
     */
    public void fetchDetailAsync(final CrawlRule rule, final String detailUrl,
                                 final Callback<String> callback) {
        // Same threading and error routing as fetchCategoriesAsync.
        if (callback == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = fetchDetail(rule, detailUrl);
                    callback.onSuccess(result);
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        }).start();
    }

    /**
     * 异步获取二级栏目列表
     * 
     * @param rule 爬取规则
     * @param parentCode 父栏目编码
     * @param callback 回调（调用者需自行切换到UI线程）
     */
    public void fetchSubCategoriesAsync(final CrawlRule rule, final String parentCode,
                                        final Callback<List<Category>> callback) {
        // Same threading and error routing as fetchCategoriesAsync; parentCode is captured at call
        // time.
        if (callback == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Category> result = fetchSubCategories(rule, parentCode);
                    callback.onSuccess(result);
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        }).start();
    }
}
