/*
 * Gives Java callers blocking, static entry points into the book source engine. Each call parses
 * the source JSON again. The parse methods hand caller-supplied HTML to LegadoWebParser and fetch
 * nothing. The fetch methods run LegadoWebBook or LegadoWebParser on Dispatchers.IO inside
 * runBlocking and wait for the result. Chapter list, chapter content and book detail loading each
 * create one RuntimeBookSource and pass it from the fetch into the parse, so both steps share one
 * runtime. A missing response body is returned as an empty string.
 */
package com.evlelix.legado.booksource

import android.content.Context
import com.evlelix.legado.booksource.api.ExploreKind
import com.evlelix.legado.booksource.api.LegadoBookSourceParser
import com.evlelix.legado.booksource.parse.LegadoBookCard
import com.evlelix.legado.booksource.parse.LegadoBookInfoParsed
import com.evlelix.legado.booksource.parse.LegadoChapterLink
import com.evlelix.legado.booksource.parse.LegadoWebParser
import com.evlelix.legado.booksource.runtime.LegadoBookSourceSdk
import com.evlelix.legado.booksource.runtime.LegadoRuntimeLog
import com.evlelix.legado.booksource.runtime.RuntimeBookSource
import java.util.concurrent.Callable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * 同步入口供 Java 调用。
 */
object LegadoBridge {

    /**
     * Query parameter names that carry a book id. If a TOC URL has one of these names with a blank
     * value, shouldRecoverTocUrlFromDetail treats the URL as stale. A name that is absent does not
     * count, and the names are matched case-sensitively.
     */
    private val BOOK_ID_HINT_KEYS = arrayOf(
        "id",
        "bid",
        "bookId",
        "book_id",
        "bookid",
        "itemId",
        "novelId",
        "novel_id",
        "resource_id"
    )

    /**
     * Hands the Android application context to LegadoBookSourceSdk.
     */
    @JvmStatic
    fun installLegadoAppContext(application: Context) {
        LegadoBookSourceSdk.installAppContext(application)
    }

    /**
     * Hands the shared OkHttp client to LegadoBookSourceSdk.
     */
    @JvmStatic
    fun installLegadoOkHttp(client: OkHttpClient) {
        LegadoBookSourceSdk.installHttpClient(client)
    }

    /**
     * Parses already-fetched explore HTML with the source's ruleExplore; baseUrl is what relative
     * links are resolved against.
     */
    @JvmStatic
    fun parseLegadoExploreList(html: String, baseUrl: String, sourceJson: String): List<LegadoBookCard> {
        val source = LegadoBookSourceParser.parse(sourceJson)
        return LegadoWebParser.parseBookListExplore(html, baseUrl, source.ruleExplore, source)
    }

    @JvmStatic
    fun parseLegadoSearchList(html: String, baseUrl: String, sourceJson: String): List<LegadoBookCard> {
        val source = LegadoBookSourceParser.parse(sourceJson)
        return LegadoWebParser.parseBookListSearch(html, baseUrl, source.ruleSearch, source)
    }

    /**
     * fetchRuntimeAfterDetailFetch lets the parser reuse the runtime returned by
     * fetchBookInfoHtmlWithSource instead of starting without it; redirectUrl is passed through
     * unchanged.
     */
    @JvmStatic
    fun parseLegadoBookInfo(
        html: String,
        baseUrl: String,
        redirectUrl: String?,
        sourceJson: String,
        fetchRuntimeAfterDetailFetch: RuntimeBookSource?
    ): LegadoBookInfoParsed {
        val source = LegadoBookSourceParser.parse(sourceJson)
        return LegadoWebParser.parseBookInfo(
            html,
            baseUrl,
            source.ruleBookInfo,
            source,
            redirectUrl,
            fetchRuntimeAfterDetailFetch
        )
    }

    /**
     * Overload for callers with no runtime; it forwards null to the full version.
     */
    @JvmStatic
    fun parseLegadoBookInfo(
        html: String,
        baseUrl: String,
        redirectUrl: String?,
        sourceJson: String
    ): LegadoBookInfoParsed =
        parseLegadoBookInfo(html, baseUrl, redirectUrl, sourceJson, null)

