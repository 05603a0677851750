/*
 * Evaluates book-source rule strings against a payload (HTML text, JSON text, Jsoup nodes, maps,
 * lists or Rhino objects) and returns one element, a list of elements, a string or a list of
 * strings. A rule string is cut into SourceRule segments at JS blocks, and each segment is run in
 * order, with the output of one segment becoming the input of the next. Each segment picks its
 * mode, has its @put specs stripped, rebuilds its text from @get and {{...}} templates, extracts a
 * value and may apply a ## regex replacement. setContent must come first, because it sets the
 * payload and the JSON flag that SourceRule construction reads, and it resets the analyzer caches.
 * Values written by put are shared between the local variable map, the book or chapter context map
 * and the runtime, and get reads them back through alias groups.
 */
package com.evlelix.legado.booksource.parse

import com.evlelix.legado.booksource.analyze.isLegadoLikelyJsonText
import com.evlelix.legado.booksource.runtime.NetworkUtilsLite
import com.evlelix.legado.booksource.runtime.RuntimeBookSource
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeJavaArray
import org.mozilla.javascript.NativeJavaObject
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.Wrapper
import java.lang.reflect.Type
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * 书源规则解析：按规则从 HTML / JSON / JS 结果中取值，并维护规则变量与书籍/章节上下文。
 */
