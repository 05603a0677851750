package com.evlelix.legado.booksource.api

import com.google.gson.annotations.SerializedName

/**
 * 书源 JSON 模型
 */
data class LegadoBookSourceJson(
    @SerializedName("bookSourceUrl") var bookSourceUrl: String = "",
    @SerializedName("bookSourceName") var bookSourceName: String = "",
    @SerializedName("bookUrlPattern") var bookUrlPattern: String? = null,
    @SerializedName("header") var header: String? = null,
    @SerializedName("jsLib") var jsLib: String? = null,
    @SerializedName("searchUrl") var searchUrl: String? = null,
    @SerializedName("exploreUrl") var exploreUrl: String? = null,
    @SerializedName("ruleSearch") var ruleSearch: SearchRuleJson? = null,
    @SerializedName("ruleExplore") var ruleExplore: ExploreRuleJson? = null,
    @SerializedName("ruleBookInfo") var ruleBookInfo: BookInfoRuleJson? = null,
    @SerializedName("ruleToc") var ruleToc: TocRuleJson? = null,
    @SerializedName("ruleContent") var ruleContent: ContentRuleJson? = null,
    @SerializedName("ruleReview") var ruleReview: ReviewRuleJson? = null
)
