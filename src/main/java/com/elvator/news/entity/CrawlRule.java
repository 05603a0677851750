/*
 * Holds one site's crawl rule as a tree of plain configuration objects, annotated for Gson so a
 * JSON key can fill a differently named field. A CrawlRule carries the site identity, a version
 * and a list of EngineConfig entries. Each engine bundles a CategoryConfig, one or more ListConfig
 * objects and a DetailConfig, and these reuse the shared RequestConfig and ResponseProcessConfig
 * types. The few helper methods build URLs by replacing placeholders such as {categoryLink} or
 * {detailUrl}, and they filter values by regex; each regex helper takes capture group 1 of the
 * first match. No helper keeps state beyond the configured fields.
 */
package com.elvator.news.entity;

import util.Logger2;
import util.StringUtils2;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 爬虫规则实体类
 * 用于表示爬虫规则的实体类, 包括站点名称, 版本, 引擎配置等
 */
public class CrawlRule {
    /** 引擎配置列表 */
    private List<EngineConfig> engines;

    /** 站点ID, 用于唯一标识一个网站 */
    private String siteId;

    /** 站点名称 */
    private String siteName;

    /** 版本号 */
    private int version;

    /**
     * 获取引擎配置列表
     * @return 引擎配置列表
     */
    public List<EngineConfig> getEngines() { return engines; }

    /**
     * 获取站点ID
     * @return 站点ID
     */
    public String getSiteId() { return siteId; }

    /**
     * 获取站点名称
     * @return 站点名称
     */
    public String getSiteName() { return siteName; }

    /**
     * 获取版本号
     * @return 版本号
     */
    public int getVersion() { return version; }

    /**
     * 设置引擎配置列表
     * @param engines 要设置的引擎配置列表
     */
    public void setEngines(List<EngineConfig> engines) { this.engines = engines; }

    /**
     * 设置站点ID
     * @param siteId 要设置的站点ID
     */
    public void setSiteId(String siteId) { this.siteId = siteId; }

    /**
     * 设置站点名称
     * @param siteName 要设置的站点名称
     */
    public void setSiteName(String siteName) { this.siteName = siteName; }

    /**
     * 设置版本号
     * @param version 要设置的版本号
     */
    public void setVersion(int version) { this.version = version; }

    /** Shared request configuration for POST and headers */
    public static class RequestConfig {
        /**
         * Gson fills this field from the JSON key "requestMethod" or from the alternate "method",
         * and the initializer supplies GET when neither key is present. The text is stored exactly
         * as given. Only isPost interprets it, and it compares case-insensitively, so "post" and
         * "POST" behave the same.
         */
        @SerializedName(value = "requestMethod", alternate = {"method"})
        private String method = METHOD_GET;
        /**
         * Header map read from the JSON key "headers". When it is non-null it takes precedence
         * over requestHeaders in both getters, even if the map is empty.
         */
        private Map<String, String> headers;
        /**
         * Second accepted spelling of the header map. It is read only while headers is null.
         */
        private Map<String, String> requestHeaders;

        /**
         * METHOD_GET is the default value of method, and METHOD_POST is the value isPost compares
         * against; no other method name is recognised here.
         */
        public static final String METHOD_GET = "GET";
        public static final String METHOD_POST = "POST";
        /**
         * Default body content type for POST requests. setContentType replaces the whole string,
         * so a custom value must include its own charset if the site needs one.
         */
        private String contentType = "application/x-www-form-urlencoded; charset=UTF-8";
        /**
         * Raw request body stored as given; nothing in this class encodes it or checks it against
         * contentType.
         */
        private String postData;

        public String getContentType() { return contentType; }

        /** Get headers (supports both "headers" and "requestHeaders" fields) */
        public Map<String, String> getHeaders() {
            // headers wins whenever it is set. For example, headers={} with
            // requestHeaders={"A":"1"} returns the empty map, so a rule should fill only one of
            // the two keys.
            return headers != null ? headers : requestHeaders;
        }

        public String getMethod() { return method; }
        public String getPostData() { return postData; }

        /** Get headers (alias for getHeaders) */
        public Map<String, String> getRequestHeaders() {
            // Uses the same selection expression as getHeaders, so the two getters always return
            // the same map.
            return headers != null ? headers : requestHeaders;
        }

        /**
         * 检查请求方法是否为 GET
         * @return true 如果请求方法为 GET, false 否则
         */
        public boolean isGet() { return !isPost(); }

        /**
         * 检查请求方法是否为 POST
         * @return true 如果请求方法为 POST, false 否则
         */
        public boolean isPost() { return METHOD_POST.equalsIgnoreCase(method); }

        /**
         * Replaces the form-encoded default entirely rather than merging with it.
         */
        public void setContentType(String contentType) { this.contentType = contentType; }

        public void setHeaders(Map<String, String> headers) { this.headers = headers; }

        /**
         * Stores the value verbatim. A null or unrecognised method such as "PUT" makes isPost
         * false, and therefore isGet true.
         */
        public void setMethod(String method) { this.method = method; }

        public void setPostData(String postData) { this.postData = postData; }

        /**
         * Stores the alternate header map, which is consulted only while headers is null.
         */
        public void setRequestHeaders(Map<String, String> requestHeaders) {
            this.requestHeaders = requestHeaders;
        }

        /** JSON field alias - maps "requestMethod" to method */
        public void setRequestMethod(String requestMethod) { this.method = requestMethod; }
    }

    /** Shared regex rule for response processing */
    public static class RegexRule {
        /**
         * Pattern text held exactly as configured; nothing in this class compiles or applies it.
         */
        private String pattern;
        /**
         * Replacement text paired with pattern, also stored as given.
         */
        private String replacement;

        /**
         * Leaves both fields null; the setters fill them afterwards.
         */
        public RegexRule() {}

        /**
         * Sets the pattern and its replacement in one step.
         */
        public RegexRule(String pattern, String replacement) {
            this.pattern = pattern;
            this.replacement = replacement;
        }

        public String getPattern() { return pattern; }
        public String getReplacement() { return replacement; }

        public void setPattern(String pattern) { this.pattern = pattern; }
        public void setReplacement(String replacement) { this.replacement = replacement; }
    }

