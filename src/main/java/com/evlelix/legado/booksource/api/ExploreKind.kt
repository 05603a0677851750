package com.evlelix.legado.booksource.api

/**
 * 发现分类：标题、列表地址与样式
 */
data class ExploreKind(
    val title: String = "",
    val url: String? = null,
    val style: Any? = null
)
