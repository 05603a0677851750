/*
 * Loads a page in an off-screen Android WebView and returns either the rendered document's
 * outerHTML or the first loaded resource URL that matches a regex. The blocking fetch posts all
 * WebView work to the main looper and waits on a CountDownLatch; the caller thread and UI
 * callbacks share one-element arrays for the result, error and view, plus an AtomicBoolean that
 * only the first finisher may set. After the page finishes loading, the script is evaluated and
 * re-polled while the result is blank or looks like an unfilled client-side shell. Results can be
 * wrapped as a synthetic OkHttp 200 response.
 */
package com.evlelix.legado.booksource.runtime

import android.annotation.SuppressLint
import android.content.Context
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.Gson
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.jsoup.Jsoup

/**
 * 后台 [WebView] 渲染：等待页面填充后取**当前 WebView 文档** outerHTML。
 */
object LegadoBackstageWebView {

    /** JS 求值默认表达式 */
    const val JS_OUTER_HTML = "document.documentElement.outerHTML"

    /**
     * Upper bound on the caller's latch wait; the UI-side retries (30 × 1s or 25 × 1.2s after the
     * initial delay) are meant to fit inside it.
     */
    private const val TOTAL_TIMEOUT_SEC = 65L

    private val gson = Gson()

    /**
     * 将 [LegadoCookieStore] 中该 URL 的 Cookie 合并进请求头 `Cookie`，并写入 WebView 的 [CookieManager]。
     */
    private fun mergeCookieIntoWebView(url: String, headers: MutableMap<String, String>) {
        // Cookie value stored for this URL; when it is blank, both the headers and the WebView
        // cookie store stay untouched.
        val jarVal = LegadoCookieStore.getCookie(url).trim()
        if (jarVal.isEmpty()) return
        val prior = headers["Cookie"]?.trim().orEmpty()
        // Example: prior "a=1" and jar "b=2" give "a=1; b=2"; prior "a=1; b=2" already contains
        // "b=2", so it is kept unchanged and not duplicated.
        val merged = when {
            prior.isEmpty() -> jarVal
            prior.contains(jarVal) -> prior
            else -> "$prior; $jarVal"
        }
        headers["Cookie"] = merged
        runCatching {
            val mgr = CookieManager.getInstance()
            mgr.setAcceptCookie(true)
            // Each "name=value" pair is set separately because CookieManager.setCookie takes one
            // cookie per call.
            merged.split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { mgr.setCookie(url, it) }
            mgr.flush()
        }.onFailure {
            LegadoRuntimeLog.w("WV │ CookieManager 失败 ${it.message}")
        }
    }

    /**
     * html carries either the evaluated document text or, on a sourceRegex hit, the matched
     * resource URL; loadedUrl is the WebView's current URL, falling back to the requested one.
     */
    data class FetchResult(val html: String, val loadedUrl: String)

