/*
 * Runs book-source JavaScript under Rhino for one source config. Each evalJS call puts the bridge,
 * source, cookie, cache and per-call values into ScriptBindings, builds a runtime scope from them,
 * evaluates the source's jsLib into that scope, and then evaluates the snippet. jsLib text is
 * resolved from a plain script or from a JSON map of scripts and URLs, and cached in a companion
 * map shared by every instance. Per-source variables live in a concurrent map: "__all__" holds the
 * setVariable value and "headers" holds the shelf headers JSON.
 */
package com.evlelix.legado.booksource.runtime

import com.evlelix.legado.booksource.api.LegadoBookSourceJson
import com.evlelix.legado.booksource.parse.AnalyzeRuleLite
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.script.ScriptBindings
import com.script.rhino.RhinoScriptEngine
import okhttp3.Request
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * 从 [LegadoBookSourceJson] 构建的书源运行时：持有源变量，并经 [jsBridge] 以 Rhino 执行书源 JS。
 */
class RuntimeBookSource(val config: LegadoBookSourceJson) {
    /**
     * The bridge receives this instance and is exposed to scripts as `java`.
     */
    private val jsBridge = JsBridge(this)
    private val sourceVariables = ConcurrentHashMap<String, String>()

    /**
     * 嵌套 [evalJS] 的深度；仅最外层调用会清除正文覆盖。
     */
    private val evalDepth = AtomicInteger(0)

    /**
     * Blocking download on the caller's thread. It returns the body only when isSuccessful holds.
     * A non-success status, a missing body or any thrown error yields null, and errors are also
     * logged.
     */
    private fun fetchRemoteJs(url: String): String? {
        return try {
            val req = Request.Builder().url(url).get().build()
            LegadoBookSourceSdk.requireHttpClient().newCall(req).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        } catch (e: Throwable) {
            LegadoRuntimeLog.e("下载 jsLib 失败 | url=${LegadoRuntimeLog.snippet(url)}", e)
            null
        }
    }

    /**
     * 将 `jsLib` 解析为脚本全文：非 JSON 对象原样返回；JSON 对象的各值为脚本或 URL，URL 会被拉取后合并。
     */
    private fun resolveJsLibScript(raw: String): String? {
        if (raw.isBlank()) return null
        val trimmed = raw.trim()
        if (!trimmed.startsWith("{")) {
            return raw
        }
        val mapType = object : TypeToken<Map<String, String>>() {}.type
        val map: Map<String, String> = try {
            gsonLenient.fromJson<Map<String, String>>(raw, mapType)
        } catch (_: Throwable) {
            null
        } ?: emptyMap()
        // If lenient parsing fails or the map is empty, text that merely starts with "{" is
        // treated as a plain script.
        if (map.isEmpty()) return raw
        val sb = StringBuilder()
        var fetchFailed = false
        for (v in map.values) {
            val u = v.trim()
            if (u.isEmpty()) continue
            val body = when {
                u.startsWith("http://", ignoreCase = true) || u.startsWith("https://", ignoreCase = true) ->
                    fetchRemoteJs(u).also { if (it == null) fetchFailed = true }
                else -> u
            }
            if (!body.isNullOrBlank()) {
                if (sb.isNotEmpty()) sb.append('\n')
                sb.append(body)
            }
        }
        val out = sb.toString().ifBlank { null }
        // Results are cached only when no download failed, so a failed fetch is retried on a later
        // call. An all-blank result is cached as "".
        if (!fetchFailed) jsLibScriptCache[raw] = out ?: ""
        return out
    }

    private fun injectJsLib(scriptScope: Scriptable) {
        val jsLib = config.jsLib?.trim()?.takeIf { it.isNotEmpty() } ?: return
        // Looked up by the trimmed jsLib text. A cached "" is non-null, so it skips re-resolving
        // and then returns at the blank check.
        val script = jsLibScriptCache[jsLib] ?: resolveJsLibScript(jsLib) ?: ""
        if (script.isBlank()) return
        // A failing jsLib is logged and swallowed, so the main snippet still runs.
        try {
            RhinoScriptEngine.eval(script, scriptScope)
        } catch (e: Throwable) {
            LegadoRuntimeLog.e("jsLib 注入失败 | source=${LegadoRuntimeLog.snippet(config.bookSourceName)}", e)
        }
    }

    fun evalJS(jsStr: String): Any? = evalJS(jsStr, null)

    fun evalJS(jsStr: String, result: Any?): Any? = evalJS(jsStr, result, null, null, null, null)