    /** Response processing configuration with regex rules */
    public static class ResponseProcessConfig {
        /**
         * Ordered list of regex rules. It is null when no rules are configured, so a reader must
         * check for null before iterating.
         */
        private List<RegexRule> regexRules;

        public List<RegexRule> getRegexRules() { return regexRules; }

        public void setRegexRules(List<RegexRule> regexRules) { this.regexRules = regexRules; }
    }

    /**
     * Detail-page settings. They hold alternative CSS, JSONPath and XPath selectors, optional
     * request and response processing, a browser script and wait selector, and the regex and
     * template that turn a raw link into the detail URL.
     */
    public static class DetailConfig {
        /**
         * Selector variants for the detail content; this class only stores them and does not
         * choose among them.
         */
        private String detailCss;
        private String detailJsonPath;
        private String detailXPath;
        /** 详情页 URL 正则：从原始 URL 中用捕获组 1 提取详情页 URL */
        private String detailUrlRegex;
        /** 详情页 URL 模板 */
        private String detailUrlTemplate;
        /**
         * Request settings for fetching the detail page; null when not configured.
         */
        private RequestConfig requestConfig;
        /**
         * Regex rewrite rules for the detail response; null when not configured.
         */
        private ResponseProcessConfig responseProcess;
        /** URL template for the detail page */
        private String urlTemplate;
        /**
         * Script text for loading the detail page in a browser, stored verbatim.
         */
        private String jsScript;
        /**
         * CSS selector to wait for before the page content is read.
         */
        private String waitForSelector;
        /** 触发浏览器的元素选择器 */
        private String browserTriggerSelector;
        /**
         * 从浏览器拿到的原始 URL 中用正则提取真正的详情页 URL
         * 若原始 URL 为空或未配置正则, 则原样返回原始 URL
         * 若提取成功, 返回正则捕获组内容; 若未匹配或正则出错, 返回 null
         */
        public String applyDetailUrlRegex(String rawUrl) {
            // Input that StringUtils2.isEmpty reports as empty is returned unchanged, so the
            // caller gets back exactly what it passed.
            if (StringUtils2.isEmpty(rawUrl)) {
                return rawUrl;
            }
            // With no regex configured every URL passes through. That differs from a configured
            // regex that fails to match, which returns null.
            if (StringUtils2.isEmpty(detailUrlRegex)) {
                // 无正则配置：返回原始 URL
                return rawUrl;
            }
            try {
                // The pattern is compiled again on every call. A syntax error in the configured
                // regex throws here and is turned into null by the catch below.
                Pattern p = Pattern.compile(detailUrlRegex);
                Matcher m = p.matcher(rawUrl);
                // Every match is counted, but only for the debug log; the result comes from the
                // first match alone.
                int matchCount = 0;
                String result = null;
                while (m.find()) {
                    matchCount++;
                    if (matchCount == 1) {
                        // Group 1 of the first match becomes the URL. A pattern with no capturing
                        // group throws here, and the catch returns null for it. A group that did
                        // not take part in the match yields null, and later matches cannot replace
                        // it.
                        result = m.group(1);
                    }
                }
                // Example: the regex "id=(\d+)" on "/view?id=42&x=1" finds one match and returns
                // "42".
                if (matchCount > 0 && result != null) {
                    Logger2.debug("DetailConfig", "detailUrlRegex matched " + matchCount + " time(s) on: " + rawUrl + " -> " + result);
                    return result;
                }
                Logger2.debug("DetailConfig", "detailUrlRegex no match on: " + rawUrl + ", pattern: " + detailUrlRegex + " -> filtered out");
                // A configured regex that finds nothing, or captures null, filters the URL out. A
                // caller therefore has to treat null as "drop this item".
                return null;
            } catch (Exception e) {
                Logger2.error("DetailConfig", "detailUrlRegex failed, pattern: " + detailUrlRegex + ", raw: " + rawUrl + ": " + e.getMessage());
                // Any runtime error during compiling or matching also yields null, the same result
                // as no match.
                return null;
            }
        }

        public String getBrowserTriggerSelector() { return browserTriggerSelector; }
        public String getDetailCss() { return detailCss; }
        public String getDetailJsonPath() { return detailJsonPath; }
        /**
         * Raw regex string; applyDetailUrlRegex is the method here that interprets it.
         */
        public String getDetailUrlRegex() { return detailUrlRegex; }
        public String getDetailUrlTemplate() { return detailUrlTemplate; }
        public String getDetailXPath() { return detailXPath; }
        public String getJsScript() { return jsScript; }
        public RequestConfig getRequestConfig() { return requestConfig; }
        public ResponseProcessConfig getResponseProcess() { return responseProcess; }
        public String getUrlTemplate() { return urlTemplate; }
        public String getWaitForSelector() { return waitForSelector; }

        public void setBrowserTriggerSelector(String v) { this.browserTriggerSelector = v; }
        public void setDetailCss(String detailCss) { this.detailCss = detailCss; }
        public void setDetailJsonPath(String detailJsonPath) { this.detailJsonPath = detailJsonPath; }
        /**
         * Setting this to null or empty turns applyDetailUrlRegex into a pass-through.
         */
        public void setDetailUrlRegex(String detailUrlRegex) { this.detailUrlRegex = detailUrlRegex; }
        public void setDetailUrlTemplate(String detailUrlTemplate) { this.detailUrlTemplate = detailUrlTemplate; }
        public void setDetailXPath(String detailXPath) { this.detailXPath = detailXPath; }
        public void setJsScript(String jsScript) { this.jsScript = jsScript; }
        public void setRequestConfig(RequestConfig requestConfig) { this.requestConfig = requestConfig; }
        public void setResponseProcess(ResponseProcessConfig responseProcess) { this.responseProcess = responseProcess; }
        public void setUrlTemplate(String urlTemplate) { this.urlTemplate = urlTemplate; }
        public void setWaitForSelector(String waitForSelector) { this.waitForSelector = waitForSelector; }
    }

    /** Pre-request configuration for fetching values needed during list fetching */
    public static class PreRequestConfig {
        /** The key to store the fetched value with */
        private String key;
        /** The URL to pre-fetch (may contain a {categoryLink} placeholder that will be replaced) */
        private String preUrl;
        /** Regex pattern to extract the value from the response */
        private String regex;
        
