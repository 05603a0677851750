/*
 * Holds one page's raw chapter content and the URLs of further pages.
 */
package com.evlelix.legado.booksource.parse

internal data class ChapterContentPageParseResult(
    val rawContent: String,
    val nextUrls: List<String>,
)
