package com.evlelix.legado.booksource.api

import com.google.gson.annotations.SerializedName

/**
 * 目录规则 JSON 模型
 */
data class TocRuleJson(
    @SerializedName("preUpdateJs") var preUpdateJs: String? = null,
    @SerializedName("chapterList") var chapterList: String? = null,
    @SerializedName("chapterName") var chapterName: String? = null,
    @SerializedName("chapterUrl") var chapterUrl: String? = null,
    @SerializedName("formatJs") var formatJs: String? = null,
    @SerializedName("isVolume") var isVolume: String? = null,
    @SerializedName("nextTocUrl") var nextTocUrl: String? = null
)