        /**
         * Key for the extracted value. getAllPreRequests drops any entry whose key is empty.
         */
        public String getKey() { return key; }
        /**
         * URL text before substitution; buildUrl fills in the {categoryLink} placeholder.
         */
        public String getPreUrl() { return preUrl; }
        /**
         * Pattern whose group 1 of the first match becomes the value in extractValue.
         */
        public String getRegex() { return regex; }
        
        /**
         * Build the pre-request URL by replacing {categoryLink} placeholder (if used).
         * @param categoryLink The category link to substitute
         * @return The built URL
         */
        public String buildUrl(String categoryLink) {
            // With no preUrl there is nothing to fetch, so the method returns null rather than an
            // empty URL.
            if (StringUtils2.isEmpty(preUrl)) {
                return null;
            }
            // String.replace substitutes every occurrence, and a null categoryLink becomes empty.
            // For example, "/c/{categoryLink}/list" with "tech" gives "/c/tech/list", and with
            // null it gives "/c//list".
            String url = preUrl.replace("{categoryLink}", categoryLink != null ? categoryLink : "");
            Logger2.debug("PreRequestConfig", "Built pre-request URL for key=" + key + ": " + url);
            return url;
        }
        
        /**
         * Extract value from response using regex.
         * Uses the first captured group (group 1) of the first match.
         * @param response The response to extract from
         * @return The extracted value, or null if extraction failed
         */
        public String extractValue(String response) {
            // An empty response or a missing regex returns null without logging, the same outcome
            // a caller sees for a failed match.
            if (StringUtils2.isEmpty(response) || StringUtils2.isEmpty(regex)) {
                return null;
            }
            try {
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(response);
                // Use first match with first captured group
                int matchCount = 0;
                String result = null;
                while (m.find()) {
                    matchCount++;
                    if (matchCount == 1) {
                        // Only the first match is kept. For example, the regex "cid=(\d+)" on text
                        // containing "cid=77" and later "cid=88" matches twice and returns "77".
                        result = m.group(1);
                    }
                }
                // Success requires a non-null group 1 from the first match; a later match cannot
                // make up for a first match whose group was null.
                if (matchCount > 0 && result != null) {
                    Logger2.debug("PreRequestConfig", "Regex matched for key=" + key + ", matched " + matchCount + " time(s), extracted: " + result);
                    return result;
                }
                Logger2.debug("PreRequestConfig", "Regex no match for key=" + key + ", pattern: " + regex);
                return null;
            } catch (Exception e) {
                // Compile errors and group errors are logged with the key and pattern, then
                // reported as null, which looks the same to the caller as no match.
                Logger2.error("PreRequestConfig", "Regex failed for key=" + key + ", pattern: " + regex + ": " + e.getMessage());
                return null;
            }
        }
        
        /**
         * getAllPreRequests also uses these setters to build the legacy categoryId entry.
         */
        public void setKey(String key) { this.key = key; }
        public void setPreUrl(String preUrl) { this.preUrl = preUrl; }
        public void setRegex(String regex) { this.regex = regex; }
    }

    /** Item field configuration for extracting news item properties */
    public static class ItemFields {
        /**
         * Plain item-field values stored as given. Nothing in this class evaluates them, and the
         * *Css fields below are separate settings, not fallbacks computed here.
         */
        private String author;
        private String detailUrl;
        private String publishTime;
        private String summary;
        private String title;
        /** CSS selector for title field */
        private String titleCss;
        /** CSS selector for detail URL field */
        private String detailUrlCss;
        /** CSS selector for summary field */
        private String summaryCss;
        /** CSS selector for author field */
        private String authorCss;
        /** CSS selector for publish time field */
        private String publishTimeCss;
        /** Regex to extract from detail URL */
        private String detailUrlRegex;
        /** Detailed URL template, may contain {detailUrl} placeholder */
        private String detailUrlTemplate;
        
        public String getAuthor() { return author; }
        public String getAuthorCss() { return authorCss; }
        public String getDetailUrl() { return detailUrl; }
        public String getDetailUrlCss() { return detailUrlCss; }
        public String getDetailUrlRegex() { return detailUrlRegex; }
        public String getDetailUrlTemplate() { return detailUrlTemplate; }
        public String getPublishTime() { return publishTime; }
        public String getPublishTimeCss() { return publishTimeCss; }
        public String getSummary() { return summary; }
        public String getSummaryCss() { return summaryCss; }
        public String getTitle() { return title; }
        public String getTitleCss() { return titleCss; }
        
        public void setAuthor(String author) { this.author = author; }
        public void setAuthorCss(String authorCss) { this.authorCss = authorCss; }
        public void setDetailUrl(String detailUrl) { this.detailUrl = detailUrl; }
        public void setDetailUrlCss(String detailUrlCss) { this.detailUrlCss = detailUrlCss; }
        public void setDetailUrlRegex(String detailUrlRegex) { this.detailUrlRegex = detailUrlRegex; }
        public void setDetailUrlTemplate(String detailUrlTemplate) { this.detailUrlTemplate = detailUrlTemplate; }
        public void setPublishTime(String publishTime) { this.publishTime = publishTime; }
        public void setPublishTimeCss(String publishTimeCss) { this.publishTimeCss = publishTimeCss; }
        public void setSummary(String summary) { this.summary = summary; }
        public void setSummaryCss(String summaryCss) { this.summaryCss = summaryCss; }
        public void setTitle(String title) { this.title = title; }
        public void setTitleCss(String titleCss) { this.titleCss = titleCss; }
        
