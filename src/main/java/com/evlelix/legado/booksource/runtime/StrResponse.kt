/*
 * Pairs an OkHttp Response with its body text and exposes the request URL.
 */
package com.evlelix.legado.booksource.runtime

import okhttp3.Response

class StrResponse(val raw: Response, val body: String?) {
    val url: String get() = raw.request.url.toString()
}
