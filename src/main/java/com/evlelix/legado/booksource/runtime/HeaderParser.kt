/*
 * Turns a book source's header setting into a request-header map. The text may first run through
 * the supplied JS evaluator, then it is parsed as a JSON object of string pairs. Any failure is
 * logged and gives an empty map.
 */
package com.evlelix.legado.booksource.runtime

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** 解析 HTTP 请求头。 */
internal object HeaderParser {
    fun parseHeader(header: String?, evalJs: (String, Any?) -> Any?): Map<String, String> {
        if (header.isNullOrBlank()) return emptyMap()
        val raw = header.trim()
        val headerStr = runCatching {
            when {
                // Both script forms drop their markers, so "<js>x</js>" passes "x". A "<js>" text
                // without the closing tag is used as literal JSON.
                raw.startsWith("@js:", true) ->
                    evalJs(raw.substring(4), null)?.toString()
                raw.startsWith("<js>", true) && raw.endsWith("</js>", true) ->
                    evalJs(raw.substring(4, raw.length - 5), null)?.toString()
                else -> raw
            }
        }.onFailure {
            LegadoRuntimeLog.w(
                "书源 header JS 执行失败，已忽略自定义 header（仅保留默认 UA）| " + LegadoRuntimeLog.snippet(raw),
                it
            )
        }.getOrNull()
        val headerJson = headerStr?.trim()?.takeIf { it.isNotEmpty() } ?: return emptyMap()
        return try {
            // Gson returns null for the literal "null"; that case is mapped to an empty map here.
            Gson().fromJson<Map<String, String>>(headerJson, object : TypeToken<Map<String, String>>() {}.type)
                ?: emptyMap()
        } catch (e: Exception) {
            LegadoRuntimeLog.w(
                "书源 header JSON 解析失败，已忽略自定义 header（仅保留默认 UA）| " + LegadoRuntimeLog.snippet(headerJson),
                e
            )
            emptyMap()
        }
    }
}
