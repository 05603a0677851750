/*
 * Returns the key's query parameter, or null when it is absent or blank.
 */
package com.evlelix.legado.booksource.parse

import okhttp3.HttpUrl

/** 读取非空白的 query 参数。 */
internal class QueryParamReader(private val key: String) : (HttpUrl) -> String? {
    override fun invoke(h: HttpUrl): String? = h.queryParameter(key)?.takeIf { it.isNotBlank() }
}
