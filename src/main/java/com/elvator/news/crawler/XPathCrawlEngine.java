/*
 * Crawls news sites over plain HTTP and turns the fetched HTML into Category lists, Article lists
 * and detail text. It uses jsoup CSS selectors when they are configured and javax.xml.xpath over a
 * converted W3C DOM otherwise; list items also fall back to XPath when CSS finds nothing. Each
 * public fetch method follows the same chain: check the config, build the URL from templates,
 * fetch it through HttpFetcher, run ResponseProcessor, then parse with the selector helpers below.
 * fetchArticles keeps two per-instance caches that live across calls, so nextPage pagination only
 * works when pages are requested in order starting from page 1. Detail fetching returns a string
 * starting with "__NEED_BROWSER__:" instead of text when the page needs a browser.
 */
package com.elvator.news.crawler;

import com.elvator.news.entity.Article;
import com.elvator.news.entity.Category;
import com.elvator.news.entity.CrawlRule.CategoryConfig;
import com.elvator.news.entity.CrawlRule.DetailConfig;
import com.elvator.news.entity.CrawlRule.EngineConfig;
import com.elvator.news.entity.CrawlRule.ItemFields;
import com.elvator.news.entity.CrawlRule.ListConfig;
import com.elvator.news.entity.CrawlRule.PaginationConfig;
import com.elvator.news.entity.CrawlRule.PreRequestConfig;

import util.Logger2;
import util.StringUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath 解析引擎：基于 jsoup 解析 HTML，支持 CSS 选择器与 javax.xml.xpath 查询
 * 
 * 实现步骤：
 * 1. 通过HTTP客户端获取目标URL的HTML内容
 * 2. 使用 CSS 选择器（优先）或 XPath 从HTML内容中提取数据
 * 3. 根据配置的选择器提取数据并填充实体对象
 * 
 */
public class XPathCrawlEngine implements CrawlEngine {

	/**
	 * Keyed by the category link after categoryLinkRegex has been applied. It is written by
	 * cacheNextPageUrl after a nextPage-mode list fetch that found articles and read when a later
	 * page is requested. It is removed when page 1 restarts or when no articles or next link are
	 * found.
	 */
	private final ConcurrentHashMap<String, String> nextPageUrlCache = new ConcurrentHashMap<>(); // categoryLink -> nextPageUrl
	/**
	 * Caches the value extracted from each pre-request URL, or "" when the fetch or extraction
	 * failed. A failure is therefore remembered too, and that URL is not requested again by this
	 * instance. Nothing in this class removes entries.
	 */
	private final ConcurrentHashMap<String,String> preRequestCache = new ConcurrentHashMap<>(); // preUrl -> value (empty = failed/no value)
	
	@Override
	public String getType() {
		return "xpath";
	}

	@Override
	public boolean isBrowserRequired() {
		// Fetching here is plain HTTP. A browser is only asked for indirectly, through the
		// "__NEED_BROWSER__:" result of fetchDetail.
		return false;
	}

	@Override
	public int getPriority() {
		return 1;
	}
	
	/**
	 * Fetches the configured category URL, preprocesses the response and parses it with
	 * categoryCss if set, otherwise with the XPath fields. Both parsers receive a null whitelist
	 * config at this level. Throws IllegalArgumentException when the config or URL is missing, and
	 * a plain Exception when the fetch yields empty HTML.
	 */
	@Override
	public List<Category> fetchCategories(EngineConfig engineConfig) throws Exception {
		CategoryConfig catConfig = engineConfig.getCategory();
		if (catConfig == null || StringUtils2.isEmpty(catConfig.getUrl())) {
			throw new IllegalArgumentException("Category config or URL is empty");
		}

		String url = catConfig.getUrl();
		Logger2.debug("XPathCrawlEngine", "Fetching categories from: " + url);

		// 1. 发起 HTTP 请求
		String html = HttpFetcher.fetchByConfig(url, catConfig.getRequestConfig(), 10000, 15000);
		if (StringUtils2.isEmpty(html)) {
			throw new Exception("Failed to fetch HTML from: " + url);
		}

		// 2. 响应预处理
		html = ResponseProcessor.processResponse(html, catConfig.getResponseProcess());

		// 3. 解析分类
		List<Category> categories = null;
		// Only whether categoryCss is set decides the branch. An empty CSS result is returned as
		// is and does not fall back to XPath, unlike list parsing.
		if (!StringUtils2.isEmpty(catConfig.getCategoryCss())) {
			// 优先使用CSS selector
			categories = parseCategoriesCss(html, catConfig);
		} else {
			categories = parseCategoriesXPath(html, catConfig);
		}
		
		return categories;
	}

	/**
	 * 根据分类配置中的子分类配置爬取子分类
	 */
	@Override
	public List<Category> fetchSubCategories(EngineConfig engineConfig, String parentCategoryUrl) throws Exception {
		// The URL comes from the parent config's buildSubCategoryUrl applied to the parent link.
		// Request settings, response processing and selectors come from the nested sub config, and
		// the parent config is passed to the parser as the whitelist source.
		CategoryConfig catConfig = engineConfig.getCategory();
		if (catConfig==null || !catConfig.hasSubCategoryConfig()) {
			throw new IllegalArgumentException("SubCategory config is not configured");
		}
		
		CategoryConfig subCatConfig = catConfig.getSubCategoryConfig();
		String subCategoryUrl = catConfig.buildSubCategoryUrl(parentCategoryUrl);

		if (StringUtils2.isEmpty(subCategoryUrl)) {
			throw new IllegalArgumentException("SubCategory URL is empty");
		}

		Logger2.debug("XPathCrawlEngine", "Fetching sub-categories from: " + subCategoryUrl);

		// 1. 发起HTTP请求获取子分类列表页面HTML
		String html = HttpFetcher.fetchWithReplacements(
				subCategoryUrl, subCatConfig.getRequestConfig(),
				new HashMap<String, String>() {{
					// A null parent URL is mapped to "" so the replacement map never holds a null
					// value.
					put("{categoryLink}", parentCategoryUrl == null ? "" : parentCategoryUrl);
				}}, 
				10000, 15000
			);
		if (StringUtils2.isEmpty(html)) {
			throw new Exception("Failed to fetch sub-category HTML from: " + subCategoryUrl);
		}

		// 2. 响应预处理
		html = ResponseProcessor.processResponse(html, subCatConfig.getResponseProcess());

		// 3. 解析子分类（优先CSS，降级XPath）+白名单过滤，传递父级配置用于过滤
		List<Category> subCategories = null;
		if (!StringUtils2.isEmpty(subCatConfig.getCategoryCss())) {
			// 优先使用CSS selector，传递父级配置用于白名单过滤
			subCategories = parseCategoriesCssWithWhitelist(html, subCatConfig, catConfig);
		} else {
			subCategories = parseCategoriesXPathWithWhitelist(html, subCatConfig, catConfig);
		}

		// 4. 应用categoryLinkTemplate：填充从父级传递的categoryLink变量
		if (!StringUtils2.isEmpty(subCatConfig.getCategoryLinkTemplate()) && parentCategoryUrl != null) {
			for (Category subCat : subCategories) {
				String subCatLink = subCat.getLink();
				if (!StringUtils2.isEmpty(subCatLink)) {
					// 使用URL模板填充变量
					String filledLink = subCatConfig.applyCategoryLinkTemplate(subCatLink, parentCategoryUrl);
					subCat.setLink(filledLink);
				}
			}
			Logger2.debug("XPathCrawlEngine", "Applied categoryLinkTemplate to " + subCategories.size() + " sub-categories");
		}

		return subCategories;
	}
	
