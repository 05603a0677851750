/*
 * Turns a book-source URL rule into an HTTP request and fetches the page as text. Construction
 * does all the parsing: it merges headers, resolves `<js>`/`@js:` blocks, `{{…}}` expressions and
 * `<a,b,c>` page lists, then splits off the trailing `,{…}` JSON options that set the method,
 * headers, body and WebView flags. The results are held in mutable fields, and `getStrResponse`
 * reads them later. That call first tries a background WebView (GET loads the URL; POST sends the
 * request with OkHttp and renders the reply), and if that cannot run or fails it falls back to a
 * plain OkHttp call. `decodeAsBookSourceText` turns each response body into a string, choosing the
 * charset from the header or by sniffing the bytes.
 */
package com.evlelix.legado.booksource.runtime

import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.evlelix.legado.booksource.analyze.RuleAnalyzer
import com.evlelix.legado.booksource.api.LegadoBookSourceJson
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * URL 规则解析：处理 `<js>` / `@js:`、`{{…}}`、后缀 `,{...}` 与宿主提供的请求头，
 * 并发起请求（返回 [StrResponse]）。
 */
class AnalyzeUrlLite(
    private val mUrl: String,
    private val key: String? = null,
    private val page: Int? = null,
    private var baseUrl: String = "",
    private val sourceJson: LegadoBookSourceJson,
    private val headerMapF: Map<String, String>? = null,
    private val evalJs: (String, Any?) -> Any?,
    /** 非空时内联 `<js>` / `{{js}}` 由其 evalJSWithBindings 求值 */
    private val runtimeForJs: RuntimeBookSource? = null,
    /** 内联 JS 求值时附加的 Bindings（仅 runtimeForJs 非空时使用） */
    private val evalJsExtraBindings: Map<String, Any?> = emptyMap(),
    /** 非空白时覆盖 URL 选项中的 `webJs` */
    private val overrideWebJs: String? = null,
    /** 非空白时作为后台 WebView 抓页的 `sourceRegex` */
    private val overrideSourceRegex: String? = null,
    /**
     * 非空时，把 URL 后缀 `,{ ... }` 原文写入其变量 `headers`。
     */
    private val persistTrailingOptionsRuntime: RuntimeBookSource? = null,
) {
    companion object {
        val JS_PATTERN: Pattern = Pattern.compile("<js>([\\w\\W]*?)</js>|@js:([\\w\\W]*)", Pattern.CASE_INSENSITIVE)
        /**
         * Marks where the URL ends and the options begin: a comma, optional spaces, then `{`. Only
         * the first match counts.
         */
        private val paramPattern: Pattern = Pattern.compile("\\s*,\\s*\\{")
        /**
         * Matches a page list such as `<1,2,3>`. Any `<js>` tags are consumed before this pattern
         * is applied.
         */
        private val pagePattern: Pattern = Pattern.compile("<(.*?)>")

        /** 单段日志上限，避免超长 URL/请求头刷屏 */
        private const val HEADER_LOG_VALUE_MAX = 800

        /** VERBOSE 日志时打印的正文预览上限 */
        private const val BODY_PREVIEW_LIMIT = 4000

        /** 失败路径打印的正文上限 */
        private const val ERROR_BODY_PREVIEW_LIMIT = 3000
    }

    /**
     * Working copy of the rule, rewritten in turn by analyzeJs, then replaceKeyPageJs, then
     * analyzeUrl.
     */
    private var ruleUrl: String = ""
    /**
     * The absolute URL without its query for GET. For POST it is the full URL, query included.
     */
    private var urlNoQuery: String = ""
    /**
     * Raw query text after `?` for GET, with no trailing `&`. It is null when the URL has no query
     * or the method is POST.
     */
    private var encodedQuery: String? = null
    /**
     * The absolute URL after rule processing. It is also the key used to look up cookies.
     */
    var url: String = ""
        private set
    /**
     * Raw `body` option, kept even for GET, where it is not sent.
     */
    private var postBody: String? = null
    private var method: RequestMethod = RequestMethod.GET
    /**
     * Insertion order is kept, so requests and logs list host or source headers first, then the
     * ones from the options. Keys are case-sensitive.
     */
    private val headerMap = LinkedHashMap<String, String>()

    /** URL 选项 `webView` 为真时经后台 WebView 取页 */
    private var useWebView = false

    /** URL 选项 `webViewDelayTime`（毫秒，不小于 0） */
    private var webViewExtraDelayMs = 0L

    /** URL 选项 `webJs`（去空白后为空则为 null） */
    private var webViewJsExpr: String? = null

    /**
     * Any exception is logged with the rule and source name, then rethrown, so a half-built
     * instance is never returned.
     */
    init {
        try {
            val matcher = paramPattern.matcher(baseUrl)
            if (matcher.find()) baseUrl = baseUrl.substring(0, matcher.start())
            // Headers given by the caller replace the source's `header` field entirely; the two
            // sets are never merged.
            headerMap.putAll(headerMapF ?: HeaderParser.parseHeader(sourceJson.header, evalJs))
            // Only the two exact spellings are checked, because the map is case-sensitive.
            if (!headerMap.containsKey("User-Agent") && !headerMap.containsKey("user-agent")) {
                headerMap["User-Agent"] =
                    "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
            }
            // Must run after the headers are filled, because the trailing options merge into
            // headerMap and can overwrite these entries.
            initUrl()
            // Resets baseUrl to the base of the final URL, which has already been resolved against
            // the stripped base.
            NetworkUtilsLite.getBaseUrl(url)?.let { this.baseUrl = it }
        } catch (e: Exception) {
            LegadoRuntimeLog.e(
                "AnalyzeUrlLite 初始化失败 | mUrl=${LegadoRuntimeLog.snippet(mUrl)} baseUrlBefore=${LegadoRuntimeLog.snippet(this.baseUrl)} " +
                    "source=${LegadoRuntimeLog.snippet(sourceJson.bookSourceName)}",
                e,
            )
            throw e
        }
    }

    private fun analyzeJs() {
        val matcher: Matcher = JS_PATTERN.matcher(ruleUrl)
        var start = 0
        var result = ruleUrl
        while (matcher.find()) {
            // Text before the first block sees `@result` as the whole raw rule, because result
            // starts as ruleUrl.
            if (matcher.start() > start) {
                val js = ruleUrl.substring(start, matcher.start()).trim()
                if (js.isNotEmpty()) result = js.replace("@result", result)
            }
            // Picks the `@js:` body when present, otherwise the `<js>` body.
            val jsCode = matcher.group(2) ?: matcher.group(1)
            // A null JS result becomes the text `null`.
            result = evalJsValue(jsCode, result).toString()
            start = matcher.end()
        }
        // Trailing text after the last block is handled like the gaps between blocks.
        if (ruleUrl.length > start) {
            val join = ruleUrl.substring(start).trim()
            if (join.isNotEmpty()) result = join.replace("@result", result)
        }
        // With no JS blocks the loop never runs, start stays 0, and the whole trimmed rule
        // replaces `@result` in itself. A rule without `@result` is only trimmed.
        ruleUrl = result
    }

    /**
     * Resolves the absolute URL, applies the options suffix, then splits off the query. The split
     * depends on the method, so the options must be applied before it.
     */
    private fun analyzeUrl() {
        val matcher = paramPattern.matcher(ruleUrl)
        val urlMatcher = matcher.find()
        val rawUrlBeforeOption: String
        if (urlMatcher) {
            // The text before `,{` is used untrimmed; any spaces before the comma are already part
            // of the pattern match.
            rawUrlBeforeOption = ruleUrl.substring(0, matcher.start())
        } else {
            rawUrlBeforeOption = ruleUrl.trimEnd().trimEnd(',').trimEnd()
        }
        url = NetworkUtilsLite.getAbsoluteURL(baseUrl, rawUrlBeforeOption)
        NetworkUtilsLite.getBaseUrl(url)?.let { baseUrl = it }
        // 逗号后整段为 JSON 选项
        if (urlMatcher) {
            // The match ends just after `{`, so stepping back one keeps the opening brace in the
            // JSON text.
            val optionStartOffset = matcher.end() - 1
            val candidateOpts = ruleUrl.substring(optionStartOffset).trim()
            if (candidateOpts.isNotBlank()) {
                applyTrailingUrlOptions(candidateOpts)
                // The raw option text is stored even when it fails to parse, because this runs
                // whatever applyTrailingUrlOptions did.
                persistTrailingOptionsRuntime?.setVariableKey("headers", candidateOpts)
            }
        }
        urlNoQuery = url
        // The method here is the one the options just set. A POST keeps its query in urlNoQuery,
        // and OkHttp parses it as part of the URL.
        when (method) {
            RequestMethod.GET -> {
                val indexQuery = url.indexOf('?')
                if (indexQuery != -1) {
                    urlNoQuery = url.substring(0, indexQuery)
                    encodedQuery = url.substring(indexQuery + 1)
                    // Only one trailing `&` is removed.
                    if (encodedQuery!!.endsWith('&')) {
                        encodedQuery = encodedQuery!!.removeSuffix("&")
                    }
                } else {
                    encodedQuery = null
                }
            }
            RequestMethod.POST -> {
                encodedQuery = null
            }
        }
    }

    /** 解析紧跟在 URL 后的 `,{...}`；成功则填充 method/headers/body/webView */
    private fun applyTrailingUrlOptions(jsonish: String) {
        // Lenient Gson also accepts unquoted keys and single quotes, as in
        // `{method:'POST',body:'a=1'}`.
        val root = runCatching {
            analyzeUrlTrailingOptionGson.fromJson<Map<String, Any?>>(
                jsonish,
                object : TypeToken<Map<String, Any?>>() {}.type,
            )
        }.getOrNull()?.takeIf { it.isNotEmpty() } ?: run {
            LegadoRuntimeLog.w(
                "AnalyzeUrlLite 后缀 JSON 解析失败，将按 plain GET（无正文）发起 | snippet=${LegadoRuntimeLog.snippet(jsonish)}",
            )
            // If parsing fails or the object is empty, method, body, option headers and WebView
            // flags all keep their defaults: GET, no body, no WebView.
            return
        }

        (root["method"])?.toString()?.trim()?.let { m ->
            if (m.equals("POST", true)) method = RequestMethod.POST
        }
        // When both keys exist, `headers` wins and `header` is ignored.
        mergeOptionHeaders(root["headers"] ?: root["header"])
        // Overwritten on every successful parse, so a missing `body` resets it to null.
        postBody = coerceOptionBody(root["body"])
        parseWebViewOption(root)
    }

    /**
     * Needs a non-blank body. Otherwise it throws, both on the plain POST path and inside the
     * POST+WebView attempt.
     */
    private fun buildPostRequestBody(): RequestBody {
        val body = postBody.orEmpty()
        if (body.isBlank()) {
            throw IllegalStateException("POST URL 后缀未提供可读 body（书源常为 ,{method:'POST',body:'...'}）。")
        }
        // An explicit Content-Type header is used if set. A malformed value makes toMediaType
        // throw.
        val rawCt = headerMap["Content-Type"] ?: headerMap["content-type"]
        // Without an explicit header, the type is guessed from how the body starts.
        val parsed = rawCt?.takeIf { it.isNotBlank() }?.trim()?.toMediaType()
            ?: guessMediaTypeForPost(body)
        return body.toRequestBody(parsed)
    }

    /**
     * Maps and lists are turned back into JSON, with HTML escaping off, so `<` and `=` stay
     * literal. Other non-string values use toString().
     */
    private fun coerceOptionBody(raw: Any?): String? {
        return when (raw) {
            null -> null
            is String -> raw
            is Map<*, *>, is List<*> ->
                analyzeUrlTrailingOptionGson.toJson(raw)
            else -> raw.toString()
        }
    }

    /** 合并 `headers` / `header` 字段。 */
    private fun mergeOptionHeaders(o: Any?) {
        // Types other than a map or a string are ignored without an error.
        if (o == null) return
        when (o) {
            is Map<*, *> -> {
                // Blank keys are skipped. Later keys overwrite earlier ones with the exact same
                // spelling, including the default User-Agent.
                for ((k, v) in o.entries) {
                    val key = k?.toString()?.trim()
                    if (!key.isNullOrEmpty()) {
                        // A null value becomes an empty header value, not a removal.
                        headerMap[key] = v?.toString() ?: ""
                    }
                }
            }
            is String -> {
                // A header value given as a JSON string is parsed and merged through the map
                // branch. If parsing fails it is silently dropped.
                runCatching {
                    analyzeUrlTrailingOptionGson.fromJson<Map<String, Any?>>(
                        o,
                        object : TypeToken<Map<String, Any?>>() {}.type,
                    )
                }.getOrNull()?.let { mergeOptionHeaders(it) }
            }
        }
    }

    /**
     * Examples: `{"a":1}` gives application/json, `<x/>` gives application/xml, and `a=1&b=2`
     * falls through to form encoding. Leading whitespace is ignored.
     */
    private fun guessMediaTypeForPost(body: String): MediaType {
        val b = body.trimStart()
        return when {
            b.startsWith("{") || b.startsWith("[") ->
                "application/json; charset=UTF-8".toMediaType()
            b.startsWith("<") ->
                "application/xml; charset=UTF-8".toMediaType()
            else ->
                "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()
        }
    }

    /** 解析 `webView` / `webJs` / `webViewDelayTime`。 */
    private fun parseWebViewOption(root: Map<String, Any?>) {
        // All three WebView fields are reassigned together, so absent keys reset them to off, null
        // and 0.
        useWebView = coerceUseWebViewFlag(root["webView"])
        webViewJsExpr = root["webJs"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        // The delay is clamped to at least 0. Gson number values are truncated by toLong, so
        // `1500.9` becomes 1500. A non-numeric string gives 0.
        webViewExtraDelayMs = when (val v = root["webViewDelayTime"]) {
            null -> 0L
            is Number -> maxOf(0L, v.toLong())
            else -> v.toString().trim().toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        }
        if (useWebView) {
            LegadoRuntimeLog.d(
                "AnalyzeUrlLite │ WebView 选项 │ delayExtraMs=$webViewExtraDelayMs webJs.snippet=${LegadoRuntimeLog.snippet(webViewJsExpr)}",
            )
        }
    }

    /** webView 开关为 true，或 1 等 */
    private fun coerceUseWebViewFlag(raw: Any?): Boolean = when (raw) {
        // Truth table: null, false, a blank string, the string `false` (any case) and numeric zero
        // are off. Every other value is on, including the string `0`.
        null, false -> false
        true -> true
        is String -> when {
            raw.equals("false", true) -> false
            // Reached only for strings other than `false`, so a blank string is off.
            raw.isBlank() -> false
            else -> true
        }
        is Number -> raw.toDouble() != 0.0
        else -> true
    }

    /**
     * The runtime path also passes page, key and the current baseUrl. During analyzeJs that
     * baseUrl is still the stripped constructor value, not yet the resolved one.
     */
    private fun evalJsValue(js: String, result: Any?): Any? =
        if (runtimeForJs != null) {
            runtimeForJs.evalJSWithBindings(js, result, page, key, baseUrl, extraBindings = evalJsExtraBindings)
        } else {
            evalJs(js, result)
        }

    /**
     * The order matters: JS blocks first, then `{{…}}` and page lists on their output, then URL
     * and options splitting.
     */
    private fun initUrl() {
        ruleUrl = mUrl
        analyzeJs()
        replaceKeyPageJs()
        analyzeUrl()
    }

    /**
     * Replaces each `{{js}}` with its evaluated text, then resolves `<…>` page lists against page.
     */
    private fun replaceKeyPageJs() {
        if (ruleUrl.contains("{{") && ruleUrl.contains("}}")) {
            val ruleAnalyzes = RuleAnalyzer(ruleUrl)
            // A null JS result becomes an empty string.
            val url = ruleAnalyzes.innerRule("{{", "}}") { jsStr ->
                when (val jsResult = evalJsValue(jsStr, null) ?: "") {
                    is String -> jsResult
                    is Double -> if (jsResult % 1.0 == 0.0) {
                        // Whole doubles print without a fraction: 2.0 gives `2`, while 2.5 stays
                        // `2.5`.
                        String.format("%.0f", jsResult)
                    } else jsResult.toString()
                    else -> jsResult.toString()
                }
            }
            // An empty substitution result keeps the previous rule unchanged.
            if (url.isNotEmpty()) ruleUrl = url
        }
        // Page lists stay untouched when no page is given.
        page?.let {
            var matcher = pagePattern.matcher(ruleUrl)
            while (matcher.find()) {
                // Page is 1-based. For `<1,2,3>`, page 2 gives `2` and page 5 gives the last item
                // `3`.
                val pageStrings = matcher.group(1)!!.split(",")
                // Every identical occurrence is replaced at once, and the entry is trimmed of
                // spaces and control characters.
                ruleUrl = ruleUrl.replace(
                    matcher.group(),
                    (if (page <= pageStrings.size) pageStrings[page - 1] else pageStrings.last()).trim { it <= ' ' }
                )
                // A new matcher is needed because ruleUrl changed; the loop ends when no `<…>`
                // remains.
                matcher = pagePattern.matcher(ruleUrl)
            }
        }
    }

    /**
     * Logs a plain header map before a WebView load. Values over HEADER_LOG_VALUE_MAX are cut: a
     * 1000-character value shows its first 800 characters plus a note giving the total length.
     */
    private fun logOutgoingFlatHeaders(map: Map<String, String>) {
        if (map.isEmpty()) {
            LegadoRuntimeLog.d("HTTP │ 请求头: (empty)")
            return
        }
        val text = buildString {
            append("HTTP │ 请求头 (")
            append(map.size)
            append(" 项):\n")
            for ((name, value) in map) {
                val line = if (value.length > HEADER_LOG_VALUE_MAX) {
                    value.take(HEADER_LOG_VALUE_MAX) + "…(共 ${value.length} 字符)"
                } else {
                    value
                }
                append("HTTP │   ")
                append(name)
                append(": ")
                append(line)
                append('\n')
            }
        }.trimEnd()
        LegadoRuntimeLog.d(text)
    }

    /** 打印已构建请求的请求头（含 Cookie）。 */
    private fun logOutgoingRequestHeaders(request: Request) {
        // Reads the headers from the built request, so it shows the final Cookie header and any
        // duplicate names one per line.
        val h = request.headers
        if (h.size == 0) {
            LegadoRuntimeLog.d("HTTP │ 请求头: (empty)")
            return
        }
        val text = buildString {
            append("HTTP │ 请求头 (")
            append(h.size)
            append(" 项):\n")
            for (i in 0 until h.size) {
                var value = h.value(i)
                if (value.length > HEADER_LOG_VALUE_MAX) {
                    value = value.take(HEADER_LOG_VALUE_MAX) + "…(共 ${value.length} 字符)"
                }
                append("HTTP │   ")
                append(h.name(i))
                append(": ")
                append(value)
                append('\n')
            }
        }.trimEnd()
        LegadoRuntimeLog.d(text)
    }

    /**
     * 发起请求；带 webView 选项时优先经后台 WebView 取页，失败回退 OkHttp。
     */
    fun getStrResponse(client: OkHttpClient = LegadoBookSourceSdk.requireHttpClient()): StrResponse {
        // Non-blank overrides from the caller take priority over the `webJs` option.
        val effectiveWebJs = overrideWebJs?.trim()?.takeIf { it.isNotEmpty() } ?: webViewJsExpr
        val useSourceRegex = overrideSourceRegex?.trim()?.takeIf { it.isNotEmpty() }

        // Only the query-less part is parsed here, so the raw GET query can be attached later
        // without being re-encoded.
        var httpUrl = urlNoQuery.toHttpUrlOrNull()
            ?: run {
                val msg = "非法 URL，无法发起请求 | raw=${urlNoQuery}"
                Log.e("LegadoBookSourceLog", msg)
                throw IllegalArgumentException("非法 URL: $urlNoQuery")
            }

        // Set with encodedQuery, so existing percent escapes are kept as they are.
        val encodedToApply = encodedQuery
        if (encodedToApply != null && method == RequestMethod.GET) {
            httpUrl = httpUrl.newBuilder().encodedQuery(encodedToApply).build()
        }
        val logUrl = httpUrl.toString()

        // GET+webView：需已安装 Context 且不在主线程，经后台 WebView 取整页 DOM；失败回退 OkHttp
        if (method == RequestMethod.GET && useWebView) {
            val context = LegadoBookSourceSdk.tryApplicationContext()
            // The blocking fetch cannot run on the main looper, and it needs an installed
            // application context.
            val canUseWebView = context != null && Looper.myLooper() != Looper.getMainLooper()
            if (canUseWebView) {
                val ctx = checkNotNull(context) { "WebView(GET) Context 不可用（AnalyzeUrlLite 前置条件有误）" }
                // A copy, so the WebView cookie does not leak into headerMap, which the fallback
                // path reuses.
                val webHeaders = LinkedHashMap(headerMap)
                // A stored cookie is added only when the source headers have no `Cookie` entry.
                // The OkHttp paths below replace it instead.
                val cookie = LegadoCookieStore.getCookie(url).takeUnless { it.isBlank() } ?: ""
                if (cookie.isNotEmpty()) {
                    webHeaders.putIfAbsent("Cookie", cookie)
                }
                try {
                    LegadoRuntimeLog.i("HTTP │ --> WebView(GET) → ${LegadoRuntimeLog.snippet(logUrl)}")
                    logOutgoingFlatHeaders(webHeaders)
                    val t0 = SystemClock.elapsedRealtime()
                    // Blocks the calling thread until the page is loaded, any JS has run and the
                    // extra delay has passed.
                    val r = LegadoBackstageWebView.fetchOuterHtmlBlocking(
                        ctx,
                        logUrl,
                        webHeaders,
                        webViewExtraDelayMs,
                        effectiveWebJs,
                        useSourceRegex,
                    )
                    val elapsed = SystemClock.elapsedRealtime() - t0
                    Log.d(
                        "LegadoBookSourceLog",
                        "<-- WebView 200 in ${elapsed}ms, html=${r.html.length} chars | ${r.loadedUrl}",
                    )
                    // Wraps the WebView HTML in a synthetic 200 response, so callers see the same
                    // shape as an OkHttp result.
                    return StrResponse(LegadoBackstageWebView.syntheticHttp200(r.loadedUrl, r.html), r.html)
                } catch (e: Throwable) {
                    // Catching Throwable means any failure, errors included, moves on to the plain
                    // OkHttp request.
                    LegadoRuntimeLog.e(
                        "AnalyzeUrlLite │ WebView(GET) 失败，回退 OkHttp | ${e.message}",
                        e,
                    )
                }
            } else if (context == null) {
                LegadoRuntimeLog.w("AnalyzeUrlLite │ webView:true 但未 LegadoBookSourceSdk.installAppContext，回退 OkHttp")
            } else if (Looper.myLooper() == Looper.getMainLooper()) {
                LegadoRuntimeLog.w("AnalyzeUrlLite │ 主线程无法阻塞 WebView 抓页，回退 OkHttp")
            }
        }

        // POST+webView：先用 OkHttp 发 POST，再把响应正文交给后台 WebView（loadDataWithBaseURL）渲染；失败回退普通 OkHttp
        if (method == RequestMethod.POST && useWebView) {
            // This runs only when the method is POST, so at most one of the two WebView branches
            // runs per call.
            val context = LegadoBookSourceSdk.tryApplicationContext()
            val canUseWebView = context != null && Looper.myLooper() != Looper.getMainLooper()
            if (canUseWebView) {
                val ctx = checkNotNull(context) { "POST+WebView Context 不可用（AnalyzeUrlLite 前置条件有误）" }
                try {
                    val postBuilder = Request.Builder().url(httpUrl)
                    for (p in headerMap) postBuilder.addHeader(p.key, p.value)
                    val c = LegadoCookieStore.getCookie(url)
                    // header() replaces any Cookie from headerMap with the stored one.
                    if (c.isNotEmpty()) postBuilder.header("Cookie", c)
                    // A blank body throws here and is caught below. The plain path then tries
                    // again and throws the same error to the caller.
                    val reqPost = postBuilder.post(buildPostRequestBody()).build()
                    val pc = postBody?.let { " bodyChars=${it.length}" }.orEmpty()
                    Log.d(
                        "LegadoBookSourceLog",
                        "--> POST ${reqPost.url}$pc${if (c.isNotEmpty()) " (Cookie: yes)" else ""}",
                    )
                    logOutgoingRequestHeaders(reqPost)
                    val t0 = SystemClock.elapsedRealtime()
                    // The WebView cannot send a POST itself, so the reply body is fetched here and
                    // handed to the WebView as inline data.
                    val respPreview = client.newCall(reqPost).execute()
                    val preMs = SystemClock.elapsedRealtime() - t0
                    // Decoding reads the whole body. A missing body gives null, which becomes an
                    // empty string for the WebView.
                    val embeddedBody = respPreview.body?.decodeAsBookSourceText()
                    // A non-2xx reply is only logged; its body is still rendered.
                    if (respPreview.isSuccessful) {
                        Log.d(
                            "LegadoBookSourceLog",
                            "<-- POST ${respPreview.code} ${respPreview.message} in ${preMs}ms body=${embeddedBody?.length ?: 0} chars | ${reqPost.url}",
                        )
                    } else {
                        val bodyLen = embeddedBody?.length ?: 0
                        val prevOk = when {
                            embeddedBody.isNullOrEmpty() -> "(empty)"
                            bodyLen <= ERROR_BODY_PREVIEW_LIMIT -> embeddedBody
                            else -> embeddedBody.take(ERROR_BODY_PREVIEW_LIMIT) +
                                "\n… (${bodyLen - ERROR_BODY_PREVIEW_LIMIT} more chars)"
                        }
                        Log.e(
                            "LegadoBookSourceLog",
                            "<-- POST 错误 ${respPreview.code} in ${preMs}ms | ${reqPost.url}\n" +
                                prevOk,
                        )
                    }
                    // Uses the URL of the request that produced the reply, so relative links
                    // resolve against the final address after redirects.
                    val pageUrl = runCatching { respPreview.request.url.toString() }.getOrDefault(logUrl)
                    val embeddedLength = embeddedBody?.length ?: 0
                    LegadoRuntimeLog.i(
                        "AnalyzeUrlLite │ POST 已完成，交由 WebView(loadDataWithBaseURL) │ base.snippet=${LegadoRuntimeLog.snippet(pageUrl)} embedded.len=$embeddedLength",
                    )
                    val hfHeaders = LinkedHashMap(headerMap)
                    if (c.isNotEmpty()) {
                        hfHeaders.putIfAbsent("Cookie", c)
                    }
                    val t1 = SystemClock.elapsedRealtime()
                    // The extra argument is the POST reply, loaded with pageUrl as its base
                    // instead of fetching the URL again.
                    val d =
                        LegadoBackstageWebView.fetchOuterHtmlBlocking(
                            ctx,
                            pageUrl,
                            hfHeaders,
                            webViewExtraDelayMs,
                            effectiveWebJs,
                            useSourceRegex,
                            embeddedBody.orEmpty(),
                        )
                    Log.d(
                        "LegadoBookSourceLog",
                        "<-- WebView(post→data) in ${SystemClock.elapsedRealtime() - t1}ms outerHtml.len=${d.html.length} | ${d.loadedUrl}",
                    )
                    return StrResponse(LegadoBackstageWebView.syntheticHttp200(d.loadedUrl, d.html), d.html)
                } catch (e: Throwable) {
                    // The plain path below sends the POST again, after logging.
                    LegadoRuntimeLog.e(
                        "AnalyzeUrlLite │ POST+WebView 失败，回退普通 OkHttp 路径 | ${e.message}",
                        e,
                    )
                }
            } else if (context == null) {
                LegadoRuntimeLog.w("AnalyzeUrlLite │ POST+webView:true 但未 LegadoBookSourceSdk.installAppContext，回退纯 OkHttp POST")
            } else if (Looper.myLooper() == Looper.getMainLooper()) {
                LegadoRuntimeLog.w("AnalyzeUrlLite │ 主线程无法阻塞 POST+WebView，回退纯 OkHttp POST")
            }
        }

        // Plain path: used when WebView is off, unavailable or failed.
        val builder = Request.Builder().url(httpUrl)
        for ((key, value) in headerMap) {
            builder.addHeader(key, value)
        }
        // A stored cookie replaces any Cookie header from the source or the options.
        val storedCookie = LegadoCookieStore.getCookie(url)
        if (storedCookie.isNotEmpty()) {
            builder.header("Cookie", storedCookie)
        }
        val methodName = method.name
        val request = when (method) {
            RequestMethod.GET -> {
                builder.get().build()
            }
            RequestMethod.POST -> {
                builder.post(buildPostRequestBody()).build()
            }
        }
        // The body length is logged only for POST; for GET any body is ignored.
        val bodyNote = when {
            method == RequestMethod.POST && postBody != null -> " bodyChars=${postBody!!.length}"
            else -> ""
        }
        val cookieTag = if (storedCookie.isNotEmpty()) " (Cookie: yes)" else ""
        Log.d("LegadoBookSourceLog", "--> $methodName ${request.url}$bodyNote$cookieTag")
        logOutgoingRequestHeaders(request)

        val t0 = SystemClock.elapsedRealtime()
        // Network errors are logged with the elapsed time and rethrown unchanged.
        val response = try {
            client.newCall(request).execute()
        } catch (e: Exception) {
            val dt = SystemClock.elapsedRealtime() - t0
            Log.e("LegadoBookSourceLog", "<-- FAIL after ${dt}ms | ${request.url}", e)
            throw e
        }
        val tookMs = SystemClock.elapsedRealtime() - t0
        // A null body gives a null text, not an empty one.
        val decodedBody = response.body?.decodeAsBookSourceText()
        // HTTP error codes do not throw. The response goes back to the caller, and the body
        // preview is logged up to ERROR_BODY_PREVIEW_LIMIT characters.
        if (response.isSuccessful) {
            Log.d(
                "LegadoBookSourceLog",
                "<-- ${response.code} ${response.message} in ${tookMs}ms, body=${decodedBody?.length ?: 0} chars | ${request.url}",
            )
        } else {
            val len = decodedBody?.length ?: 0
            val previewText = when {
                decodedBody.isNullOrEmpty() -> "(empty body)"
                len <= ERROR_BODY_PREVIEW_LIMIT -> decodedBody
                else -> decodedBody.take(ERROR_BODY_PREVIEW_LIMIT) +
                    "\n… (${len - ERROR_BODY_PREVIEW_LIMIT} more chars)"
            }
            Log.e(
                "LegadoBookSourceLog",
                "<-- HTTP 错误 ${response.code} ${response.message} in ${tookMs}ms | ${request.url}\n" +
                    "body (${len} chars):\n$previewText",
            )
        }
        // Full headers and a body preview are logged only when VERBOSE is enabled for this tag.
        if (Log.isLoggable("LegadoBookSourceLog", Log.VERBOSE)) {
            Log.v("LegadoBookSourceLog", "request headers:\n${request.headers}")
            Log.v("LegadoBookSourceLog", "response headers:\n${response.headers}")
            if (decodedBody != null) {
                val preview = decodedBody.take(BODY_PREVIEW_LIMIT)
                Log.v("LegadoBookSourceLog", "body preview (${preview.length}/${decodedBody.length}):\n$preview")
            }
        }
        return StrResponse(response, decodedBody)
    }
}

/**
 * One shared lenient Gson instance, created on first use and shared by option parsing and body
 * serialisation.
 */
internal val analyzeUrlTrailingOptionGson: Gson by lazy {
    GsonBuilder().setLenient().disableHtmlEscaping().create()
}

/**
 * Reads the whole body, strips a UTF-8 BOM, and picks a charset: an explicit non-blank encoding
 * first, then sniffing for HTML-like or untyped content, then the header charset, and sniffing
 * last.
 */
internal fun ResponseBody.decodeAsBookSourceText(explicitEncode: String? = null): String {
    val bodyBytes = Utf8BomUtils.removeUTF8BOM(bytes())
    val explicit = explicitEncode?.takeIf { !it.isBlank() }
    if (explicit != null) {
        return EncodingDetect.decodeSniffedTextBytes(bodyBytes, explicit)
    }
    val mediaType = contentType()
    // HTML-like or unknown content is sniffed from the bytes instead of trusting the header charset
    val isHtmlLike = mediaType == null ||
        mediaType.type.equals("text", ignoreCase = true) &&
        (mediaType.subtype.equals("html", ignoreCase = true) ||
            mediaType.subtype.equals("htm", ignoreCase = true) ||
            mediaType.subtype.endsWith("+xml", ignoreCase = true) &&
            mediaType.subtype.contains("html", ignoreCase = true)) ||
        mediaType.type.equals("application", ignoreCase = true) &&
            (mediaType.subtype.equals("xhtml+xml", ignoreCase = true) ||
                mediaType.subtype.contains("xhtml", ignoreCase = true))
    // Example: `text/html; charset=ISO-8859-1` is sniffed, and its header charset is ignored.
    // `application/json; charset=UTF-8` goes to the next branch.
    if (isHtmlLike) {
        val detected = EncodingDetect.getHtmlEncode(bodyBytes)
        return EncodingDetect.decodeSniffedTextBytes(bodyBytes, detected)
    }
    // Only reached for non-HTML types that declare a charset, such as `text/plain; charset=GBK`.
    val mediaTypeCharset = mediaType?.charset()
    if (mediaTypeCharset != null) {
        return EncodingDetect.decodeSniffedTextBytes(bodyBytes, mediaTypeCharset.name())
    }
    // A non-HTML type without a charset, such as plain `application/json`, is also sniffed from
    // the bytes.
    val detected = EncodingDetect.getHtmlEncode(bodyBytes)
    return EncodingDetect.decodeSniffedTextBytes(bodyBytes, detected)
}