    /**
     * 阻塞等待主线程 WebView 完成后返回；**切勿在主线程调用**。
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun fetchOuterHtmlBlocking(
        appCtx: Context,
        urlStr: String,
        headersOverride: MutableMap<String, String>,
        webViewExtraDelayMs: Long,
        /** 求值的 JS 表达式，为空时取文档 outerHTML；设置 [sourceRegex] 时作为辅助 JS 执行 */
        webJsExpr: String?,
        /** 加载的资源 URL 命中该正则时，直接以该资源 URL 作结果 */
        sourceRegex: String? = null,
        /** 提供时用 [WebView.loadDataWithBaseURL] 加载 */
        preloadHtmlBody: String? = null,
    ): FetchResult {
        /**
         * The method blocks on a latch that is only released by callbacks on the main looper, so
         * waiting there would deadlock until the timeout.
         */
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalStateException("LegadoBackstageWebView 不可在主线程调用")
        }

        val latch = CountDownLatch(1)
        /**
         * One-element arrays act as mutable boxes written on the UI thread and read by the caller
         * after the latch releases.
         */
        val holder = arrayOfNulls<FetchResult>(1)
        val err = arrayOfNulls<Throwable>(1)
        val uiHandler = Handler(Looper.getMainLooper())
        /**
         * Shared with the timeout path so that a late UI callback and the caller cannot both claim
         * completion.
         */
        val finishedFlag = AtomicBoolean(false)
        val viewBox = arrayOfNulls<WebView>(1)

        uiHandler.post {
            val errorBox = err
            val outcome = holder
            runCatching {
                val script = webJsExpr?.trim().orEmpty().ifEmpty { JS_OUTER_HTML }
                // Shadows the outer result box, which is reached here as outcome; this array holds
                // the view that finish and eval steps tear down or query.
                val holder: Array<WebView?> = arrayOfNulls(1)
                lateinit var evalRunnable: Runnable
                var outerEmptyRetries = 0
                var shellHydrateRetries = 0
                val finished = finishedFlag
                // Guards against repeated onPageFinished calls (for example after redirects or
                // subframe loads) scheduling evaluation more than once.
                val navStarted = AtomicBoolean(false)

                fun finishFailure(e: Throwable) {
                    // The compareAndSet makes the first finisher win; later success, failure or
                    // timeout paths return without touching the result or latch.
                    if (!finished.compareAndSet(false, true)) return
                    runCatching {
                        holder[0]?.stopLoading()
                        holder[0]?.destroy()
                    }
                    errorBox[0] = e
                    latch.countDown()
                }

                fun finishSuccess(html: String, loadedUrl: String) {
                    if (!finished.compareAndSet(false, true)) return
                    runCatching {
                        holder[0]?.stopLoading()
                        holder[0]?.destroy()
                    }
                    outcome[0] = FetchResult(html, loadedUrl)
                    latch.countDown()
                }

                // Re-posted to itself for retries, which is why it is a lateinit Runnable rather
                // than a local lambda.
                evalRunnable = Runnable {
                    if (finished.get()) return@Runnable
                    val view = holder[0] ?: run {
                        finishFailure(IllegalStateException("WebView 未初始化"))
                        return@Runnable
                    }
                    view.evaluateJavascript(script) { raw ->
                        uiHandler.post {
                            if (finished.get()) return@post
                            // evaluateJavascript yields a JSON-encoded value, so a string result
                            // arrives quoted and escaped and Gson turns it into plain text; a
                            // literal null yields Kotlin null here.
                            val decoded =
                                runCatching { gson.fromJson(raw ?: "\"\"", String::class.java) }.getOrNull()
                            val html =
                                decoded ?: raw?.trim().orEmpty().removeSurrounding("\"").trim().let {
                                    if (it == "null") "" else it
                                }
                            if (html.isBlank()) {
                                outerEmptyRetries++
                                if (outerEmptyRetries <= 30) {
                                    LegadoRuntimeLog.d("WV │ outerHTML 仍空 ($outerEmptyRetries/30)，1s 后重采")
                                    uiHandler.postDelayed(evalRunnable, 1_000L)
                                    return@post
                                }
                                finishFailure(IllegalStateException("WebView 多次重采仍无 outerHTML"))
                                return@post
                            }
                            // Non-blank HTML may still be an unfilled shell; after 25 retries at
                            // 1.2s the HTML is accepted as it is instead of failing.
                            if (csrArticleStillEmpty(html)) {
                                shellHydrateRetries++
                                if (shellHydrateRetries <= 25) {
                                    LegadoRuntimeLog.d(
                                        "WV │ article 仍为空 CSR ($shellHydrateRetries/25)，1.2s 再采 outerHTML",
                                    )
                                    uiHandler.postDelayed(evalRunnable, 1_200L)
                                    return@post
                                }
                            }
                            val loaded = runCatching { view.url ?: urlStr }.getOrElse { urlStr }
                            finishSuccess(html, loaded)
                        }
                    }
                }

                // An empty or unparsable pattern becomes null, which disables resource matching
                // and falls back to outerHTML evaluation.
                val srcReg = sourceRegex?.trim()?.ifEmpty { null }?.let { expr ->
                    runCatching { Regex(expr) }.getOrNull()
                }

                val wv = WebView(appCtx.applicationContext)
                holder[0] = wv
                viewBox[0] = wv
                wv.settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    blockNetworkImage = true
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    val headerUa = headersOverride["User-Agent"]
                    if (!headerUa.isNullOrBlank()) {
                        userAgentString = headerUa
                    }
                }
                wv.webViewClient = object : WebViewClient() {
                    // Any loaded resource fully matching the pattern ends the fetch immediately,
                    // even before the page finishes, with the resource URL stored as html.
                    override fun onLoadResource(view: WebView, resourceUrl: String) {
                        if (srcReg == null) return
                        if (!srcReg.matches(resourceUrl)) return
                        val loaded = runCatching { view.url ?: urlStr }.getOrDefault(urlStr)
                        LegadoRuntimeLog.d("WV │ sourceRegex 命中 │ res=${LegadoRuntimeLog.snippet(resourceUrl)}")
                        finishSuccess(resourceUrl, loaded)
                    }

                    override fun onPageFinished(view: WebView, finishedUrl: String?) {
                        if (!navStarted.compareAndSet(false, true)) return
                        // Example: an extra delay of 500 gives 1500ms; a negative extra delay is
                        // clamped to 0, giving 1000ms.
                        val basePostDelay = webViewExtraDelayMs.coerceAtLeast(0L) + 1000L
                        val js = webJsExpr?.trim()?.ifEmpty { null }
                        // With both a regex and a script, the script only runs as a javascript:
                        // URL, so its return value is ignored and completion relies on
                        // onLoadResource matching.
                        if (srcReg != null && js != null) {
                            LegadoRuntimeLog.d(
                                "WV │ onPageFinished，${basePostDelay}ms 后执行 sourceRegex 辅助 JS",
                            )
                            uiHandler.postDelayed({
                                if (!finished.get()) view.loadUrl("javascript:$js")
                            }, basePostDelay)
                        } else if (srcReg == null) {
                            // 设置了 sourceRegex 时只等待资源命中，不求值 outerHTML
                            LegadoRuntimeLog.d(
                                "WV │ onPageFinished，${basePostDelay}ms 后 evaluate outerHTML",
                            )
                            uiHandler.postDelayed(evalRunnable, basePostDelay)
                        }
                    }

                    override fun onReceivedSslError(
                        view: WebView?,
                        handler: SslErrorHandler?,
                        error: SslError?,
                    ) {
                        // Cancelling rejects the certificate error, so pages with invalid
                        // certificates do not load.
                        handler?.cancel()
                    }

                    override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean =
                        super.shouldOverrideUrlLoading(v, req)
                }

                // Runs before loading so that the merged Cookie header and the WebView cookie
                // store both apply to the first request.
                mergeCookieIntoWebView(urlStr, headersOverride)

                if (preloadHtmlBody != null) {
                    LegadoRuntimeLog.d(
                        "WV │ loadDataWithBaseURL │ base.snippet=${LegadoRuntimeLog.snippet(urlStr)} embeddedHtml.len=${preloadHtmlBody.length}",
                    )
                    // urlStr serves as the base for resolving relative URLs and as the history
                    // URL, so view.url later reports it.
                    wv.loadDataWithBaseURL(urlStr, preloadHtmlBody, "text/html", "UTF-8", urlStr)
                } else if (headersOverride.isEmpty()) {
                    wv.loadUrl(urlStr)
                } else {
                    wv.loadUrl(urlStr, headersOverride)
                }
            }.onFailure { e ->
                errorBox[0] = e
                latch.countDown()
            }
        }

        /**
         * On timeout the flag is claimed so that pending UI callbacks exit, and the view is
         * destroyed on the main looper; if a finisher already claimed it, no teardown is posted
         * here.
         */
        if (!latch.await(TOTAL_TIMEOUT_SEC, TimeUnit.SECONDS)) {
            if (finishedFlag.compareAndSet(false, true)) {
                uiHandler.post {
                    runCatching {
                        viewBox[0]?.stopLoading()
                        viewBox[0]?.destroy()
                    }
                }
            }
            throw IllegalStateException("WebView 超时(${TOTAL_TIMEOUT_SEC}s) url=$urlStr")
        }
        /**
         * A recorded error takes priority over any result; a released latch with neither set
         * becomes an exception.
         */
        err[0]?.let { throw it }
        return holder[0] ?: throw IllegalStateException("WebView 未完成 url=$urlStr")
    }

    /**
     * [BackstageFetchTask] 的一次求值：在 `webViews[indexRef]` 上执行 [script]；文档仍空时 1s 后再试（至多 30 次），
     * 有结果或出错时写入 [fetchResults] / [errors] 并放开 [latch]。
     */
    @JvmStatic
    fun delegateEvaluateJs(
        finished: AtomicBoolean,
        webViews: Array<WebView?>,
        backstageWebView: LegadoBackstageWebView,
        url: String,
        errors: Array<Throwable?>,
        latch: CountDownLatch,
        handler: Handler,
        attemptsRef: Ref.IntRef,
        resultRef: Ref.ObjectRef<Any?>,
        indexRef: Ref.IntRef,
        script: String,
        fetchResults: Array<FetchResult?>,
    ) {
        // Single evaluation step that shares its state through the passed Ref and array holders,
        // so retries posted with the same holders keep one attempt counter and one finished flag.
        if (finished.get()) return
        // A missing view at indexRef fails the whole task, but only if nothing has finished it
        // yet.
        val view = webViews.getOrNull(indexRef.element) ?: run {
            if (finished.compareAndSet(false, true)) {
                errors[0] = IllegalStateException("WebView 未初始化")
                latch.countDown()
            }
            return
        }
        view.evaluateJavascript(script) { raw ->
            resultRef.element = raw
            // Unlike the blocking path, a result that is not a JSON string decodes to empty here
            // and counts as blank.
            val html = runCatching { gson.fromJson(raw ?: "\"\"", String::class.java) }.getOrNull().orEmpty()
            // The counter is pre-incremented, so blank results are retried 30 times; the 31st
            // blank result is stored as an empty FetchResult instead of an error.
            if (html.isBlank() && ++attemptsRef.element <= 30) {
                handler.postDelayed(
                    BackstageFetchTask(finished, webViews, backstageWebView, url, errors, latch, handler,
                        attemptsRef, resultRef, indexRef, script, fetchResults),
                    1_000L,
                )
                return@evaluateJavascript
            }
            if (finished.compareAndSet(false, true)) {
                // Stores the result at the view's index, while errors always go to slot 0.
                fetchResults[indexRef.element] = FetchResult(html, view.url ?: url)
                latch.countDown()
            }
        }
    }

    /** 以给定 HTML 构造一个 200 响应 */
    fun syntheticHttp200(loadedUrl: String, html: String): Response {
        // A charset is declared so that readers of the body decode the UTF-8 bytes correctly.
        val mt = "text/html; charset=utf-8".toMediaTypeOrNull()
        val bytes = html.toByteArray(Charsets.UTF_8)
        // The request URL must parse as an HTTP(S) URL, otherwise OkHttp's Request.Builder throws.
        return Response.Builder()
            .request(Request.Builder().url(loadedUrl).build())
            .protocol(Protocol.HTTP_1_1)
            .code(200)
            .message("OK")
            .body(bytes.toResponseBody(mt))
            .build()
    }
    /** 已有大量 HTML 但 article 仍空 → 大概率 CSR 未填充 */
    private fun csrArticleStillEmpty(html: String): Boolean {
        // A parse failure or a page without an article element counts as not empty, so polling
        // stops.
        val doc = runCatching { Jsoup.parse(html) }.getOrNull() ?: return false
        val art = doc.selectFirst("article") ?: return false
        // Example: an empty article inside 5000 characters of HTML returns true; the same article
        // in 2000 characters returns false, because short pages are taken as final.
        return art.text().trim().isEmpty() && html.length > 3000
    }
}