	@Override
	public List<Article> fetchArticles(EngineConfig engineConfig, String categoryLink, int page) throws Exception {
		ListConfig listConfig = engineConfig.getList();
		
		if (listConfig == null) {
			throw new IllegalArgumentException("List config is empty");
		}
		
		Logger2.debug("XPathCrawlEngine",
				"[LIST_ENTRY] categoryLink(\u539f\u59cb)='" + categoryLink + "', " +
				"listConfig.categoryLinkRegex='" + listConfig.getCategoryLinkRegex() + "'");

		// 应用 categoryLinkRegex 从原始 categoryLink 中提取规范化 URL
		categoryLink = listConfig.applyCategoryLinkRegex(categoryLink);
		// A failed regex stops the call before any HTTP request is made.
		if (categoryLink == null || StringUtils2.isEmpty(categoryLink)){
			Logger2.error("XPathCrawlEngine", "正则规则匹配失败");
			throw new IllegalArgumentException("正则规则匹配失败");
		}
		
		// 通用preRequests机制：处理所有pre-request，收集key=value映射
		final String finalCatLink = categoryLink;
		Map<String, String> finalPreRequestValues = new HashMap<>();
		
		List<PreRequestConfig> prList = listConfig.getAllPreRequests();
		if (!prList.isEmpty()){
			for (PreRequestConfig preRequestConf : prList) {
				String key = preRequestConf.getKey();
				// When buildUrl returns null the key never enters finalPreRequestValues, so its
				// placeholder is blanked later.
				String preUrl = preRequestConf.buildUrl(categoryLink);
				
				if (preUrl == null) {
					Logger2.debug("XPathCrawlEngine",
						"Pre-request skipped for key=" + key + ": preUrl is empty");
					continue;
				}
				
				// preRequestCache检查preUrl缓存加速
				String cachedValue = preRequestCache.get(preUrl);
				// The cache has three states. Null means never tried, so the URL is fetched. ""
				// means an earlier attempt failed, so the key is skipped without retrying. Any
				// other value is reused. For example, if the first call to a preUrl fails, "" is
				// stored and every later call just logs "failed previously".
				if (cachedValue != null) {
					if (cachedValue.isEmpty()) cachedValue = null; // fail标记空值
					if (cachedValue!=null){
						Logger2.debug("XPathCrawlEngine",
								"Using cached pre-request value for key=" + key + ": " + cachedValue);
						finalPreRequestValues.put(key, cachedValue);
					}else{
						Logger2.debug("XPathCrawlEngine",
								"Using cached pre-request (failed previously) for key=" + key + ": " + preUrl);
					}
					continue;
				}
				
				// 执行发现请求
				Logger2.debug("XPathCrawlEngine",
					"Fetching pre-request for key=" + key + " from: " + preUrl);
				
				// The pre-request is sent with the list's request config, with only {categoryLink}
				// substituted.
				String preHtml = HttpFetcher.fetchWithReplacements(
					preUrl, listConfig.getRequestConfig(),
					new HashMap<String, String>() {{
						put("{categoryLink}", finalCatLink == null ? "" : finalCatLink);
					}}, 
					10000, 15000
				);
				
				String extractedValue = null;
				// Empty HTML skips extraction, so extractedValue stays null and the attempt is
				// cached as a failure.
				if (!StringUtils2.isEmpty(preHtml)) {
					extractedValue = preRequestConf.extractValue(preHtml);
				}
				
				if (extractedValue != null) {
					Logger2.debug("XPathCrawlEngine",
						"Extracted pre-request value for key=" + key + ": " + extractedValue);
					finalPreRequestValues.put(key, extractedValue);
				} else {
					Logger2.debug("XPathCrawlEngine",
						"Failed to extract pre-request value for key=" + key + " from: " + preUrl);
				}
				
				// 写入preRequestCache（extractedValue为null时存空字符串标记失败）
				preRequestCache.put(preUrl, extractedValue!=null ? extractedValue : "");
			}
		}
		
		// 构建列表URL，替换所有preRequest动态变量
		String urlTemplate = listConfig.getUrlTemplate();
		// Only placeholders whose key has a value are replaced, and any other placeholder is left
		// untouched. For example, "list?t={token}&p={page}" with token=abc becomes
		// "list?t=abc&p={page}".
		for (Map.Entry<String, String> entry : finalPreRequestValues.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue() != null ? entry.getValue() : "";
			String placeholder = "{" + key + "}";
			if (urlTemplate.contains(placeholder)) {
				urlTemplate = urlTemplate.replace(placeholder, value);
				Logger2.debug("XPathCrawlEngine", 
					"Replaced " + placeholder + " with pre-request value: " + value);
			}
		}
		// 清理未被成功替换的pre-request占位符
		for (PreRequestConfig pr : prList) {
			String key = pr.getKey();
			String placeholder = "{" + key + "}";
			if (urlTemplate.contains(placeholder)) {
				urlTemplate = urlTemplate.replace(placeholder, "");
			}
		}
		
		// 使用PaginationConfig构建列表URL
		PaginationConfig pagConfig = listConfig.getPagination();
		
		// 如果是 nextPage 分页，且是第 2 页及以后，直接使用之前解析出来的 nextPageUrl
		boolean isNextPage = pagConfig!=null && "nextPage".equals(pagConfig.getType());
		String listUrl = null;
		// For page > 1 the URL comes only from the entry written by the previous page's call. A
		// missing entry means the previous page had no next link or page 1 was never fetched, and
		// returns an empty list without any request. Asking for page 3 right after page 1 would
		// fetch page 2's URL.
		if (isNextPage && page > 1) {
			listUrl = nextPageUrlCache.get(finalCatLink);
			if (StringUtils2.isEmpty(listUrl)) {
				Logger2.debug("XPathCrawlEngine", "No next page URL cached for: " + finalCatLink + ", page=" + page + ", end of pagination");
				return new ArrayList<>();
			}
			Logger2.debug("XPathCrawlEngine", "Using cached next page URL: " + listUrl);
		} else {
			// Dropping the old entry first means that if this page-1 fetch throws, a following
			// page-2 call ends pagination instead of reusing a link from an earlier run.
			if (isNextPage) {
				// nextPage 重新开始第 1 页时，清除旧缓存
				nextPageUrlCache.remove(finalCatLink);
			}
			// pagConfig may be null here, when no pagination is configured.
			listUrl = PaginationConfig.buildListUrl(urlTemplate, finalCatLink, page, pagConfig);
		}
		
		// This logs the raw template, not the copy with pre-request values substituted.
		Logger2.debug("XPathCrawlEngine", 
			"[BUILD_URL] urlTemplate='" + listConfig.getUrlTemplate() + "', " +
			"processedCategoryLink='" + finalCatLink + "', " +
			"page=" + page);
		Logger2.debug("XPathCrawlEngine", "Fetching list from: " + listUrl);
		
		// 3. 发起 HTTP 请求
		String html = HttpFetcher.fetchWithReplacements(
			listUrl, listConfig.getRequestConfig(), 
			new HashMap<String, String>(){{ 
				put("{categoryLink}", finalCatLink == null ? "" : finalCatLink);
				put("{page}", String.valueOf(page));
				// 添加分页变量
				int limit = pagConfig!=null ? pagConfig.getLimit() : 10;
				// The limit falls back to 10 without a pagination config. The offset is (page - 1)
				// * limit, so page 3 with limit 20 gives offset 40 and page 1 gives 0.
				put("{limit}", String.valueOf(limit));
				put("{offset}", String.valueOf((page - 1) * limit));
				// 添加所有preRequest动态变量（key=value），用于POST body等模板替换
				if (finalPreRequestValues != null && !finalPreRequestValues.isEmpty()) {
					for (Map.Entry<String, String> entry : finalPreRequestValues.entrySet()) {
						// These entries are added after the fixed ones. Because HashMap.put
						// replaces values, a pre-request key named "page" or "limit" would
						// override the paging value.
						put("{" + entry.getKey() + "}", entry.getValue() != null ? entry.getValue() : "");
					}
				}
			}},
			10000, 15000
		);
		// An empty response throws and leaves nextPageUrlCache unchanged, so retrying the same
		// page refetches the same URL.
		if (StringUtils2.isEmpty(html)) {
			throw new Exception("Failed to fetch list HTML from: " + listUrl);
		}
		
		// 4. 响应预处理
		html = ResponseProcessor.processResponse(html, listConfig.getResponseProcess());
		
		// 5. 依次尝试所有列表选择器配置，首个解析出文章的生效
		List<ListConfig> selectorsToTry = engineConfig.getAllListSelectors();
		
		List<Article> articles = null;
		// The first selector config that yields articles wins, and results are never merged. If
		// every config yields nothing, articles holds the last empty result, or stays null when
		// there are no configs.
		for (int i = 0; i < selectorsToTry.size(); i++) {
			ListConfig selectorConfig = selectorsToTry.get(i);
			if (i > 0) {
				Logger2.debug("XPathCrawlEngine", 
					"Trying alternate list selector [" + i + "/" + (selectorsToTry.size()-1) + "]");
			}
			
			articles = parseArticles(html, selectorConfig, listUrl);
			
			if (articles != null && !articles.isEmpty()) {
				if (i > 0) {
					Logger2.debug("XPathCrawlEngine", 
						"Alternate list selector [" + i + "] succeeded, got " + articles.size() + " articles");
				}
				break;
			}
		}

		// 如果是 nextPage 分页，从当前页面解析 nextXPath 并缓存下一页 URL
		if (isNextPage) {
			// The next URL is read from the same HTML just parsed. pagConfig is non-null here
			// because isNextPage requires it. When no articles were found, the entry is cleared so
			// the next page request ends at once.
			if (articles != null && !articles.isEmpty()) {
				cacheNextPageUrl(html, pagConfig.getNextXPath(), finalCatLink, listUrl);
			} else {
				// 无文章了，清除缓存
				nextPageUrlCache.remove(finalCatLink);
			}
		}

		return articles == null ? new ArrayList<>() : articles;
	}

