/*
 * Holds a book's name, author and link, plus optional cover, intro, kind and latest chapter.
 */
package com.evlelix.legado.booksource.parse

data class LegadoBookCard(
    val name: String,
    val author: String,
    val bookUrl: String,
    val coverUrl: String?,
    val intro: String?,
    val kind: String?,
    val lastChapter: String?,
)