class AnalyzeRuleLite(
    private val runtime: RuntimeBookSource? = null,
) {

    /**
     * Starting value for every getX call. Assigning it directly, instead of through setContent,
     * leaves the JSON flag and the cached analyzers as they were.
     */
    var content: Any? = null
    /**
     * Only the part before the first comma is parsed for URL resolution, while evalJS receives the
     * whole trimmed string.
     */
    var baseUrl: String = ""
    /** 解析相对地址时优先使用的最终响应 URL。 */
    private var redirectUrl: URL? = null

    /** 内容是否像 JSON；为 true 时未加前缀的规则按 JsonPath 解析。 */
    private var structuredJsonPayload = false

    /**
     * Single-entry caches: each analyzer is reused only while the same holder object (identity,
     * not equality) is passed again.
     */
    private var jsoupAnalyze: AnalyzeByJSoup? = null
    private var jsoupForRef: Any? = null
    private var jsonAnalyze: AnalyzeByJSonPath? = null
    private var jsonForRef: Any? = null

    /** 规则变量；bookData / chapterData 以 `book` / `chapter` 注入 JS。 */
    private val variables = ConcurrentHashMap<String, String>()
    /**
     * Keys that belong to an alias group are stored under every alias of that group by
     * putContextValue.
     */
    private val bookData = linkedMapOf<String, Any?>()
    private val chapterData = linkedMapOf<String, Any?>()
    /**
     * These flags control whether put also writes into a context map and whether evalJS exposes
     * `book` or `chapter`. When both are set, put writes only to the chapter map.
     */
    private var bookContextEnabled = false
    private var chapterContextEnabled = false
    /**
     * Exposed to scripts as `nextChapterUrl` only when non-null.
     */
    private var nextChapterUrl: String? = null

    enum class Mode {
        Default, Js, Json, Regex
    }

    /**
     * 设置待解析内容与基准地址；[redirectUrlForResolve] 取逗号前部分作为解析相对地址的 URL。
     * 同时判断内容是否为 JSON，并清空已缓存的解析器。
     */
    fun setContent(
        content: Any?,
        baseUrl: String = this.baseUrl,
        redirectUrlForResolve: String? = null,
    ): AnalyzeRuleLite {
        this.content = content
        this.baseUrl = baseUrl
        // A malformed or blank redirect leaves redirectUrl null, so resolution falls back to
        // baseUrl.
        this.redirectUrl = redirectUrlForResolve?.trim()?.takeIf { it.isNotEmpty() }?.let { urlStr ->
            runCatching {
                val prefix = urlStr.substringBefore(',')
                java.net.URL(prefix)
            }.getOrNull()
        }
        // Computed once per setContent; SourceRules built afterwards read it to treat unprefixed
        // rules as JsonPath.
        this.structuredJsonPayload = classifyStructuredJsonPayload(content)
        // Drops the analyzers built for the previous payload so they are not kept referenced.
        jsoupAnalyze = null
        jsoupForRef = null
        jsonAnalyze = null
        jsonForRef = null
        return this
    }

    private fun classifyStructuredJsonPayload(any: Any?): Boolean {
        // Jsoup nodes are never treated as JSON, maps and lists always are, and anything else is
        // judged by its trimmed text.
        if (any == null) return false
        if (any is Elements || any is Element) return false
        return when (any) {
            is String -> any.trim().isLegadoLikelyJsonText()
            is Map<*, *> -> true
            is List<*> -> true
            else -> any.toString().trim().isLegadoLikelyJsonText()
        }
    }

    private fun baseUrlForAbsoluteResolve(): java.net.URL? {
        // The redirect URL wins. Otherwise baseUrl before the first comma is used, and a parse
        // failure yields null for getAbsoluteURL.
        redirectUrl?.let { return it }
        return baseUrl.trim()
            .substringBefore(',')
            .takeIf { it.isNotEmpty() }
            ?.let { runCatching { java.net.URL(it) }.getOrNull() }
    }

    /** 启用后 JS 中可用 `book`，[put] 同时写入书籍上下文。 */
    fun enableBookContext(): AnalyzeRuleLite {
        bookContextEnabled = true
        return this
    }

    fun enableChapterContext(): AnalyzeRuleLite {
        chapterContextEnabled = true
        return this
    }

    fun setNextChapterUrl(nextChapterUrl: String?): AnalyzeRuleLite {
        // A blank value becomes null, so scripts then see no nextChapterUrl binding.
        this.nextChapterUrl = nextChapterUrl?.trim()?.takeIf(String::isNotEmpty)
        return this
    }

    /** 复制另一实例的书籍上下文与下一章地址。 */
    fun inheritRuleDataFrom(other: AnalyzeRuleLite): AnalyzeRuleLite {
        // Replaces the book map wholesale. Chapter data and the variable map are not copied.
        bookData.clear()
        bookData.putAll(other.bookData)
        bookContextEnabled = other.bookContextEnabled
        nextChapterUrl = other.nextChapterUrl
        return this
    }

    fun putBookData(key: String, value: Any?): AnalyzeRuleLite {
        // Enables the book context as a side effect. The value keeps its type, and readers see it
        // through toString.
        bookContextEnabled = true
        putContextValue(bookData, key, value)
        return this
    }

    fun putChapterData(key: String, value: Any?): AnalyzeRuleLite {
        chapterContextEnabled = true
        putContextValue(chapterData, key, value)
        return this
    }

    /** 供 [SourceRule.makeUpRule] 求值 `{{...}}` 内的 JS。 */
    internal fun evalJSExpose(jsStr: String, result: Any?): Any? = evalJS(jsStr, result)

    operator fun get(key: String): String {
        // "bookName" checks the book keys "bookName" then "name", and "title" checks only the
        // chapter map, before each falls back to the local variables. Neither uses the runtime or
        // the JSON fallback, and both return "" when nothing is found.
        return when (key) {
            "bookName" -> readContextValue(bookData, "bookName", "name")
                ?: variables["bookName"].orEmpty()
            "title" -> readContextValue(chapterData, "title")
                ?: variables["title"].orEmpty()
            else -> lookupVariableWithAliases(key)
        }
    }

    private fun lookupVariableWithAliases(key: String): String {
        // Lookup order is chapter map, book map, local variables, runtime variables, then the JSON
        // payload, and each stage tries every alias in list order. Example: get("bid") with only
        // variables["id"] = "42" returns "42", because "id" comes first in the group. The context
        // maps are searched even when their flags are off.
        readContextValue(chapterData, *variableAliasKeys(key).toTypedArray())?.let { return it }
        readContextValue(bookData, *variableAliasKeys(key).toTypedArray())?.let { return it }
        for (alias in variableAliasKeys(key)) {
            variables[alias]?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        for (alias in variableAliasKeys(key)) {
            runtime?.getVariableKey(alias)?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return getVariableFromStructuredJson(key)
    }

    /** [get] 兜底：模板里写 `{{bid}}`、运行时变量却是 `id`（等）时从绑定响应里取。 */
    private fun getVariableFromStructuredJson(key: String): String {
        // Runs only for payloads classified as JSON. A JsonPath failure for one alias counts as ""
        // and the next alias is tried.
        if (key.isBlank() || !structuredJsonPayload) return ""
        val content = content ?: return ""
        for (alias in variableAliasKeys(key)) {
            val trimmed = runCatching {
                // An alias beginning with '$' is used as a path. Any other alias is prefixed, so
                // "bookId" becomes "$.bookId".
                val jsonPath =
                    if (alias.startsWith('$')) alias.trim()
                    else "$.$alias"
                getAnalyzeByJSonPath(content).getString(jsonPath).trim()
            }.getOrDefault("")
            if (trimmed.isNotEmpty()) return trimmed
        }
        return ""
    }

    /** Rhino 普通对象（非数组、非 Jsoup 节点）时按属性名直接取值。 */
    private fun isRhinoPropertyMapRow(obj: Any?): Boolean {
        // Any NativeJavaObject qualifies. Otherwise only the exact NativeObject class does, and
        // its subclasses do not.
        if (obj is Scriptable && obj !is NativeArray && obj !is NativeJavaArray &&
            obj !is Element && obj !is Elements && obj !is Document
        ) {
            if (obj is NativeJavaObject) return true
            return obj.javaClass == NativeObject::class.java
        }
        return false
    }

    fun put(key: String, value: String): String {
        // Writes one context map (chapter first), then the local map, then the runtime, and
        // returns the value so template callers can use it directly.
        when {
            chapterContextEnabled -> putContextValue(chapterData, key, value)
            bookContextEnabled -> putContextValue(bookData, key, value)
        }
        variables[key] = value
        runtime?.setVariableKey(key, value)
        return value
    }

    fun getElement(ruleStr: String?): Any? {
        if (ruleStr.isNullOrBlank()) return null
        // Each segment runs putRule and makeUpRule before the null check, so @put side effects
        // happen even after the chain has produced null.
        var result: Any? = content
        splitSourceRule(ruleStr, true).forEach { sourceRule ->
            putRule(sourceRule.putMap)
            sourceRule.makeUpRule(this, result)
            if (result == null) return@forEach
            val next = when (sourceRule.mode) {
                Mode.Js -> evalJsWithContentOverride(sourceRule.rule, result)
                // JsonPath failures become null instead of propagating.
                Mode.Json -> runCatching { getAnalyzeByJSonPath(result!!).getObject(sourceRule.rule) }.getOrNull()
                Mode.Regex -> if (sourceRule.rule.isBlank()) null else sourceRule.rule
                else -> getAnalyzeByJSoup(result!!).getElements(sourceRule.rule).firstOrNull()
            }
            result = normalizeRhinoResult(next)
            if (result != null && sourceRule.replaceRegex.isNotEmpty()) {
                result = replaceRegex(result.toString(), sourceRule)
            }
        }
        return result
    }

    fun getElements(ruleStr: String): List<Any> {
        // A blank rule string yields a single blank segment that is skipped, so the content itself
        // is converted and returned. For example, an Elements payload comes back as its list.
        var result: Any? = content
        splitSourceRule(ruleStr, true).forEach { sourceRule ->
            putRule(sourceRule.putMap)
            sourceRule.makeUpRule(this, result)
            if (result == null) return@forEach
            // Blank non-JS segments pass the current value through unchanged.
            if (sourceRule.rule.isBlank() && sourceRule.mode != Mode.Js) return@forEach
            val list = when (sourceRule.mode) {
                Mode.Js -> evalJsWithContentOverride(sourceRule.rule, result)
                Mode.Json -> getAnalyzeByJSonPath(result!!).getList(sourceRule.rule)
                Mode.Regex -> emptyList<Any>()
                else -> getAnalyzeByJSoup(result!!).getElements(sourceRule.rule)
            }
            result = normalizeRhinoResult(list)
        }
        // Rhino arrays are flattened without their holes, a single Element is wrapped, nulls are
        // dropped from lists, and any other type (a string or a map) gives an empty list.
        return when (val out = result) {
            is NativeArray -> flattenRhinoArray(out)
            is Elements -> out.toList()
            is Element -> listOf(out)
            is List<*> -> out.filterNotNull()
            else -> emptyList()
        }
    }

    fun getString(ruleStr: String?, isUrl: Boolean = false): String {
        // A blank rule returns "" without reading content.
        if (ruleStr.isNullOrBlank()) return ""
        return getString(splitSourceRule(ruleStr, false), isUrl)
    }

    fun getStringList(ruleStr: String?, isUrl: Boolean = false): List<String>? {
        // A blank rule returns null, as does a null content in the list overload.
        if (ruleStr.isNullOrBlank()) return null
        return getStringList(splitSourceRule(ruleStr, false), isUrl)
    }

    fun splitSourceRule(ruleStr: String, forElement: Boolean = false): List<SourceRule> {
        val ruleList = mutableListOf<SourceRule>()
        var start = 0
        var tmp: String
        // Text outside JS blocks becomes default-mode segments, and each <js>...</js> or @js: body
        // becomes a Js segment. Example: "class.t@text<js>result.trim()</js>" gives "class.t@text"
        // followed by Js "result.trim()".
        val jsMatcher = JS_PATTERN.matcher(ruleStr)
        while (jsMatcher.find()) {
            if (jsMatcher.start() > start) {
                tmp = ruleStr.substring(start, jsMatcher.start()).trim()
                if (tmp.isNotEmpty()) {
                    ruleList.add(SourceRule(tmp))
                }
            }
            // group(2) is the @js: body and group(1) the <js> body. @js: runs to the end of the
            // string, so nothing can follow it.
            tmp = jsMatcher.group(2) ?: jsMatcher.group(1) ?: ""
            ruleList.add(SourceRule(tmp, Mode.Js))
            start = jsMatcher.end()
        }
        if (ruleStr.length > start) {
            tmp = ruleStr.substring(start).trim()
            if (tmp.isNotEmpty()) {
                ruleList.add(SourceRule(tmp))
            }
        }
        // Empty or whitespace-only input yields one segment built from the untrimmed string.
        return if (ruleList.isEmpty()) {
            listOf(SourceRule(ruleStr))
        } else {
            ruleList
        }
    }

    fun getString(ruleList: List<SourceRule>, isUrl: Boolean = false): String {
        val payload = content ?: return ""
        // Fast path for Rhino plain objects: only the first segment is used. When it has a single
        // piece, the built rule is a property name, so for {name: "A"} the rule "name" gives "A".
        // With more pieces, the built text is the value itself.
        if (ruleList.isNotEmpty() && isRhinoPropertyMapRow(payload)) {
            val rule0 = ruleList.first()
            putRule(rule0.putMap)
            val mapObj = payload as Scriptable
            rule0.makeUpRule(this, mapObj)
            val picked = if (rule0.paramSize > 1) {
                rule0.rule
            } else {
                rhinoPropertyValueToPlainString(ScriptableObject.getProperty(mapObj, rule0.rule))
            }
            // A missing or undefined property, or one that prints as an internal Rhino object,
            // gives "".
            val normalisedRhino = picked?.let { replaceRegex(it, rule0) } ?: ""
            val sniped = unescapeHtml(normalisedRhino)
            return if (isUrl && sniped.isNotBlank()) {
                NetworkUtilsLite.getAbsoluteURL(baseUrlForAbsoluteResolve(), sniped)
            } else {
                sniped
            }
        }
        var result: Any? = payload
        ruleList.forEach { sourceRule ->
            putRule(sourceRule.putMap)
            sourceRule.makeUpRule(this, result)
            if (result == null) return@forEach
            // A segment with a blank rule and a replacement, such as "##\\s+", skips extraction
            // and only rewrites the current value.
            if (sourceRule.rule.isNotBlank() || sourceRule.replaceRegex.isEmpty()) {
                result = when (sourceRule.mode) {
                    Mode.Js -> evalJsWithContentOverride(sourceRule.rule, result)
                    Mode.Json -> getAnalyzeByJSonPath(result!!).getString(sourceRule.rule)
                    Mode.Regex -> sourceRule.rule
                    // isUrl selects getString0 instead of getString on the Jsoup analyzer.
                    Mode.Default -> if (isUrl) {
                        getAnalyzeByJSoup(result!!).getString0(sourceRule.rule)
                    } else {
                        getAnalyzeByJSoup(result!!).getString(sourceRule.rule)
                    }
                }
                result = normalizeRhinoResult(result)
            }
            if (result != null && sourceRule.replaceRegex.isNotEmpty()) {
                result = replaceRegex(result.toString(), sourceRule)
            }
        }
        // HTML entities are decoded after all segments, and URL resolution runs only on a
        // non-blank result.
        var out = result?.toString().orEmpty()
        out = unescapeHtml(out)
        if (isUrl && out.isNotBlank()) {
            out = NetworkUtilsLite.getAbsoluteURL(baseUrlForAbsoluteResolve(), out)
        }
        return out
    }

    fun getStringList(ruleList: List<SourceRule>, isUrl: Boolean = false): List<String>? {
        var result: Any? = content ?: return null
        ruleList.forEach { sourceRule ->
            putRule(sourceRule.putMap)
            sourceRule.makeUpRule(this, result)
            if (result == null) return@forEach
            // Segments whose rule is empty skip extraction, but their replacement still applies.
            if (sourceRule.rule.isNotEmpty()) {
                result = when (sourceRule.mode) {
                    Mode.Js -> evalJsWithContentOverride(sourceRule.rule, result)
                    Mode.Json -> getAnalyzeByJSonPath(result!!).getStringList(sourceRule.rule)
                        .let { ArrayList<Any>(it) }
                    // Regex mode splits the built text into non-empty lines. If no line is left,
                    // the text itself is kept as one item.
                    Mode.Regex -> sourceRule.rule.split("\n").filter { it.isNotEmpty() }.ifEmpty { listOf(sourceRule.rule) }
                    else -> getAnalyzeByJSoup(result!!).getStringList(sourceRule.rule)
                }
                result = normalizeRhinoResult(result)
            }
            // The replacement runs per element for lists and on the whole value otherwise.
            if (sourceRule.replaceRegex.isNotEmpty()) {
                result = if (result is List<*>) {
                    (result as List<*>).map { replaceRegex(it.toString(), sourceRule) }
                } else {
                    replaceRegex(result.toString(), sourceRule)
                }
            }
        }
        if (result == null) return null
        // A final string is split into non-empty lines and returned at once, so it is not
        // absolutized even when isUrl is set. List items that unwrap to no plain value are
        // dropped, and any other type gives null.
        val list: List<String> = when (val r = result) {
            is String -> return r.split("\n").filter { it.isNotEmpty() }
            is List<*> -> r.mapNotNull { rhinoPropertyValueToPlainString(it) }
            else -> return null
        }
        if (!isUrl) return list
        // Each URL is made absolute, empty results are dropped and duplicates removed, keeping the
        // first occurrence.
        val absList = list.mapNotNull { url ->
            NetworkUtilsLite.getAbsoluteURL(baseUrlForAbsoluteResolve(), url).takeIf { it.isNotEmpty() }
        }
        return absList.distinct()
    }

    private fun replaceRegex(result: String, rule: SourceRule): String {
        if (rule.replaceRegex.isEmpty()) return result
        // 无法编译的表达式不入缓存，回退为按字面替换
        val pattern = regexCache[rule.replaceRegex]
            ?: runCatching { rule.replaceRegex.toRegex() }.getOrNull()
                ?.let { regexCache.putIfAbsent(rule.replaceRegex, it) ?: it }
        // With the fourth ## part, only the first match is returned, rewritten by the replacement.
        // Example: "ab12cd" with regex "(\\d+)" and replacement "n$1" gives "n12". No match
        // returns "", and a failing replacement or uncompilable pattern returns the raw
        // replacement.
        return if (rule.replaceFirst) {
            if (pattern != null) {
                runCatching {
                    val match: MatchResult = pattern.find(result) ?: return ""
                    val firstReplace = match.value
                    pattern.replaceFirst(firstReplace, rule.replacement)
                }.getOrDefault(rule.replacement)
            } else {
                rule.replacement
            }
        } else if (pattern != null) {
            pattern.replace(result, rule.replacement)
        } else {
            result.replace(rule.replaceRegex, rule.replacement)
        }
    }

    /** 解包 Rhino 属性值为纯文本；整数去掉小数部分，Rhino 内部对象的 toString 视为无值。 */
    private fun rhinoPropertyValueToPlainString(prop: Any?): String? {
        var p = prop
        if (p == null) return null
        // NOT_FOUND and undefined mean no value, so the caller skips or blanks it.
        if (p == Scriptable.NOT_FOUND || Undefined.isUndefined(p)) return null
        // Unwraps at most six layers and stops once unwrap returns null or the same object.
        repeat(6) {
            val unwrapped = (p as? Wrapper)?.unwrap()
            if (unwrapped == null || unwrapped === p) return@repeat
            p = unwrapped
        }
        return when (p) {
            is CharSequence -> p.toString()
            is Number -> {
                val d = (p as Number).toDouble()
                // Whole numbers lose the decimal part, so 5.0 gives "5" and 2.5 stays "2.5".
                // Infinities and NaN fail the test and print as is.
                if (d % 1.0 == 0.0) String.format(java.util.Locale.ROOT, "%.0f", d)
                else p.toString()
            }
            is Boolean -> p.toString()
            else -> {
                val s = p.toString()
                // Text that starts with the Rhino package name is a default object print, so it is
                // treated as no value.
                if (s.startsWith("org.mozilla.javascript.")) null else s
            }
        }
    }

    private fun putRule(map: Map<String, String>) {
        if (map.isEmpty()) return
        // Each @put value is itself a rule, evaluated through getString against the whole content
        // rather than the segment's current value, and then stored through put.
        map.forEach { (key, value) ->
            put(key, getString(value))
        }
    }

    private fun evalJS(jsStr: String, result: Any?): Any? {
        // Without a runtime, scripts are skipped and the input value is returned unchanged.
        runtime ?: return result
        val base = baseUrl.trim().ifEmpty { null }
        // Scripts get shallow copies of the context maps, the chapter title when present,
        // nextChapterUrl, and `src`, which is the whole content.
        val ruleDataInterface = LinkedHashMap<String, Any?>().apply {
            if (bookContextEnabled) put("book", LinkedHashMap(bookData))
            if (chapterContextEnabled) {
                put("chapter", LinkedHashMap(chapterData))
                readContextValue(chapterData, "title")?.let { put("title", it) }
            }
            nextChapterUrl?.let { put("nextChapterUrl", it) }
            put("src", content)
        }
        return runtime.evalJS(jsStr, result, null, null, base, this, ruleDataInterface)
    }

    /** JS 执行后若运行时给出非空白的内容覆盖，则以其为结果。 */
    private fun evalJsWithContentOverride(jsStr: String, result: Any?): Any? {
        // A non-blank override string from the runtime replaces the script's return value. A null
        // or blank override keeps it.
        val out = evalJS(jsStr, result)
        val override = runtime?.takeJsContentOverride()
        if (override != null && override.isNotBlank()) return override
        return out
    }

    private fun flattenRhinoArray(ar: NativeArray): List<Any> {
        // Holes, undefined and NOT_FOUND entries are skipped, so later items shift down. The items
        // themselves are not unwrapped.
        val len = ar.length.toInt()
        val out = ArrayList<Any>(len)
        for (i in 0 until len) {
            val v = ScriptableObject.getProperty(ar, i)
            if (v == null || Undefined.isUndefined(v) || v == Scriptable.NOT_FOUND) continue
            out.add(v)
        }
        return out
    }

    private fun normalizeRhinoResult(value: Any?): Any? {
        // Undefined and NOT_FOUND become null. Wrappers are unwrapped at most eight layers, and
        // other Rhino objects such as arrays pass through as they are.
        if (value == null || Undefined.isUndefined(value) || value == Scriptable.NOT_FOUND) {
            return null
        }
        var v: Any? = value
        repeat(8) {
            val unwrapped = (v as? Wrapper)?.unwrap()
            if (unwrapped == null || unwrapped === v) return@repeat
            v = unwrapped
        }
        return v
    }

    private fun getAnalyzeByJSoup(holder: Any): AnalyzeByJSoup {
        val loaded = jsoupAnalyze
        // A different holder replaces the cached analyzer, so alternating between two holders
        // rebuilds it on every call.
        if (loaded != null && jsoupForRef === holder) return loaded
        return AnalyzeByJSoup(holder).also {
            jsoupAnalyze = it
            jsoupForRef = holder
        }
    }

    private fun getAnalyzeByJSonPath(holder: Any): AnalyzeByJSonPath {
        val loaded = jsonAnalyze
        if (loaded != null && jsonForRef === holder) return loaded
        return AnalyzeByJSonPath(holder).also {
            jsonAnalyze = it
            jsonForRef = holder
        }
    }

    /**
     * @param ruleStr 规则字符串
     */
    inner class SourceRule(ruleStr: String, mode: Mode = Mode.Default) {
        /**
         * Starts as the passed mode and may be changed during init by prefixes, by the JSON flag
         * or by templates.
         */
        var mode: Mode = mode
        var rule: String = ""
        var replaceRegex: String = ""
        var replacement: String = ""
        var replaceFirst: Boolean = false
        private val ruleParam: MutableList<String> = mutableListOf()
        private val ruleType: MutableList<Int> = mutableListOf()
        private var defaultRuleType: Int = 0
        private val getRuleType = -2
        private val jsRuleType = -1
        internal val putMap: LinkedHashMap<String, String> = linkedMapOf()

        val paramSize: Int get() = ruleParam.size

        init {
            val working = ruleStr
            if (mode != Mode.Js && !working.startsWith("@CSS:", true)) {
                if (working.startsWith("@@")) {
                    this.mode = Mode.Default
                    rule = working.substring(2)
                } else if (working.startsWith("@XPath:", true)) {
                    rule = working
                } else if (working.startsWith("@Json:", true)) {
                    this.mode = Mode.Json
                    rule = working.substring(6).trimStart()
                } else if ((structuredJsonPayload) ||
                    working.startsWith("$.") || working.startsWith("$[")
                ) {
                    this.mode = Mode.Json
                    rule = working
                } else {
                    rule = working
                }
            } else {
                rule = working
            }
            // @put specs are removed before template splitting, so their braces are never read as
            // templates.
            rule = stripTailPutSpecs(rule, putMap)
            var start = 0
            val evalMatcher = EVAL_PATTERN.matcher(rule)
            if (evalMatcher.find()) {
                val slice = rule.substring(0, evalMatcher.start())
                // A template makes any non-JS segment literal (Regex) unless a "##" comes before
                // it. So "{{x}}/list" becomes Regex, while "a@text##{{x}}" keeps its mode.
                if (this.mode != Mode.Js && this.mode != Mode.Regex &&
                    (evalMatcher.start() == 0 || !slice.contains("##"))
                ) {
                    this.mode = Mode.Regex
                }
                var end: Int
                do {
                    end = evalMatcher.start()
                    if (end > start) {
                        val tmp = rule.substring(start, end)
                        splitRegex(tmp)
                    }
                    val group = evalMatcher.group() ?: ""
                    if (group.startsWith("@get:", true)) {
                        ruleType.add(getRuleType)
                        // For "@get:{bid}", dropping the six-character head and the closing brace
                        // leaves "bid".
                        val param = group.substring(6, group.lastIndex).trim()
                        ruleParam.add(param)
                    } else if (group.startsWith("{{")) {
                        ruleType.add(jsRuleType)
                        val param = group.substring(2, group.length - 2)
                        ruleParam.add(param)
                    } else {
                        splitRegex(group)
                    }
                    start = evalMatcher.end()
                } while (evalMatcher.find())
            }
            // Keeps the literal text after the last template, or the whole rule when there is
            // none.
            if (rule.length > start) {
                val tmp = rule.substring(start)
                splitRegex(tmp)
            }
        }

        fun makeUpRule(ar: AnalyzeRuleLite, o: Any?) {
            // Every non-empty rule has at least one piece, so the text is rebuilt on each use and
            // templates are evaluated again each time. The backward walk with front inserts keeps
            // the original order. Example: "@get:{bid}/list" with get("bid") = "42" becomes
            // "42/list".
            if (ruleParam.isNotEmpty()) {
                val infoVal = StringBuilder()
                var idx = ruleParam.size
                while (idx-- > 0) {
                    val rp = ruleParam[idx]
                    val rt = ruleType.getOrNull(idx) ?: defaultRuleType
                    when (rt) {
                        jsRuleType -> {
                            // A body that looks like a rule is evaluated with getString against
                            // content. Any other body runs as JS with the current value, and null
                            // becomes "".
                            val d = if (this.isRule(rp)) {
                                ar.getString(rp)
                            } else {
                                ar.evalJSExpose(rp, o)?.toString().orEmpty()
                            }
                            infoVal.insert(0, d)
                        }
                        getRuleType -> {
                            infoVal.insert(0, ar.get(rp))
                        }
                        else -> infoVal.insert(0, rp)
                    }
                }
                rule = infoVal.toString()
            }
            applyRegexSuffixFromRule()
        }

        /** 拆出 `规则##正则##替换##` 后缀。 */
        private fun applyRegexSuffixFromRule() {
            // The limit of 4 keeps later "##" inside the last part. "a##b##c##" gives rule "a",
            // regex "b", replacement "c" and first-match mode, while "a##b" removes every match of
            // b. Only the rule part is trimmed.
            val arrayList = rule.split("##", limit = 4)
            rule = arrayList[0].trim()
            if (arrayList.size > 1) replaceRegex = arrayList[1]
            if (arrayList.size > 2) replacement = arrayList[2]
            // Only ever set to true here, so a SourceRule that has once had a fourth part keeps
            // first-match mode.
            if (arrayList.size > 3) replaceFirst = true
        }

        private fun isRule(ruleStr: String): Boolean {
            // Decides whether a {{...}} body is evaluated as a rule or as JavaScript.
            return ruleStr.startsWith('@') || ruleStr.startsWith("$.") || ruleStr.startsWith("$[") || ruleStr.startsWith("//")
        }

        private fun splitRegex(mRule: String) {
            // Empty pieces are not recorded.
            if (mRule.isEmpty()) return
            ruleType.add(defaultRuleType)
            ruleParam.add(mRule)
        }

    }

    /**
     * Members here are shared by every instance, so the regex cache is concurrent.
     */
    companion object {
        /** 同义键 → 共用变量池（按优先级从高到低，首个非空命中即停）。 */
        private val BOOK_ID_ALIASES = listOf(
            "id",
            "bid",
            "bookId",
            "book_id",
            "bookid",
            "itemId",
            "novelId",
            "novel_id",
            "resource_id",
        )

        /**
         * Every alias, lowercased, maps to the full list. Lookup lowercases the key, so "BookId"
         * finds the group, and the returned aliases keep their listed case.
         */
        private val VARIABLE_ALIAS_GROUPS: Map<String, List<String>> = buildMap {
            BOOK_ID_ALIASES.forEach { key ->
                put(key.lowercase(Locale.ROOT), BOOK_ID_ALIASES)
            }
        }

        /** 匹配规则中的 `@put:{...}`。 */
        private val PUT_PATTERN: Pattern =
            Pattern.compile("@put:(\\{[^}]+?\\})", Pattern.CASE_INSENSITIVE)

        /** 解析 `@put` JSON：先严格，失败或为空时再宽松。 */
        private val gsonPutStrict: Gson by lazy {
            // Tried first. The lenient parser runs only if this one fails or leaves no entries
            // after blank keys are dropped.
            GsonBuilder().disableHtmlEscaping().create()
        }

        /**
         * Accepts loosely formed JSON, such as unquoted keys or single quotes, that the strict
         * parser rejects.
         */
        private val gsonPutLenient: Gson by lazy {
            GsonBuilder()
                .disableHtmlEscaping()
                .setLenient()
                .create()
        }

        private val PUT_MAP_STRING_TYPE: Type =
            object : TypeToken<Map<String, String>>() {}.type

        /**
         * <js> bodies are matched non-greedily, so each block ends at the first </js>.
         */
        private val JS_PATTERN: Pattern = Pattern.compile(
            "<js>([\\w\\W]*?)</js>|@js:([\\w\\W]*)",
            Pattern.CASE_INSENSITIVE,
        )

        private val EVAL_PATTERN: Pattern = Pattern.compile(
            "@get:\\{[^}]+?\\}|\\{\\{[\\w\\W]*?\\}\\}",
            Pattern.CASE_INSENSITIVE,
        )

        // HTML 数字实体（十进制或 x 开头的十六进制）。
        private val NUMERIC_HTML_ENTITY = Regex("&#(x?[0-9A-Fa-f]+);")

        /** 按模式字符串缓存已编译的 [SourceRule.replaceRegex]。 */
        private val regexCache = ConcurrentHashMap<String, Regex>()
    }

    private fun unescapeHtml(s: String): String {
        // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" instead of "<". Other named
        // entities are left as they are.
        if ('&' !in s) return s
        return s
            .replace("&nbsp;", "\u00a0")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .let { decodeNumericHtmlEntities(it) }
            .replace("&amp;", "&")
    }

    private fun decodeNumericHtmlEntities(s: String): String =
        NUMERIC_HTML_ENTITY.replace(s) { m ->
            val raw = m.groupValues[1]
            // Numbers that overflow an int or exceed the code point range keep the entity text.
            // For example, "&#x4E2D;" gives one CJK character.
            val cp = runCatching {
                if (raw.startsWith("x", ignoreCase = true)) {
                    Integer.parseInt(raw.substring(1), 16)
                } else {
                    Integer.parseInt(raw)
                }
            }.getOrNull() ?: return@replace m.value
            // A body with hex letters but no x prefix, such as "&#1F;", fails the decimal parse
            // and stays as written; "&#65;" gives "A".
            if (Character.isValidCodePoint(cp)) {
                String(Character.toChars(cp))
            } else {
                m.value
            }
        }

    private fun stripTailPutSpecs(
        ruleDraft: String,
        sink: MutableMap<String, String>,
    ): String {
        var draft = ruleDraft
        // Each pass removes the first @put block, parsing or not, and merges its entries. Later
        // blocks overwrite earlier keys, and the loop ends when no block remains. Example:
        // "tag.a@href@put:{\"bid\":\"id\"}" leaves "tag.a@href" with bid mapped to "id".
        while (true) {
            val matcher = PUT_PATTERN.matcher(draft)
            if (!matcher.find()) break
            val jsonPutBlock = matcher.group(1).orEmpty()
            val mergedSpecs: Map<String, String>? =
                runCatching {
                    gsonPutStrict.fromJson<Map<String, String>>(
                        jsonPutBlock,
                        PUT_MAP_STRING_TYPE,
                    )
                }.getOrNull()
                    ?.let { raw -> raw.filterKeys { k -> k.isNotBlank() }.toMap() }
                    ?.takeIf { it.isNotEmpty() }
                    ?: runCatching {
                        gsonPutLenient.fromJson<Map<String, String>>(
                            jsonPutBlock,
                            PUT_MAP_STRING_TYPE,
                        )?.filterKeys { k -> k.isNotBlank() }
                    }.getOrNull()
            // An unparsable or empty block adds nothing, but it is still deleted from the rule.
            if (mergedSpecs != null && mergedSpecs.isNotEmpty()) {
                sink.putAll(mergedSpecs)
            }
            val sb = StringBuilder(draft)
            sb.delete(matcher.start(), matcher.end())
            draft = sb.toString()
        }
        return draft
    }

    private fun putContextValue(target: MutableMap<String, Any?>, key: String, value: Any?) {
        // Blank keys are ignored. A key in an alias group is written under every alias, so
        // putBookData("bookId", "7") sets all nine id keys.
        val trimmed = key.trim()
        if (trimmed.isEmpty()) return
        val aliases = variableAliasKeys(trimmed)
        if (aliases.size == 1) {
            target[trimmed] = value
            return
        }
        aliases.forEach { alias ->
            target[alias] = value
        }
    }

    private fun readContextValue(target: Map<String, Any?>, vararg keys: String): String? {
        // Returns the first key whose value prints as non-blank, trimmed, and otherwise null.
        keys.forEach { key ->
            target[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    /** 键所属的同义键组；无组时仅返回去空白后的键。 */
    private fun variableAliasKeys(key: String): List<String> {
        val trimmed = key.trim()
        // The group match ignores case, but a key with no group is returned in its own case.
        val group = VARIABLE_ALIAS_GROUPS[trimmed.lowercase(Locale.ROOT)]
        return group ?: listOf(trimmed)
    }
}