	@Override
	public String fetchDetail(EngineConfig engineConfig, String detailUrl) throws Exception {
		DetailConfig detailConfig = engineConfig.getDetail();
		if (detailConfig == null) {
			throw new IllegalArgumentException("Detail config is empty");
		}
		
		// 应用 detailUrlRegex 提取完整的详情 URL
		String processedDetailUrl = detailConfig.applyDetailUrlRegex(detailUrl);
		// Unlike list parsing, where a null from the detail regex just skips the item, here it is
		// an error.
		if (processedDetailUrl == null) {
			throw new IllegalArgumentException("Detail URL regex no match, pattern: " + detailConfig.getDetailUrlRegex());
		}
		
		// 填充 detailUrlTemplate 变量：
		//   - 以 http:// 或 https:// 开头 → processedDetailUrl 已是绝对 URL，直接作为 fetch URL
		//   - 否则 → processedDetailUrl 是相对路径，拼接到 template
		String actualDetailUrl = fillDetailUrlTemplate(
				detailConfig.getUrlTemplate(), processedDetailUrl);
		
		Logger2.debug("XPathCrawlEngine", "Fetching detail from: " + actualDetailUrl);
		
		// 2. 发起 HTTP 请求
		String html = HttpFetcher.fetchWithReplacements(
			actualDetailUrl, detailConfig.getRequestConfig(), 
			new HashMap<String, String>(){{ 
				// {detailUrl} receives the regex-processed URL, not the template-filled URL that
				// is actually fetched.
				put("{detailUrl}", processedDetailUrl == null ? "" : processedDetailUrl);
			}},
			10000, 15000
		);
		if (StringUtils2.isEmpty(html)) {
			throw new Exception("Failed to fetch detail HTML from: " + actualDetailUrl);
		}
		
		// 3. 响应预处理
		html = ResponseProcessor.processResponse(html, detailConfig.getResponseProcess());
		
		// 3.5 浏览器触发检查：如果响应HTML包含浏览器触发选择器，直接返回 __NEED_BROWSER__:
		if (needsBrowserTrigger(html, detailConfig)) {
			// The trigger check runs before any content selector, so a matching page skips parsing
			// entirely. The redirect URL is built by buildDetailUrl, which prefers
			// detailUrlTemplate, while the fetch URL above used urlTemplate.
			return buildBrowserRedirectUrl(detailConfig, processedDetailUrl);
		}
		
		// 4. 解析详情内容
		// 优先使用CSS selector
		if (!StringUtils2.isEmpty(detailConfig.getDetailCss())) {
			// CSS wins when both selectors are set. An empty CSS result returns "" and does not
			// try XPath.
			String content = parseDetailByCss(html, detailConfig);
			return markNeedBrowser(content, detailConfig, processedDetailUrl);
		} else if (!StringUtils2.isEmpty(detailConfig.getDetailXPath())) {
			String content = parseDetailByXPath(html, detailConfig);
			return markNeedBrowser(content, detailConfig, processedDetailUrl);
		}
		
		throw new IllegalArgumentException("Detail detailCss or detailXPath must be configured");
	}
	
