/*
 * Turns fetched Legado book-source pages into book cards, book details, chapter lists and chapter
 * text by running the source's rules through AnalyzeRuleLite. Search and explore lists both go
 * through parseBookListUnion, and parseBookInfo evaluates detail rules before falling back to meta
 * tags and DOM selectors. parseChapterList and parseChapterContent follow nextTocUrl and
 * nextContentUrl links breadth-first, fetching each page through fetchUrlStrResponse with one
 * shared RuntimeBookSource. Many helpers sniff book id values from URL queries, URL paths, comma
 * request-option JSON and JSON bodies. The value found is then copied into every blank id alias
 * variable, so rules written against any alias can read it. Variables are seeded before any field
 * rule runs, and they only ever fill blanks, so the first source consulted wins.
 */
package com.evlelix.legado.booksource.parse

import callback.CrawlEngine
import com.evlelix.legado.booksource.analyze.isLegadoLikelyJsonText
import com.evlelix.legado.booksource.api.BookInfoRuleJson
import com.evlelix.legado.booksource.api.ContentRuleJson
import com.evlelix.legado.booksource.api.ExploreRuleJson
import com.evlelix.legado.booksource.api.LegadoBookSourceJson
import com.evlelix.legado.booksource.api.LegadoBookSourceParser
import com.evlelix.legado.booksource.api.SearchRuleJson
import com.evlelix.legado.booksource.api.TocRuleJson
import com.evlelix.legado.booksource.runtime.AnalyzeUrlLite
import com.evlelix.legado.booksource.runtime.LegadoRuntimeLog
import com.evlelix.legado.booksource.runtime.RuntimeBookSource
import com.evlelix.legado.booksource.runtime.StrResponse
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.LinkedHashSet
import java.util.regex.Pattern

/**
 * Legado 书源规则的页面抓取与解析：书单、书籍详情、目录与正文。
 */
object LegadoWebParser {

    /** 目录翻页上限与连续无新增章节的页数上限，防止 nextTocUrl 循环 */
    private const val MAX_TOC_PAGINATION_PAGES = 10
    /**
     * A page counts as stale when none of its chapters has a dedup key that was not seen on an
     * earlier page; a page that adds anything resets the run to zero.
     */
    private const val MAX_TOC_STALE_PAGES_NO_NEW_CHAPTER = 5

    /** 书籍 id 的各个别名变量 */
    private val BOOK_ID_ALIAS_KEYS =
        arrayOf("id", "bid", "bookId", "book_id", "bookid", "itemId", "novelId", "novel_id", "resource_id")

    /** URL 与其后逗号 JSON 选项之间的分隔 */
    private val ANALYZE_URL_COMMA_BEFORE_JSON_TAIL: Pattern = Pattern.compile("\\s*,\\s*\\{")

    /** 作者字段里的「作者：」前缀与「著」后缀 */
    private val LEGADO_AUTHOR_TRIM = Regex("^\\s*作\\s*者[:：\\s]+|\\s+著")

    /**
     * A null config gives a null runtime, and AnalyzeRuleLite is then built with null; each call
     * makes a fresh RuntimeBookSource.
     */
    private fun runtimeFrom(cfg: LegadoBookSourceJson?): RuntimeBookSource? =
        cfg?.let { RuntimeBookSource(it) }

    /** 日志中展示的书源名称 */
    private fun sourceLabel(cfg: LegadoBookSourceJson?): String =
        cfg?.bookSourceName?.takeIf { it.isNotBlank() }
            ?: cfg?.bookSourceUrl?.takeIf { it.isNotBlank() }
            ?: "∅"

    /** 去掉 URL 逗号后的请求选项部分 */
    fun legadoTrailingOptionsStrip(rawUrl: String): String =
        rawUrl.trim().substringBefore(',').trim()

    /** 按 `##` 分段，`##正则##替换` 依次替换，没有替换段时删除匹配 */
    private fun applyReplaceRegex(text: String, rep: String?): String {
        // A null or blank rule returns the text untouched; every pattern is compiled again on each
        // call.
        if (rep.isNullOrBlank()) return text
        var out = text
        val parts = rep.split("##")
        // Index 0 is skipped, so text before the first `##` is never a pattern. For "##ad##AD",
        // parts are ["", "ad", "AD"]; matches of "ad" become "AD". "##ad" deletes them.
        for (i in 1 until parts.size step 2) {
            val pattern = parts[i].trim()
            // A blank pattern segment is skipped together with the replacement paired with it.
            if (pattern.isEmpty()) continue
            val replacement = parts.getOrElse(i + 1) { "" }
            try {
                // Kotlin Regex.replace reads $1-style references in the replacement as group
                // references, so a replacement segment can reuse captured text.
                out = Regex(pattern).replace(out, replacement)
            } catch (e: Exception) {
                // 无效正则跳过
            }
        }
        return out
    }

    /**
     * Removes a leading 作者 label followed by a colon, full-width colon or spaces, and any
     * whitespace followed by 著; for example "作者：ABC 著" becomes "ABC". The trim { it <= ' ' } also
     * strips control characters.
     */
    private fun formatLegadoBookAuthor(raw: String): String =
        LEGADO_AUTHOR_TRIM.replace(raw, "").trim { it <= ' ' }

    private fun sniffQueryParam(urlSansOptions: String, key: String): String? {
        if (urlSansOptions.isBlank()) return null
        val rx = Pattern.compile(
            "[?&]${Pattern.quote(key)}=([^&#]*)",
            Pattern.CASE_INSENSITIVE,
        )
        val m = rx.matcher(urlSansOptions)
        if (!m.find()) return null
        val raw = m.group(1)?.trim().orEmpty()
        if (raw.isEmpty()) return null
        return runCatching { URLDecoder.decode(raw, StandardCharsets.UTF_8.name()) }.getOrDefault(raw)
    }

    /**
     * `/book/{数字}` 与 `/book/{数字}.html`、`/chapter/{数字}.html` 内嵌的书籍 ID。
     */
    private fun sniffNumericNovelIdFromBookOrChapterUrl(fetchUrlSansOptions: String): String {
        // /book/ is tried before /chapter/, so a URL with both yields the book number. The digits
        // must be followed by at most one extension and then /, ?, # or the end:
        // "/book/123.html?a=1" gives "123", while "/book/123abc" gives "".
        if (fetchUrlSansOptions.isBlank()) return ""
        Pattern.compile(
            "/book/(\\d+)(?:\\.\\w+)?(?:/|\\?|#|\$)",
            Pattern.CASE_INSENSITIVE,
        ).matcher(fetchUrlSansOptions).apply {
            if (find()) return group(1)?.trim().orEmpty()
        }
        Pattern.compile(
            "/chapter/(\\d+)(?:\\.\\w+)?(?:/|\\?|#|\$)",
            Pattern.CASE_INSENSITIVE,
        ).matcher(fetchUrlSansOptions).apply {
            if (find()) return group(1)?.trim().orEmpty()
        }
        return ""
    }

    /** 「数字 id 即文件夹名」的 URL，最后一段为纯数字时返回该段加 `/` */
    private fun sniffBareNumericFolderBookId(fetchUrlSansOptions: String): String {
        if (fetchUrlSansOptions.isBlank()) return ""
        val noQuery = fetchUrlSansOptions.trim().substringBefore(',').substringBefore('?').substringBefore('#')
        val segNew = noQuery.trimEnd('/')
        val lastSlash = segNew.lastIndexOf('/')
        // With no slash at all, or a slash as the final character, there is no last segment to
        // test.
        if (lastSlash < 0 || lastSlash >= segNew.length - 1) return ""
        val seg = segNew.substring(lastSlash + 1).trim()
        if (seg.isEmpty()) return ""
        val allDigits = seg.all { it.isDigit() }
        return if (allDigits) "$seg/" else ""
    }

    /** 从 `/chapter_list/{id}` 路径取书籍 id */
    private fun sniffNovelIdFromChapterListRequestUrl(fetchUrlSansOptions: String): String {
        // Captures whatever follows /chapter_list/ up to the next /, ? or #, not only digits; for
        // example "/api/chapter_list/ab12?p=2" gives "ab12". Any regex failure yields "".
        if (fetchUrlSansOptions.isBlank()) return ""
        return runCatching {
            val rx = Pattern.compile(
                "/chapter_list/([^/?#]+)",
                Pattern.CASE_INSENSITIVE,
            )
            val m = rx.matcher(fetchUrlSansOptions.trim())
            if (m.find()) m.group(1)?.trim().orEmpty() else ""
        }.getOrDefault("")
    }

    /**
     * Only the text after the first comma is searched, and only double-quoted string values match:
     * "bookId":"88" yields "88", but "bookId":88 yields "". A comma in the final position also
     * returns "".
     */
    private fun sniffNovelIdFromLegadoPostBody(fetchUrlRaw: String): String {
        // 逗号后为请求选项 JSON，从中取书籍 id 字段
        val comma = fetchUrlRaw.indexOf(',')
        if (comma < 0 || comma >= fetchUrlRaw.lastIndex) return ""
        val trailing = fetchUrlRaw.substring(comma + 1)
        return runCatching {
            val rx = Pattern.compile(
                """"(?:id|bookId|book_id|bookid|itemId|novelId|novel_id|resource_id)"\s*:\s*"([^"\\]+)"""",
            )
            val m = rx.matcher(trailing)
            if (m.find()) m.group(1)?.trim().orEmpty() else ""
        }.getOrDefault("")
    }

    /** 取 URL 逗号后以 `{` 开头的 JSON 选项 */
    private fun extractAnalyzeCommaTrailingJson(concatAnalyzeExpression: String?): String? {
        // Null or blank input returns null, as does input with no comma followed by a brace.
        val trimmed = concatAnalyzeExpression?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val m = ANALYZE_URL_COMMA_BEFORE_JSON_TAIL.matcher(trimmed)
        if (!m.find()) return null
        val tail = trimmed.substring(m.end() - 1).trim()
        return if (tail.startsWith('{')) tail else null
    }

    /** 按目录 URL、书架缓存、详情 URL 的顺序取逗号后 JSON 选项写入运行时 */
    private fun hydrateChapterContentAnalyzeTrailing(
        rt: RuntimeBookSource,
        shelfHintConcatTocUrl: String?,
        persistedTrailing: String?,
        shelfHintConcatDetailUrl: String?,
    ) {
        // All three candidates are computed first, and the first non-null wins in the order
        // table-of-contents URL, shelf-persisted options, detail URL. Only the chosen JSON is
        // handed to the runtime.
        val fromToc = extractAnalyzeCommaTrailingJson(shelfHintConcatTocUrl)
        // Persisted options count only when, after trimming, they start with a brace.
        val fromPrefs = persistedTrailing?.trim()?.takeIf { it.startsWith('{') && it.isNotEmpty() }
        val fromDetail = extractAnalyzeCommaTrailingJson(shelfHintConcatDetailUrl)
        val chosen = fromToc ?: fromPrefs ?: fromDetail
        if (chosen.isNullOrBlank()) {
            LegadoRuntimeLog.d("正文解析 │ hydrateAnalyzeTrailing │ skipped（无外显 toc/detail 后缀 JSON / 书架缓存）")
            return
        }
        rt.hydrateAnalyzeTrailingOptionsFromShelf(chosen)
        // The origin label repeats the same precedence and is used only in the log.
        val origin = if (fromToc != null) "tocUrl" else if (fromPrefs != null) "prefs" else "detailUrl"
        LegadoRuntimeLog.d(
            "正文解析 │ hydrateAnalyzeTrailing │ origin=$origin snippet=${LegadoRuntimeLog.snippet(chosen.take(140))}",
        )
    }

