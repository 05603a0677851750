/*
 * Implements the crawl engine for JSON sources: it fetches category, sub-category, article-list
 * and detail responses through HttpFetcher, runs the configured response processing, then selects
 * nodes and fields with JsonPath expressions taken from CrawlRule configs. fetchArticles is the
 * involved path: it applies the list's category-link regex, runs any pre-requests (caching each
 * extracted value per pre-URL in preRequestCache for the life of the instance), fills URL
 * placeholders from those values and from saved pagination state, fetches the page, then saves new
 * state for the next page. Pagination state lives in paginationStateManager keyed by the processed
 * category link, so a call for page > 1 relies on an earlier call for the same category; page 1
 * clears it. Parsing helpers log and skip bad items and return empty results, while the fetch
 * methods throw on missing config or an empty response.
 */
package com.elvator.news.crawler;

import com.elvator.common.TextUtils2;
import com.elvator.news.entity.Article;
import com.elvator.news.entity.Category;
import com.elvator.news.entity.CrawlRule;
import com.elvator.news.entity.PaginationStateManager;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

import util.Logger2;
import util.StringUtils2;

/**
 * JsonPath 引擎解析实现
 * 负责 JSON 数据源的解析（使用 JsonPath 查询）
 */
public class JsonPathCrawlEngine implements CrawlEngine {
    
    /**
     * Both timeouts are handed unchanged to every HttpFetcher call in this class: category,
     * sub-category, pre-request, list and detail fetches all use this pair.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    private static final int DEFAULT_READ_TIMEOUT = 15000;
    
    /** 分页状态管理器 */
    private final PaginationStateManager paginationStateManager = new PaginationStateManager();
    
    /** 前置请求缓存（避免重复请求相同 preUrl，失败时缓存空字符串） */
    private final ConcurrentHashMap<String, String> preRequestCache = new ConcurrentHashMap<>();
    
    @Override
    public String getType() {
        return "jsonpath";
    }
    
    /**
     * 从原始链接中提取分类链接
     * 如果配置了 categoryLinkRegex，使用第一个捕获组提取
     * 如果未配置正则，直接返回原始值
     * 如果正则匹配失败，返回 null（表示应跳过该 category）
     * 
     * @param rawLink 原始链接
     * @param config 分类配置
     * @return 提取后的分类链接，匹配失败时返回 null（应跳过此 category）
     */
    private String extractCategoryLink(String rawLink, CrawlRule.CategoryConfig config) {
        // An empty raw link or a missing config is returned as it is, so an empty link is not
        // turned into null and the category is not dropped here; only a configured regex can cause
        // a skip.
        if (StringUtils2.isEmpty(rawLink) || config == null) {
            return rawLink;
        }
        
        String regex = config.getCategoryLinkRegex();
        if (StringUtils2.isEmpty(regex)) {
            return rawLink; // 未配置正则，直接返回原始值
        }
        
        // Compiling inside the try means an invalid pattern is logged and treated like a non-match
        // instead of failing the whole category list.
        try {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(rawLink);
            int matchCount = 0;
            String firstMatch = null;
            // Every match is counted for the debug log, but only group 1 of the first match is
            // kept. Example: regex "id=(\d+)" on "list?id=42&id=9" counts 2 matches and returns
            // "42".
            while (matcher.find()) {
                matchCount++;
                if (matchCount == 1) {
                    firstMatch = matcher.group(1);
                }
            }
            // group(1) can be null when the first capture group did not take part in the match;
            // that case falls through to the skip branch as well.
            if (matchCount > 0 && firstMatch != null) {
                Logger2.debug("JsonPathCrawlEngine", "categoryLinkRegex matched " + matchCount + " time(s) on: " + rawLink + " -> " + firstMatch);
                return firstMatch;
            }
            // 正则匹配失败：返回 null 表示应跳过此 category
            Logger2.debug("JsonPathCrawlEngine", "categoryLinkRegex no match on: " + rawLink + 
                ", pattern: " + regex + " -> filtered out");
            return null; // 匹配失败，返回 null 表示跳过
        } catch (Exception e) {
            Logger2.warn("JsonPathCrawlEngine", "categoryLinkRegex failed, pattern: " + regex + ", raw: " + rawLink + ": " + e.getMessage());
            return null; // 正则表达式错误，返回 null 表示跳过
        }
    }
    
