/*
 * Dispatches each crawl request (top-level categories, article list, detail content,
 * sub-categories) to the engines registered under a type key, trying the rule's engine configs in
 * ascending priority until one returns a non-empty result. Each of the four fetch methods copies
 * and sorts the configs, then walks them with an index loop over a list that can grow. If the
 * first config names a browser-required engine and some config maps to a registered non-browser
 * engine, that config is appended to the end and tried last. Each unregistered type, exception or
 * empty result adds a message to an error list, and that list goes into the exception thrown when
 * no engine succeeds. Category results are deduplicated by trimmed name before they are returned.
 */
package com.elvator.news.crawler;

import com.elvator.news.entity.Article;
import com.elvator.news.entity.Category;
import com.elvator.news.entity.CrawlRule;

import util.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 爬取引擎调度器 — 注册引擎+按优先级调度
 * 
 * 1. 按引擎配置的优先级排序
 * 2. 依次尝试每个引擎
 * 3. 回退引擎（如WebView）在尚无失败记录且存在非回退引擎时延后到最后尝试
 * 4. 引擎失败时记录错误，全部失败时抛出异常
 * 5. 二级栏目：仅使用配置了subCategoryConfig的引擎
 * 6. Category去重：按名称（去除首尾空白）去重，空名称栏目保留
 */
public class CrawlEngineDispatcher {

    /**
     * Registered engines keyed by CrawlEngine.getType(). Each config's engineType is looked up
     * here, so a config whose type was never registered is recorded as an error and passed over.
     * Registering a second engine with the same type replaces the first.
     */
    private final Map<String, CrawlEngine> engines = new HashMap<String, CrawlEngine>();

    /**
     * 去重Category列表（按名称去重，空名称保留）
     */
    private List<Category> deduplicateCategories(List<Category> categories) {
        // Null or empty input is returned as is; the callers here only pass non-empty lists.
        if (categories == null || categories.isEmpty()) {
            return categories;
        }

        List<Category> result = new ArrayList<Category>();
        Set<String> seenCodes = new HashSet<String>();

        for (Category cat : categories) {
            String code = cat.getName();
            if (code != null) {
                code = code.trim();
            }

            // 空名称的栏目保留
            if (code == null || code.isEmpty()) {
                result.add(cat);
            } else {
                // Only the first category with a given trimmed name is kept, in input order. For
                // example, names "Sports", " Sports ", "", "News" yield "Sports", "", "News": the
                // padded name trims to one already seen, while the blank one bypasses the set.
                if (!seenCodes.contains(code)) {
                    seenCodes.add(code);
                    result.add(cat);
                }
            }
        }

        return result;
    }

