package com.evlelix.legado.booksource.parse

/** 书籍详情解析结果。 */
data class LegadoBookInfoParsed(
    val name: String,
    val author: String,
    val coverUrl: String?,
    val intro: String?,
    val tocUrl: String?,
    val kind: String?,
    val lastChapter: String?,
    val updateTime: String? = null,
    val wordCount: String? = null,
)
