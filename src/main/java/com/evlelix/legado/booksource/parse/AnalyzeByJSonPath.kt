package com.evlelix.legado.booksource.parse

import com.jayway.jsonpath.JsonPath
import com.jayway.jsonpath.ReadContext

/** JsonPath 规则（`$.a.b`、`$..c`、`$[0]`）；`&&` 合并、`||` 取首个有结果。 */
internal class AnalyzeByJSonPath(json: Any) {
    private val ctx: ReadContext = if (json is String) JsonPath.parse(json) else JsonPath.parse(json)

    fun getString(rule: String): String = getStringList(rule).joinToString("\n")

    fun getStringList(rule: String): List<String> =
        resultsOf(rule).flatMap { r -> if (r is List<*>) r.mapNotNull { it?.toString() } else listOf(r.toString()) }

    fun getList(rule: String): List<Any>? =
        resultsOf(rule).flatMap { r -> if (r is List<*>) r.filterNotNull() else listOf(r) }.takeIf { it.isNotEmpty() }

    fun getObject(rule: String): Any? = resultsOf(rule).firstOrNull()

    private fun resultsOf(rule: String): List<Any> {
        if (rule.isBlank()) return emptyList()
        if (rule.contains("||")) {
            for (part in rule.split("||")) resultsOf(part).takeIf { rs -> rs.any { it !is List<*> || it.isNotEmpty() } }?.let { return it }
            return emptyList()
        }
        return rule.split("&&").mapNotNull { part ->
            runCatching { ctx.read<Any?>(part.trim()) }.getOrNull()
        }
    }
}
