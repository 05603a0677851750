/*
 * Resolves URLs without Android dependencies. The String overload of getAbsoluteURL parses the
 * base and hands off to the URL overload, and cookieHostKey turns any URL into the key
 * LegadoCookieStore uses. Parse failures are logged and fall back to the input instead of
 * throwing.
 */
package com.evlelix.legado.booksource.runtime

import java.net.URL

/**
 * 纯 Java 的 URL / 相对路径 / cookie 域名处理。**不含**任何 Android 控件或 WebView 逻辑。
 */
object NetworkUtilsLite {
    fun getBaseUrl(url: String?): String? {
        if (url == null) return null
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) return null
        val index = url.indexOf("/", 9)
        return if (index != -1) url.substring(0, index) else url
    }

    fun getAbsoluteURL(
        baseURL: String?,
        relativePath: String,
    ): String {
        if (baseURL.isNullOrEmpty()) {
            return relativePath.trim()
        }
        val bPart = baseURL.substringBefore(",")
        val baseUri =
            try {
                URL(bPart)
            } catch (e: Exception) {
                LegadoRuntimeLog.w("getAbsoluteURL: 解析 baseURL 失败，将仅用相对路径 | base=${LegadoRuntimeLog.snippet(baseURL)} rel=${LegadoRuntimeLog.snippet(relativePath)}", e)
                null
            }
        return getAbsoluteURL(baseUri, relativePath)
    }

    fun getAbsoluteURL(
        baseURL: URL?,
        relativePath: String,
    ): String {
        val p = relativePath.trim()
        if (baseURL == null) return p
        if (p.isAbsUrl()) return p
        // A javascript link yields an empty string instead of a URL.
        if (p.startsWith("javascript", true)) return ""
        return try {
            val baseURISafe = baseURL
            URL(baseURISafe, relativePath).toString()
        } catch (e: Exception) {
            LegadoRuntimeLog.w("getAbsoluteURL: 组合绝对 URL 失败，返回相对路径 | base=$baseURL rel=${LegadoRuntimeLog.snippet(p)}", e)
            p
        }
    }

    /** 以 URL 的 host 作为 Cookie 键；解析失败时退回整段 base。 */
    fun cookieHostKey(url: String): String {
        val base = getBaseUrl(url) ?: url
        return try {
            val host = URL(base).host
            host
        } catch (e: Exception) {
            LegadoRuntimeLog.w("cookieHostKey: 解析 host 失败，退回整段 base | base=${LegadoRuntimeLog.snippet(base)}", e)
            base
        }
    }
}