    /** 从书详/目录 URL 的 query 与路径为正文规则补齐书籍变量 */
    private fun mergeChapterShelfVarsOneHint(ar: AnalyzeRuleLite, hint: String?) {
        // Each alias is filled only while it is blank. Calling this for the detail hint before the
        // table-of-contents hint therefore lets the detail URL's values win.
        val stripped = legadoTrailingOptionsStrip(hint ?: "")
        if (stripped.isBlank()) return
        // The book query value goes in first because sniffBookSlugQueryIntoScope also copies it
        // into every blank id alias. That in turn stops the per-key query sniffing below from
        // overwriting those aliases.
        sniffBookSlugQueryIntoScope(ar, stripped)
        for (key in BOOK_ID_ALIAS_KEYS) {
            if (ar.get(key).isBlank()) {
                sniffQueryParam(stripped, key)?.let { ar.put(key, it) }
            }
        }
        if (ar.get("gid").isBlank()) {
            sniffQueryParam(stripped, "gid")?.let { ar.put("gid", it) }
        }
        // The numeric /book/ or /chapter/ path id is used only when no query supplied an id.
        if (ar.get("id").isBlank()) {
            sniffNumericNovelIdFromBookOrChapterUrl(stripped).takeIf { it.isNotEmpty() }
                ?.let { seedBookIdAliases(ar, it) }
        }
        // Copies whichever of id, bid or bookId is set into the remaining blank aliases.
        mirrorTocBidAndId(ar)
    }

    /**
     * 正文请求 URL 中为空的 gid/book/书籍 id 参数，从书详/目录 URL 的 query 补齐（带签名类参数时不改）。
     */
    private fun mergeEmptyQueryParamsFromBookHints(
        urlCore: String,
        shelfHintConcatDetailUrl: String?,
        shelfHintConcatTocUrl: String?,
    ): String {
        // Unparseable URLs are returned unchanged. So are URLs that carry a non-blank
        // signature-like parameter, since adding parameters would alter what was signed.
        val base = urlCore.toHttpUrlOrNull() ?: return urlCore
        if (shouldSkipAuxBookIdQueryInjection(base)) return urlCore
        // Hints lose their comma options first. The detail hint comes before the table-of-contents
        // hint, so when both carry a key the detail value is taken.
        val hintsFetch = listOf(shelfHintConcatDetailUrl, shelfHintConcatTocUrl)
            .mapNotNull { it?.let { s -> legadoTrailingOptionsStrip(s) } }
            .filter { it.isNotBlank() }
        if (hintsFetch.isEmpty()) return urlCore
        val mergeKeys = listOf("gid", "book") + BOOK_ID_ALIAS_KEYS
        val b = base.newBuilder()
        var changed = false
        for (qk in mergeKeys) {
            val cur = base.queryParameter(qk)
            if (!cur.isNullOrBlank()) continue
            val fromAny = hintsFetch.firstNotNullOfOrNull { sniffQueryParam(it, qk) }
            if (fromAny != null) {
                b.setQueryParameter(qk, fromAny)
                changed = true
            }
        }
        // When nothing was filled, the caller gets its own text back rather than a re-serialised
        // HttpUrl.
        return if (changed) b.build().toString() else urlCore
    }

    /** 拆出 URL 逗号后的 JSON 选项，补齐核心 URL 的 query 后再拼回 */
    fun hydrateChapterAnalyzeUrlWithShelfHints(
        chapterUrlRaw: String,
        shelfHintConcatDetailUrl: String?,
        shelfHintConcatTocUrl: String?,
    ): String {
        val trimmed = chapterUrlRaw.trim()
        if (trimmed.isEmpty()) return trimmed
        val multi = ANALYZE_URL_COMMA_BEFORE_JSON_TAIL.matcher(trimmed)
        val core: String
        val jsonSuffix: String
        if (multi.find()) {
            core = trimmed.substring(0, multi.start()).trim()
            jsonSuffix = trimmed.substring(multi.start()).trim()
        } else {
            core = trimmed
            jsonSuffix = ""
        }
        val merged = mergeEmptyQueryParamsFromBookHints(core, shelfHintConcatDetailUrl, shelfHintConcatTocUrl)
        if (merged != core) {
            LegadoRuntimeLog.d(
                "正文请求 │ hydrateChapterUrl │ query 已从书详/目录补齐 snippet=${LegadoRuntimeLog.snippet(merged.take(140))}",
            )
        }
        // Only the core URL is edited; the options JSON is appended back verbatim.
        return merged + jsonSuffix
    }

    /**
     * JSON-looking pages are passed as trimmed text, other pages as the original untrimmed html,
     * and both use baseUrl as the content base.
     */
    private fun pageAnalyzeRule(
        html: String,
        baseUrl: String,
        rt: RuntimeBookSource?,
    ): AnalyzeRuleLite {
        val h = html.trim()
        val body = if (h.isLegadoLikelyJsonText()) h else html
        return AnalyzeRuleLite(rt).setContent(body, baseUrl)
    }

    /** 抓取 URL 并返回响应正文，无正文时为空串。 */
    fun fetchUrlHtml(
        url: String,
        cfg: LegadoBookSourceJson,
        persistenceRuntime: RuntimeBookSource? = null,
        jsBindings: Map<String, Any?> = emptyMap(),
        webJsOverride: String? = null,
        sourceRegexOverride: String? = null,
    ): String =
        fetchUrlStrResponse(url, cfg, persistenceRuntime, jsBindings, webJsOverride, sourceRegexOverride).body.orEmpty()

    /** 同上，返回含最终 URL 的 [StrResponse]。 */
    fun fetchUrlStrResponse(
        url: String,
        cfg: LegadoBookSourceJson,
        persistenceRuntime: RuntimeBookSource? = null,
        jsBindings: Map<String, Any?> = emptyMap(),
        webJsOverride: String? = null,
        sourceRegexOverride: String? = null,
    ): StrResponse {
        // Passing persistenceRuntime lets every fetch in one parse run use the same runtime
        // object; without it, each call builds a new RuntimeBookSource from cfg. The runtime is
        // given to AnalyzeUrlLite twice and is also wrapped in FetchUrlStrLiteEvaluator.
        val rt = persistenceRuntime ?: RuntimeBookSource(cfg)
        val lite = AnalyzeUrlLite(
            url,
            null,
            null,
            cfg.bookSourceUrl,
            cfg,
            null,
            FetchUrlStrLiteEvaluator(rt),
            rt,
            jsBindings,
            webJsOverride,
            sourceRegexOverride,
            rt,
        )
        // The StrResponse carries a body that may be null and the response URL, which callers
        // below use as the next page's base.
        return lite.getStrResponse()
    }

    /**
     * HTML 片段转为保留段落换行的纯文本；不含 `<` 的文本仅规整空白与换行。
     */
    fun htmlToReadableText(raw: String): String {
        // Blank input returns an empty string.
        if (raw.isBlank()) return ""
        val trimmed = raw.trim()
        // Text without `<` is not entity-decoded, so `&amp;` stays as written.
        if (!trimmed.contains('<')) {
            // Non-breaking spaces become plain spaces, and CRLF or a lone CR become LF.
            return trimmed.replace('\u00a0', ' ').replace(Regex("\\r\\n?"), "\n")
        }
        var h = trimmed
        // Block-level closers are turned into newlines before parsing, because Jsoup's wholeText
        // keeps text-node whitespace but emits nothing for tags. Paragraphs, headings, blockquotes
        // and hr get a blank line; div, br, li and tr get a single newline.
        h = h.replace(Regex("(?i)</p\\s*>"), "\n\n")
        h = h.replace(Regex("(?i)</div\\s*>"), "\n")
        h = h.replace(Regex("(?i)<br\\s*/?>"), "\n")
        h = h.replace(Regex("(?i)</li\\s*>"), "\n")
        h = h.replace(Regex("(?i)</tr\\s*>"), "\n")
        h = h.replace(Regex("(?i)</h[1-6]\\s*>"), "\n\n")
        h = h.replace(Regex("(?i)</blockquote\\s*>"), "\n\n")
        h = h.replace(Regex("(?i)<hr\\s*/?>"), "\n\n")
        // Example: "<p>a</p><p>b<br>c</p>" yields the text "a", blank line, "b", newline, "c",
        // with trailing newlines that the final trim removes. Entities are decoded by the parse.
        val doc = Jsoup.parse(h)
        // body() is used when present, and wholeText keeps the newlines inserted above.
        val txt = doc.body()?.wholeText() ?: doc.wholeText()
        // Spaces or tabs before a newline are dropped, and any run of three or more newlines
        // collapses to a single blank line.
        return txt
            .replace('\u00a0', ' ')
            .replace(Regex("[ \\t]+\n"), "\n")
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }

    /**
     * Matches either the property or the name attribute and takes the first such element in
     * document order. An empty content attribute counts as absent.
     */
    private fun metaContent(doc: Document, property: String): String? {
        val el = doc.selectFirst("meta[property='$property'], meta[name='$property']") ?: return null
        val c = el.attr("content")?.trim()
        return c?.takeIf { it.isNotEmpty() }
    }

