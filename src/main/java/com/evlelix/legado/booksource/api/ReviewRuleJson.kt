package com.evlelix.legado.booksource.api

import com.google.gson.annotations.SerializedName

/**
 * 点评规则 JSON 模型
 */
data class ReviewRuleJson(
    @SerializedName("placeholder") var placeholder: String? = null
)