        /**
         * 从原始 URL 中用正则提取真正的详情页 URL
         * @param detailUrl 经过 CSS/XPath 解析后的原始详情页 URL
         * @return 正则捕获组内容；未配置正则时返回原始值；未匹配或正则出错时返回 null
         */
        public String applyDetailUrlRegex(String detailUrl) {
            // Input that StringUtils2.isEmpty reports as empty comes back unchanged, so the caller
            // receives exactly what it passed.
            if (StringUtils2.isEmpty(detailUrl)) {
                return detailUrl;
            }
            // Without detailUrlRegex the parsed URL is kept as is, which differs from the null
            // returned when a regex is present but misses.
            if (StringUtils2.isEmpty(detailUrlRegex)) {
                // 无正则配置：返回原始 URL
                return detailUrl;
            }
            try {
                // The pattern is compiled on every call. An invalid pattern throws here and ends
                // in the catch, which filters the URL out.
                Pattern p = Pattern.compile(detailUrlRegex);
                Matcher m = p.matcher(detailUrl);
                // Use group 1 of the first match
                int matchCount = 0;
                String result = null;
                while (m.find()) {
                    matchCount++;
                    if (matchCount == 1) {
                        // Like the other regex helpers, this uses group 1 of the first match only.
                        // A pattern with no capturing group throws here and is handled by the
                        // catch.
                        result = m.group(1);
                    }
                }
                // Example: the regex "(/a/\d+\.html)" on "/a/123.html?from=list" matches once and
                // returns "/a/123.html".
                if (matchCount > 0 && result != null) {
                    Logger2.debug("ItemFields", "detailUrlRegex matched " + matchCount + " time(s) on: " + detailUrl + " -> " + result);
                    return result;
                }
                // detailUrlRegex 存在但未匹配：正则无法提取，将该 URL 过滤掉（返回 null）
                Logger2.debug("ItemFields", "detailUrlRegex no match on: " + detailUrl + ", pattern: " + detailUrlRegex + " -> filtered out");
                return null;
            } catch (Exception e) {
                // 正则异常：将该 URL 过滤掉（返回 null）
                Logger2.error("ItemFields", "detailUrlRegex failed, pattern: " + detailUrlRegex + ", raw: " + detailUrl + ": " + e.getMessage());
                return null;
            }
        }
        
        /**
         * Build the full detailed URL for browser navigation.
         * If detailUrlTemplate contains {detailUrl}, replace it with the extracted detailUrl.
         * If the detailUrl starts with "/", strip the leading slash so template concatenates properly.
         * @param detailUrl The detailed URL after applying regex
         * @return The full browser URL, or null if template or detailUrl is empty
         */
        public String buildBrowserUrl(String detailUrl) {
            // Both a template and a URL are required. Without a template no browser URL is built
            // at all; the method does not fall back to the raw URL.
            if (StringUtils2.isEmpty(detailUrlTemplate) || StringUtils2.isEmpty(detailUrl)) {
                return null;
            }
            // Exactly one leading slash is removed so the template can supply the separator. For
            // example, template "site/{detailUrl}" with "/a/1.html" gives "site/a/1.html", while
            // "//a" still leaves one slash.
            String path = detailUrl.startsWith("/") ? detailUrl.substring(1) : detailUrl;
            // Every {detailUrl} occurrence is replaced. A template without the placeholder is
            // returned unchanged and ignores detailUrl.
            return detailUrlTemplate.replace("{detailUrl}", path);
        }
    }

    /**
     * Pagination settings. limit defaults to 10 and pageStart to 1, while maxPages stays 0 unless
     * it is set.
     */
    public static class PaginationConfig {
        /**
         * Used instead of urlTemplate for page 1. It accepts {categoryLink}, {limit} and {offset},
         * which is always 0 there, but {page} is not replaced in it.
         */
        private String firstPageUrl;
        
        /** 最大翻页次数限制 */
        private int maxPages;
        
        /** 下一页按钮的CSS选择器, 用于定位下一页按钮元素 */
        private String nextButtonSelector;
        
        /** 下一页按钮的XPath表达式, 用于定位下一页按钮元素 */
        private String nextXPath;
        
        /**
         * Page parameter name, stored only; buildListUrl does not read it.
         */
        private String pageParamName;
        /**
         * First page number in the site's own numbering. buildListUrl adds it to the zero-based
         * page index.
         */
        private int pageStart = 1;
        /**
         * Items per page. It fills {limit} and is also the step for {offset}.
         */
        private int limit = 10;
        /**
         * Map of state field names to JSONPath expressions, stored as given.
         */
        private Map<String, String> stateFieldJsonPath;
        /**
         * Kept as a String, not a number; nothing here parses it.
         */
        private String totalPages;
        /**
         * Pagination mode string; no value is checked in this class.
         */
        private String type;

        /**
         * Builds a list URL by plain placeholder replacement. pageNum counts from 1, and
         * pagination may be null, in which case limit 10 and pageStart 1 apply.
         */
        public static String buildListUrl(
                String urlTemplate,
                String categoryLink,
                int pageNum,
                PaginationConfig pagination) {
            // Logs the template before any choice is made, including when the firstPageUrl path is
            // taken instead.
            Logger2.debug("buildListUrl", "urlTemplate: " + urlTemplate);
            // Get limit value
            int limit = (pagination != null) ? pagination.getLimit() : 10;
            
            // For page 1, use firstPageUrl if available
            if (pageNum == 1 && pagination != null && !StringUtils2.isEmpty(pagination.getFirstPageUrl())) {
                // This shortcut runs only when pageNum is exactly 1 and firstPageUrl is non-empty;
                // otherwise page 1 is also built from urlTemplate.
                String firstPageUrl = pagination.getFirstPageUrl();
                firstPageUrl = firstPageUrl.replace("{categoryLink}", categoryLink != null ? categoryLink : "");
                firstPageUrl = firstPageUrl.replace("{limit}", String.valueOf(limit));
                // The first page's offset is fixed at 0, which matches (1 - 1) * limit on the
                // regular path.
                firstPageUrl = firstPageUrl.replace("{offset}", "0");
                return firstPageUrl;
            }

            // pageStart shifts only {page}; {offset} is derived from pageNum alone.
            int pageStart = (pagination != null) ? pagination.getPageStart() : 1;
            // Maps the 1-based pageNum onto the site's numbering. For example, pageStart 0 and
            // pageNum 3 give {page}=2, and pageStart 1 gives 3.
            int actualPage = pageStart + (pageNum - 1);

            // Calculate offset based on page number and limit
            int offset = (pageNum - 1) * limit;

            // urlTemplate must be non-null on this path because replace is called on it directly.
            // Example: limit 20 and pageNum 3 give offset 40 whatever pageStart is. Placeholders
            // other than these four stay in the result untouched.
            String result = urlTemplate.replace("{categoryLink}", categoryLink != null ? categoryLink : "")
                    .replace("{page}", String.valueOf(actualPage))
                    .replace("{offset}", String.valueOf(offset))
                    .replace("{limit}", String.valueOf(limit));
            return result;
        }

        public String getFirstPageUrl() {
            return firstPageUrl;
        }

