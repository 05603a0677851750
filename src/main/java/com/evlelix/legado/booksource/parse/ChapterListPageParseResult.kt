/*
 * Holds the chapter links from one list page and any further page URLs.
 */
package com.evlelix.legado.booksource.parse

internal data class ChapterListPageParseResult(
    val chapters: List<LegadoChapterLink>,
    val nextUrls: List<String>,
)
