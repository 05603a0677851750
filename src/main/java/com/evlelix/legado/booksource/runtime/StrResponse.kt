package com.evlelix.legado.booksource.runtime

import okhttp3.Response

class StrResponse(val raw: Response, private val body: String?) {
    fun getUrl(): String = raw.request().url().toString()

    fun getBody(): String? = body
}
