package com.evlelix.legado.booksource.api

import com.google.gson.annotations.SerializedName

/**
 * 正文规则 JSON 模型
 */
data class ContentRuleJson(
    @SerializedName("content") var content: String? = null,
    @SerializedName("nextContentUrl") var nextContentUrl: String? = null,
    @SerializedName("webJs") var webJs: String? = null,
    @SerializedName("sourceRegex") var sourceRegex: String? = null,
    @SerializedName("replaceRegex") var replaceRegex: String? = null
)
