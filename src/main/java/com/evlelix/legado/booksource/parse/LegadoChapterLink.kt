package com.evlelix.legado.booksource.parse

/** 章节目录项（标题 + 章节 URL）。 */
data class LegadoChapterLink(
    val title: String,
    val link: String,
)