    /**
     * Overload for callers with neither a redirect URL nor a runtime.
     */
    @JvmStatic
    fun parseLegadoBookInfo(html: String, baseUrl: String, sourceJson: String): LegadoBookInfoParsed =
        parseLegadoBookInfo(html, baseUrl, null, sourceJson)

    /**
     * Blocks the calling thread until the search request completes; a null body comes back as "".
     */
    @JvmStatic
    fun fetchSearchHtmlSync(sourceJson: String, keyword: String, page: Int): String {
        val source = LegadoBookSourceParser.parse(sourceJson)
        return runBlocking(Dispatchers.IO) {
            LegadoWebBook.fetchSearchRaw(source, keyword, page).body ?: ""
        }
    }

    /** 搜索请求正文与最终请求 URL。 */
    @JvmStatic
    fun fetchSearchFetchResultSync(
        sourceJson: String,
        keyword: String,
        page: Int
    ): LegadoBookInfoFetchResult {
        // Same request as fetchSearchHtmlSync, but it also returns the URL actually requested,
        // which suits the baseUrl argument of parseLegadoSearchList.
        val source = LegadoBookSourceParser.parse(sourceJson)
        return runBlocking(Dispatchers.IO) {
            val r = LegadoWebBook.fetchSearchRaw(source, keyword, page)
            LegadoBookInfoFetchResult(r.body ?: "", r.url)
        }
    }

    /**
     * Runs LegadoWebBook.exploreKinds on the IO dispatcher and blocks until it returns.
     */
    @JvmStatic
    fun exploreKindsSync(sourceJson: String): List<ExploreKind> {
        val source = LegadoBookSourceParser.parse(sourceJson)
        return runBlocking(Dispatchers.IO) {
            LegadoWebBook.exploreKinds(source)
        }
    }

    /**
     * 按书源配置拉取任意 URL 的正文 HTML。
     */
    @JvmStatic
    fun fetchHtmlWithSource(url: String, sourceJson: String): String {
        // Fetches with the source's request settings and returns only the text; the final URL is
        // dropped.
        val source = LegadoBookSourceParser.parse(sourceJson)
        return runBlocking(Dispatchers.IO) {
            LegadoWebParser.fetchUrlHtml(url, source)
        }
    }

    /** 发现列表请求正文与最终请求 URL。 */
    @JvmStatic
    fun fetchExploreListFetchResultSync(
        sourceJson: String,
        listUrl: String,
        page: Int
    ): LegadoBookInfoFetchResult {
        // Explore counterpart of fetchSearchFetchResultSync: it returns both the body and the
        // requested URL.
        val source = LegadoBookSourceParser.parse(sourceJson)
        return runBlocking(Dispatchers.IO) {
            val r = LegadoWebBook.fetchExploreListRaw(source, listUrl, page)
            LegadoBookInfoFetchResult(r.body ?: "", r.url)
        }
    }

    /**
     * 探索列表单页请求（与 [fetchSearchHtmlSync] 对称）。
     */
    @JvmStatic
    fun fetchExploreListHtmlSync(sourceJson: String, listUrl: String, page: Int): String {
        // Returns the body only; use fetchExploreListFetchResultSync when the final URL is needed.
        val source = LegadoBookSourceParser.parse(sourceJson)
        return runBlocking(Dispatchers.IO) {
            LegadoWebBook.fetchExploreListRaw(source, listUrl, page).body ?: ""
        }
    }