    /**
     * 检查是否有非回退引擎
     * 
     * @param configs 引擎配置列表
     * @return 如果存在非回退引擎则返回true
     */
    private boolean hasNonFallbackEngine(List<CrawlRule.EngineConfig> configs, 
                                        Map<String, CrawlEngine> engines) {
        // Scans the whole sorted list, including configs already tried or appended. Configs whose
        // type is unregistered are ignored, so an entry counts only if its engine is registered
        // and does not require a browser.
        for (CrawlRule.EngineConfig config : configs) {
            CrawlEngine engine = engines.get(config.getEngineType());
            if (engine != null && !engine.isBrowserRequired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 调度获取栏目列表
     * 
     * @param rule 爬取规则
     * @return 栏目列表
     * @throws Exception 所有引擎均失败时
     */
    public List<Category> fetchCategories(CrawlRule rule) throws Exception {
        if (rule == null) {
            throw new IllegalArgumentException("CrawlRule is null");
        }

        List<CrawlRule.EngineConfig> configs = rule.getEngines();
        if (configs == null || configs.isEmpty()) {
            throw new IllegalArgumentException("No engine configs in rule: " + rule.getSiteId());
        }

        // 按优先级排序
        List<CrawlRule.EngineConfig> sortedConfigs = new ArrayList<CrawlRule.EngineConfig>(configs);
        // Sorting a copy leaves rule.getEngines() unchanged and lets the loop append to the copy.
        // Collections.sort is stable, so configs with equal priority keep their order from the
        // rule; lower priority numbers go first.
        Collections.sort(sortedConfigs, new Comparator<CrawlRule.EngineConfig>() {
            @Override
            public int compare(CrawlRule.EngineConfig a, CrawlRule.EngineConfig b) {
                return Integer.compare(a.getPriority(), b.getPriority());
            }
        });

        List<String> errors = new ArrayList<String>();

        // The bound is re-read on every pass because a deferred config is appended below. Every
        // earlier pass either returns or adds to errors, so errors is empty only on the first
        // pass. Only a browser-required engine at the head of the order can be deferred, and only
        // once, since the appended copy is reached with errors non-empty.
        for (int i = 0; i < sortedConfigs.size(); i++) {
            CrawlRule.EngineConfig config = sortedConfigs.get(i);
            CrawlEngine engine = engines.get(config.getEngineType());
            if (engine == null) {
                errors.add("Engine not registered: " + config.getEngineType());
                continue;
            }

            // 尚无失败记录时遇到回退引擎（如WebView），先让其他引擎尝试
            if (engine.isBrowserRequired() && errors.isEmpty()) {
                // This is logged whenever the head config is browser-required, even when no
                // registered non-browser engine exists and the engine then runs right away.
                Logger2.info("EngineManager", "Skipping fallback-only engine: " + config.getEngineType());
                // 仅当存在非回退引擎时才跳过
                if (hasNonFallbackEngine(sortedConfigs, engines)) {
                    errors.add("Skipped fallback-only engine: " + config.getEngineType());
                    // Example: a browser-required config at priority 1 and a non-browser config at
                    // priority 2 become [browser, non-browser, browser]. The non-browser engine
                    // runs at index 1, and the browser engine runs at index 2 only if that fails
                    // or returns nothing. The skip message stays in errors and appears in the
                    // final exception.
                    sortedConfigs.add(config);
                    continue;
                }
            }

            try {
                Logger2.info("EngineManager", "Trying engine: " + config.getEngineType() 
                        + " for categories of site: " + rule.getSiteId());
                // The engine receives only its own config, not the whole rule.
                List<Category> result = engine.fetchCategories(config);
                // A null or empty list counts as a failure and moves on to the next config, just
                // like an exception does.
                if (result != null && !result.isEmpty()) {
                    // 去重Category
                    List<Category> deduplicated = deduplicateCategories(result);
                    // The size difference is the number of categories dropped by name; for
                    // example, 12 fetched and 10 kept logs 2.
                    if (deduplicated.size() < result.size()) {
                        Logger2.info("EngineManager", "Deduplicated " 
                                + (result.size() - deduplicated.size()) + " duplicate categories");
                    }
                    Logger2.info("EngineManager", "Engine " + config.getEngineType() 
                            + " succeeded, got " + deduplicated.size() + " categories");
                    return deduplicated;
                }
                errors.add("Engine " + config.getEngineType() + " returned empty result");
            } catch (Exception e) {
                Logger2.error("EngineManager", "Engine " + config.getEngineType() 
                        + " failed: " + e.getMessage());
                // Only the message text is collected, so stack traces and causes are not carried
                // into the exception thrown below.
                errors.add(config.getEngineType() + ": " + e.getMessage());
            }
        }

        // Reached only when every entry, including any appended one, has been passed over or has
        // failed. The message lists the error strings in the order they were added.
        throw new Exception("All engines failed for site: " + rule.getSiteId() 
                + ", errors: " + errors);
    }

    /**
     * 调度获取文章列表
     * 
     * @param rule 爬取规则
     * @param categoryCode 栏目编码
     * @param page 页号
     * @return 文章列表
     * @throws Exception 所有引擎均失败时
     */
    public List<Article> fetchList(CrawlRule rule, String categoryCode, int page) throws Exception {
        if (rule == null) {
            throw new IllegalArgumentException("CrawlRule is null");
        }

        List<CrawlRule.EngineConfig> configs = rule.getEngines();
        if (configs == null || configs.isEmpty()) {
            throw new IllegalArgumentException("No engine configs in rule: " + rule.getSiteId());
        }

        // 按优先级排序
        List<CrawlRule.EngineConfig> sortedConfigs = new ArrayList<CrawlRule.EngineConfig>(configs);
        Collections.sort(sortedConfigs, new Comparator<CrawlRule.EngineConfig>() {
            @Override
            public int compare(CrawlRule.EngineConfig a, CrawlRule.EngineConfig b) {
                return Integer.compare(a.getPriority(), b.getPriority());
            }
        });

        List<String> errors = new ArrayList<String>();

        // The ordering, deferral and error rules are the same as in fetchCategories. The articles
        // are returned as the engine produced them, with no deduplication.
        for (int i = 0; i < sortedConfigs.size(); i++) {
            CrawlRule.EngineConfig config = sortedConfigs.get(i);
            CrawlEngine engine = engines.get(config.getEngineType());
            if (engine == null) {
                errors.add("Engine not registered: " + config.getEngineType());
                continue;
            }

            // 跳过回退引擎（有非回退引擎可用时）
            if (engine.isBrowserRequired() && errors.isEmpty() 
                    && hasNonFallbackEngine(sortedConfigs, engines)) {
                // Unlike fetchCategories, nothing is logged when the engine is deferred here, and
                // nothing extra is logged when it runs immediately for lack of a registered
                // non-browser engine.
                errors.add("Skipped fallback-only engine: " + config.getEngineType());
                sortedConfigs.add(config);
                continue;
            }

            try {
                Logger2.info("EngineManager", "Trying engine: " + config.getEngineType() 
                        + " for list page " + page + " of site: " + rule.getSiteId());
                // categoryCode and page are passed through untouched; apart from this call, page
                // appears only in the log lines and the failure message.
                List<Article> result = engine.fetchArticles(config, categoryCode, page);
                if (result != null && !result.isEmpty()) {
                    Logger2.info("EngineManager", "Engine " + config.getEngineType() 
                            + " succeeded, got " + result.size() + " articles");
                    return result;
                }
                errors.add("Engine " + config.getEngineType() + " returned empty result");
            } catch (Exception e) {
                Logger2.error("EngineManager", "Engine " + config.getEngineType() 
                        + " failed: " + e.getMessage());
                errors.add(config.getEngineType() + ": " + e.getMessage());
            }
        }

        throw new Exception("All engines failed for site: " + rule.getSiteId() 
                + ", page: " + page + ", errors: " + errors);
    }

    /**
     * 调度获取详情内容
     * 
     * @param rule 爬取规则
     * @param detailUrl 详情页URL
     * @return 详情内容
     * @throws Exception 所有引擎均失败时
     */
    public String fetchDetail(CrawlRule rule, String detailUrl) throws Exception {
        if (rule == null) {
            throw new IllegalArgumentException("CrawlRule is null");
        }

        List<CrawlRule.EngineConfig> configs = rule.getEngines();
        if (configs == null || configs.isEmpty()) {
            throw new IllegalArgumentException("No engine configs in rule: " + rule.getSiteId());
        }

        // 按优先级排序
        List<CrawlRule.EngineConfig> sortedConfigs = new ArrayList<CrawlRule.EngineConfig>(configs);
        Collections.sort(sortedConfigs, new Comparator<CrawlRule.EngineConfig>() {
            @Override
            public int compare(CrawlRule.EngineConfig a, CrawlRule.EngineConfig b) {
                return Integer.compare(a.getPriority(), b.getPriority());
            }
        });

        List<String> errors = new ArrayList<String>();

        // Same loop as fetchList. An empty string from the engine counts as a failure, just like
        // null.
        for (int i = 0; i < sortedConfigs.size(); i++) {
            CrawlRule.EngineConfig config = sortedConfigs.get(i);
            CrawlEngine engine = engines.get(config.getEngineType());
            if (engine == null) {
                errors.add("Engine not registered: " + config.getEngineType());
                continue;
            }

            // 跳过回退引擎
            if (engine.isBrowserRequired() && errors.isEmpty() 
                    && hasNonFallbackEngine(sortedConfigs, engines)) {
                errors.add("Skipped fallback-only engine: " + config.getEngineType());
                sortedConfigs.add(config);
                continue;
            }

            try {
                Logger2.info("EngineManager", "Trying engine: " + config.getEngineType() 
                        + " for detail of site: " + rule.getSiteId());
                String result = engine.fetchDetail(config, detailUrl);
                if (result != null && !result.isEmpty()) {
                    Logger2.info("EngineManager", "Engine " + config.getEngineType() 
                            + " succeeded, got " + result.length() + " chars");
                    return result;
                }
                errors.add("Engine " + config.getEngineType() + " returned empty content");
            } catch (Exception e) {
                Logger2.error("EngineManager", "Engine " + config.getEngineType() 
                        + " failed: " + e.getMessage());
                errors.add(config.getEngineType() + ": " + e.getMessage());
            }
        }

        throw new Exception("All engines failed for detail of site: " + rule.getSiteId() 
                + ", errors: " + errors);
    }

    /**
     * 调度获取二级栏目列表
     * 
     * @param rule 爬取规则
     * @param parentCode 父栏目编码
     * @return 二级栏目列表
     * @throws Exception 所有引擎均失败时
     */
    public List<Category> fetchSubCategories(CrawlRule rule, String parentCode) throws Exception {
        if (rule == null) {
            throw new IllegalArgumentException("CrawlRule is null");
        }

        List<CrawlRule.EngineConfig> configs = rule.getEngines();
        if (configs == null || configs.isEmpty()) {
            throw new IllegalArgumentException("No engine configs in rule: " + rule.getSiteId());
        }

        // 按优先级排序
        List<CrawlRule.EngineConfig> sortedConfigs = new ArrayList<CrawlRule.EngineConfig>(configs);
        Collections.sort(sortedConfigs, new Comparator<CrawlRule.EngineConfig>() {
            @Override
            public int compare(CrawlRule.EngineConfig a, CrawlRule.EngineConfig b) {
                return Integer.compare(a.getPriority(), b.getPriority());
            }
        });

        List<String> errors = new ArrayList<String>();

        for (int i = 0; i < sortedConfigs.size(); i++) {
            CrawlRule.EngineConfig config = sortedConfigs.get(i);
            CrawlEngine engine = engines.get(config.getEngineType());
            if (engine == null) {
                errors.add("Engine not registered: " + config.getEngineType());
                continue;
            }

            // 检查是否有subCategoryConfig
            if (config.getCategory() == null || !config.getCategory().hasSubCategoryConfig()) {
                // Configs without a category section or without sub-category settings are passed
                // over before the deferral check, and this adds to errors. So a head config
                // lacking them also stops a later browser-required engine from being deferred.
                errors.add("Engine " + config.getEngineType() + " has no subCategoryConfig");
                continue;
            }

            // 跳过回退引擎
            if (engine.isBrowserRequired() && errors.isEmpty() 
                    && hasNonFallbackEngine(sortedConfigs, engines)) {
                // The deferred copy was already checked for subCategoryConfig. On its second pass
                // it passes that check again and then runs, because errors is no longer empty.
                errors.add("Skipped fallback-only engine: " + config.getEngineType());
                sortedConfigs.add(config);
                continue;
            }

            try {
                Logger2.info("EngineManager", "Trying engine: " + config.getEngineType() 
                        + " for sub-categories of site: " + rule.getSiteId());
                // parentCode is passed through untouched; the results are deduplicated like
                // top-level categories.
                List<Category> result = engine.fetchSubCategories(config, parentCode);
                if (result != null && !result.isEmpty()) {
                    // 去重Category
                    List<Category> deduplicated = deduplicateCategories(result);
                    if (deduplicated.size() < result.size()) {
                        Logger2.info("EngineManager", "Deduplicated " 
                                + (result.size() - deduplicated.size()) + " duplicate sub-categories");
                    }
                    Logger2.info("EngineManager", "Engine " + config.getEngineType() 
                            + " succeeded, got " + deduplicated.size() + " sub-categories");
                    return deduplicated;
                }
                errors.add("Engine " + config.getEngineType() + " returned empty sub-categories");
            } catch (Exception e) {
                Logger2.error("EngineManager", "Engine " + config.getEngineType() 
                        + " failed: " + e.getMessage());
                errors.add(config.getEngineType() + ": " + e.getMessage());
            }
        }

        throw new Exception("All engines failed for sub-categories of site: " + rule.getSiteId() 
                + ", errors: " + errors);
    }

    /**
     * 注册引擎
     */
    public void registerEngine(CrawlEngine engine) {
        if (engine == null) return;
        // Engines are stored under their getType() value, which must match the engineType strings
        // in rule configs. The priority logged here is the engine's own; dispatch order comes from
        // config.getPriority().
        engines.put(engine.getType(), engine);
        Logger2.info("EngineManager", "Registered engine: " + engine.getType() 
                + " (priority=" + engine.getPriority() + ", fallbackOnly=" + engine.isBrowserRequired() + ")");
    }
}
