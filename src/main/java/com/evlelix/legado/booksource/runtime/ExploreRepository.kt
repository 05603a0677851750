/*
 * Produces a book source's explore categories as ExploreKind lists, memoized under an MD5 key of
 * bookSourceUrl plus exploreUrl. exploreKinds checks kindsCache first, then locks a per-source
 * mutex. On the IO dispatcher it either runs exploreUrl as Rhino JavaScript, keeping the output in
 * exploreJsResultCache, or uses it literally, and parses the text as a JSON array or as
 * "title::url" pairs. clearExploreKindsCache drops both cache layers so the next call recomputes.
 */
package com.evlelix.legado.booksource.runtime

import com.evlelix.legado.booksource.api.ExploreKind
import com.evlelix.legado.booksource.api.LegadoBookSourceJson
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.reflect.TypeToken
import com.script.rhino.RhinoContext
import com.script.rhino.RhinoScriptEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.mozilla.javascript.Context
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.ContinuationInterceptor

object ExploreRepository {
    /**
     * Reads every String field leniently: JSON null stays null, primitives become text (the number
     * 1 becomes "1"), and objects or arrays keep their raw JSON instead of failing.
     */
    private val exploreKindsGson: Gson by lazy {
        GsonBuilder()
            .registerTypeAdapter(String::class.java, JsonDeserializer { el, _, _ ->
                when {
                    el.isJsonNull -> null
                    el.isJsonPrimitive -> el.asString
                    else -> el.toString()
                }
            })
            .create()
    }
    /** 同一书源 exploreKinds 去重。 */
    private val mutexBySource = ConcurrentHashMap<String, Mutex>()
    /**
     * Trimmed script output, stored under the same key as kindsCache; a blank entry counts as
     * absent, so the script runs again.
     */
    private val exploreJsResultCache = ConcurrentHashMap<String, String>()
    /** 缓存解析后的发现栏目列表，避免重复 JS/网络（含解析失败占位）。 */
    private val kindsCache = ConcurrentHashMap<String, List<ExploreKind>>()

    /** 缓存键：书源地址与发现地址拼接后的 MD5。 */
    private fun exploreKey(cfg: LegadoBookSourceJson): String =
        md5Hex("${cfg.bookSourceUrl}${cfg.exploreUrl ?: ""}")

    private fun md5Hex(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        val d = md.digest(s.toByteArray(Charsets.UTF_8))
        return d.joinToString("") { "%02x".format(it) }
    }

    /** 清除该书源的发现解析缓存。 */
    fun clearExploreKindsCache(cfg: LegadoBookSourceJson) {
        // The key is recomputed from the current bookSourceUrl and exploreUrl, so entries stored
        // while either field had another value are not removed.
        val key = exploreKey(cfg)
        exploreJsResultCache.remove(key)
        kindsCache.remove(key)
    }
    /**
     * A missing or blank exploreUrl returns an empty list without caching anything. Any script or
     * parse failure yields a single ERROR entry instead of an exception.
     */
    suspend fun exploreKinds(cfg: LegadoBookSourceJson): List<ExploreKind> {
        val exploreUrl = cfg.exploreUrl
        if (exploreUrl.isNullOrBlank()) return emptyList()
        val key = exploreKey(cfg)
        // Lock-free fast path. The lookup repeats inside the lock, so callers that waited on the
        // first computation reuse its result.
        kindsCache[key]?.let { return it }
        // One mutex per bookSourceUrl: calls for the same source run one at a time, while other
        // sources proceed in parallel.
        val mx = mutexBySource.getOrPut(cfg.bookSourceUrl) { Mutex() }
        return mx.withLock {
            kindsCache[key]?.let { return@withLock it }
            val out = mutableListOf<ExploreKind>()
            withContext(Dispatchers.IO) {
        try {
            var raw: String = exploreUrl
            if (raw.startsWith("<js>", true) || raw.startsWith("@js:", true)) {
                val cached = exploreJsResultCache[key]
                if (cached.isNullOrBlank()) {
                    // "@js:" drops the four-character prefix; "<js>" takes the text between the
                    // opening tag and the last "<", so "<js>return 1</js>" gives "return 1".
                    val js =
                        if (raw.startsWith("@")) raw.substring(4) else raw.substring(4, raw.lastIndexOf("<"))
                    val sourceExpl = RuntimeBookSource(cfg)
                    RhinoScriptEngine.run {
                        val context = Context.enter() as RhinoContext
                        val previousContext = context.coroutineContext
                        // 执行 JS 期间去掉调度器，只保留其余协程上下文
                        context.coroutineContext =
                            kotlin.coroutines.coroutineContext.minusKey(ContinuationInterceptor)
                        try {
                            raw = sourceExpl.evalJS(js).toString().trim()
                        } finally {
                            // Runs even when evalJS throws, restoring the previous coroutine
                            // context and exiting the Rhino context entered above.
                            context.coroutineContext = previousContext
                            Context.exit()
                        }
                    }
                    exploreJsResultCache[key] = raw
                } else {
                    raw = cached
                }
            }
            if (raw.isJsonArray()) {
                exploreKindsGson.fromJson<List<ExploreKind>>(
                    raw,
                    object : TypeToken<List<ExploreKind>>() {}.type
                )?.let { list ->
                    out += list.map { ek ->
                        ek.copy(
                            title = decodeRhinoJavaStringRepr(ek.title),
                            url = ek.url?.let { decodeRhinoJavaStringRepr(it) }
                        )
                    }
                }
            } else {
                // Splits on runs of "&&" or newlines, then splits each piece on "::". For example,
                // "A::u1&&B" yields ("A", "u1") and ("B", null).
                raw.split(Regex("(&&|\n)+")).forEach {
                    val t = it.split("::")
                    out += ExploreKind(t.first(), t.getOrNull(1), null)
                }
            }
        } catch (e: Throwable) {
            val hasJs = exploreUrl.startsWith("<js>", true) || exploreUrl.startsWith("@js:", true)
            LegadoRuntimeLog.e(
                "exploreKinds 解析失败 | source=${LegadoRuntimeLog.snippet(cfg.bookSourceName)} " +
                    "bookSourceUrl=${LegadoRuntimeLog.snippet(cfg.bookSourceUrl)} " +
                    "exploreUrl=${LegadoRuntimeLog.snippet(exploreUrl)} hasJs=$hasJs cacheKey=$key",
                e
            )
            // Drops any partially built entries, so the result holds only the error placeholder;
            // its title carries the message and its url the stack trace.
            out.clear()
            out += ExploreKind("ERROR:" + e.localizedMessage, e.stackTraceToString(), null)
        }
            }
            // Error results are cached too, so the same ERROR entry comes back until
            // clearExploreKindsCache removes it.
            kindsCache[key] = out
            out
        }
    }
}