    /**
     * 在 HTML/JSON 文档上执行书籍详情规则（含 init 子树），HTML 页面字段为空时再用 meta 与常见 DOM 兜底。
     * [baseUrl] 解析相对链接；[redirectUrl] 非空时作为文档基址。
     * [reuseFetchRuntime]：抓取该页时使用的运行时，为空时由 [cfg] 新建。
     */
    fun parseBookInfo(
        html: String,
        baseUrl: String,
        info: BookInfoRuleJson?,
        cfg: LegadoBookSourceJson? = null,
        redirectUrl: String? = null,
        reuseFetchRuntime: RuntimeBookSource? = null,
    ): LegadoBookInfoParsed {
        // A null rule returns an all-empty result without looking at the page.
        val srcLab = sourceLabel(cfg)
        if (info == null) {
            LegadoRuntimeLog.w("书籍详情 ▶ abort | source=${LegadoRuntimeLog.snippet(srcLab)} BookInfoRule 为空")
            return LegadoBookInfoParsed("", "", null, "", null, "", null, null, null)
        }
        val ht = html.trim()
        // jsonMode feeds only the start log; the same check is repeated below to choose the root
        // and to decide whether the fallbacks run.
        val jsonMode = ht.isLegadoLikelyJsonText()
        LegadoRuntimeLog.i(
            "书籍详情 ▶ start | source=${LegadoRuntimeLog.snippet(srcLab)} baseUrl=${LegadoRuntimeLog.snippet(baseUrl)} html.len=${html.length} contentMode=${if (jsonMode) "json" else "html"} init.snippet=${LegadoRuntimeLog.snippet(info.init)}",
        )
        LegadoRuntimeLog.d(
            "书籍详情 │ 字段规则 | name=${LegadoRuntimeLog.snippet(info.name)} author=${LegadoRuntimeLog.snippet(info.author)} coverUrl=${LegadoRuntimeLog.snippet(info.coverUrl)} intro=${LegadoRuntimeLog.snippet(info.intro)} tocUrl=${LegadoRuntimeLog.snippet(info.tocUrl)} kind=${LegadoRuntimeLog.snippet(info.kind)} lastChapter=${LegadoRuntimeLog.snippet(info.lastChapter)} updateTime=${LegadoRuntimeLog.snippet(info.updateTime)} wordCount=${LegadoRuntimeLog.snippet(info.wordCount)}",
        )
        val rt = reuseFetchRuntime ?: runtimeFrom(cfg)
        // A non-blank redirectUrl becomes the Jsoup base for absolute links. Rule evaluation still
        // receives both baseUrl and redirectUrl.
        val effectiveBaseUrl = redirectUrl?.trim()?.takeIf { it.isNotEmpty() } ?: baseUrl
        // JSON 文本直接交给规则解析，其余按 HTML 解析
        val root: Any = if (ht.isLegadoLikelyJsonText()) {
            ht
        } else {
            Jsoup.parse(html, effectiveBaseUrl)
        }
        // The init rule narrows the content to one element for the field rules. When it matches
        // nothing, the whole document or JSON string is used and a warning is logged.
        val rootEl = if (!info.init.isNullOrBlank()) {
            val el = AnalyzeRuleLite(rt)
                .setContent(root, baseUrl, redirectUrl)
                .getElement(info.init!!)
            if (el != null) {
                el
            } else {
                LegadoRuntimeLog.w(
                    "书籍详情 │ init 未命中（使用整页 root）| init.snippet=${LegadoRuntimeLog.snippet(info.init)}",
                )
                root
            }
        } else {
            root
        }
        // bookUrl is stored as book data before any field rule runs, so rules and scripts can read
        // it.
        val ar = AnalyzeRuleLite(rt)
            .setContent(rootEl, baseUrl, redirectUrl)
            .enableBookContext()
            .putBookData("bookUrl", baseUrl)
        // Id variables are seeded before the field rules, so rules that reference id, bid, bookId
        // and similar names see values taken from the URL or the JSON body.
        seedBookInfoVarsFromDetailContext(ar, root, baseUrl, redirectUrl, rt)
        var name = ar.getString(info.name ?: "").trim()
        var author = parseListAuthor(ar, info.author)
        // URL-type fields (cover and tocUrl) call getString with its second argument true, while
        // text fields use the one-argument form.
        var cover = ar.getString(info.coverUrl ?: "", true).trim().takeIf { it.isNotEmpty() }
        // Intro is converted to plain text immediately, so rule output that contains markup keeps
        // its paragraph breaks.
        var intro = htmlToReadableText(ar.getString(info.intro ?: "").trim())
        var tocUrl: String? = ar.getString(info.tocUrl ?: "", true)
            .trim()
            .takeIf { it.isNotEmpty() }
            ?.let { patchBlankBookIdParamsFromScope(it, ar) }
        val kind = parseListKind(ar, info.kind)
        val lastChapter = parseListLastAndUpdate(ar, info.lastChapter, info.updateTime)
            ?.takeIf { it.isNotBlank() }
        val wordCount = ar.getString(info.wordCount ?: "").trim().takeIf { it.isNotEmpty() }
        // The DOM and meta fallbacks below run only for HTML pages. They read the full page, not
        // the init subtree.
        if (!ht.isLegadoLikelyJsonText()) {
            val doc = Jsoup.parse(html, effectiveBaseUrl)
            if (name.isEmpty()) {
                // Name fallbacks in order: the og:novel:book_name meta, a .detail .right span.cut
                // element, then og:title cut at its first underscore. For example, og:title
                // "Title_Site" gives "Title".
                name = metaContent(doc, "og:novel:book_name")
                    ?: doc.selectFirst(".detail .right > span.cut")?.text()?.trim()?.takeIf { it.isNotEmpty() }
                    ?: metaContent(doc, "og:title")?.substringBefore('_')?.trim()?.takeIf { it.isNotEmpty() }
                    ?: ""
            }
            if (author.isEmpty()) {
                // Both author fallbacks go through formatLegadoBookAuthor, so labels such as 作者：
                // are stripped.
                author = metaContent(doc, "og:novel:author")?.let { formatLegadoBookAuthor(it).trim() }.orEmpty()
                if (author.isEmpty()) {
                    author = doc.selectFirst(".detail .info a.name")?.text()?.let { formatLegadoBookAuthor(it).trim() }.orEmpty()
                }
            }
            if (cover.isNullOrBlank()) {
                // absUrl resolves against effectiveBaseUrl, and an og:image is kept only when it
                // already starts with http.
                cover = doc.selectFirst(".detail .left img[src]")?.absUrl("src")?.trim()
                    ?: (metaContent(doc, "og:image")?.trim()?.takeIf { it.startsWith("http") })
            }
            if (intro.isEmpty()) {
                // A summary found in the DOM is run through htmlToReadableText, while
                // og:description text is kept as it is.
                intro = doc.selectFirst(".book-intro .summary, .detail .summary")?.text()?.trim().orEmpty()
                if (intro.isEmpty()) {
                    intro = metaContent(doc, "og:description")?.trim().orEmpty()
                } else {
                    intro = htmlToReadableText(intro)
                }
            }
            if (tocUrl.isNullOrBlank()) {
                // Table-of-contents fallbacks go from most to least specific. First comes the page
                // itself when it holds a zjlist chapter list, then a /novel/{digits} link on a
                // reader page, then a start-reading link, and last any chapter link.
                tocUrl = effectiveBaseUrl.trim().takeIf { it.isNotEmpty() }
                    ?.takeIf { doc.selectFirst("dl.zjlist, dl[class~=zjlist], .zjlist") != null }
                if (tocUrl == null) {
                    tocUrl = novelDetailUrlFromChapterReaderPage(doc)
                }
                if (tocUrl == null) {
                    tocUrl = doc.selectFirst("a.read.start[href], a[class~=read][href*=chapter]")
                        ?.absUrl("href")?.trim()
                }
                if (tocUrl == null) {
                    // Only the first chapter link is considered; if its URL contains /people/, the
                    // result stays null instead of moving on to the next link.
                    tocUrl = doc.select("a[href*=chapter]")
                        .firstOrNull()
                        ?.absUrl("href")
                        ?.trim()
                        ?.takeIf { u -> !u.contains("/people/") }
                }
            }
        }
        LegadoRuntimeLog.i(
            "书籍详情 ◀ parsed | title=${LegadoRuntimeLog.snippet(name)} author=${LegadoRuntimeLog.snippet(author)} tocUrl=${LegadoRuntimeLog.snippet(tocUrl)} intro.len=${intro.length} cover=${if (cover != null) "有" else "无"} kind=${LegadoRuntimeLog.snippet(kind)}",
        )
        if (name.isEmpty()) {
            LegadoRuntimeLog.w(
                "书籍详情 ✖ title 为空 | 检查 info.name / init；body.head=${LegadoRuntimeLog.snippet(ht.take(200))}",
            )
        }
        if (tocUrl.isNullOrBlank()) {
            LegadoRuntimeLog.w(
                "书籍详情 ⚠ tocUrl 为空（目录页可能无法跳转）| tocUrl.rule=${LegadoRuntimeLog.snippet(info.tocUrl)}",
            )
        }
        // The eighth constructor argument is null on both return paths of this method.
        return LegadoBookInfoParsed(name, author, cover, intro, tocUrl, kind, lastChapter, null, wordCount)
    }

    /** 以 gInt/index/chapter/title 绑定执行 formatJs，非空结果作为章节标题 */
    private fun applyTocFormatJs(
        chapters: MutableList<LegadoChapterLink>,
        formatJs: String,
        source: RuntimeBookSource,
    ) {
        // gInt is the zero-based and index the one-based position in the final list; the chapter
        // object and its title are also bound, with the chapter link as script base URL. A script
        // that throws, returns null or returns blank text leaves that title unchanged.
        chapters.forEachIndexed { i, ch ->
            val out = runCatching {
                source.evalJSWithBindings(
                    formatJs,
                    null,
                    scriptBaseUrl = ch.link,
                    extraBindings = mapOf(
                        "gInt" to i,
                        "index" to (i + 1),
                        "chapter" to ch,
                        "title" to ch.title,
                    ),
                )?.toString()?.trim()
            }.getOrNull()
            if (!out.isNullOrEmpty()) {
                // Each title is replaced with a copy in the same slot, so links and list order
                // stay the same.
                chapters[i] = ch.copy(title = out)
            }
        }
    }