    @JvmStatic
    @JvmOverloads
    fun loadLegadoChapterListSync(
        sourceJson: String,
        bookDetailUrl: String,
        tocUrlHint: String?,
        cancelChecker: Callable<Boolean>? = null
    ): List<LegadoChapterLink> {
        // Source parsing happens inside runBlocking, so a parse failure surfaces from this call
        // like a fetch failure.
        return runBlocking(Dispatchers.IO) {
            val source = LegadoBookSourceParser.parse(sourceJson)
            val runtime = RuntimeBookSource(source)
            // 目录 URL 主解析流程：
            // 1) 优先使用调用方提供的 tocUrlHint；
            // 2) 若 hint 疑似失效（章节页路径或书籍 id 参数为空），回退到书籍详情重新计算 tocUrl。
            var effectiveTocUrl = (tocUrlHint ?: "").ifBlank { bookDetailUrl }
            if (shouldRecoverTocUrlFromDetail(effectiveTocUrl, bookDetailUrl)) {
                runCatching {
                    // Any failure while fetching or parsing the detail page is swallowed by
                    // runCatching, and the original hint is kept.
                    val fetch = fetchBookInfoHtmlWithSource(bookDetailUrl, sourceJson)
                    val parsed = parseLegadoBookInfo(
                        html = fetch.body,
                        baseUrl = bookDetailUrl.trim(),
                        redirectUrl = fetch.url,
                        sourceJson = sourceJson,
                        fetchRuntimeAfterDetailFetch = fetch.fetchRuntimeAfterUrl
                    )
                    // Only a non-blank recovered tocUrl replaces the hint, and the replacement is
                    // logged with old and new values.
                    parsed.tocUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { recovered ->
                        LegadoRuntimeLog.w(
                            "目录加载 │ 书架 tocUrlHint 疑似失效，已重新根据详情页计算 tocUrl │ old=${LegadoRuntimeLog.snippet(effectiveTocUrl)} new=${LegadoRuntimeLog.snippet(recovered)}"
                        )
                        effectiveTocUrl = recovered
                    }
                }
            }
            // Built after recovery so scripts see the final tocUrl. The same map is given to both
            // preUpdateJs and the TOC fetch.
            val bookJsBindings: Map<String, Any?> =
                linkedMapOf("book" to linkedMapOf("bookUrl" to bookDetailUrl.trim(), "tocUrl" to effectiveTocUrl.trim()))

            // preUpdateJs：允许书源在 tocUrl 拉取前执行前置钩子。
            val preUpdateJs = source.ruleToc?.preUpdateJs?.takeIf { it.isNotBlank() }
            // The hook runs on the same runtime the TOC fetch later uses; errors from it are
            // ignored. Its script base URL falls back to effectiveTocUrl when the detail URL is
            // blank.
            if (preUpdateJs != null) {
                runCatching {
                    runtime.evalJSWithBindings(
                        jsStr = preUpdateJs,
                        result = null,
                        scriptBaseUrl = bookDetailUrl.ifBlank { effectiveTocUrl },
                        extraBindings = bookJsBindings
                    )
                }
            }

            val res = LegadoWebParser.fetchUrlStrResponse(
                url = effectiveTocUrl,
                cfg = source,
                jsBindings = bookJsBindings,
                persistenceRuntime = runtime
            )
            // The Java Callable is wrapped in a Kotlin lambda. A thrown exception or a null result
            // counts as not cancelled, so loading continues.
            val checker = cancelChecker
            LegadoWebParser.parseChapterList(
                html = res.body ?: "",
                baseUrl = res.url,
                rule = source.ruleToc,
                cfg = source,
                bookDetailUrlForVariableSeed = bookDetailUrl.trim(),
                source = runtime,
                cancelChecker = checker?.let { fn -> { runCatching { fn.call() == true }.getOrDefault(false) } }
            )
        }
    }

    /**
     * Returns true only when the hint looks stale and there is a non-blank detail URL to recover
     * from. An empty hint triggers recovery whenever the detail URL is non-blank.
     */
    private fun shouldRecoverTocUrlFromDetail(tocUrlHint: String?, bookDetailUrl: String): Boolean {
        val raw = tocUrlHint?.trim().orEmpty()
        if (raw.isEmpty()) return bookDetailUrl.isNotBlank()
        val canonical = raw.substringBefore(',').trim()
        // A hint that is not a parseable http(s) URL is never treated as stale.
        val parsed = canonical.toHttpUrlOrNull() ?: return false
        // Trailing slashes are removed, so "/chapter/12/345.html/" still matches the chapter-page
        // pattern below.
        val path = parsed.encodedPath.trimEnd('/')
        // /chapter/*/xxx.html 形如章节页而非目录页入口，遇到时回退到详情页计算目录。
        if (Regex("""(?i)^/chapter/\d+/\d+\.(?:html|htm)$""").matches(path)) {
            return bookDetailUrl.isNotBlank()
        }
        BOOK_ID_HINT_KEYS.forEach { key ->
            if (parsed.queryParameterNames.contains(key) && parsed.queryParameter(key).isNullOrBlank()) {
                return bookDetailUrl.isNotBlank()
            }
        }
        return false
    }