        public int getLimit() {
            return limit;
        }

        public int getMaxPages() {
            return maxPages;
        }

        /** 返回下一页按钮的CSS选择器 */
        public String getNextButtonSelector() {
            return nextButtonSelector;
        }

        public String getNextXPath() {
            return nextXPath;
        }

        public String getPageParamName() {
            return pageParamName;
        }

        public int getPageStart() {
            return pageStart;
        }

        public Map<String, String> getStateFieldJsonPath() {
            return stateFieldJsonPath;
        }

        public String getTotalPages() {
            return totalPages;
        }

        public String getType() {
            return type;
        }

        public void setFirstPageUrl(String firstPageUrl) {
            this.firstPageUrl = firstPageUrl;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public void setMaxPages(int maxPages) {
            this.maxPages = maxPages;
        }

        /** 设置下一页按钮的CSS选择器 */
        public void setNextButtonSelector(String nextButtonSelector) {
            this.nextButtonSelector = nextButtonSelector;
        }

        public void setNextXPath(String nextXPath) {
            this.nextXPath = nextXPath;
        }

        public void setPageParamName(String pageParamName) {
            this.pageParamName = pageParamName;
        }

        public void setPageStart(int pageStart) {
            this.pageStart = pageStart;
        }

        public void setStateFieldJsonPath(Map<String, String> stateFieldJsonPath) {
            this.stateFieldJsonPath = stateFieldJsonPath;
        }

        public void setTotalPages(String totalPages) {
            this.totalPages = totalPages;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * One list-page variant. It can hold further ListConfig objects in listSelectors, and
     * EngineConfig.getAllListSelectors flattens those by one level.
     */
    public static class ListConfig {
        /**
         * Nested list variants; getAllListSelectors adds them directly after this config.
         */
        private List<ListConfig> listSelectors;
        /**
         * Alternative selectors for the list items, stored without any choice being made between
         * them.
         */
        private String listCss;
        private String listXPath;
        
        /** 列表页使用的 JavaScript 脚本 */
        private String jsScript;
        
        /**
         * JSONPath to the list items in a JSON response.
         */
        private String listJsonPath;
        private String urlTemplate;
        /**
         * Scroll count, 0 unless it is set.
         */
        private int scrollCount;
        /**
         * May be null; buildListUrl falls back to its defaults in that case.
         */
        private PaginationConfig pagination;

        /** 请求配置 */
        private RequestConfig requestConfig;

        /**
         * Regex rewrite rules for the list response; null when not configured.
         */
        private ResponseProcessConfig responseProcess;

        /**
         * CSS selector to wait for on the list page.
         */
        private String waitForSelector;

        /** Fields for extracting individual news item properties */
        private ItemFields itemFields;

        /** Regex to extract clean category link from raw href attribute.
         * The first captured group of the first match is used. */
        private String categoryLinkRegex;

        /** 
         * Pre-request configurations: fetch additional data before main list fetching.
         */
        private List<PreRequestConfig> preRequests;
        
        /** 
         * Legacy pre-request URL to fetch categoryId from HTML.
         * Use {categoryLink} placeholder to reference the category link. 
         */
        private String categoryIdPreUrl;
        
        /** 
         * Legacy regex to extract categoryId from the HTML response of categoryIdPreUrl. 
         */
        private String categoryIdRegex;
        
        /** Whether to disable load more */
        private boolean disableLoadMore;
        
        /** Whether to use scroll-to-load for infinite scroll */
        private boolean scrollToLoad;


        /** 
         * 返回所有预请求配置, 包括新配置 preRequests 中的配置和旧配置 categoryIdPreUrl/categoryIdRegex 的转换结果。
         * 优先使用 preRequests, 对于旧配置则创建临时预请求配置以保持兼容性。
         * @return 预请求配置列表
         */
        public List<PreRequestConfig> getAllPreRequests() {
            // A fresh list is built on every call, but its entries are the same objects held in
            // preRequests, so changing an entry changes the configuration.
            List<PreRequestConfig> allPreRequests = new ArrayList<>();
            // Records the keys already taken so the legacy entry cannot shadow an explicit
            // "categoryId" pre-request.
            Set<String> existingKeys = new HashSet<>();
            
            // Add from new preRequests field
            if (preRequests != null) {
                for (PreRequestConfig prc : preRequests) {
                    // Null entries and entries with an empty key are dropped silently. Duplicate
                    // keys inside preRequests are all kept, in their original order.
                    if (prc != null && !StringUtils2.isEmpty(prc.getKey())) {
                        allPreRequests.add(prc);
                        existingKeys.add(prc.getKey());
                    }
                }
            }
            
            // For backwards compatibility: convert old categoryIdPreUrl/categoryIdRegex to a preRequest
            if (!StringUtils2.isEmpty(categoryIdPreUrl) && !StringUtils2.isEmpty(categoryIdRegex)) {
                // Only add if categoryId key is not already defined
                if (!existingKeys.contains("categoryId")) {
                    // The legacy entry needs both categoryIdPreUrl and categoryIdRegex to be
                    // non-empty, and it is appended last. For example, preRequests [token] plus
                    // the legacy fields gives [token, categoryId]; an explicit "categoryId" entry
                    // makes the legacy fields ignored.
                    PreRequestConfig legacyPreRequest = new PreRequestConfig();
                    legacyPreRequest.setKey("categoryId");
                    legacyPreRequest.setPreUrl(categoryIdPreUrl);
                    legacyPreRequest.setRegex(categoryIdRegex);
                    allPreRequests.add(legacyPreRequest);
                }
            }
            
            // Returns an empty list, never null, when nothing is configured.
            return allPreRequests;
        }

        public String getCategoryIdPreUrl() {
            return categoryIdPreUrl;
        }

        public String getCategoryIdRegex() {
            return categoryIdRegex;
        }

        public String getCategoryLinkRegex() {
            return categoryLinkRegex;
        }

        public ItemFields getItemFields() {
            return itemFields;
        }

        public String getJsScript() {
            return jsScript;
        }

        public String getListCss() {
            return listCss;
        }

        public String getListJsonPath() {
            return listJsonPath;
        }

        /**
         * Returns only the direct nested variants, without this config itself.
         */
        public List<ListConfig> getListSelectors() {
            return listSelectors;
        }

        public String getListXPath() {
            return listXPath;
        }

        public PaginationConfig getPagination() {
            return pagination;
        }

        public List<PreRequestConfig> getPreRequests() {
            return preRequests;
        }

        public RequestConfig getRequestConfig() {
            return requestConfig;
        }

        public ResponseProcessConfig getResponseProcess() {
            return responseProcess;
        }

        public int getScrollCount() {
            return scrollCount;
        }

        public String getUrlTemplate() {
            return urlTemplate;
        }

        public String getWaitForSelector() {
            return waitForSelector;
        }

        public boolean isDisableLoadMore() {
            return disableLoadMore;
        }

        public boolean isScrollToLoad() {
            return scrollToLoad;
        }

        public void setCategoryIdPreUrl(String categoryIdPreUrl) {
            this.categoryIdPreUrl = categoryIdPreUrl;
        }

        public void setCategoryIdRegex(String categoryIdRegex) {
            this.categoryIdRegex = categoryIdRegex;
        }

        public void setCategoryLinkRegex(String categoryLinkRegex) {
            this.categoryLinkRegex = categoryLinkRegex;
        }

        public void setDisableLoadMore(boolean disableLoadMore) {
            this.disableLoadMore = disableLoadMore;
        }

        public void setItemFields(ItemFields itemFields) {
            this.itemFields = itemFields;
        }

        public void setJsScript(String jsScript) {
            this.jsScript = jsScript;
        }

        public void setListCss(String listCss) {
            this.listCss = listCss;
        }

        public void setListJsonPath(String listJsonPath) {
            this.listJsonPath = listJsonPath;
        }

        public void setListSelectors(List<ListConfig> listSelectors) {
            this.listSelectors = listSelectors;
        }

        public void setListXPath(String listXPath) {
            this.listXPath = listXPath;
        }

        public void setPagination(PaginationConfig pagination) {
            this.pagination = pagination;
        }

        public void setPreRequests(List<PreRequestConfig> preRequests) {
            this.preRequests = preRequests;
        }

        public void setRequestConfig(RequestConfig requestConfig) {
            this.requestConfig = requestConfig;
        }

        public void setResponseProcess(ResponseProcessConfig responseProcess) {
            this.responseProcess = responseProcess;
        }

        public void setScrollCount(int scrollCount) {
            this.scrollCount = scrollCount;
        }

        public void setScrollToLoad(boolean scrollToLoad) {
            this.scrollToLoad = scrollToLoad;
        }

        public void setUrlTemplate(String urlTemplate) {
            this.urlTemplate = urlTemplate;
        }

        public void setWaitForSelector(String waitForSelector) {
            this.waitForSelector = waitForSelector;
        }

        /**
         * 从原始 href 属性中提取清洁的分类链接
         * @param rawLink 原始 href 属性值
         * @return 提取后的清洁链接；未匹配时返回 null；正则出错时返回原始值
         */
        public String applyCategoryLinkRegex(String rawLink) {
            // Input that StringUtils2.isEmpty reports as empty comes back unchanged, so the caller
            // receives exactly what it passed.
            if (StringUtils2.isEmpty(rawLink)) {
                return rawLink;
            }
            // With no categoryLinkRegex configured every link passes through unchanged.
            if (StringUtils2.isEmpty(categoryLinkRegex)) {
                // 无正则配置：返回原始链接
                return rawLink;
            }
            try {
                // The pattern is compiled on every call. An invalid pattern jumps to the catch,
                // which here keeps the raw link.
                Pattern p = Pattern.compile(categoryLinkRegex);
                Matcher m = p.matcher(rawLink);
                int matchCount = 0;
                String result = null;
                while (m.find()) {
                    matchCount++;
                    if (matchCount == 1) {
                        // Group 1 of the first match is the clean link. For example, the regex
                        // "/cat/(\w+)" on "/cat/tech?x=1" gives "tech".
                        result = m.group(1);
                    }
                }
                if (matchCount > 0 && result != null) {
                    Logger2.debug("ListConfig", "categoryLinkRegex matched " + matchCount + " time(s) on: " + rawLink + " -> " + result);
                    return result;
                }
                Logger2.debug("ListConfig", "categoryLinkRegex no match on: " + rawLink + ", pattern: " + categoryLinkRegex);
                // A working regex that misses returns null, so that link is dropped.
                return null;
            } catch (Exception e) {
                Logger2.error("ListConfig", "categoryLinkRegex failed, pattern: " + categoryLinkRegex + ", raw: " + rawLink + ": " + e.getMessage());
                // Unlike the detail URL helpers, an error here keeps the raw link. A broken
                // categoryLinkRegex therefore leaves links unfiltered, while a valid one that
                // misses drops them.
                return rawLink;
            }
        }

        /** 
         * 根据 categoryIdPreUrl 构建预请求 URL
         * @param categoryLink 分类链接
         * @return 构建好的 URL，如果未配置则返回 null
         */
        public String buildCategoryIdPreUrl(String categoryLink) {
            // With no legacy preUrl configured this returns null, matching
            // PreRequestConfig.buildUrl.
            if (StringUtils2.isEmpty(categoryIdPreUrl)) {
                return null;
            }
            // Replaces every {categoryLink}, and a null link becomes empty. This is the same
            // substitution PreRequestConfig.buildUrl applies to the entry built from this field.
            String url = categoryIdPreUrl.replace("{categoryLink}", categoryLink != null ? categoryLink : "");
            Logger2.debug("ListConfig", "Built categoryIdPreUrl: " + url);
            return url;
        }

        /** 
         * 从预请求 HTML 响应中提取分类 ID
         * @param html 预请求返回的 HTML 内容
         * @return 提取到的分类 ID，如果未配置或未找到则返回 null
         */
        public String extractCategoryId(String html) {
            // Empty html or a missing categoryIdRegex returns null before any regex work is done.
            if (StringUtils2.isEmpty(html) || StringUtils2.isEmpty(categoryIdRegex)) {
                return null;
            }
            try {
                // The pattern is compiled per call; a syntax error ends in the catch with null.
                Pattern p = Pattern.compile(categoryIdRegex);
                Matcher m = p.matcher(html);
                int matchCount = 0;
                String result = null;
                while (m.find()) {
                    matchCount++;
                    if (matchCount == 1) {
                        // Use first match
                        result = m.group(1);
                    }
                }
                // Only the first match counts. For example, "cid=(\d+)" over html containing
                // "cid=5" and "cid=9" returns "5".
                if (matchCount > 0 && result != null) {
                    Logger2.debug("ListConfig", "categoryIdRegex matched " + matchCount + " time(s), extracted: " + result);
                    return result;
                }
                Logger2.debug("ListConfig", "categoryIdRegex no match, pattern: " + categoryIdRegex);
                return null;
            } catch (Exception e) {
                Logger2.error("ListConfig", "categoryIdRegex failed, pattern: " + categoryIdRegex + ": " + e.getMessage());
                // Errors are logged with the pattern and returned as null, just like no match.
                return null;
            }
        }
    }

    /**
     * Describes how categories are found and linked. It can nest one subCategoryConfig of the same
     * type, whose url acts as the template for second-level category pages.
     */
    public static class CategoryConfig {
        /**
         * Exact category names allowed at this level. A null or empty list means this level does
         * no filtering.
         */
        private List<String> categoryNameWhitelist;
        /**
         * Selectors for category items, names and links; this class only stores them.
         */
        private String categoryCss;
        private String categoryName;
        private String categoryNameCss;
        private String categoryLinkCss;
        private String categoryLink;
        private String categoryXPath;

        /**
         * 从 JSON 响应中提取分类列表的 JSONPath 表达式
         * 示例：$.data.categoryList
         */
        private String categoryJsonPath;

        /** 分类页使用的 JavaScript 脚本 */
        private String jsScript;

        /** 请求配置 (GET/POST) */
        private RequestConfig requestConfig;

        /** 分类页 URL */
        private String url;

        /** 等待特定元素出现在页面上的 CSS 选择器 */
        private String waitForSelector;

        /** 分类链接拼接模板
         * 占位符: {link}=相对路径, {parentCategoryLink}=父级分类链接
         * 示例: "/{parentCategoryLink}/{link}" */
        private String categoryLinkTemplate;

        /** 分类链接提取正则 */
        private String categoryLinkRegex;

        /**
         * Regex rewrite rules for the category response; null when not configured.
         */
        private ResponseProcessConfig responseProcess;

        /** 二级分类配置 */
        private CategoryConfig subCategoryConfig;

        /**
         * Returns link unchanged when there is no template or link is empty. For example,
         * "{parentCategoryLink}/sub/{link}" with "news" and "tech" gives "news/sub/tech", and with
         * a null parent it gives "/sub/tech".
         */
        public String applyCategoryLinkTemplate(String link, String parentCategoryLink) {
            if (StringUtils2.isEmpty(categoryLinkTemplate) || StringUtils2.isEmpty(link)) {
                return link;
            }
            // {parentCategoryLink} is replaced first, so a "{link}" appearing inside the parent
            // value is also replaced in the second step.
            String result = categoryLinkTemplate
                    .replace("{parentCategoryLink}", parentCategoryLink != null ? parentCategoryLink : "")
                    .replace("{link}", link);
            Logger2.debug("CategoryConfig", "Applied categoryLinkTemplate: \"" + categoryLinkTemplate + "\" -> \"" + result + "\" (link=" + link + ", parentCategoryLink=" + parentCategoryLink + ")");
            return result;
        }

        /** 当存在二级分类时, 使用 url 模板构建二级分类 URL
         * 占位符: {categoryLink}=一级分类链接
         * 示例: "https://news.example/k/{categoryLink}/" */
        public String buildSubCategoryUrl(String categoryLink) {
            // Returns null when there is no sub-category config.
            if (subCategoryConfig == null) {
                return null;
            }
            String urlTemplate = subCategoryConfig.getUrl();
            // Also returns null when the sub-category config has no url to use as a template.
            if (urlTemplate == null) {
                return null;
            }
            // Uses the child's url field as the template. For example, "/sub/{categoryLink}" with
            // "tech" gives "/sub/tech", and a null link gives "/sub/".
            return urlTemplate.replace("{categoryLink}", categoryLink != null ? categoryLink : "");
        }

        public String getCategoryCss() {
            return categoryCss;
        }

        public String getCategoryJsonPath() {
            return categoryJsonPath;
        }

        public String getCategoryLink() {
            return categoryLink;
        }

        public String getCategoryLinkCss() {
            return categoryLinkCss;
        }

        public String getCategoryLinkRegex() {
            return categoryLinkRegex;
        }

        public String getCategoryLinkTemplate() {
            return categoryLinkTemplate;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public String getCategoryNameCss() {
            return categoryNameCss;
        }

        public List<String> getCategoryNameWhitelist() {
            return categoryNameWhitelist;
        }

        public String getCategoryXPath() {
            return categoryXPath;
        }

        public String getJsScript() {
            return jsScript;
        }

        public RequestConfig getRequestConfig() {
            return requestConfig;
        }

        public ResponseProcessConfig getResponseProcess() {
            return responseProcess;
        }

        public CategoryConfig getSubCategoryConfig() {
            return subCategoryConfig;
        }

        public String getUrl() {
            return url;
        }

        public String getWaitForSelector() {
            return waitForSelector;
        }

        /**
         * 检查是否存在二级分类配置
         */
        public boolean hasSubCategoryConfig() {
            // Equivalent to getSubCategoryConfig() != null.
            return subCategoryConfig != null;
        }

        /**
         * 检查分类名称是否在白名单中, 如果白名单为空则允许所有分类
         * @param categoryName 要检查的分类名称
         * @return 如果允许则返回 true, 否则返回 false
         */
        public boolean isCategoryNameAllowed(String categoryName) {
            // Checks this level only, with no parent to inherit a whitelist from.
            return isCategoryNameAllowed(categoryName, null);
        }

        /**
         * 检查分类名称是否在白名单中, 如果白名单为空则允许所有分类
         * 当存在父级配置且当前分类没有白名单时, 继承父级分类的白名单
         * @param categoryName 要检查的分类名称
         * @param parentCategoryConfig 父级分类配置, 用于继承白名单（可为 null）
         * @return 如果允许则返回 true, 否则返回 false
         */
        public boolean isCategoryNameAllowed(String categoryName, CategoryConfig parentCategoryConfig) {
            // 如果当前分类有白名单, 使用当前白名单
            if (categoryNameWhitelist != null && !categoryNameWhitelist.isEmpty()) {
                // The name is trimmed but the whitelist entries are not. So " Sports " matches
                // "Sports", while an entry stored as " Sports" never matches. A null name tests
                // contains(null).
                return categoryNameWhitelist.contains(categoryName != null ? categoryName.trim() : null);
            }

            // 如果当前分类没有白名单且父级分类有白名单, 继承父级白名单
            if (parentCategoryConfig != null) {
                // Inheritance reaches only the direct parent's own list; a parent that would
                // itself inherit contributes nothing here.
                List<String> parentWhitelist = parentCategoryConfig.getCategoryNameWhitelist();
                if (parentWhitelist != null && !parentWhitelist.isEmpty()) {
                    Logger2.debug("CategoryConfig", "Sub-category has no whitelist, inheriting parent's whitelist: " + parentWhitelist);
                    // Example: the child has no whitelist and the parent has ["Tech"], so "Tech"
                    // is allowed and "Sports" is rejected.
                    return parentWhitelist.contains(categoryName != null ? categoryName.trim() : null);
                }
            }

            // 两者都没有白名单, 放行
            return true;
        }

        public void setCategoryCss(String categoryCss) {
            this.categoryCss = categoryCss;
        }

        public void setCategoryJsonPath(String categoryJsonPath) {
            this.categoryJsonPath = categoryJsonPath;
        }

        public void setCategoryLink(String categoryLink) {
            this.categoryLink = categoryLink;
        }

        public void setCategoryLinkCss(String categoryLinkCss) {
            this.categoryLinkCss = categoryLinkCss;
        }

        public void setCategoryLinkRegex(String categoryLinkRegex) {
            this.categoryLinkRegex = categoryLinkRegex;
        }

        public void setCategoryLinkTemplate(String categoryLinkTemplate) {
            this.categoryLinkTemplate = categoryLinkTemplate;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        public void setCategoryNameCss(String categoryNameCss) {
            this.categoryNameCss = categoryNameCss;
        }

        /**
         * An empty list disables filtering at this level and lets the parent's whitelist apply
         * instead.
         */
        public void setCategoryNameWhitelist(List<String> categoryNameWhitelist) {
            this.categoryNameWhitelist = categoryNameWhitelist;
        }

        public void setCategoryXPath(String categoryXPath) {
            this.categoryXPath = categoryXPath;
        }

        public void setJsScript(String jsScript) {
            this.jsScript = jsScript;
        }

        public void setRequestConfig(RequestConfig requestConfig) {
            this.requestConfig = requestConfig;
        }

        public void setResponseProcess(ResponseProcessConfig responseProcess) {
            this.responseProcess = responseProcess;
        }

        public void setSubCategoryConfig(CategoryConfig subCategoryConfig) {
            this.subCategoryConfig = subCategoryConfig;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setWaitForSelector(String waitForSelector) {
            this.waitForSelector = waitForSelector;
        }
    }

    /**
     * One extraction strategy for a site, combining category, list and detail settings with an
     * engine type, a priority and a fallback flag.
     */
    public static class EngineConfig {
        /**
         * Known engineType values; nothing here rejects any other string.
         */
        public static final String TYPE_JSONPATH = "jsonpath";
        public static final String TYPE_WEBVIEW = "webview";
        public static final String TYPE_XPATH = "xpath";

        /**
         * Category settings for this engine; may be null.
         */
        private CategoryConfig category;

        /** 引擎类型：jsonpath/xpath/webview */
        private String engineType;

        /** 是否仅作为fallback引擎使用 */
        private boolean fallbackOnly;

        /**
         * Detail-page settings for this engine; may be null.
         */
        private DetailConfig detail;
        /** 列表配置 */
        private ListConfig list;

        /**
         * Engine-level list variants, appended after list and list's nested variants by
         * getAllListSelectors.
         */
        private List<ListConfig> listSelectors;
        /**
         * Plain integer, 0 unless set; this class gives it no ordering rule.
         */
        private int priority;

        /**
         * 获取合并后的列表选择器
         * 依次合并 list、list 的 listSelectors 与 listSelectors, 跳过 null
         */
        public List<ListConfig> getAllListSelectors() {
            // The order is list, then list's own listSelectors, then this engine's listSelectors.
            // Nulls are skipped, duplicates are kept, and deeper nesting is not expanded. For
            // example, list L with nested [A, null] and listSelectors [B] gives [L, A, B].
            List<ListConfig> result = new ArrayList<>();
            if (list != null) {
                result.add(list);
                // Only one nested level is read; listSelectors inside A are not followed.
                List<ListConfig> nested = list.getListSelectors();
                if (nested != null) {
                    for (ListConfig lc : nested) {
                        if (lc != null) result.add(lc);
                    }
                }
            }
            // Engine-level variants are added after everything that comes from list.
            if (listSelectors != null) {
                for (ListConfig lc : listSelectors) {
                    if (lc != null) result.add(lc);
                }
            }
            // Always a new list, which is empty when nothing is configured.
            return result;
        }

        public CategoryConfig getCategory() {
            return category;
        }

        public DetailConfig getDetail() {
            return detail;
        }

        public String getEngineType() {
            return engineType;
        }

        public ListConfig getList() {
            return list;
        }

        /**
         * Returns only the engine-level list, not the merged result of getAllListSelectors.
         */
        public List<ListConfig> getListSelectors() {
            return listSelectors;
        }

        public int getPriority() {
            return priority;
        }

        /** 是否仅作为fallback引擎使用
         * @return true 表示仅作为fallback引擎使用
         */
        public boolean isFallbackOnly() {
            return fallbackOnly;
        }

        public void setCategory(CategoryConfig category) {
            this.category = category;
        }

        public void setDetail(DetailConfig detail) {
            this.detail = detail;
        }

        public void setEngineType(String engineType) {
            this.engineType = engineType;
        }

        /** 设置是否仅作为fallback引擎使用
         * @param fallbackOnly true 表示仅作为fallback引擎使用
         */
        public void setFallbackOnly(boolean fallbackOnly) {
            this.fallbackOnly = fallbackOnly;
        }

        public void setList(ListConfig list) {
            this.list = list;
        }

        public void setListSelectors(List<ListConfig> listSelectors) {
            this.listSelectors = listSelectors;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }
    }
}
