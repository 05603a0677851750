/*
 * Wraps OkHttp's toHttpUrlOrNull as a function, giving null for any string that does not parse.
 */
package com.evlelix.legado.booksource.parse

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal object ParseHttpUrl : (String) -> HttpUrl? {
    override fun invoke(it: String): HttpUrl? = it.toHttpUrlOrNull()
}