    /**
     * 用详情 URL 模板构建详情请求 URL
     * 模板为空时直接返回链接；绝对链接原样返回；否则去掉开头的 '/' 后替换 {detailUrl}
     */
    private String buildDetailUrl(String urlTemplate, String detailUrl) {
        // With no template the link itself is the request URL, and a null link becomes "" rather
        // than null.
        if (StringUtils2.isEmpty(urlTemplate)) {
            return detailUrl != null ? detailUrl : "";
        }
        // Absolute http/https links bypass the template entirely, even if the template has other
        // text around {detailUrl}.
        if (detailUrl != null && (detailUrl.startsWith("http://") || detailUrl.startsWith("https://"))) {
            return detailUrl;
        }
        String relativePath = detailUrl;
        // Only one leading slash is removed, so a template that already ends in "/" does not
        // produce a double slash. Example: template "api/{detailUrl}.json" with link "/news/7"
        // gives "api/news/7.json".
        if (relativePath != null && relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }
        return urlTemplate.replace("{detailUrl}", relativePath != null ? relativePath : "");
    }
    
    /**
     * 使用 JsonPath 解析 JSON 并返回匹配的列表
     * 
     * @param json JSON 文本
     * @param jsonPath JsonPath 表达式
     * @return 匹配的列表，失败时返回 null
     */
    @SuppressWarnings("unchecked")
    private List<Object> evaluateJsonPathList(String json, String jsonPath) {
        try {
            // A path that yields a list is returned as that list; any other result, including a
            // single object or null, is wrapped, so null becomes a one-element list holding null,
            // whose fields later read as "".
            Object result = JsonPath.read(json, jsonPath);
            if (result instanceof List) {
                return (List<Object>) result;
            }
            // 单个对象，包装为列表
            List<Object> list = new ArrayList<>();
            list.add(result);
            return list;
        } catch (Exception e) {
            // Errors return null instead of throwing; both callers treat null the same as an empty
            // match and return an empty result.
            Logger2.warn("JsonPathCrawlEngine", "Failed to evaluate JsonPath: " + jsonPath + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 从 JSON 节点中提取字段值
     * 自动补 '$.' 前缀（如果字段串未包含）
     * 
     * @param node JSON 节点
     * @param field 字段 JsonPath（如 "title" 或 "$.title"）
     * @return 字段值，失败时返回空字符串
     */
    private String extractField(Object node, String field) {
        if (node == null || StringUtils2.isEmpty(field)) {
            return "";
        }
        try {
            // 自动补 '$.' 前缀给 field，避免配置中漏掉前缀
            String fieldPath = field.startsWith("$") ? field : "$." + field;
            Object result = JsonPath.read(node, fieldPath);
            // Non-string values are converted with toString, so a numeric id 42 yields "42"; the
            // result is trimmed.
            return result != null ? result.toString().trim() : "";
        } catch (PathNotFoundException e) {
            return "";
        } catch (Exception e) {
            Logger2.warn("JsonPathCrawlEngine", "Failed to extract field: " + field + ": " + e.getMessage());
            return "";
        }
    }
    
    /**
     * 解析文章列表 JSON
     * 
     * <p>通过 JsonPath 从 JSON 响应中提取文章列表，提取文章基本信息。</p>
     * 
     * @param json JSON 数据源
     * @param listConfig 列表配置（包含 listJsonPath、itemFields 等）
     * @param baseUrl 列表请求 URL
     * @return 文章列表
     */
    @SuppressWarnings("unchecked")
    private List<Article> parseArticles(String json, CrawlRule.ListConfig listConfig, String baseUrl) {
        List<Article> articles = new ArrayList<>();
        
        // A missing itemFields or listJsonPath yields an empty list, not an exception, which lets
        // fetchArticles fall through to the next list selector.
        CrawlRule.ItemFields itemFields = listConfig.getItemFields();
        if (itemFields == null) {
            Logger2.log("JsonPathCrawlEngine: ItemFields config is empty");
            return articles;
        }
        
        // 提取文章列表 JsonPath
        String listJsonPath = listConfig.getListJsonPath();
        if (StringUtils2.isEmpty(listJsonPath)) {
            Logger2.log("JsonPathCrawlEngine: listJsonPath is empty");
            return articles;
        }
        
        // 使用 JsonPath 提取文章列表节点
        List<Object> articleNodes = evaluateJsonPathList(json, listJsonPath);
        if (articleNodes == null || articleNodes.isEmpty()) {
            Logger2.log("JsonPathCrawlEngine: No articles found with JsonPath: " + listJsonPath);
            return articles;
        }
        
        // 遍历文章节点，提取字段
        for (int i = 0; i < articleNodes.size(); i++) {
            try {
                Object node = articleNodes.get(i);
                Article article = new Article();
                
                // 使用辅助方法提取字段值
                String title = extractField(node, itemFields.getTitle());
                article.setTitle(title);
                
                String summary = extractField(node, itemFields.getSummary());
                article.setSummary(summary);
                
                String author = extractField(node, itemFields.getAuthor());
                article.setAuthor(author);
                
                String publishTime = extractField(node, itemFields.getPublishTime());
                article.setPublishTime(publishTime);
                
                String rawDetailUrl = extractField(node, itemFields.getDetailUrl());
                
                // 按配置的正则处理 detailUrl
                String detailUrl = itemFields.applyDetailUrlRegex(rawDetailUrl);
                // A null result from the detail-URL regex drops the whole item, even when it has a
                // title.
                if (detailUrl == null) {
                    continue; // 没有可用的 detailUrl，跳过该列表项
                }
                article.setDetailUrl(detailUrl);
                
                // 构建浏览器URL
                String buildResult = itemFields.buildBrowserUrl(detailUrl);
                // When no browser URL can be built, the detail URL doubles as the browser URL so
                // the field is never left null.
                article.setBrowserUrl(buildResult != null ? buildResult : detailUrl);
                
                // Items without a title are dropped after all other fields are filled, so the
                // returned count can be smaller than the number of matched nodes.
                if (!StringUtils2.isEmpty(article.getTitle())) {
                    articles.add(article);
                }
            } catch (Exception e) {
                Logger2.warn("JsonPathCrawlEngine", "Error parsing article at index " + i + ": " + e.getMessage());
            }
        }
        
        Logger2.debug("JsonPathCrawlEngine", "Parsed " + articles.size() + " articles from JSON");
        return articles;
    }
    
    /**
     * 解析分类列表JSON（使用主分类路径）
     * 
     * @param json JSON数据源
     * @param categoryConfig 分类配置
     * @return 解析后的分类列表
     */
    @SuppressWarnings("unchecked")
    private List<Category> parseCategories(String json, CrawlRule.CategoryConfig categoryConfig) {
        // Passing null makes parseCategoriesFiltered fall back to the config's own
        // categoryJsonPath.
        return parseCategoriesAtPath(json, categoryConfig, null);
    }
    
    /**
     * 解析分类列表JSON（支持指定分类路径，用于子分类提取）
     * 
     * @param json JSON数据源
     * @param categoryConfig 分类配置
     * @param categoryJsonPath 分类JsonPath（如果为空则使用主分类路径）
     * @return 解析后的分类列表
     */
    private List<Category> parseCategoriesAtPath(String json, CrawlRule.CategoryConfig categoryConfig, String categoryJsonPath) {
        // No parent config is given, so the whitelist check runs without parent context.
        return parseCategoriesFiltered(json, categoryConfig, categoryJsonPath, null);
    }

    /**
     * 解析分类列表JSON，并按分类名白名单过滤
     */
    private List<Category> parseCategoriesFiltered(String json, CrawlRule.CategoryConfig categoryConfig, 
            String categoryJsonPath, CrawlRule.CategoryConfig parentCategoryConfig) {
        List<Category> categories = new ArrayList<>();
        
        // 提取分类列表 JsonPath
        String pathToUse = (categoryJsonPath != null) ? categoryJsonPath : categoryConfig.getCategoryJsonPath();
        if (StringUtils2.isEmpty(pathToUse)) {
            Logger2.log("JsonPathCrawlEngine: categoryJsonPath is empty");
            return categories;
        }
        
        // 使用 JsonPath 提取分类节点
        List<Object> categoryNodes = evaluateJsonPathList(json, pathToUse);
        if (categoryNodes == null || categoryNodes.isEmpty()) {
            Logger2.log("JsonPathCrawlEngine: No categories found with JsonPath: " + pathToUse);
            return categories;
        }
        
        // 遍历分类节点，提取字段
        for (int i = 0; i < categoryNodes.size(); i++) {
            try {
                Object node = categoryNodes.get(i);
                
                // 使用辅助方法提取字段值
                String name = extractField(node, categoryConfig.getCategoryName());
                String rawLink = extractField(node, categoryConfig.getCategoryLink());
                
                // 应用正则提取分类链接（如果配置了 categoryLinkRegex）
                String link = extractCategoryLink(rawLink, categoryConfig);
                // A missing name or a category link rejected by categoryLinkRegex (null) skips the
                // node; an empty but non-null link is still accepted.
                if (StringUtils2.isEmpty(name) || link == null) {
                    continue;
                }
                // Filtering is decided by the config, with the parent config passed through for
                // sub-categories; rejected names are only logged at debug level.
                if (!categoryConfig.isCategoryNameAllowed(name, parentCategoryConfig)) {
                    Logger2.debug("JsonPathCrawlEngine", "Category filtered by whitelist: " + name.trim());
                    continue;
                }
                categories.add(new Category(name.trim(), link.trim()));
            } catch (Exception e) {
                Logger2.warn("JsonPathCrawlEngine", "Error parsing category at index " + i + ": " + e.getMessage());
            }
        }
        
        Logger2.debug("JsonPathCrawlEngine", "Parsed " + categories.size() + " categories from JSON");
        return categories;
    }
    
    /**
     * 解析详情内容 JSON
     * 
     * @param json JSON 数据源
     * @param detailConfig 详情配置
     * @return 文章详细内容，失败时返回空字符串
     */
    private String parseDetailContent(String json, CrawlRule.DetailConfig detailConfig) {
        String detailJsonPath = detailConfig.getDetailJsonPath();
        // fetchDetail already rejects an empty detailJsonPath, so this branch matters only for
        // other callers.
        if (StringUtils2.isEmpty(detailJsonPath)) {
            return "";
        }
        
        try {
            // If the path selects an object or array, toString gives its JSON text, which is then
            // cleaned like any other string.
            Object result = JsonPath.read(json, detailJsonPath);
            String content = result != null ? result.toString().trim() : "";
            // Safelist.none() strips every HTML tag and keeps the text, so markup embedded in JSON
            // content is removed before normalization.
            content = Jsoup.clean(content, Safelist.none());
            String rs = TextUtils2.normalize(content);
            Logger2.debug("JsonPathCrawlEngine", "Parsed detail content from JSON, length: " + rs.length() + " chars");
            return rs;
        } catch (Exception e) {
            Logger2.warn("JsonPathCrawlEngine", "Failed to parse detail JSON: " + e.getMessage());
            return "";
        }
    }
    
    @Override
    public List<Category> fetchSubCategories(CrawlRule.EngineConfig config, String parentCategoryUrl) throws Exception {
        // 验证 subCategory 配置
        CrawlRule.CategoryConfig categoryConfig = config.getCategory();
        // Sub-categories need the nested sub-config; without it the call fails before any request.
        if (categoryConfig == null || !categoryConfig.hasSubCategoryConfig()) {
            throw new IllegalArgumentException("SubCategory config is not configured");
        }
        
        CrawlRule.CategoryConfig subCategoryConfig = categoryConfig.getSubCategoryConfig();
        
        // 使用 URL 模板构建子分类 URL
        String urlTemplate = categoryConfig.buildSubCategoryUrl(parentCategoryUrl);
        
        if (StringUtils2.isEmpty(urlTemplate)) {
            throw new IllegalArgumentException("SubCategory URL is empty");
        }
        
        Logger2.debug("JsonPathCrawlEngine", "Fetching sub-categories from API: " + urlTemplate);
        
        // 构建请求
        String json = HttpFetcher.fetchWithReplacements(urlTemplate, subCategoryConfig.getRequestConfig(),
            new HashMap<String, String>() {{
                // {categoryLink} is supplied as a replacement with the parent link, or "" when it
                // is null, for use by the request config.
                put("{categoryLink}", parentCategoryUrl != null ? parentCategoryUrl : "");
            }},
            DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
        
        // An empty response is treated as a fetch failure and thrown, unlike an empty parse
        // result, which returns an empty list.
        if (StringUtils2.isEmpty(json)) {
            throw new Exception("Failed to fetch sub-category JSON from: " + urlTemplate);
        }
        
        // JSON 响应预处理
        json = ResponseProcessor.processResponse(json, subCategoryConfig.getResponseProcess());
        
        // 替换 categoryJsonPath 中的 {categoryId} 占位符
        final String categoryJsonPathRaw = subCategoryConfig.getCategoryJsonPath();
        // The parent link itself is substituted for {categoryId}. Example:
        // "$.list[?(@.pid=='{categoryId}')]" with parent "12" becomes "$.list[?(@.pid=='12')]".
        // With a null parent the placeholder stays; with a null raw path, null is passed and the
        // same null sub-config path is used, giving an empty list.
        final String categoryJsonPath = (categoryJsonPathRaw != null && parentCategoryUrl != null) ?
                categoryJsonPathRaw.replace("{categoryId}", parentCategoryUrl) : categoryJsonPathRaw;

        // 解析子分类（传入已替换占位符的 JsonPath）
        List<Category> subCategories = parseCategoriesFiltered(json, subCategoryConfig, categoryJsonPath, categoryConfig);
        
        // 配置了 categoryLinkTemplate 时，用模板改写子分类链接
        if (!StringUtils2.isEmpty(subCategoryConfig.getCategoryLinkTemplate()) && parentCategoryUrl != null) {
            for (Category subCategory : subCategories) {
                String rawLink = subCategory.getLink();
                if (!StringUtils2.isEmpty(rawLink)) {
                    subCategory.setLink(subCategoryConfig.applyCategoryLinkTemplate(rawLink, parentCategoryUrl));
                }
            }
            Logger2.debug("JsonPathCrawlEngine", "Applied categoryLinkTemplate to " + subCategories.size() + " sub-categories");
        }
        
        return subCategories;
    }
    
    @Override
    public List<Article> fetchArticles(
            CrawlRule.EngineConfig config, String categoryLink, int page)
            throws Exception {
        
        // 从 list 配置中获取相关信息
        CrawlRule.ListConfig listConfig = config.getList();
        if (listConfig == null) {
            throw new IllegalArgumentException("List config is empty");
        }
        
        Logger2.debug("JsonPathCrawlEngine", "[LIST_ENTRY] categoryLink(原始)='" + categoryLink + "', listConfig.categoryLinkRegex='" + listConfig.getCategoryLinkRegex() + "'");
        
        // 先对 categoryLink 应用正则表达式处理
        String processedCategoryLink = listConfig.applyCategoryLinkRegex(categoryLink);
        // A failed or empty regex result stops the call before any request is sent.
        if (processedCategoryLink == null || StringUtils2.isEmpty(processedCategoryLink)) {
            Logger2.error("JsonPathCrawlEngine", "正则规则匹配失败");
            throw new IllegalArgumentException("正则规则匹配失败");
        }  
        // 执行前置请求
        Map<String, String> finalPreRequestValues = new HashMap<>();
        List<CrawlRule.PreRequestConfig> preRequests = listConfig.getAllPreRequests();
        
        if (!preRequests.isEmpty()) {
            for (CrawlRule.PreRequestConfig preRequest : preRequests) {
                String key = preRequest.getKey();
                // A null pre-URL skips the key without touching the cache; its placeholder is
                // blanked further down.
                String preUrl = preRequest.buildUrl(processedCategoryLink);
                
                if (preUrl == null) {
                    Logger2.debug("JsonPathCrawlEngine", "Pre-request skipped for key=" + key + ": preUrl is empty");
                    continue;
                }
                
                // 1. 优先查缓存：相同 preUrl 只请求一次
                String cached = preRequestCache.get(preUrl);
                if (cached != null) {
                    String actualValue = cached.isEmpty() ? null : cached;
                    if (actualValue != null) {
                        Logger2.debug("JsonPathCrawlEngine", "Using cached pre-request value for key=" + key + ": " + actualValue);
                        finalPreRequestValues.put(key, actualValue);
                    } else {
                        Logger2.debug("JsonPathCrawlEngine", "Using cached pre-request (failed previously) for key=" + key + ": " + preUrl);
                    }
                    continue;
                }
                
                // 2. 缓存未命中，正常请求前置URL
                Logger2.debug("JsonPathCrawlEngine", "Fetching pre-request for key=" + key + " from: " + preUrl);
                // Pre-requests reuse the list's request config and receive the processed category
                // link as {categoryLink}.
                String response = HttpFetcher.fetchWithReplacements(preUrl, listConfig.getRequestConfig(),
                    new HashMap<String, String>() {{
                        put("{categoryLink}", processedCategoryLink != null ? processedCategoryLink : "");
                    }},
                    DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
                String value = null;
                if (!StringUtils2.isEmpty(response)) {
                    value = preRequest.extractValue(response);
                }
                
                if (value != null) {
                    Logger2.debug("JsonPathCrawlEngine", "Extracted pre-request value for key=" + key + ": " + value);
                    finalPreRequestValues.put(key, value);
                } else {
                    Logger2.debug("JsonPathCrawlEngine", "Failed to extract pre-request value for key=" + key + " from: " + preUrl);
                }
                // Both outcomes are cached, so each distinct pre-URL is fetched at most once per
                // instance apart from concurrent misses.
                preRequestCache.put(preUrl, value != null ? value : "");
            }
        }
        
        // 现在我们已经有了 categoryLink 和所有前置请求的具体值，可以安全地构建 urlTemplate
        String urlTemplate = listConfig.getUrlTemplate();
        
        // 首先，用已知的预请求值替换 urlTemplate 中的相应占位符
        for (Map.Entry<String, String> entry : finalPreRequestValues.entrySet()) {
            // Placeholders take the form "{key}". Example: key "sid" with value "77" turns
            // "list?sid={sid}" into "list?sid=77".
            String placeholder = "{" + entry.getKey() + "}";
            String value = (entry.getValue() != null) ? entry.getValue() : "";
            
            if (urlTemplate.contains(placeholder)) {
                urlTemplate = urlTemplate.replace(placeholder, value);
                Logger2.debug("JsonPathCrawlEngine", "Replaced " + placeholder + " with pre-request value: " + value);
            }
        }
        
        // 清理urlTemplate中可能剩余的预请求占位符（如果预请求失败）
        for (CrawlRule.PreRequestConfig preRequest : preRequests) {
            // Any configured pre-request key still present, because its request was skipped,
            // failed or was cached as failed, is replaced with "", so no literal "{key}" for a
            // configured pre-request reaches the request.
            String placeholder = "{" + preRequest.getKey() + "}";
            if (urlTemplate.contains(placeholder)) {
                urlTemplate = urlTemplate.replace(placeholder, "");
            }
        }
        
        // 收集分页状态值
        CrawlRule.PaginationConfig paginationConfig = listConfig.getPagination();
        Map<String, String> stateFieldPaths = null;
        if (paginationConfig != null) {
            // The map goes from a state key to a JsonPath read from each list response; its keys
            // double as URL placeholders.
            stateFieldPaths = paginationConfig.getStateFieldJsonPath();
        }
        Map<String, String> stateValues = new HashMap<>();
        
        if (stateFieldPaths != null && !stateFieldPaths.isEmpty()) {
            // Page 1 clears the saved state so a new crawl of the category does not inherit the
            // previous run's cursor; later pages load what the previous call saved under the same
            // processed link.
            if (page == 1) {
                // 第一页：清除分页状态
                paginationStateManager.clearState(processedCategoryLink);
                Logger2.debug("JsonPathCrawlEngine", "[State] Cleared pagination state for page=1, category=" + processedCategoryLink);
                stateValues = new HashMap<>();
            } else {
                // 后续页：需要加载上一页的状态
                stateValues = paginationStateManager.loadState(processedCategoryLink);
                if (!stateValues.isEmpty()) {
                    Logger2.debug("JsonPathCrawlEngine", "[State] Applying pagination state: " + stateValues);
                    // 立即将状态值替换到 urlTemplate 中
                    for (Map.Entry<String, String> entry : stateValues.entrySet()) {
                        String placeholder = "{" + entry.getKey() + "}";
                        String value = (entry.getValue() != null) ? entry.getValue() : "";
                        if (urlTemplate.contains(placeholder)) {
                            urlTemplate = urlTemplate.replace(placeholder, value);
                        }
                    }
                } else {
                    Logger2.info("JsonPathCrawlEngine", "[State] No pagination state found for page=" + page + ", category=" + processedCategoryLink);
                }
            }
        } else {
            stateValues = new HashMap<>();
        }
        
        // 没有状态值时，用空字符串替换 urlTemplate 中的状态占位符
        if (stateFieldPaths != null && !stateFieldPaths.isEmpty() && stateValues.isEmpty()) {
            for (String stateKey : stateFieldPaths.keySet()) {
                String placeholder = "{" + stateKey + "}";
                if (urlTemplate.contains(placeholder)) {
                    urlTemplate = urlTemplate.replace(placeholder, "");
                    Logger2.debug("JsonPathCrawlEngine", "[State] Replaced placeholder " + placeholder + " with empty string (first page / no state)");
                }
                stateValues.put(stateKey, "");
            }
        }

        // 使用已填充的状态值构建最终 URL
        String url = CrawlRule.PaginationConfig.buildListUrl(urlTemplate, processedCategoryLink, page, paginationConfig);
        
        Logger2.debug("JsonPathCrawlEngine", "Fetching list from API: " + url);
        
        // 构建请求
        // 匿名类只能捕获 final 变量
        final String finalCategoryLink = processedCategoryLink;
        final Map<String, String> finalStateValues = stateValues;
        final CrawlRule.PaginationConfig finalPaginationConfig = paginationConfig;
        // Replacements are added in order: category link, page, limit, offset, pre-request values,
        // then state values, so a state key sharing a name with a pre-request key wins.
        String json = HttpFetcher.fetchWithReplacements(url, listConfig.getRequestConfig(),
            new HashMap<String, String>() {{
                put("{categoryLink}", finalCategoryLink != null ? finalCategoryLink : "");
                // 添加 {page} 占位符
                put("{page}", String.valueOf(page));
                // 添加 {limit} 占位符：当前每页文章数量
                int currentLimit = finalPaginationConfig != null ? finalPaginationConfig.getLimit() : 10;
                // Without a pagination config the limit defaults to 10. Example: limit 20 on page
                // 3 gives offset (3 - 1) * 20 = 40; page 1 always gives offset 0.
                put("{limit}", String.valueOf(currentLimit));
                // 添加 {offset} 占位符：当前页的偏移量
                put("{offset}", String.valueOf((page - 1) * currentLimit));
                
                // 添加前置请求的值
                if (finalPreRequestValues != null && !finalPreRequestValues.isEmpty()) {
                    for (Map.Entry<String, String> entry : finalPreRequestValues.entrySet()) {
                        String key = "{" + entry.getKey() + "}";
                        String value = entry.getValue() != null ? entry.getValue() : "";
                        put(key, value);
                    }
                }
                
                // 添加分页状态值
                if (finalStateValues != null && !finalStateValues.isEmpty()) {
                    for (Map.Entry<String, String> entry : finalStateValues.entrySet()) {
                        String key = "{" + entry.getKey() + "}";
                        String value = entry.getValue() != null ? entry.getValue() : "";
                        put(key, value);
                    }
                }
            }},
            DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
        // An empty response throws before state extraction, so the previously saved state is left
        // in place.
        if (StringUtils2.isEmpty(json)) {
            throw new Exception("Failed to fetch list JSON from: " + url);
        }
        
        // JSON 响应预处理（如果配置了 responseProcess）
        json = ResponseProcessor.processResponse(json, listConfig.getResponseProcess());
        
        // 从 JSON 响应中提取分页状态字段
        if (stateFieldPaths != null && !stateFieldPaths.isEmpty()) {
            try {
                Map<String, String> extractedState = new HashMap<>();
                // Each state key is read on its own; a failing or null path only omits that key
                // and dumps the response at debug level.
                for (Map.Entry<String, String> entry : stateFieldPaths.entrySet()) {
                    String key = entry.getKey();
                    String jsonPath = entry.getValue();
                    try {
                        Object valueObj = JsonPath.read(json, jsonPath);
                        if (valueObj != null) {
                            String value = valueObj.toString();
                            extractedState.put(key, value);
                            Logger2.debug("JsonPathCrawlEngine", "[State] Extracted field " + key + " = " + value + " from JSON path: " + jsonPath);
                        }
                    } catch (Exception e) {
                        Logger2.info("JsonPathCrawlEngine", "[State] Failed to extract field " + key + " from path " + jsonPath + ": " + e.getMessage());
                        Logger2.debug("JsonPathCrawlEngine", json);
                    }
                }
                
                // State is saved only if at least one key was extracted; otherwise the earlier
                // state stays, or stays cleared on page 1, for the next page.
                if (!extractedState.isEmpty()) {
                    // 保存分页状态（下一页加载时使用）
                    paginationStateManager.saveState(processedCategoryLink, extractedState);
                }
            } catch (Exception e) {
                Logger2.info("JsonPathCrawlEngine", "[State] Error extracting pagination state: " + e.getMessage());
            }
        }
        
        // 获取所有列表选择器配置
        List<CrawlRule.ListConfig> listSelectors = config.getAllListSelectors();
        
        // 遍历所有列表选择器，直到找到有数据的
        for (int selectorIndex = 0; selectorIndex < listSelectors.size(); selectorIndex++) {
            // Selectors are tried in order and the first one yielding at least one titled article
            // wins; later ones are not evaluated.
            CrawlRule.ListConfig currentListConfig = listSelectors.get(selectorIndex);
            
            if (selectorIndex > 0) {
                Logger2.debug("JsonPathCrawlEngine", "Trying alternate list selector [" + selectorIndex + "/" + (listSelectors.size() - 1) + "]");
            }
            
            // 解析 JSON
            List<Article> articles = parseArticles(json, currentListConfig, url);
            
            if (articles != null && !articles.isEmpty()) {
                if (selectorIndex > 0) {
                    Logger2.debug("JsonPathCrawlEngine", "Alternate list selector [" + selectorIndex + "] succeeded, got " + articles.size() + " articles");
                }
                return articles;
            }
        }
        
        // Reaching here means the fetch succeeded but no selector matched, so an empty list is
        // returned rather than an exception.
        Logger2.log("JsonPathCrawlEngine: All list selectors returned empty results");
        return new ArrayList<>();
    }
    
    
    @Override
    public boolean isBrowserRequired() {
        return false; // JsonPath 引擎直接解析JSON，不需要浏览器
    }
    
    @Override
    public List<Category> fetchCategories(CrawlRule.EngineConfig config) throws Exception {
        CrawlRule.CategoryConfig categoryConfig = config.getCategory();
        // The main category list needs its own URL; there is no template or placeholder step for
        // it.
        if (categoryConfig == null || StringUtils2.isEmpty(categoryConfig.getUrl())) {
            throw new IllegalArgumentException("Category config or URL is empty");
        }
        
        String url = categoryConfig.getUrl();
        
        Logger2.debug("JsonPathCrawlEngine", "Fetching categories from API: " + url);
        
        // 构建请求
        String json = HttpFetcher.fetchByConfig(url, categoryConfig.getRequestConfig(),
            DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
        if (StringUtils2.isEmpty(json)) {
            throw new Exception("Failed to fetch JSON from: " + url);
        }
        
        // JSON 响应预处理（如果配置了 responseProcess）
        json = ResponseProcessor.processResponse(json, categoryConfig.getResponseProcess());
        
        // 解析分类列表
        return parseCategories(json, categoryConfig);
    }
    
    @Override
    public String fetchDetail(
            CrawlRule.EngineConfig config, String link)
            throws Exception {
        
        // 从 detail 配置中获取相关信息
        CrawlRule.DetailConfig detailConfig = config.getDetail();
        if (detailConfig == null) {
            throw new IllegalArgumentException("Detail config is empty");
        }
        // Checked early so a request is never sent when the content could not be extracted anyway.
        if (StringUtils2.isEmpty(detailConfig.getDetailJsonPath())) {
            throw new IllegalArgumentException("Detail detailJsonPath is empty");
        }

        // A null result means the configured detail-URL regex did not match, which aborts the call
        // with the pattern in the message.
        String resolvedLink = detailConfig.applyDetailUrlRegex(link);
        if (resolvedLink == null) {
            throw new IllegalArgumentException("Detail URL regex no match, pattern: " + detailConfig.getDetailUrlRegex());
        }

        String url = buildDetailUrl(detailConfig.getUrlTemplate(), resolvedLink);
        
        Logger2.debug("JsonPathCrawlEngine", "Fetching detail from API: " + url);
        
        // 构建请求（{detailUrl} 替换为原始链接）
        final String finalLink = link;
        String json = HttpFetcher.fetchWithReplacements(url, detailConfig.getRequestConfig(),
            new HashMap<String, String>() {{
                put("{detailUrl}", finalLink != null ? finalLink : "");
            }},
            DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
        // An empty body throws; a body whose detail path fails to read returns "" from
        // parseDetailContent instead.
        if (StringUtils2.isEmpty(json)) {
            throw new Exception("Failed to fetch detail JSON from: " + url);
        }
        
        // JSON 响应预处理（如果配置了 responseProcess）
        json = ResponseProcessor.processResponse(json, detailConfig.getResponseProcess());
        
        // 解析 JSON 并返回详情内容
        return parseDetailContent(json, detailConfig);
    }

    @Override
    public int getPriority() {
        return 2;
    }
}