    /**
     * 对已取到的正文做与 [LegadoWebParser] 相同的可读文本转换。
     */
    @JvmStatic
    fun stripLegadoDisplayText(raw: String): String =
        LegadoWebParser.htmlToReadableText(raw)

    /**
     * 阅读页正文：先以书架 hint 水合章节 URL，再拉取并按 ruleContent 解析。
     */
    @JvmStatic
    @JvmOverloads
    fun loadLegadoChapterContentSync(
        sourceJson: String,
        chapterUrl: String,
        shelfHintConcatDetailUrl: String? = null,
        shelfHintConcatTocUrl: String? = null,
        persistedAnalyzeTrailingHeadersCommaJsonFromShelf: String? = null,
        nextChapterUrl: String? = null
    ): String {
        // Source parsing, hint hydration, the fetch and the parse all run in one blocking IO
        // block.
        return runBlocking(Dispatchers.IO) {
            val source = LegadoBookSourceParser.parse(sourceJson)
            val runtime = RuntimeBookSource(source)
            // The chapter URL may be rewritten using the shelf's detail and TOC hints before
            // anything is requested.
            val effectiveUrl = LegadoWebParser.hydrateChapterAnalyzeUrlWithShelfHints(
                chapterUrl,
                shelfHintConcatDetailUrl,
                shelfHintConcatTocUrl
            )
            // With no detail hint, scripts see the hydrated chapter URL as book.bookUrl. A missing
            // TOC hint becomes "" rather than null.
            val bookUrlForJs = shelfHintConcatDetailUrl?.trim()?.takeIf { it.isNotEmpty() } ?: effectiveUrl
            val tocUrlForJs = shelfHintConcatTocUrl?.trim()?.takeIf { it.isNotEmpty() }.orEmpty()
            val jsBindings: MutableMap<String, Any?> = linkedMapOf(
                "book" to linkedMapOf(
                    "bookUrl" to bookUrlForJs,
                    "tocUrl" to tocUrlForJs
                ),
                "chapter" to linkedMapOf("url" to effectiveUrl)
            )
            // nextChapterUrl is exposed to scripts only when it is non-blank.
            nextChapterUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { jsBindings["nextChapterUrl"] = it }
            // The content rule's webJs and sourceRegex override the fetch defaults for this
            // request only.
            val res = LegadoWebParser.fetchUrlStrResponse(
                url = effectiveUrl,
                cfg = source,
                jsBindings = jsBindings,
                persistenceRuntime = runtime,
                webJsOverride = source.ruleContent?.webJs,
                sourceRegexOverride = source.ruleContent?.sourceRegex
            )
            // res.url is used as the page base, so relative links resolve against the URL actually
            // fetched. The runtime from the fetch is reused for parsing.
            LegadoWebParser.parseChapterContent(
                html = res.body ?: "",
                pageBaseUrl = res.url,
                contentRule = source.ruleContent,
                sourceJson = sourceJson,
                nextChapterUrl = nextChapterUrl,
                shelfHintConcatDetailUrl = shelfHintConcatDetailUrl,
                shelfHintConcatTocUrl = shelfHintConcatTocUrl,
                persistedAnalyzeTrailingHeadersCommaJsonFromShelf = persistedAnalyzeTrailingHeadersCommaJsonFromShelf,
                reuseRuntime = runtime
            )
        }
    }

    /**
     * 拉取书籍详情：返回正文、最终请求 URL 与本次使用的 [RuntimeBookSource]。
     */
    @JvmStatic
    fun fetchBookInfoHtmlWithSource(bookUrl: String, sourceJson: String): LegadoBookInfoFetchResult {
        // The runtime is returned with the body so that parseLegadoBookInfo can continue with it,
        // as loadLegadoChapterListSync does during TOC recovery.
        val source = LegadoBookSourceParser.parse(sourceJson)
        return runBlocking(Dispatchers.IO) {
            val runtime = RuntimeBookSource(source)
            val res = LegadoWebParser.fetchUrlStrResponse(bookUrl, source, persistenceRuntime = runtime)
            LegadoBookInfoFetchResult(res.body ?: "", res.url, runtime)
        }
    }
}