	/**
	 * 检测是否需要浏览器解析内容，并构建浏览器重定向URL
	 *
	 * @param contentText 提取出的文本内容（可能为空）
	 * @param detailConfig 详情配置
	 * @param pageUrl 详情页URL
	 * @return 如果需要浏览器解析，返回 "__NEED_BROWSER__:reconstructedUrl"；否则返回原文本
	 */
	private String markNeedBrowser(String contentText, DetailConfig detailConfig, String pageUrl) {
		// Only the bare marker returned by the parseDetail methods triggers a rewrite. Any other
		// text, including "", passes through unchanged. If no browser URL can be built, the result
		// is the bare marker.
		if (!"__NEED_BROWSER__:".equals(contentText)) {
			return contentText;
		}
		
		// 子项本身需要浏览器解析，构建浏览器URL
		String browserUrl = buildDetailUrl(detailConfig, pageUrl);
		Logger2.debug("XPathCrawlEngine", "Detail contains video/iframe, redirect URL: " + browserUrl);
		return "__NEED_BROWSER__:" + (browserUrl != null ? browserUrl : "");
	}
	
	/**
	 * 构建列表项的实际 detail URL
	 * 
	 * 某些站点列表项 URL 值本身就是相对路径，
	 * 需要通过 urlTemplate = {host}{detailUrl} 拼接生成绝对 URL，
	 * 而不是拿列表项 href 直接替换 {detailUrl}
	 * 用于需要浏览器子项本身要通过这个方式构造URL的场景 
	 * 
	 * @param config 详情配置
	 * @param itemDetailUrl 列表项中提取的 detail URL（可能相对路径）
	 * @return 构建后的实际 detail URL（如果是绝对路径直接返回）
	 */
	private String buildDetailUrl(DetailConfig config, String itemDetailUrl) {
		// With no template at all this returns null, even for an absolute URL. Otherwise an
		// absolute http or https URL is returned as is. A relative path loses one leading slash
		// and fills {detailUrl}: with "{host}{detailUrl}" and "/a/1.html" the result is
		// "{host}a/1.html", and {host} is left unchanged here.
		if (config == null || StringUtils2.isEmpty(itemDetailUrl)) return null;
		// 优先使用 detailUrlTemplate，未配置时回退到 urlTemplate
		String tpl = config.getDetailUrlTemplate();
		if (StringUtils2.isEmpty(tpl)) {
			tpl = config.getUrlTemplate();
		}
		if (StringUtils2.isEmpty(tpl)) {
			return null;
		}
		// 假如本身就是绝对路径则直接返回
		if (itemDetailUrl.startsWith("http://") || itemDetailUrl.startsWith("https://")) {
			return itemDetailUrl;
		}
		// 相对路径填充模板的 {detailUrl}
		String actualPath = itemDetailUrl.startsWith("/") ? itemDetailUrl.substring(1) : itemDetailUrl;
		return tpl.replace("{detailUrl}", actualPath);
	}

	
	/**
	 * 填充 detail URL 模板，决定最终的 HTTP 请求 URL
	 *
	 * detailUrlTemplate 用于列表项 URL 为相对路径时补全绝对 URL，
	 * 若 processedDetailUrl 以 http:// 或 https:// 开头 → 直接作为最终请求 URL，不拼接模板
	 *
	 * @param detailUrlTemplate detail URL 模板（如 "{host}{detailUrl}"）
	 * @param processedDetailUrl 应用正则后的 detail URL（可能是绝对 URL 或相对路径）
	 * @return 最终 HTTP 请求 URL
	 */
	private String fillDetailUrlTemplate(String detailUrlTemplate, String processedDetailUrl) {
		if (StringUtils2.isEmpty(detailUrlTemplate)) {
			return processedDetailUrl == null ? "" : processedDetailUrl;
		}
		if (processedDetailUrl != null && (processedDetailUrl.startsWith("http://") || processedDetailUrl.startsWith("https://"))) {
			return processedDetailUrl;
		}
		// 填充模板
		String actualPath = processedDetailUrl;
		if (actualPath != null && actualPath.startsWith("/")) {
			actualPath = actualPath.substring(1);
		}
		return detailUrlTemplate.replace("{detailUrl}", actualPath != null ? actualPath : "");
	}

	/**
	 * 构建浏览器重定向URL并返回 "__NEED_BROWSER__:url" 格式
	 */
	private String buildBrowserRedirectUrl(DetailConfig detailConfig, String processedDetailUrl) {
		String browserUrl = buildDetailUrl(detailConfig, processedDetailUrl);
		Logger2.debug("XPathCrawlEngine", "Browser trigger detected, redirect URL: " + browserUrl);
		// The browser URL may be null, which yields the bare marker.
		return "__NEED_BROWSER__:" + (browserUrl != null ? browserUrl : "");
	}

	/**
	 * 在 nextPage 模式下，从 HTML 中提取下一页 URL 并缓存
	 */
	private void cacheNextPageUrl(String html, String nextXPath, String finalCatLink, String listUrl) {
		// Every branch either stores or removes the entry, so afterwards the cache reflects only
		// the page just parsed. Without nextXPath, pagination ends after page 1.
		if (StringUtils2.isEmpty(nextXPath)) {
			Logger2.debug("XPathCrawlEngine", "nextPage mode but nextXPath is not configured");
			nextPageUrlCache.remove(finalCatLink);
		} else {
			String nextPageUrl = extractNextPageUrl(html, nextXPath, listUrl);
			if (!StringUtils2.isEmpty(nextPageUrl)) {
				nextPageUrlCache.put(finalCatLink, nextPageUrl);
				Logger2.debug("XPathCrawlEngine", "Cached next page URL: " + nextPageUrl);
			} else {
				nextPageUrlCache.remove(finalCatLink);
				Logger2.debug("XPathCrawlEngine", "No next page URL found in HTML, end of pagination");
			}
		}
	}

