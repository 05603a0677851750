package com.evlelix.legado.booksource

import com.evlelix.legado.booksource.runtime.RuntimeBookSource

/**
 * 书籍详情请求的结果：正文、对应的 URL，以及可选的后续请求用 [fetchRuntimeAfterUrl]。
 */
class LegadoBookInfoFetchResult(
    /** 请求得到的正文 */
    @JvmField val body: String,
    /** 与 [body] 对应的 URL */
    @JvmField val url: String,
    /** 与 [url] 同组的 Runtime，没有则为 null */
    @JvmField val fetchRuntimeAfterUrl: RuntimeBookSource? = null,
)
