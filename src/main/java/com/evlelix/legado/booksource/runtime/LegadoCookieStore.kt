/*
 * Keeps one cookie string per host key from NetworkUtilsLite.cookieHostKey, so URLs on the same
 * host share one value; an unknown host reads as an empty string.
 */
package com.evlelix.legado.booksource.runtime

import java.util.concurrent.ConcurrentHashMap

/** 按 host 缓存 Cookie 字符串。 */
object LegadoCookieStore {
    private val byHost = ConcurrentHashMap<String, String>()

    fun getCookie(url: String): String =
        byHost[NetworkUtilsLite.cookieHostKey(url)] ?: ""

    fun setCookie(
        url: String,
        value: String?,
    ) {
        // A null value is stored as an empty string rather than removing the entry.
        byHost[NetworkUtilsLite.cookieHostKey(url)] = value ?: ""
    }

    fun removeCookie(url: String) {
        byHost.remove(NetworkUtilsLite.cookieHostKey(url))
    }

    fun clear() {
        byHost.clear()
    }
}