	/**
	 * 检测响应HTML是否包含浏览器触发标记，检测到则返回true
	 */
	private boolean needsBrowserTrigger(String html, DetailConfig detailConfig) {
		// A selector starting with "//" or "./" is run as XPath over the W3C DOM, anything else as
		// a jsoup CSS selector. For example, "//video" goes to XPath and "div.player" goes to CSS,
		// so an expression like "/html/body" would be tried as CSS. Evaluation errors are logged
		// and count as no trigger.
		String triggerSelector = detailConfig.getBrowserTriggerSelector();
		if (StringUtils2.isEmpty(triggerSelector)) {
			return false;
		}
		triggerSelector = triggerSelector.trim();
		if (triggerSelector.startsWith("//") || triggerSelector.startsWith("./")) {
			// XPath：用W3C DOM检测
			try {
				Document doc = parseToW3cDocument(html);
				XPath xpath = XPathFactory.newInstance().newXPath();
				NodeList nodes = (NodeList) xpath.evaluate(triggerSelector, doc, XPathConstants.NODESET);
				if (nodes != null && nodes.getLength() > 0) {
					Logger2.debug("XPathCrawlEngine", "Browser trigger XPath matched: " + triggerSelector);
					return true;
				}
			} catch (Exception e) {
				Logger2.warn("XPathCrawlEngine", "Browser trigger XPath evaluation failed: " + e.getMessage());
			}
		} else {
			// CSS：用Jsoup检测
			try {
				Elements matched = Jsoup.parse(html).select(triggerSelector);
				if (!matched.isEmpty()) {
					Logger2.debug("XPathCrawlEngine", "Browser trigger CSS selector matched: " + triggerSelector);
					return true;
				}
			} catch (Exception e) {
				Logger2.warn("XPathCrawlEngine", "Browser trigger CSS selector evaluation failed: " + e.getMessage());
			}
		}
		return false;
	}
	
	// ==================== 辅助方法 ====================
	