    fun evalJS(jsStr: String, result: Any?, page: Int?, key: String?): Any? =
        evalJS(jsStr, result, page, key, null, null)

    /**
     * 执行 JS 片段，绑定：
     * - `java`：[jsBridge]
     * - `source` / `baseUrl` / `cookie` / `cache`
     * - `page` / `key` / `result`，以及 [extraBindings] 中的额外绑定
     */
    fun evalJS(
        jsStr: String,
        result: Any?,
        page: Int?,
        key: String?,
        scriptBaseUrl: String?,
        analyzeRuleLite: AnalyzeRuleLite? = null,
        extraBindings: Map<String, Any?> = emptyMap(),
    ): Any? {
        // The decrement sits in the outermost finally, so the count returns to its prior value
        // even when evaluation throws.
        val depth = evalDepth.incrementAndGet()
        try {
            if (depth == 1) {
                jsBridge.clearContentOverride()
            }
            // The push happens before evaluation and the matching pop happens in finally, so the
            // rule-context stack stays balanced on exceptions.
            analyzeRuleLite?.let { jsBridge.pushRuleContext(it) }
            try {
                // A null or blank scriptBaseUrl falls back to bookSourceUrl.
                val baseUrl = scriptBaseUrl?.trim()?.takeIf { it.isNotEmpty() } ?: getKey()
                val binds = ScriptBindings()
                // The bindings are put inside an entered Rhino Context, which is exited in finally
                // even if a put throws.
                Context.enter()
                try {
                    binds.put("java", jsBridge)
                    binds.put("source", this)
                    binds.put("baseUrl", baseUrl)
                    binds.put("cookie", LegadoCookieStore)
                    binds.put("cache", LegadoScriptCache)
                    binds.put("page", page)
                    binds.put("key", key)
                    binds.put("result", result)
                    // Extra entries are put after the defaults, including any entry with the same
                    // name.
                    extraBindings.forEach { (k, v) ->
                        binds.put(k, v)
                    }
                } finally {
                    Context.exit()
                }
                val scriptScope = RhinoScriptEngine.getRuntimeScope(binds)
                // Only the jsLib text is cached. The script itself is re-evaluated into each new
                // scope before jsStr, so its definitions are visible to the snippet.
                injectJsLib(scriptScope)
                return RhinoScriptEngine.eval(jsStr, scriptScope)
            } finally {
                analyzeRuleLite?.let { jsBridge.popRuleContext(it) }
            }
        } finally {
            evalDepth.decrementAndGet()
        }
    }

    /** 与 [evalJS] 同义。 */
    fun evalJSWithBindings(jsStr: String, result: Any?, page: Int? = null, key: String? = null, scriptBaseUrl: String? = null, analyzeRuleLite: AnalyzeRuleLite? = null, extraBindings: Map<String, Any?> = emptyMap()): Any? =
        evalJS(jsStr, result, page, key, scriptBaseUrl, analyzeRuleLite, extraBindings)

    fun getKey(): String = config.bookSourceUrl

    fun getTag(): String = config.bookSourceName

    /**
     * Returns "" when no variable has been set.
     */
    fun getVariable(): String = sourceVariables["__all__"] ?: ""

    internal fun getVariableKey(key: String): String? = sourceVariables[key]

    /**
     * Only trimmed text starting with "{" is stored under "headers". For null or any other text,
     * the previous value is kept.
     */
    fun hydrateAnalyzeTrailingOptionsFromShelf(raw: String?) {
        val t = raw?.trim() ?: return
        if (t.startsWith("{") && t.isNotEmpty()) {
            setVariableKey("headers", t)
        }
    }

    fun peekAnalyzeTrailingHeadersJson(): String? =
        sourceVariables["headers"]?.trim()?.takeIf { it.isNotEmpty() }

    fun setVariable(value: String?) {
        // ConcurrentHashMap rejects null values, so null removes the entry instead.
        if (value != null) sourceVariables["__all__"] = value
        else sourceVariables.remove("__all__")
    }

    internal fun setVariableKey(key: String, value: String) {
        sourceVariables[key] = value
    }

    fun takeJsContentOverride(): String? = jsBridge.takeContentOverride()

    companion object {
        // Lenient Gson without HTML escaping, created on first use and used only for parsing jsLib
        // maps.
        private val gsonLenient: Gson by lazy { GsonBuilder().disableHtmlEscaping().setLenient().create() }
        private val jsLibScriptCache = ConcurrentHashMap<String, String>()
    }
}
