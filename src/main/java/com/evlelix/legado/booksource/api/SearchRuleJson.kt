package com.evlelix.legado.booksource.api

import com.google.gson.annotations.SerializedName

/**
 * 搜索规则 JSON 模型
 */
data class SearchRuleJson(
    @SerializedName("bookList") var bookList: String? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("author") var author: String? = null,
    @SerializedName("intro") var intro: String? = null,
    @SerializedName("kind") var kind: String? = null,
    @SerializedName("lastChapter") var lastChapter: String? = null,
    @SerializedName("updateTime") var updateTime: String? = null,
    @SerializedName("bookUrl") var bookUrl: String? = null,
    @SerializedName("coverUrl") var coverUrl: String? = null
)