    /** 整页按 ruleBookInfo 解析为一张书卡，书名为空时返回 null */
    private fun detailPageFallbackAsBookCard(
        html: String,
        detailBaseUrl: String,
        cfg: LegadoBookSourceJson?,
        contextLabel: String,
    ): LegadoBookCard? {
        // A blank base URL returns null before any parsing. detailBaseUrl is passed as both
        // baseUrl and redirectUrl, so it is also the Jsoup base for the detail rules.
        if (detailBaseUrl.isBlank()) return null
        val ruleBookInfo = cfg?.ruleBookInfo
        if (ruleBookInfo == null) {
            LegadoRuntimeLog.d(
                "$contextLabel │ 详情兜底跳过 | ruleBookInfo 为空",
            )
            return null
        }
        val parsed = parseBookInfo(html, detailBaseUrl, ruleBookInfo, cfg, detailBaseUrl)
        val nm = parsed.name.trim()
        // A page whose detail rules produce no name is not treated as a book.
        if (nm.isEmpty()) return null
        LegadoRuntimeLog.d(
            "$contextLabel │ 详情兜底命中 | title=${LegadoRuntimeLog.snippet(nm)} bookUrl=${LegadoRuntimeLog.snippet(detailBaseUrl)}",
        )
        return LegadoBookCard(
            name = nm,
            author = parsed.author,
            bookUrl = detailBaseUrl,
            coverUrl = parsed.coverUrl?.trim()?.takeIf { it.isNotEmpty() },
            intro = parsed.intro?.trim()?.takeIf { it.isNotEmpty() },
            kind = parsed.kind?.trim()?.takeIf { it.isNotEmpty() },
            lastChapter = parsed.lastChapter?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

    /**
     * 按 Legado `BookListRule` 语义解析书单：`bookList` 选列表节点（带 `-` 倒序），再在每项内用相对节点取字段。
     */
    private fun parseBookListUnion(
        contextLabel: String,
        html: String,
        baseUrl: String,
        bookList: String?,
        nameR: String?,
        authorR: String?,
        bookUrlR: String?,
        coverR: String?,
        introR: String?,
        kindR: String?,
        lastR: String?,
        updateTimeR: String?,
        cfg: LegadoBookSourceJson?,
        /** 为 true 时列表未命中也不按整页详情兜底 */
        skipLegadoDetailWholePageFallback: Boolean = false,
    ): List<LegadoBookCard> {
        val srcLab = sourceLabel(cfg)
        if (bookList.isNullOrBlank()) {
            LegadoRuntimeLog.w(
                "$contextLabel ▶ abort | source=${LegadoRuntimeLog.snippet(srcLab)} bookList 规则为空",
            )
            return emptyList()
        }
        val lHt = html.trim()
        val jsonMode = lHt.isLegadoLikelyJsonText()
        LegadoRuntimeLog.i(
            "$contextLabel ▶ start | source=${LegadoRuntimeLog.snippet(srcLab)} baseUrl=${LegadoRuntimeLog.snippet(baseUrl)} html.len=${html.length} contentMode=${if (jsonMode) "json" else "html"} bookList.snippet=${LegadoRuntimeLog.snippet(bookList)}",
        )
        // 搜索结果页 URL 命中 bookUrlPattern 时直接按详情页解析
        if (contextLabel == "书单·搜索" && cfg != null) {
            // This shortcut applies only to the search context. When the requested URL fully
            // matches bookUrlPattern (Regex.matches needs the whole string), the page is parsed as
            // one book's detail page. An invalid pattern is ignored, and a detail parse that
            // yields no name falls through to normal list parsing.
            val pat = cfg.bookUrlPattern?.takeIf { it.isNotBlank() }
            if (pat != null) {
                val rx = runCatching { Regex(pat) }.getOrNull()
                if (rx != null && rx.matches(baseUrl)) {
                    LegadoRuntimeLog.i(
                        "$contextLabel │ 当前链接命中 bookUrlPattern → 直接按详情页解析",
                    )
                    detailPageFallbackAsBookCard(html, baseUrl.trim(), cfg, contextLabel)?.let {
                        return listOf(it)
                    }
                }
            }
        }
        LegadoRuntimeLog.d(
            "$contextLabel │ 字段规则 | " +
                "name=${LegadoRuntimeLog.snippet(nameR)} " +
                "author=${LegadoRuntimeLog.snippet(authorR)} " +
                "bookUrl=${LegadoRuntimeLog.snippet(bookUrlR)} " +
                "coverUrl=${LegadoRuntimeLog.snippet(coverR)} " +
                "intro=${LegadoRuntimeLog.snippet(introR)} " +
                "kind=${LegadoRuntimeLog.snippet(kindR)} " +
                "lastChapter=${LegadoRuntimeLog.snippet(lastR)} " +
                "updateTime=${LegadoRuntimeLog.snippet(updateTimeR)}",
        )
        val rt = runtimeFrom(cfg)
        val raw = bookList.trim()
        // A leading - reverses the list, and a + after it is simply dropped: "-+.item" reverses
        // and evaluates ".item", while "+.item" keeps document order.
        val reverse = raw.startsWith("-")
        val listRule = if (reverse) raw.substring(1) else raw
        val listRuleNorm = if (listRule.startsWith("+")) listRule.substring(1) else listRule
        if (reverse) {
            LegadoRuntimeLog.d("$contextLabel │ 列表顺序 reverse=true（原规则前缀 -）")
        }
        val ar = pageAnalyzeRule(html, baseUrl, rt)
        val containers = ar.getElements(listRuleNorm)
        // asReversed gives a reversed view over the same list, not a copy.
        val containersForIteration = if (reverse) containers.asReversed() else containers
        val rawCount = containers.size
        LegadoRuntimeLog.i(
            "$contextLabel │ getElements(bookList) | rawCount=$rawCount listRule.snippet=${LegadoRuntimeLog.snippet(listRuleNorm)}",
        )
        // 列表未命中且未配置 bookUrlPattern 时，按整页详情解析兜底
        if (!skipLegadoDetailWholePageFallback && rawCount == 0) {
            val pattern = cfg?.bookUrlPattern?.takeIf { it.isNotBlank() }
            if (pattern == null) {
                LegadoRuntimeLog.i(
                    "$contextLabel │ 列表未命中且无 bookUrlPattern → 对齐 Legado 尝试整页按 ruleBookInfo 解析",
                )
                detailPageFallbackAsBookCard(html, baseUrl.trim(), cfg, contextLabel)?.let {
                    LegadoRuntimeLog.i(
                        "$contextLabel ◀ done | books=1（详情页兜底）title=${LegadoRuntimeLog.snippet(it.name)}",
                    )
                    return listOf(it)
                }
            }
        }
        // maxOf(0, …) only sizes the buffer and does not limit results.
        val out = ArrayList<LegadoBookCard>(maxOf(0, containersForIteration.size))
        var skipNoName = 0
        var skipNoUrl = 0
        var skipBlank = 0
        for (el in containersForIteration) {
            // Each row gets its own AnalyzeRuleLite set on that element, so the field rules are
            // evaluated relative to the row.
            val sub = AnalyzeRuleLite(rt).setContent(el, baseUrl)
            val name = sub.getString(nameR ?: "").trim()
            val bookUrl = sub.getString(bookUrlR ?: "", true).trim()
            // A row needs both a name and a book URL. Rows missing either are skipped and counted
            // by cause for the summary log.
            if (name.isEmpty() && bookUrl.isEmpty()) {
                skipBlank++
                continue
            }
            if (name.isEmpty()) {
                skipNoName++
                continue
            }
            if (bookUrl.isEmpty()) {
                skipNoUrl++
                continue
            }
            out.add(
                LegadoBookCard(
                    name = name,
                    author = parseListAuthor(sub, authorR),
                    bookUrl = bookUrl,
                    coverUrl = sub.getString(coverR ?: "", true).trim().takeIf { it.isNotEmpty() },
                    intro = sub.getString(introR ?: "").trim().takeIf { it.isNotEmpty() },
                    kind = parseListKind(sub, kindR),
                    lastChapter = parseListLastAndUpdate(sub, lastR, updateTimeR),
                ),
            )
        }
        LegadoRuntimeLog.i(
            "$contextLabel ◀ done | books=${out.size} rawRows=$rawCount " +
                "skippedTotal=${skipNoName + skipNoUrl + skipBlank} (noName=$skipNoName noUrl=$skipNoUrl bothEmpty=$skipBlank)",
        )
        // The two warnings separate a list rule that matched nothing from field rules that
        // rejected every matched row.
        if (out.isEmpty()) {
            if (rawCount == 0) {
                LegadoRuntimeLog.w(
                    "$contextLabel ✖ 空列表 | bookList 未命中任何节点，检查规则/HTML 是否与站点一致 body.head=${LegadoRuntimeLog.snippet(lHt.take(200))}",
                )
            } else {
                LegadoRuntimeLog.w(
                    "$contextLabel ✖ 空列表 | 命中 rawRows=$rawCount 条但 name/bookUrl 全被跳过；检查 name/bookUrl 规则",
                )
            }
        } else {
            val first = out.first()
            LegadoRuntimeLog.d(
                "$contextLabel │ 首条示例 | title=${LegadoRuntimeLog.snippet(first.name)} author=${LegadoRuntimeLog.snippet(first.author)} bookUrl=${LegadoRuntimeLog.snippet(first.bookUrl)}",
            )
        }
        return out
    }

    /** 取作者规则结果的首个非空行并去掉「作者：」等修饰 */
    private fun parseListAuthor(ar: AnalyzeRuleLite, rule: String?): String {
        // Only the first non-empty line of the rule result is kept before labels are stripped; for
        // example "作者：ABC" followed by a second line gives "ABC".
        if (rule.isNullOrBlank()) return ""
        val text = ar.getString(rule).trim { it <= ' ' }
        if (text.isEmpty()) return ""
        val firstLine = text.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            ?: return ""
        return formatLegadoBookAuthor(firstLine)
    }

    /** 分类规则结果为列表时以逗号连接 */
    private fun parseListKind(ar: AnalyzeRuleLite, rule: String?): String? {
        // A list result is joined with commas, so ["A","B"] gives "A,B". When getStringList
        // returns null, the single-string result is used instead, and blank output becomes null.
        if (rule.isNullOrBlank()) return null
        val list = ar.getStringList(rule)
        if (list == null) {
            val s = ar.getString(rule).trim()
            return s.takeIf { it.isNotEmpty() }
        }
        return list.joinToString(",").trim().takeIf { it.isNotEmpty() }
    }

    /** 最新章节与更新时间以「 · 」连接 */
    private fun parseListLastAndUpdate(ar: AnalyzeRuleLite, lastRule: String?, updateRule: String?): String? {
        // Either part may be absent. With both, for example "Ch 10" and "3h ago", the result is
        // "Ch 10 · 3h ago"; with neither, it is null.
        val parts = ArrayList<String>(2)
        if (!lastRule.isNullOrBlank()) {
            ar.getString(lastRule).trim { it <= ' ' }.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        }
        if (!updateRule.isNullOrBlank()) {
            ar.getString(updateRule).trim { it <= ' ' }.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        }
        if (parts.isEmpty()) return null
        return parts.joinToString(" · ")
    }

    /**
     * Search results always pass the search label, which is what enables the bookUrlPattern
     * shortcut in parseBookListUnion. A null rule ends in the empty-bookList abort.
     */
    fun parseBookListSearch(
        html: String,
        baseUrl: String,
        rule: SearchRuleJson?,
        cfg: LegadoBookSourceJson? = null,
    ): List<LegadoBookCard> =
        parseBookListUnion(
            contextLabel = "书单·搜索",
            html = html,
            baseUrl = baseUrl,
            bookList = rule?.bookList,
            nameR = rule?.name,
            authorR = rule?.author,
            bookUrlR = rule?.bookUrl,
            coverR = rule?.coverUrl,
            introR = rule?.intro,
            kindR = rule?.kind,
            lastR = rule?.lastChapter,
            updateTimeR = rule?.updateTime,
            cfg = cfg,
        )

    /**
     * Explore pages are parsed in up to three tiers. The first is the explore rule, used when it
     * has a bookList; otherwise the search rule is tried, and if that yields nothing, a built-in
     * card layout for Next-style home pages. The first tier returns its result even when empty.
     */
    fun parseBookListExplore(
        html: String,
        baseUrl: String,
        rule: ExploreRuleJson?,
        cfg: LegadoBookSourceJson? = null,
    ): List<LegadoBookCard> {
        if (!rule?.bookList.isNullOrBlank()) {
            return parseBookListUnion(
                contextLabel = "书单·发现",
                html = html,
                baseUrl = baseUrl,
                bookList = rule!!.bookList,
                nameR = rule.name,
                authorR = rule.author,
                bookUrlR = rule.bookUrl,
                coverR = rule.coverUrl,
                introR = rule.intro,
                kindR = rule.kind,
                lastR = rule.lastChapter,
                updateTimeR = rule.updateTime,
                cfg = cfg,
            )
        }
        // 未写 ruleExplore.bookList 时回退 ruleSearch 解析
        LegadoRuntimeLog.d(
            "书单·发现 │ ruleExplore.bookList 为空 → 按 Legado 行为使用 ruleSearch (bookList.snippet=${LegadoRuntimeLog.snippet(cfg?.ruleSearch?.bookList)})",
        )
        var books = parseBookListUnion(
            contextLabel = "书单·发现",
            html = html,
            baseUrl = baseUrl,
            bookList = cfg?.ruleSearch?.bookList,
            nameR = cfg?.ruleSearch?.name,
            authorR = cfg?.ruleSearch?.author,
            bookUrlR = cfg?.ruleSearch?.bookUrl,
            coverR = cfg?.ruleSearch?.coverUrl,
            introR = cfg?.ruleSearch?.intro,
            kindR = cfg?.ruleSearch?.kind,
            lastR = cfg?.ruleSearch?.lastChapter,
            updateTimeR = cfg?.ruleSearch?.updateTime,
            cfg = cfg,
        )
        if (books.isEmpty()) {
            // ruleSearch 也未命中时，尝试 Next/MUI 首页书单卡片的备选规则
            LegadoRuntimeLog.i(
                "书单·发现 │ ruleSearch 未命中或非列表页 → 尝试 Next/MUI 首页书单卡片备选规则（与正版 Legado 第二套手写 ruleExplore 等效）",
            )
            // The built-in tier disables the whole-page detail fallback and has no last-chapter or
            // update-time rules. Its selectors test class-name prefixes, so hashed suffixes do not
            // matter.
            books = parseBookListUnion(
                contextLabel = "书单·发现·SSR备选",
                html = html,
                baseUrl = baseUrl,
                bookList = EXPLORE_FALLBACK_BOOKLIST_NEXT_HOME,
                nameR = "[class*=\"Book_title__\"]@text",
                authorR = "[class*=\"Book_text__\"] span@text||p[class*=\"Book_author__\"] span span@text",
                bookUrlR = "a@href",
                coverR = "img@data-src",
                introR = "[class*=\"Book_block__\"] p:not([class*=\"Book_author\"])@text",
                kindR = "span[class*=\"Book_tag__\"]@text||p[class*=\"Book_author__\"] span[class*=\"Book_tag__\"]@text",
                lastR = null,
                updateTimeR = null,
                cfg = cfg,
                skipLegadoDetailWholePageFallback = true,
            )
        }
        return books
    }

    /** CSS Modules 哈希类选择器，如 `.Book_title__a1b2` */
    private val CSS_MODULES_HASHED_CLASS = Regex("""\.([\w.-]+__[A-Za-z0-9_-]+)""")

    /** Next SSR 首页书单卡片，作发现页备选 bookList */
    private val EXPLORE_FALLBACK_BOOKLIST_NEXT_HOME =
        "li[class*=\"index_block__\"]||section[class*=\"Book_LargeBook__\"]"

    /** 把 CSS Modules 哈希类选择器放宽为按类名前缀匹配 */
    internal fun relaxCssModulesHashedClassSelectors(selector: String): String {
        // Selectors lacking either a dot or a double underscore are returned as they are. Each
        // .prefix__hash class becomes an attribute-contains test on prefix__, so
        // "ul.Book_list__x9Z li" becomes ul[class*="Book_list__"] li.
        if (!selector.contains('.') || !selector.contains("__")) return selector
        return CSS_MODULES_HASHED_CLASS.replace(selector) { m ->
            "[class*=\"" + m.groupValues[1].substringBeforeLast("__") + "__\"]"
        }
    }

    /**
     * 章节页 URL（路径含 `/chapter/` 或以 `/chapter` 结尾）去掉 query 与 fragment，供 JS 以 baseUrl 拆路径；
     * URL 逗号后的 JSON 选项原样保留。
     */
    internal fun sanitizeRhinoChapterScriptBaseUrl(pageBaseUrl: String): String {
        var core = pageBaseUrl.trim()
        if (core.isEmpty()) return core
        val m = ANALYZE_URL_COMMA_BEFORE_JSON_TAIL.matcher(core)
        val jsonSuffix: String
        if (m.find()) {
            jsonSuffix = core.substring(m.start()).trim()
            core = core.substring(0, m.start()).trim()
        } else {
            jsonSuffix = ""
        }
        val http = core.toHttpUrlOrNull() ?: return pageBaseUrl
        val path = http.encodedPath
        val chapterPath = path.contains("/chapter/", ignoreCase = true) || path.endsWith("/chapter", ignoreCase = true)
        return if (chapterPath && (http.querySize != 0 || http.fragment != null)) {
            http.newBuilder().encodedQuery(null).encodedFragment(null).build().toString() + jsonSuffix
        } else {
            pageBaseUrl
        }
    }

    private fun shouldAttemptTocCssModulesRelax(listRule: String): Boolean {
        // 已显式走 XPath/JSONPath 的规则不放宽类名
        val t = listRule.trim()
        return listRule.contains("__") &&
            !t.startsWith("/") &&
            !t.startsWith("@XPath:", true) &&
            !t.startsWith("$") &&
            !t.startsWith("\$[")
    }

    /**
     * Pages are processed breadth-first from a queue seeded with the given page. Each page is
     * parsed, its chapters are appended, and its nextTocUrl targets are fetched and queued under
     * the response URL. Fetching needs cfg, so without it only the first page is parsed. The loop
     * ends on cancellation, after MAX_TOC_PAGINATION_PAGES parsed pages, or after a run of pages
     * that add no new chapter key.
     */
    fun parseChapterList(
        html: String,
        baseUrl: String,
        rule: TocRuleJson?,
        cfg: LegadoBookSourceJson? = null,
        bookDetailUrlForVariableSeed: String? = null,
        source: RuntimeBookSource? = null,
        cancelChecker: CrawlEngine<Boolean>? = null,
    ): List<LegadoChapterLink> {
        val srcLab = sourceLabel(cfg)
        if (rule == null) {
            LegadoRuntimeLog.w("章节列表 ▶ abort | source=${LegadoRuntimeLog.snippet(srcLab)} TocRule 为空")
            return emptyList()
        }
        if (rule.chapterList.isNullOrBlank()) {
            LegadoRuntimeLog.w("章节列表 ▶ abort | source=${LegadoRuntimeLog.snippet(srcLab)} chapterList 规则为空")
            return emptyList()
        }
        val rt = source ?: runtimeFrom(cfg)
        val pendingPages = ArrayDeque<Pair<String, String>>()
        pendingPages.addLast(baseUrl to html)
        // Visited keys are URLs with the comma options removed, so the same page requested with
        // different options is parsed only once.
        val visitedNormalizedToc = LinkedHashSet<String>()
        val allChapters = ArrayList<LegadoChapterLink>()
        // seenChapterKeys only measures progress for the stale-page stop; allChapters keeps every
        // chapter, repeats included.
        val seenChapterKeys = LinkedHashSet<String>()
        var pageIndex = 0
        var stalePageRun = 0
        // Cancellation is checked before each page and again before each next-link fetch.
        while (pendingPages.isNotEmpty()) {
            if (parseChapterListCancelled(cancelChecker)) {
                LegadoRuntimeLog.i("章节列表 │ 分页中止：cancelChecker")
                break
            }
            // pageIndex counts parsed pages only, so the cap is ten parsed pages; queue entries
            // skipped as already visited do not count.
            if (pageIndex >= MAX_TOC_PAGINATION_PAGES) {
                LegadoRuntimeLog.w(
                    "章节列表 │ 分页中止：已达页数上限 $MAX_TOC_PAGINATION_PAGES（避免 nextTocUrl 死循环）",
                )
                break
            }
            val (pageUrl, pageHtml) = pendingPages.removeFirst()
            // A queued page whose URL was already parsed is dropped without counting toward the
            // page limit.
            if (!visitedNormalizedToc.add(legadoTrailingOptionsStrip(pageUrl))) continue
            pageIndex++
            val result = parseChapterListSinglePage(pageHtml, pageUrl, rule, rt, bookDetailUrlForVariableSeed)
            allChapters.addAll(result.chapters)
            var newOnPage = 0
            for (ch in result.chapters) {
                // A chapter with an empty key (no link and no title) never counts as new.
                val key = chapterDedupKey(ch)
                if (key.isNotEmpty() && seenChapterKeys.add(key)) {
                    newOnPage++
                }
            }
            // Example: page 1 adds chapters and pages 2 to 6 add none. The run reaches 5 on page
            // 6, and pagination stops before that page's next links are fetched.
            stalePageRun = if (newOnPage == 0) {
                stalePageRun + 1
            } else {
                0
            }
            if (pageIndex >= 2 && stalePageRun >= MAX_TOC_STALE_PAGES_NO_NEW_CHAPTER) {
                LegadoRuntimeLog.w(
                    "章节列表 │ 分页中止：连续 $MAX_TOC_STALE_PAGES_NO_NEW_CHAPTER 页无新增章节链接（可能 nextTocUrl 或列表规则异常）",
                )
                break
            }
            // Next links are fetched immediately after the page that lists them, using the shared
            // runtime. Links already parsed are not fetched again, and a null body is dropped.
            if (cfg != null) {
                for (nextUrl in result.nextUrls) {
                    if (parseChapterListCancelled(cancelChecker)) break
                    val nextKey = legadoTrailingOptionsStrip(nextUrl)
                    if (nextKey.isBlank() || visitedNormalizedToc.contains(nextKey)) continue
                    val nextResp = fetchUrlStrResponse(
                        nextUrl,
                        cfg,
                        persistenceRuntime = rt,
                    )
                    val nextBody = nextResp.body
                    if (nextBody != null) {
                        // The queue stores the response URL, which becomes that page's base URL
                        // and its visited key.
                        pendingPages.addLast(nextResp.url to nextBody)
                    }
                }
            }
        }
        // LinkedHashSet drops duplicates as judged by LegadoChapterLink equality, keeping the
        // order in which chapters were first seen.
        val deduped = LinkedHashSet(allChapters).toMutableList()
        // formatJs runs once over the merged list, so its index bindings are positions across all
        // pages. It is skipped when there is no runtime.
        if (!rule.formatJs.isNullOrBlank() && rt != null && deduped.isNotEmpty()) {
            applyTocFormatJs(deduped, rule.formatJs!!, rt)
        }
        return deduped
    }

    /**
     * The link without comma options is the key; a chapter with no link falls back to its trimmed
     * title.
     */
    private fun chapterDedupKey(ch: LegadoChapterLink): String {
        val t = legadoTrailingOptionsStrip(ch.link).trim()
        return if (t.isNotEmpty()) t else ch.title.trim()
    }

    /** 取消检查器抛异常时视为未取消 */
    private fun parseChapterListCancelled(cancelChecker: CrawlEngine<Boolean>?): Boolean =
        try {
            // A null checker means not cancelled.
            cancelChecker?.invoke() == true
        } catch (e: Exception) {
            false
        }

    /**
     * Parses one table-of-contents page. It seeds book variables, finds chapter elements with the
     * rule and several fallbacks, reads each element's title and URL, and reports the nextTocUrl
     * targets for the caller to fetch.
     */
    private fun parseChapterListSinglePage(
        html: String,
        baseUrl: String,
        rule: TocRuleJson,
        rt: RuntimeBookSource?,
        bookDetailUrlForVariableSeed: String?,
    ): ChapterListPageParseResult {
        // The rule base drops the comma options, while the tocUrl book data keeps the full
        // baseUrl.
        val analyzeScopeBaseUri = legadoTrailingOptionsStrip(baseUrl)
        val lHt = html.trim()
        val jsonMode = lHt.isLegadoLikelyJsonText()
        LegadoRuntimeLog.i("章节列表 ▶ start | baseUrl=${LegadoRuntimeLog.snippet(analyzeScopeBaseUri)} html.len=${html.length} contentMode=${if (jsonMode) "json" else "html"}")
        val listRule = rule.chapterList.orEmpty()
        // The - and + prefixes are handled as in the book list: - reverses the order, then a
        // leading + is dropped.
        val reverse = listRule.startsWith("-")
        val listRule2 = if (reverse) listRule.substring(1) else listRule
        val listRule3 = if (listRule2.startsWith("+")) listRule2.substring(1) else listRule2
        if (reverse) LegadoRuntimeLog.d("章节列表 │ 列表顺序 reverse=true（原规则前缀 -）")
        val ar = pageAnalyzeRule(html, analyzeScopeBaseUri, rt).enableBookContext()
            // 供规则与 JS 读取 book.bookUrl / book.tocUrl
            .putBookData("bookUrl", bookDetailUrlForVariableSeed ?: analyzeScopeBaseUri)
            .putBookData("tocUrl", baseUrl)
        // JSON pages are probed for id-like fields first, so values in the response body take
        // priority over those sniffed from URLs next; both steps fill only blank variables.
        if (jsonMode) {
            seedTocBookIdForGet(ar)
        }
        seedTocBookVarsFromChapterListContext(ar, baseUrl, bookDetailUrlForVariableSeed)
        var chapterElements = ar.getElements(listRule3)
        // The CSS Modules relaxation is tried only for HTML pages and is adopted only when it
        // matches something.
        if (chapterElements.isEmpty() && !jsonMode && shouldAttemptTocCssModulesRelax(listRule3)) {
            val relaxed = relaxCssModulesHashedClassSelectors(listRule3)
            if (relaxed != listRule3) {
                val second = ar.getElements(relaxed)
                if (second.isNotEmpty()) {
                    LegadoRuntimeLog.i(
                        "章节列表 │ CSS Modules 哈希兼容 │ relaxed.snippet=${LegadoRuntimeLog.snippet(relaxed)} rawCount=${second.size}",
                    )
                    chapterElements = second
                }
            }
        }
        // 规则为 `//li[span]/a` 且未命中时，依次尝试改版后的目录结构
        if (chapterElements.isEmpty() && listRule3.trim() == "//li[span]/a") {
            val altRules = listOf(
                "//div[contains(@class,'block') and contains(@class,'update')]//div[@class='bd']/ul/li/a",
                "//*[@id='volume-list']//ul//li/a",
                "//div[contains(@class,'chapter-list')]//div[contains(@class,'bd')]//ul//li/a",
            )
            // The first alternative that matches anything is used.
            for (altRule in altRules) {
                val altEl = ar.getElements(altRule)
                if (altEl.isNotEmpty()) {
                    LegadoRuntimeLog.i(
                        "章节列表 │ DOM 改版兼容 │ '//li[span]/a' 未命中 →.snippet=${LegadoRuntimeLog.snippet(altRule)} rawCount=${altEl.size}",
                    )
                    chapterElements = altEl
                    break
                }
            }
        }
        // 页面含 `chapter?params=` 签名章节链时，至少 3 条才采用
        if (chapterElements.isEmpty() && !jsonMode && lHt.contains("chapter?params=")) {
            val sig = ar.getElements("a[href*=\"chapter?params=\"]")
            if (sig.size >= 3) {
                LegadoRuntimeLog.i(
                    "章节列表 │ WAP/签名章节链兼容 │ a[href*=\"chapter?params=\"] rawCount=${sig.size}",
                )
                chapterElements = sig
            }
        }
        // Reversal comes after all the fallbacks, so a fallback result is reversed too when the
        // rule had a - prefix.
        if (reverse) chapterElements = chapterElements.asReversed()
        // Next URLs equal to this page (comma options ignored) are removed, along with duplicates,
        // so a page cannot queue itself.
        val nextUrls = rule.nextTocUrl?.takeIf { it.isNotBlank() }?.let { nextRule ->
            ar.getStringList(nextRule, true)
                ?.filter { it.isNotBlank() && legadoTrailingOptionsStrip(it) != analyzeScopeBaseUri }
                ?.distinct()
        }.orEmpty()
        val chapterNameRule = rule.chapterName ?: ""
        val chapterUrlRule = rule.chapterUrl ?: ""
        val out = ArrayList<LegadoChapterLink>(maxOf(0, chapterElements.size))
        var skippedBothEmpty = 0
        var skippedNoUrl = 0
        var skippedNoTitle = 0
        // ii is the position in the final element list, which may be reversed.
        for ((ii, el) in chapterElements.withIndex()) {
            // 每个节点一个 AnalyzeRuleLite，继承页面级变量
            val chAr = AnalyzeRuleLite(rt)
                .inheritRuleDataFrom(ar)
                .enableChapterContext()
                .setContent(el, analyzeScopeBaseUri)
                .putChapterData("baseUrl", analyzeScopeBaseUri)
            val name = chAr.getString(chapterNameRule).trim()
            // The title is stored as chapter data before the URL rule runs, so the URL rule can
            // read it.
            if (name.isNotEmpty()) {
                chAr.putChapterData("title", name)
            }
            var url = chAr.getString(chapterUrlRule, true).trim()
            // A title without a URL is still kept. If the isVolume rule yields something other
            // than blank, "null" or false/no/not/0 (any case), the URL becomes the title followed
            // by the index, so "Vol 1" at index 3 gives "Vol 13". Otherwise the page URL is used.
            if (url.isEmpty() && name.isNotEmpty()) {
                val vipRaw = (rule.isVolume ?: "").trim()
                val vipOn = if (vipRaw.isNotBlank()) {
                    chAr.getString(vipRaw).trim()
                } else {
                    ""
                }
                // 无链接的卷名用「标题+序号」作占位 URL，其余无链接章节使用本页 URL
                url = if (
                    vipOn.isNotBlank() &&
                    vipOn != "null" &&
                    !vipOn.matches(Regex("(?i)^(false|no|not|0)$"))
                ) {
                    "$name$ii"
                } else {
                    analyzeScopeBaseUri
                }
            }
            if (url.isNotEmpty()) {
                chAr.putChapterData("url", url)
            }
            when {
                // Only entries with both a title and a URL become chapters; the rest are counted
                // by cause for the log.
                name.isEmpty() && url.isEmpty() ->
                    skippedBothEmpty++
                name.isEmpty() -> skippedNoTitle++
                url.isEmpty() -> skippedNoUrl++
                else -> out += LegadoChapterLink(name, url)
            }
        }
        LegadoRuntimeLog.i(
            "章节列表 ◀ page done | chapters=${out.size} rawRows=${chapterElements.size} nextPages=${nextUrls.size} " +
                "skippedTotal=${skippedNoTitle + skippedNoUrl + skippedBothEmpty} (noTitle=$skippedNoTitle noUrl=$skippedNoUrl bothEmpty=$skippedBothEmpty)",
        )
        return ChapterListPageParseResult(out, nextUrls)
    }

    /**
     * Evaluates the content rule on one chapter page and collects its nextContentUrl targets; it
     * does no fetching itself.
     */
    private fun parseChapterContentSinglePage(
        html: String,
        pageBaseUrl: String,
        contentRule: ContentRuleJson,
        rt: RuntimeBookSource,
        nextChapterUrl: String?,
        shelfHintConcatDetailUrl: String?,
        shelfHintConcatTocUrl: String?,
    ): ChapterContentPageParseResult {
        val contentRuleStr = contentRule.content ?: ""
        val trimmed = html.trim()
        // The sanitised URL serves as both the Jsoup base and the rule base, so scripts that split
        // baseUrl on / do not see query text.
        val rhinoBase = sanitizeRhinoChapterScriptBaseUrl(pageBaseUrl)
        if (rhinoBase != pageBaseUrl) {
            LegadoRuntimeLog.d(
                "正文解析 │ rhinoChapterBaseUrl │ 「/chapter/?…」移除 query，供 JS split/pop 对齐 snippet=${LegadoRuntimeLog.snippet(rhinoBase.take(160))}",
            )
        }
        // JSON-looking text is analysed as the trimmed string; anything else is parsed as HTML
        // against the sanitised base.
        val root: Any = if (trimmed.isLegadoLikelyJsonText()) trimmed else Jsoup.parse(html, rhinoBase)
        if (root is Document) {
            LegadoRuntimeLog.d(
                "正文解析 │ Jsoup | title.snippet=${LegadoRuntimeLog.snippet(root.title())} #content=${root.selectFirst("#content") != null}",
            )
        } else {
            LegadoRuntimeLog.d("正文解析 │ JsonPath │ body.head=${LegadoRuntimeLog.snippet(trimmed.take(120))}")
        }
        // Without shelf hints, bookUrl falls back to the page URL and tocUrl to an empty string.
        // The chapter url data is the sanitised page URL.
        val ar = AnalyzeRuleLite(rt).setContent(root, rhinoBase)
            .enableBookContext()
            .enableChapterContext()
            .putBookData("bookUrl", shelfHintConcatDetailUrl?.trim()?.takeIf { it.isNotEmpty() } ?: rhinoBase)
            .putBookData("tocUrl", shelfHintConcatTocUrl?.trim()?.takeIf { it.isNotEmpty() } ?: "")
            .putChapterData("url", rhinoBase)
            .setNextChapterUrl(nextChapterUrl)
        // The detail hint is merged before the table-of-contents hint, and since only blank
        // variables are filled, detail values win on conflicts.
        mergeChapterShelfVarsOneHint(ar, shelfHintConcatDetailUrl)
        mergeChapterShelfVarsOneHint(ar, shelfHintConcatTocUrl)
        LegadoRuntimeLog.d(
            "正文解析 │ seedContentVars │ bid=${LegadoRuntimeLog.snippet(ar.get("bid"))} book=${LegadoRuntimeLog.snippet(ar.get("book"))} gid=${LegadoRuntimeLog.snippet(ar.get("gid"))} id=${LegadoRuntimeLog.snippet(ar.get("id"))} detail.snippet=${LegadoRuntimeLog.snippet(shelfHintConcatDetailUrl ?: "")} toc.snippet=${LegadoRuntimeLog.snippet(shelfHintConcatTocUrl ?: "")}",
        )
        // With a blank content rule, the whole page html is kept as the raw result.
        var raw = html
        if (contentRuleStr.isNotBlank()) {
            raw = ar.getString(contentRuleStr)
        }
        // 签名章节页主规则未命中时，取 CSS Modules 正文容器
        if (raw.isEmpty() && pageBaseUrl.contains("chapter?params=", ignoreCase = true) &&
            trimmed.contains("chapter_article__")
        ) {
            raw = ar.getString("@CSS:[class*=chapter_article__]@html")
            LegadoRuntimeLog.w(
                "正文解析 │ 主 rule 未命中 │ WAP/CSS Modules 兜底 snippet=${LegadoRuntimeLog.snippet("@CSS:[class*=chapter_article__]@html")} raw.len=${raw.length}",
            )
        }
        // Next-page links that point to this page or to the next chapter (comma options ignored)
        // are dropped, so pagination does not pull in the following chapter's text.
        val nextUrls = contentRule.nextContentUrl?.takeIf { it.isNotBlank() }?.let { nextRule ->
            ar.getStringList(nextRule, true)
                ?.filter {
                    it.isNotBlank() && legadoTrailingOptionsStrip(it) != legadoTrailingOptionsStrip(pageBaseUrl) &&
                        (nextChapterUrl.isNullOrBlank() ||
                            legadoTrailingOptionsStrip(it) != legadoTrailingOptionsStrip(nextChapterUrl))
                }
                ?.distinct()
        }.orEmpty()
        LegadoRuntimeLog.i(
            "正文解析 │ getString(rule) | raw.len=${raw.length} nextPages=${nextUrls.size} snippet=${LegadoRuntimeLog.snippet(raw.trimStart().take(500))}",
        )
        return ChapterContentPageParseResult(raw, nextUrls)
    }

    /**
     * Collects a chapter's text across its content pages. The first page arrives as html, and
     * later pages are fetched breadth-first from nextContentUrl links with the same runtime. The
     * raw page results are joined with newlines, run through replaceRegex and converted to plain
     * text. Any exception during parsing or fetching yields an empty string, as does a missing
     * content rule.
     */
    fun parseChapterContent(
        html: String,
        /** 本页请求 URL，用作相对链接基址 */
        pageBaseUrl: String,
        contentRule: ContentRuleJson?,
        sourceJson: String,
        nextChapterUrl: String? = null,
        shelfHintConcatDetailUrl: String? = null,
        shelfHintConcatTocUrl: String? = null,
        persistedAnalyzeTrailingHeadersCommaJsonFromShelf: String? = null,
        reuseRuntime: RuntimeBookSource? = null,
    ): String {
        // 与后续分页请求共用同一份解析结果
        val cfg = runCatching { LegadoBookSourceParser.parse(sourceJson) }.getOrNull()
        // A source JSON that fails to parse only changes the log label at this point.
        val srcLab = cfg?.bookSourceName ?: "(parseErr)"
        LegadoRuntimeLog.i("正文解析 ▶ start | source=${LegadoRuntimeLog.snippet(srcLab)} pageBaseUrl=${LegadoRuntimeLog.snippet(pageBaseUrl)} rawHtml.len=${html.length} rule.snippet=${LegadoRuntimeLog.snippet(contentRule?.content)}")
        // Only a non-blank content rule leads to parsing; otherwise the method logs and returns
        // "".
        if (contentRule != null && !contentRule.content.isNullOrBlank()) {
            val content = contentRule.content!!
            LegadoRuntimeLog.i("正文解析 │ AnalyzeRuleLite 全链路 | rule.len=${content.length} snippet=${LegadoRuntimeLog.snippet(content)} replaceRegex.snippet=${LegadoRuntimeLog.snippet(contentRule.replaceRegex)}")
            val parserJson = cfg ?: LegadoBookSourceParser.parse(sourceJson)
            // A runtime passed in by the caller is reused; otherwise a new one is built from the
            // parsed source.
            val rt = reuseRuntime ?: RuntimeBookSource(parserJson)
            // 首次请求之前写入 URL 逗号后的请求选项
            hydrateChapterContentAnalyzeTrailing(
                rt,
                shelfHintConcatTocUrl,
                persistedAnalyzeTrailingHeadersCommaJsonFromShelf,
                shelfHintConcatDetailUrl,
            )
            val result = runCatching {
                val first = parseChapterContentSinglePage(
                    html,
                    pageBaseUrl,
                    contentRule,
                    rt,
                    nextChapterUrl,
                    shelfHintConcatDetailUrl,
                    shelfHintConcatTocUrl,
                )
                val merged = ArrayList<String>()
                // Pages whose raw content is blank are left out of the join.
                if (first.rawContent.isNotBlank()) merged.add(first.rawContent)
                val queue = ArrayDeque(first.nextUrls)
                // The first page's URL is marked visited up front, so a next link pointing back to
                // it is never fetched.
                val visited = mutableSetOf(legadoTrailingOptionsStrip(pageBaseUrl))
                while (queue.isNotEmpty()) {
                    val nextUrl = queue.removeFirst()
                    val dedupKey = legadoTrailingOptionsStrip(nextUrl)
                    // Pages are fetched until the queue empties. The visited set of
                    // option-stripped URLs keeps any page from being fetched twice.
                    if (dedupKey.isBlank() || !visited.add(dedupKey)) continue
                    // Later pages are fetched with the content rule's webJs and sourceRegex as
                    // overrides; the first page's html is supplied by the caller.
                    val resp = fetchUrlStrResponse(
                        nextUrl,
                        parserJson,
                        persistenceRuntime = rt,
                        webJsOverride = contentRule.webJs,
                        sourceRegexOverride = contentRule.sourceRegex,
                    )
                    val body = resp.body
                    if (body != null) {
                        // Each later page uses its response URL as its base.
                        val next = parseChapterContentSinglePage(
                            body,
                            resp.url,
                            contentRule,
                            rt,
                            nextChapterUrl,
                            shelfHintConcatDetailUrl,
                            shelfHintConcatTocUrl,
                        )
                        if (next.rawContent.isNotBlank()) merged.add(next.rawContent)
                        for (u in next.nextUrls) queue.addLast(u)
                    }
                }
                // replaceRegex runs on the joined raw text, which may still contain markup, before
                // the conversion to readable text.
                val replaced = applyReplaceRegex(merged.joinToString("\n"), contentRule.replaceRegex)
                LegadoRuntimeLog.d("正文解析 │ replaceRegex 后 | len=${replaced.length}")
                htmlToReadableText(replaced)
            }
            val ex = result.exceptionOrNull()
            val outText = if (ex == null) {
                result.getOrThrow()
            } else {
                LegadoRuntimeLog.e("正文解析 ✖ AnalyzeRuleLite 出错 | ${ex.message}", ex)
                ""
            }
            LegadoRuntimeLog.i(
                "正文解析 ◀ done | " +
                    "plain.len=${outText.length} snippet=${LegadoRuntimeLog.snippet(outText.take(300))}",
            )
            return outText
        }
        LegadoRuntimeLog.w("正文解析 ✖ abort | ruleContent.content 为空")
        return ""
    }

    /**
     * 从章节阅读页中路径为 `/novel/{数字}` 的链接找书籍页，优先类名含 mulu 的目录链接，其次文字含「目录」的链接。
     */
    private fun novelDetailUrlFromChapterReaderPage(doc: Document): String? {
        // Only links whose absolute path is exactly /novel/ plus digits count (a trailing slash is
        // allowed), and comma options are cut off before parsing. Scores: a class containing mulu
        // is 0, link text containing 目录 is 1, anything else is 2. minByOrNull picks the first link
        // in document order among the lowest score, and no match gives null.
        val numeric = Regex("""(?i)^/novel/\d+$""")
        /** 分值越小越优先 */
        data class W(val score: Int, val url: String)
        val hits = ArrayList<W>()
        doc.select("a[href]").forEach { a ->
            val abs = runCatching { a.absUrl("href") }.getOrNull()?.trim().orEmpty()
            if (abs.isBlank()) return@forEach
            val clean = abs.substringBefore(',').takeIf { it.isNotEmpty() } ?: return@forEach
            val http = clean.toHttpUrlOrNull() ?: return@forEach
            val path = http.encodedPath.trimEnd('/')
            if (!numeric.matches(path)) return@forEach
            val cls = a.className().lowercase()
            val label = a.text().trim()
            val score = when {
                cls.contains("pmulu") || cls.contains("mulu") -> 0
                label.contains("目录") -> 1
                else -> 2
            }
            hits.add(W(score = score, url = clean))
        }
        return hits.minByOrNull { it.score }?.url
    }

    /** 从详情页 URL 的 query、页面 JSON 与 URL 路径为详情规则补齐书籍 id 变量 */
    private fun seedBookInfoVarsFromDetailContext(
        ar: AnalyzeRuleLite,
        root: Any,
        baseUrl: String,
        redirectUrl: String?,
        rt: RuntimeBookSource?,
    ) {
        // Query values come from baseUrl first and then redirectUrl, each filling only blank keys,
        // with the book parameter handled before the alias keys.
        for (bu in listOf(baseUrl, redirectUrl)) {
            val b = bu?.trim().orEmpty()
            if (b.isBlank()) continue
            sniffBookSlugQueryIntoScope(ar, b)
            BOOK_ID_ALIAS_KEYS.forEach { k ->
                if (ar.get(k).isNotBlank()) return@forEach
                sniffQueryParam(b, k)?.let { ar.put(k, it) }
            }
        }
        // Two probes are tried: the field-rule scope, which may be the init subtree, and a fresh
        // scope on the whole root. Within a probe, the first guessed path with a value seeds all
        // blank aliases and ends that probe. The second probe is skipped once id is set.
        val probes = listOf(ar, AnalyzeRuleLite(rt).setContent(root, baseUrl, redirectUrl))
        for (probe in probes) {
            for (path in BOOK_ID_JSON_GUESSES) {
                val v = probe.getString(path).trim()
                if (v.isNotEmpty()) {
                    seedBookIdAliases(ar, v)
                    break
                }
            }
            if (ar.get("id").isNotBlank()) break
        }
        // The numeric /book/ or /chapter/ path id is a last resort, used only when no alias has a
        // value at all; baseUrl is checked before redirectUrl.
        if (BOOK_ID_ALIAS_KEYS.all { ar.get(it).isBlank() }) {
            for (bu in listOf(baseUrl, redirectUrl)) {
                val b = bu?.trim()?.takeIf { it.isNotEmpty() }?.let { legadoTrailingOptionsStrip(it) }.orEmpty()
                if (b.isBlank()) continue
                val id = sniffNumericNovelIdFromBookOrChapterUrl(b)
                if (id.isNotEmpty()) {
                    seedBookIdAliases(ar, id)
                    break
                }
            }
        }
        mirrorTocBidAndId(ar)
        LegadoRuntimeLog.d(
            "书籍详情 │ seedDetailVars │ bid=${LegadoRuntimeLog.snippet(ar.get("bid"))} bookId=${LegadoRuntimeLog.snippet(ar.get("bookId"))} id=${LegadoRuntimeLog.snippet(ar.get("id"))} base.snippet=${LegadoRuntimeLog.snippet(baseUrl)}",
        )
    }

    /** 详情页 JSON 中常见的书籍 id 路径 */
    private val BOOK_ID_JSON_GUESSES = arrayOf(
        "$.id",
        "$.bid",
        "$.bookId",
        "$.book_id",
        "$.bookid",
        "$.itemId",
        "$.novelId",
        "$.novel_id",
        "$.resource_id",
        "$.data.id",
        "$.data.bid",
        "$.data.bookId",
        "$.data.book_id",
        "$.data.bookid",
        "$.data.itemId",
        "$.data.novelId",
        "$.data.novel_id",
        "$.data.resource_id",
        "$.book.id",
        "$.book.bid",
        "$.book.bookId",
        "$.book.book_id",
        "$.book.bookid",
        "$.book.itemId",
        "$.book.novelId",
        "$.book.novel_id",
        "$.bookInfo.id",
        "$.bookInfo.bookId",
        "$.bookInfo.book_id",
        "$.data.book.id",
        "$.data.book.bid",
        "$.data.book.bookId",
        "$.data.book.book_id",
        "$.data.bookInfo.id",
        "$.data.bookInfo.bookId",
        "$.result.id",
        "$.result.bookId",
        "$.result.book_id",
        "$.result.book.bookId",
    )

    /** 把同一书籍 id 写入所有仍为空的别名变量 */
    private fun seedBookIdAliases(ar: AnalyzeRuleLite, v: String) {
        // Aliases that already hold a value are left alone, so the first value written to each key
        // stays. For example, with bid=5 already set, seeding "9" fills id, bookId and the others
        // with 9 but leaves bid at 5.
        val t = v.trim()
        if (t.isEmpty()) return
        BOOK_ID_ALIAS_KEYS.forEach { k -> if (ar.get(k).isBlank()) ar.put(k, t) }
    }

    /** 取 id/bid/bookId 中首个非空值同步到其余别名 */
    private fun mirrorTocBidAndId(ar: AnalyzeRuleLite) {
        // Precedence is id, then bid, then bookId. For example, with id blank and bid "7", 7 is
        // copied into id, bookId and every other blank alias. When all three are blank, nothing
        // changes.
        val v = listOfNotNull(
            ar.get("id").trim().takeIf { it.isNotBlank() },
            ar.get("bid").trim().takeIf { it.isNotBlank() },
            ar.get("bookId").trim().takeIf { it.isNotBlank() },
        ).firstOrNull()?.trim().orEmpty()
        if (v.isBlank()) return
        seedBookIdAliases(ar, v)
    }

    /**
     * The book query value is stored under book only when book is blank, and it also seeds every
     * blank id alias. A URL without a book parameter leaves the scope unchanged.
     */
    private fun sniffBookSlugQueryIntoScope(ar: AnalyzeRuleLite, urlSansOptions: String) {
        val b = sniffQueryParam(urlSansOptions, "book") ?: return
        if (ar.get("book").isBlank()) ar.put("book", b)
        seedBookIdAliases(ar, b)
    }

    /** URL 带签名类参数时不改 query，以免签名失效 */
    private fun shouldSkipAuxBookIdQueryInjection(http: HttpUrl): Boolean {
        // Parameter names are compared case-insensitively. A signature-like parameter that is
        // present but blank does not block edits.
        val nameish =
            arrayOf("sign", "signature", "_sign", "sig", "checksum", "hash", "digest", "authorization", "access_token")
        return http.queryParameterNames.any { qk ->
            nameish.any { qk.equals(it, ignoreCase = true) } && !http.queryParameter(qk).isNullOrBlank()
        }
    }

    /**
     * 目录 URL 中为空的书籍 id 参数，用作用域里已解析的别名变量补齐；逗号后的请求选项原样保留。
     */
    private fun patchBlankBookIdParamsFromScope(rawUrl: String?, scope: AnalyzeRuleLite): String? {
        if (rawUrl == null) return null
        val trimmed = rawUrl.trim()
        if (trimmed.isEmpty()) return rawUrl
        val noOpt = trimmed.substringBefore(',').trim()
        val http = noOpt.toHttpUrlOrNull() ?: return rawUrl
        if (shouldSkipAuxBookIdQueryInjection(http)) return rawUrl
        val built = http.newBuilder()
        var dirty = false
        for (key in BOOK_ID_ALIAS_KEYS) {
            val q = http.queryParameter(key)
            if (!q.isNullOrBlank()) continue
            val sc = scope.get(key).trim()
            if (sc.isNotEmpty()) {
                built.setQueryParameter(key, sc)
                dirty = true
            }
        }
        if (!dirty) return rawUrl
        val merged = built.build().toString()
        val suffix = trimmed.substring(noOpt.length)
        val out = merged + suffix
        LegadoRuntimeLog.d(
            "书籍详情 │ patchTocUrlParams │ old=${LegadoRuntimeLog.snippet(trimmed)} new=${LegadoRuntimeLog.snippet(out)}",
        )
        return out
    }

    /**
     * Probes a JSON page for id values in four groups, each only while its target variable is
     * blank: id paths, bid paths, bookId paths, then gid paths. A value from the first three
     * groups fills every blank alias, while a gid value only sets gid. For example,
     * {"data":{"bid":"5"}} finds nothing for id, then finds 5 under $.data.bid, which fills id,
     * bid, bookId and the rest.
     */
    private fun seedTocBookIdForGet(ar: AnalyzeRuleLite) {
        val idPaths = arrayOf(
            "$.id",
            "$.bookId",
            "$.book_id",
            "$.bookid",
            "$.itemId",
            "$.novel_id",
            "$.novelId",
            "$.resource_id",
            "$.data.id",
            "$.data.bookId",
            "$.data.book_id",
            "$.data.bookid",
            "$.data.itemId",
            "$.data.novel_id",
            "$.data.novelId",
            "$.data.resource_id",
        )
        if (ar.get("id").isBlank()) {
            for (p in idPaths) {
                val v = ar.getString(p).trim()
                if (v.isNotEmpty()) {
                    seedBookIdAliases(ar, v)
                    break
                }
            }
        }
        val bidPaths = arrayOf("$.bid", "$.data.bid", "$.book.bid")
        if (ar.get("bid").isBlank()) {
            for (p in bidPaths) {
                val v = ar.getString(p).trim()
                if (v.isNotEmpty()) {
                    seedBookIdAliases(ar, v)
                    break
                }
            }
        }
        val bookIdPaths = arrayOf(
            "$.bookId",
            "$.book_id",
            "$.bookid",
            "$.itemId",
            "$.novelId",
            "$.novel_id",
            "$.resource_id",
            "$.data.bookId",
            "$.data.book_id",
            "$.data.bookid",
            "$.data.itemId",
            "$.data.novelId",
            "$.data.novel_id",
            "$.data.resource_id",
            "$.book.bookId",
            "$.book.book_id",
            "$.book.itemId",
            "$.book.novelId",
        )
        if (ar.get("bookId").isBlank()) {
            for (p in bookIdPaths) {
                val v = ar.getString(p).trim()
                if (v.isNotEmpty()) {
                    seedBookIdAliases(ar, v)
                    break
                }
            }
        }
        val gidPaths = arrayOf(
            "$.gid",
            "$.enid",
            "$.bookGid",
            "$.data.gid",
            "$.data.enid",
            "$.book.gid",
        )
        if (ar.get("gid").isBlank()) {
            for (p in gidPaths) {
                val v = ar.getString(p).trim()
                if (v.isNotEmpty()) {
                    ar.put("gid", v)
                    break
                }
            }
        }
        mirrorTocBidAndId(ar)
        // This note appears only when neither the JSON body nor any earlier seeding produced an
        // id.
        if (ar.get("id").isBlank()) {
            LegadoRuntimeLog.d(
                "章节列表 │ seedTocBookIdForGet：整页 JSON 未匹配常见 id/bid，将依赖 URL / 详情页回填",
            )
        }
    }

    /**
     * Seeds book variables for one table-of-contents page from its own URL and the detail URL
     * seed. The order is the book query, then per-key alias queries, then gid, and finally an id
     * taken from a path or the request options.
     */
    private fun seedTocBookVarsFromChapterListContext(
        ar: AnalyzeRuleLite,
        tocUrl: String,
        detailUrlVarSeed: String?,
    ) {
        val toc = legadoTrailingOptionsStrip(tocUrl)
        val detailSeed = legadoTrailingOptionsStrip(detailUrlVarSeed ?: "")
        sniffBookSlugQueryIntoScope(ar, toc)
        if (detailSeed.isNotBlank()) sniffBookSlugQueryIntoScope(ar, detailSeed)
        // For each key the toc URL is asked before the detail seed, so toc values win.
        BOOK_ID_ALIAS_KEYS.forEach { key ->
            if (ar.get(key).isBlank()) sniffQueryParam(toc, key)?.let { ar.put(key, it) }
            if (ar.get(key).isBlank() && detailSeed.isNotBlank()) {
                sniffQueryParam(detailSeed, key)?.let { ar.put(key, it) }
            }
        }
        if (ar.get("gid").isBlank()) {
            sniffQueryParam(toc, "gid")?.let { ar.put("gid", it) }
            if (ar.get("gid").isBlank() && detailSeed.isNotBlank()) {
                sniffQueryParam(detailSeed, "gid")?.let { ar.put("gid", it) }
            }
        }
        // The chain stops at the first non-empty result. It tries the toc URL's /chapter_list/
        // segment, a quoted id in the toc request options, the detail seed's /chapter_list/
        // segment, /book/ or /chapter/ digits (toc, then detail), and a bare numeric last segment
        // (toc, then detail; keeps its trailing slash). The options step reads the unstripped
        // tocUrl, since only it still has the options.
        val fromChapterPath = sniffNovelIdFromChapterListRequestUrl(toc).trim().takeIf { it.isNotEmpty() }
        val fromPostBody = fromChapterPath ?: sniffNovelIdFromLegadoPostBody(tocUrl).trim()
            .takeIf { it.isNotEmpty() }
            ?: sniffNovelIdFromChapterListRequestUrl(detailSeed).trim().takeIf { it.isNotEmpty() }
            ?: sniffNumericNovelIdFromBookOrChapterUrl(toc).takeIf { it.isNotEmpty() }
            ?: sniffNumericNovelIdFromBookOrChapterUrl(detailSeed).takeIf { it.isNotEmpty() }
            ?: sniffBareNumericFolderBookId(toc).takeIf { it.isNotEmpty() }
            ?: sniffBareNumericFolderBookId(detailSeed).takeIf { it.isNotEmpty() }
        // This value is used only while id is still blank.
        if (!fromPostBody.isNullOrBlank() && ar.get("id").isBlank()) {
            seedBookIdAliases(ar, fromPostBody)
        }
        mirrorTocBidAndId(ar)
        LegadoRuntimeLog.d(
            "章节列表 │ seedTocVars │ bid=${LegadoRuntimeLog.snippet(ar.get("bid"))} bookId=${LegadoRuntimeLog.snippet(ar.get("bookId"))} gid=${LegadoRuntimeLog.snippet(ar.get("gid"))} id=${LegadoRuntimeLog.snippet(ar.get("id"))} toc.snippet=${LegadoRuntimeLog.snippet(toc)}",
        )
    }

}