	/**
	 * 检测 CSS Elements 集合中是否包含 video 或 iframe 标签
	 */
	private boolean containsMediaElements(Elements elements) {
		// Checks each matched element itself and then its descendants, and returns on the first
		// video or iframe found.
		for (Element el : elements) {
			String tagName = el.tagName().toLowerCase();
			if ("video".equals(tagName) || "iframe".equals(tagName)) {
				return true;
			}
			// 检查子孙元素
			if (!el.select("video, iframe").isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 检测 XPath 节点（及其子树）是否包含 video 或 iframe 元素
	 */
	private boolean containsMediaNode(Node node) {
		// Recurses depth-first through every child node. Text nodes are named "#text" and never
		// match, so only element names count, and recursion depth follows the nesting depth of the
		// document.
		if (node == null) return false;
		String nodeName = node.getNodeName().toLowerCase();
		if ("video".equals(nodeName) || "iframe".equals(nodeName)) {
			return true;
		}
		NodeList children = node.getChildNodes();
		for (int j = 0; j < children.getLength(); j++) {
			if (containsMediaNode(children.item(j))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 从当前页面解析 nextXPath 配置，获取下一页 URL
	 *
	 * @param html    当前页面 HTML
	 * @param nextXPath nextPage 分页的 XPath 配置，可是属性也可是元素 <a href> 里的URL
	 * @param baseUrl 基础 URL，用于解析相对路径
	 * @return 下一页完整 URL；未找到返回 null
	 */
	private String extractNextPageUrl(String html, String nextXPath, String baseUrl) {
		Logger2.debug("XPathCrawlEngine", "Evaluating next page XPath: " + nextXPath);
		Logger2.debug("XPathCrawlEngine", "Evaluating next page currentPageUrl: " + baseUrl);
		Logger2.debug("XPathCrawlEngine", "Evaluating next page html: " + html);

		
		try {
			// 直接用 W3C 文档执行 XPath，支持属性和元素两种情况
			Document doc = parseToW3cDocument(html);
			XPathFactory factory = XPathFactory.newInstance();
			XPath path = factory.newXPath();
			// The string form of evaluate returns the XPath string value of the first matched
			// node. For an attribute expression this is the attribute's value; for an element it
			// is the element's text content.
			String rawResult = path.evaluate(nextXPath, doc);

			Logger2.debug("XPathCrawlEngine", "Extracted next page URL from XPath: " + rawResult);
			
			// An empty result returns null, which makes cacheNextPageUrl remove the entry and end
			// pagination.
			if (StringUtils2.isEmpty(rawResult)) {
				return null;
			}

			// The trimmed value is passed to UrlResolver with the current list URL as the base, so
			// relative links are resolved against the page they came from.
			String href = rawResult.trim();
			Logger2.debug("XPathCrawlEngine", "Extracted next page URL from XPath: " + href);
			// 解析相对路径
			return UrlResolver.resolveUrl(baseUrl, href);
		} catch (Exception e) {
			// Any failure, whether parsing or a bad expression, returns null and so ends
			// pagination.
			Logger2.warn("XPathCrawlEngine", "Failed to evaluate next page XPath: " + nextXPath + ": " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * 提取 XPath 值，去除多余空格
	 * @param xpath javax.xml.xpath.XPath 实例
	 * @param contextNode 上下文节点
	 * @param xpathExpression XPath 表达式
	 * @return 提取的值
	 */
	private String evaluateXPathText(XPath xpath, Node contextNode, String xpathExpression) {
		// An unconfigured field yields "" instead of failing the item. The expression is evaluated
		// against contextNode, so "./span" searches within the item, while "//span" searches the
		// whole document and returns its first match. Expression errors are logged and give "".
		if (StringUtils2.isEmpty(xpathExpression)) {
			return "";
		}
		
		try {
			String result = xpath.evaluate(xpathExpression, contextNode);
			return result != null ? result.trim() : "";
		} catch (XPathExpressionException e) {
			Logger2.warn("XPathCrawlEngine", "XPath evaluation failed for: " + xpathExpression + ": " + e.getMessage());
			return "";
		}
	}
	
	/**
	 * 提取文本
	 * 支持：
	 *   - "attr:name"           → 当前元素的属性值
	 *   - "./text()" / "text()" → 当前元素的文本
	 *   - "CSS selector attr:name" → 第一个匹配元素的属性值
	 *   - "CSS selector"        → Jsoup.select() + text()
	 */
	private String selectText(Element context, String selector) {
		// Forms are checked in order: the "attr:" prefix, the text() forms, a trailing " attr:"
		// suffix, and finally plain CSS. For example, "attr:href" reads the item's own href, "a
		// attr:href" reads the first matching <a>'s href, and "h3" returns the text of all
		// matching h3 elements joined by jsoup.
		if (context == null || StringUtils2.isEmpty(selector)) {
			return "";
		}
		
		String sel = selector.trim();
		
		// 属性提取：attr:href
		if (sel.startsWith("attr:")) {
			String attrName = sel.substring(5).trim();
			return context.attr(attrName);
		}
		
		// Text node: "./text()" or "text()"
		if ("./text()".equals(sel) || "text()".equals(sel)) {
			return context.text();
		}
		
		// 后缀属性提取：如 "ul.album a attr:title" → 子元素选择器 + 第一个匹配元素的属性值
		int attrIdx = sel.lastIndexOf(" attr:");
		// This uses the last " attr:" and needs text before it. For "ul.album a attr:title",
		// adding 6 skips " attr:", giving childSel "ul.album a" and attrName "title". No match
		// yields "".
		if (attrIdx > 0) {
			String childSel = sel.substring(0, attrIdx).trim();
			String attrName = sel.substring(attrIdx+6).trim();
			try {
				Elements childElements = context.select(childSel);
				if (!childElements.isEmpty()) {
					return childElements.first().attr(attrName);
				}
			} catch (Exception e) {
				Logger2.warn("XPathCrawlEngine", "CSS selector evaluation failed for: " + childSel + ": " + e.getMessage());
			}
			return "";
		}

		// CSS selector via jsoup
		try {
			Elements found = context.select(sel);

			if (found.isEmpty()) {
				return "";
			}
			
			// Default: return element text
			return found.text();
		} catch (Exception e) {
			Logger2.warn("XPathCrawlEngine", "CSS selector evaluation failed for: " + sel + ": " + e.getMessage());
			return "";
		}
	}
	
	/**
	 * 使用 CSS 选择器从 HTML 中解析文章模块
	 * 通过 jsoup + CSS selector 实现
	 */
	private List<Article> parseArticlesByCss(String html, ListConfig listConfig, String baseUrl) {
		// Each item gets title, summary, author and publish time from the CSS field getters, plus
		// a detail URL that is resolved against the page and then filtered by detailUrlRegex.
		// Items are skipped when the regex gives null or the title is empty. An error on one item
		// is logged and skips only that item. A missing ItemFields throws, and parseArticles does
		// not catch that on the CSS branch.
		List<Article> articles = new ArrayList<>();
		ItemFields itemFields = listConfig.getItemFields();
		
		if (itemFields == null) {
			throw new IllegalArgumentException("ItemFields config is empty");
		}
		
		// 使用 jsoup 解析 HTML
		org.jsoup.nodes.Document doc = Jsoup.parse(html);
		String listCss = listConfig.getListCss();
		
		// 查找所有列表项
		Elements listItems = doc.select(listCss);
		if (listItems.isEmpty()) {
			Logger2.info("XPathCrawlEngine: No articles found with CSS: " + listCss);
			return articles;
		}
		
		// 遍历列表项提取字段
		for (int i = 0; i < listItems.size(); i++) {
			Element item = listItems.get(i);
			
			try {
				Article article = new Article();
				
				// 提取各个字段
				article.setTitle(selectText(item, itemFields.getTitleCss()));
				article.setSummary(selectText(item, itemFields.getSummaryCss()));
				article.setAuthor(selectText(item, itemFields.getAuthorCss()));
				article.setPublishTime(selectText(item, itemFields.getPublishTimeCss()));
				String rawDetailUrl = selectText(item, itemFields.getDetailUrlCss());
				
				// 解析相对链接为绝对链接
				rawDetailUrl = UrlResolver.resolveUrl(baseUrl, rawDetailUrl);
				
				// 应用 detailUrlRegex 从 rawDetailUrl 中提取 detail URL
				String detailUrl = itemFields.applyDetailUrlRegex(rawDetailUrl);
				// This check comes before the title check, so an item with a title but a
				// non-matching URL is still dropped.
				if (detailUrl == null) {
					continue;
				}
				article.setDetailUrl(detailUrl);
				// 构建浏览器 URL（未构建出时使用 detailUrl）
				String browserUrl = itemFields.buildBrowserUrl(detailUrl);
				// Falls back to the detail URL so browserUrl is set whenever detailUrl is.
				article.setBrowserUrl(browserUrl != null ? browserUrl : detailUrl);
				
				// 验证必要字段
				if (StringUtils2.isEmpty(article.getTitle())) {
					continue;
				}
				
				articles.add(article);
			} catch (Exception e) {
				Logger2.warn("XPathCrawlEngine", "Error extracting field on article node " + i + ": " + e.getMessage());
			}
		}
		
		Logger2.debug("XPathCrawlEngine", "Parsed " + articles.size() + " articles (CSS mode)");
		return articles;
	}

	/**
	 * 使用 XPath 从 HTML 中解析文章模块
	 * 通过 w3c.dom.Document + javax.xml.xpath API 实现
	 */
	private List<Article> parseArticlesByXPath(String html, ListConfig listConfig, String baseUrl) 
			throws Exception {
		// Mirrors parseArticlesByCss, but uses the XPath field expressions evaluated relative to
		// each item node. An invalid list XPath throws XPathExpressionException to the caller.
		List<Article> articles = new ArrayList<>();
		ItemFields itemFields = listConfig.getItemFields();
		
		if (itemFields == null) {
			throw new IllegalArgumentException("ItemFields config is empty");
		}
		
		// 将 HTML 字符串转换为 W3C DOM Document
		Document doc = parseToW3cDocument(html);
		
		// 创建 XPath 评估器
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		
		// 查找所有列表项
		NodeList listItems = (NodeList) xpath.evaluate(
			listConfig.getListXPath(), 
			doc, 
			javax.xml.xpath.XPathConstants.NODESET
		);
		
		if (listItems == null || listItems.getLength() == 0) {
			Logger2.info("XPathCrawlEngine: No articles found with XPath: " + listConfig.getListXPath());
			return articles;
		}
		
		// 遍历列表项提取字段
		for (int i = 0; i < listItems.getLength(); i++) {
			Node item = listItems.item(i);
			
			try {
				Article article = new Article();
				
				// 使用 w3c.dom xpath 提取各个字段
				article.setTitle(evaluateXPathText(xpath, item, itemFields.getTitle()));
				article.setSummary(evaluateXPathText(xpath, item, itemFields.getSummary()));
				article.setAuthor(evaluateXPathText(xpath, item, itemFields.getAuthor()));
				article.setPublishTime(evaluateXPathText(xpath, item, itemFields.getPublishTime()));
				String rawDetailUrl = evaluateXPathText(xpath, item, itemFields.getDetailUrl());

				// 解析相对链接为绝对链接
				rawDetailUrl = UrlResolver.resolveUrl(baseUrl, rawDetailUrl);
				
				// 应用 detailUrlRegex 从 rawDetailUrl 中提取 detail URL
				String detailUrl = itemFields.applyDetailUrlRegex(rawDetailUrl);
				if (detailUrl == null) {
					continue;
				}
				article.setDetailUrl(detailUrl);
				// 构建浏览器 URL（未构建出时使用 detailUrl）
				String browserUrl = itemFields.buildBrowserUrl(detailUrl);
				article.setBrowserUrl(browserUrl != null ? browserUrl : detailUrl);

				// 验证必要字段
				if (StringUtils2.isEmpty(article.getTitle())) {
					continue;
				}
				
				articles.add(article);
			} catch (Exception e) {
				Logger2.warn("XPathCrawlEngine", "Error evaluating XPath on article node " + i + ": " + e.getMessage());
			}
		}
		
		Logger2.debug("XPathCrawlEngine", "Parsed " + articles.size() + " articles (XPath fallback)");
		return articles;
	}
	
	/**
	 * 使用 CSS 选择器从 HTML 中解析分类（不做白名单过滤）
	 */
	private List<Category> parseCategoriesCss(String html, CategoryConfig catConfig) {
		// Passes null as the whitelist config to the shared parser.
		return parseCategoriesCssWithWhitelist(html, catConfig, null);
	}
	
	/**
	 * 支持白名单过滤的分类解析
	 */
	private List<Category> parseCategoriesCssWithWhitelist(String html, CategoryConfig catConfig, CategoryConfig whitelistConfig) {
		// Items with an empty name or a null link, meaning the regex failed, are dropped, while an
		// empty link is kept. The whitelist check receives the untrimmed name; name and link are
		// trimmed only when the Category is created. An error on one item skips only that item.
		List<Category> categories = new ArrayList<>();
		
		org.jsoup.nodes.Document doc = Jsoup.parse(html);
		String categoryCss = catConfig.getCategoryCss();
		
		Elements categoryItems = doc.select(categoryCss);
		
		if (categoryItems.isEmpty()) {
			Logger2.info("XPathCrawlEngine: No categories found with CSS: " + categoryCss);
			return categories;
		}
		
		// 遍历分类项提取字段
		for (int i = 0; i < categoryItems.size(); i++) {
			Element item = categoryItems.get(i);
			
			try {
				String name = selectText(item, catConfig.getCategoryNameCss());
				String rawLink = selectText(item, catConfig.getCategoryLinkCss());

				Logger2.debug("XPathCrawlEngine",
						"[CATEGORY_EXTRACT] rawLink='" + rawLink + "', " +
						"regex='" + catConfig.getCategoryLinkRegex() + "'");
				rawLink = applyCategoryLinkRegex(rawLink, catConfig);
				Logger2.debug("XPathCrawlEngine",
						"[CATEGORY_EXTRACT] afterRegex='" + (rawLink != null ? rawLink : "null") + "'");
				
				// 验证必要字段
				if (StringUtils2.isEmpty(name) || rawLink==null) {
					continue;
				}
				
				// 白名单过滤
				if (!catConfig.isCategoryNameAllowed(name, whitelistConfig)) {
					Logger2.debug("XPathCrawlEngine", "Category filtered by whitelist: " + name.trim());
					continue;
				}
				
				categories.add(new Category(name.trim(), rawLink.trim()));
			} catch (Exception e) {
				Logger2.warn("XPathCrawlEngine", "Error extracting field on category node " + i + ": " + e.getMessage());
			}
		}
		
		Logger2.debug("XPathCrawlEngine", "Parsed " + categories.size() + " categories (CSS mode)");
		return categories;
	}
	
	/**
	 * 使用 XPath 从 HTML 中解析分类
	 */
	private List<Category> parseCategoriesXPath(String html, CategoryConfig catConfig) 
			throws Exception {
		return parseCategoriesXPathWithWhitelist(html, catConfig, null);
	}
	
	/**
	 * 支持白名单过滤的分类解析（XPath版本）
	 */
	private List<Category> parseCategoriesXPathWithWhitelist(String html, CategoryConfig catConfig, CategoryConfig whitelistConfig) 
			throws Exception {
		// Same filtering rules as the CSS version, with name and link read by evaluateXPathText
		// relative to each category node.
		List<Category> categories = new ArrayList<>();
		
		Document doc = parseToW3cDocument(html);
		
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		
		NodeList categoryItems = (NodeList) xpath.evaluate(
			catConfig.getCategoryXPath(), 
			doc, 
			javax.xml.xpath.XPathConstants.NODESET
		);
		
		if (categoryItems == null || categoryItems.getLength() == 0) {
			Logger2.info("XPathCrawlEngine: No categories found with XPath: " + catConfig.getCategoryXPath());
			return categories;
		}
		
		// 遍历分类项提取字段
		for (int i = 0; i < categoryItems.getLength(); i++) {
			Node item = categoryItems.item(i);
			
			try {
				String name = evaluateXPathText(xpath, item, catConfig.getCategoryName());
				String rawLink = evaluateXPathText(xpath, item, catConfig.getCategoryLink());
				rawLink = applyCategoryLinkRegex(rawLink, catConfig);
				
				// 验证必要字段
				if (StringUtils2.isEmpty(name) || rawLink==null) {
					continue;
				}
				
				// 白名单过滤
				if (!catConfig.isCategoryNameAllowed(name, whitelistConfig)) {
					Logger2.debug("XPathCrawlEngine", "Category filtered by whitelist: " + name.trim());
					continue;
				}
				
				categories.add(new Category(name.trim(), rawLink.trim()));
			} catch (Exception e) {
				Logger2.warn("XPathCrawlEngine", "Error evaluating XPath on category node " + i + ": " + e.getMessage());
			}
		}
		
		Logger2.debug("XPathCrawlEngine", "Parsed " + categories.size() + " categories (XPath fallback)");
		return categories;
	}
	
	/**
	 * 使用 categoryLinkRegex 对分类链接进行二次提取，取第一个匹配的第一个捕获组
	 * 
	 * 常用于：
	 * 1. 从复杂 URL 中提取核心分类标识（如 tab 参数的值）
	 * 2. 规范化分类链接，便于后续使用
	 * 
	 * @param rawLink 原始的分类链接（如 "https://news.example/category/41"）
	 * @param catConfig 分类配置
	 * @return 提取后的分类标识（如 "41"）；原始链接为空或未配置 categoryLinkRegex 时返回原始链接；
	 *         匹配失败、捕获组无内容或正则出错时返回 null（将被过滤）
	 */
	private String applyCategoryLinkRegex(String rawLink, CategoryConfig catConfig) {
		if (StringUtils2.isEmpty(rawLink)) return rawLink; 
		
		String categoryLinkRegex = catConfig != null ? catConfig.getCategoryLinkRegex() : null;
		if (!StringUtils2.isEmpty(categoryLinkRegex)) {
			try {
				// The pattern is compiled again for every link.
				Pattern pattern = Pattern.compile(categoryLinkRegex);
				Matcher matcher = pattern.matcher(rawLink);
				int count = 0;
				String firstCapture = null;
				// Every match is counted, but only group 1 of the first match is kept, and the
				// count is only logged. For example, "category/(\d+)" on ".../category/41" gives
				// "41". A pattern with no capture group makes group(1) throw
				// IndexOutOfBoundsException, which the catch below turns into null.
				while (matcher.find()) {
					count++;
					if (count == 1) {
						firstCapture = matcher.group(1);
					}
				}
				if (count > 0 && firstCapture != null) {
					Logger2.debug("XPathCrawlEngine",
						"categoryLinkRegex matched " + count + " time(s) on: " + rawLink + " -> " + firstCapture);
					return firstCapture;
				} else {
					Logger2.debug("XPathCrawlEngine",
						"categoryLinkRegex no match on: " + rawLink + 
						", pattern: " + categoryLinkRegex + " -> filtered out");
					return null;
				}
			} catch (Exception e) {
				Logger2.warn("XPathCrawlEngine",
					"categoryLinkRegex failed, pattern: " + categoryLinkRegex + 
					", raw: " + rawLink + ": " + e.getMessage());
				return null;
			}
		}
		return rawLink;
	}
	
	/**
	 * 将 HTML 字符串转换为 W3C DOM Document
	 * 通过 jsoup 解析然后转换为 W3C DOM 格式
	 * 以支持 javax.xml.xpath 的查询
	 * 
	 * @param html HTML 字符串
	 * @return W3C DOM Document
	 * @throws Exception 转换失败
	 */
	private Document parseToW3cDocument(String html) throws Exception {
		// 使用 jsoup 解析 HTML（自动修复标签）
		org.jsoup.nodes.Document jsoupDoc = Jsoup.parse(html);
		
		// 转换为 W3C DOM
		org.jsoup.helper.W3CDom w3cDom = new org.jsoup.helper.W3CDom();
		// With namespace awareness off, plain XPath names such as //div match without namespace
		// prefixes. jsoup would otherwise place the elements in the XHTML namespace.
		w3cDom.namespaceAware(false);
		
		return w3cDom.fromJsoup(jsoupDoc);
	}
	
	// ==================== 列表解析分流（CSS 优先 + XPath 降级） ====================

	/**
	 * 解析列表项，CSS 优先，XPath 降级
	 * 
	 * 与 {@link #parseArticlesByCss} / {@link #parseArticlesByXPath} 不同：
	 * CSS 选择器未配置或返回空时会尝试 XPath（若配置），都无结果才返回空列表
	 *
	 * @param html 页面 HTML
	 * @param lc 单个列表解析配置
	 * @param pageUrl 页面 URL（用于解析相对 URL）
	 */
	private List<Article> parseArticles(String html, ListConfig lc, String pageUrl) {
		// 尝试 CSS
		if (!StringUtils2.isEmpty(lc.getListCss())) {
			// CSS is tried first, and an empty result falls through to XPath. XPath exceptions are
			// logged and give an empty list, but exceptions from the CSS branch propagate. When
			// both are configured and both yield nothing, the result is a new empty list, never
			// null.
			List<Article> result = parseArticlesByCss(html, lc, pageUrl);
			if (result != null && !result.isEmpty()) {
				Logger2.debug("XPathCrawlEngine", "List CSS selector succeeded: " + lc.getListCss());
				return result;
			}
			Logger2.debug("XPathCrawlEngine", "List CSS selector returned empty: " + lc.getListCss());
		}
		// 尝试 XPath
		if (!StringUtils2.isEmpty(lc.getListXPath())) {
			try {
				List<Article> result = parseArticlesByXPath(html, lc, pageUrl);
				if (result != null && !result.isEmpty()) {
					Logger2.debug("XPathCrawlEngine", "List XPath selector succeeded: " + lc.getListXPath());
					return result;
				}
				Logger2.debug("XPathCrawlEngine", "List XPath selector returned empty: " + lc.getListXPath());
			} catch (Exception e) {
				Logger2.warn("XPathCrawlEngine", "List XPath parsing failed: " + e.getMessage());
			}
		}
		return new ArrayList<>();
	}

	
	// ==================== 详情解析分流（CSS优先 + XPath降级） ====================
	
	/**
	 * 使用 CSS 选择器解析详情内容
	 * @param html HTML内容
	 * @param detailConfig 详情配置
	 * @return 详情文本
	 */
	private String parseDetailByCss(String html, DetailConfig detailConfig) {
		// The media check runs before text extraction, so any video or iframe in the matched
		// subtrees returns the bare marker and discards the text. Texts are joined by a blank
		// line, so matches "A", "" and "B" give "A\n\nB"; empty texts add no separator.
		org.jsoup.nodes.Document doc = Jsoup.parse(html);
		String detailCss = detailConfig.getDetailCss();
		
		Elements detailElements = doc.select(detailCss);
		
		if (detailElements.isEmpty()) {
			Logger2.info("XPathCrawlEngine: No detail content found with CSS: " + detailCss);
			return "";
		}
		
		// 检测是否包含 video 或 iframe，需要浏览器解析文章
		if (containsMediaElements(detailElements)) {
			Logger2.debug("XPathCrawlEngine", "Detail contains video or iframe in CSS mode, needs browser");
			return "__NEED_BROWSER__:";
		}
		
		StringBuilder content = new StringBuilder();
		for (Element el : detailElements) {
			String text = el.text();
			if (!StringUtils2.isEmpty(text)) {
				if (content.length() > 0) {
				    content.append("\n\n");
				}
				content.append(text.trim());
			}
		}
		
		String result = content.toString().trim();
		Logger2.debug("XPathCrawlEngine", "Parsed detail content (CSS mode), length: " + result.length() + " chars");
		return result;
	}

	/**
	 * 使用 XPath 解析详情内容
	 */
	private String parseDetailByXPath(String html, DetailConfig detailConfig) throws Exception {
		// Same rules as the CSS version. getTextContent concatenates all descendant text as it
		// stands, so the whitespace can differ from jsoup's text() output on the same markup.
		Document doc = parseToW3cDocument(html);
		
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		
		NodeList detailNodes = (NodeList) xpath.evaluate(
			detailConfig.getDetailXPath(), 
			doc, 
			javax.xml.xpath.XPathConstants.NODESET
		);
		
		if (detailNodes == null || detailNodes.getLength() == 0) {
			Logger2.info("XPathCrawlEngine: No detail content found with XPath: " + detailConfig.getDetailXPath());
			return "";
		}
		
		// 检测是否包含 video 或 iframe，需要浏览器解析文章
		for (int i = 0; i < detailNodes.getLength(); i++) {
			if (containsMediaNode(detailNodes.item(i))) {
				Logger2.debug("XPathCrawlEngine", "Detail contains video or iframe in XPath mode, needs browser");
				return "__NEED_BROWSER__:";
			}
		}
		
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < detailNodes.getLength(); i++) {
			Node node = detailNodes.item(i);
			String text = node.getTextContent();
			if (text != null) {
				text = text.trim();
				if (!text.isEmpty()) {
					if (content.length() > 0) {
						content.append("\n\n");
					}
					content.append(text);
				}
			}
		}
		
		String result = content.toString().trim();
		Logger2.debug("XPathCrawlEngine", "Parsed detail content (XPath fallback), length: " + result.length() + " chars");
		return result;
	}
	
}
