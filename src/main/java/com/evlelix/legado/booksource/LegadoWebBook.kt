/*
 * Exposes a book source's explore categories by delegating to ExploreRepository, and fetches raw
 * explore-list and search responses. Each fetch switches to Dispatchers.IO, builds a
 * RuntimeBookSource from the config, and hands it to AnalyzeUrlLite both as runtimeForJs and
 * inside a lambda that evaluates JS with the current page. getStrResponse then returns the
 * unparsed response.
 */
package com.evlelix.legado.booksource

import com.evlelix.legado.booksource.api.ExploreKind
import com.evlelix.legado.booksource.api.LegadoBookSourceJson
import com.evlelix.legado.booksource.runtime.AnalyzeUrlLite
import com.evlelix.legado.booksource.runtime.ExploreRepository
import com.evlelix.legado.booksource.runtime.RuntimeBookSource
import com.evlelix.legado.booksource.runtime.StrResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 书源发现页 / 搜索请求入口。
 * 发现分类由 [ExploreRepository] 提供；本类负责按书源规则构造请求并取回原始响应。
 */
object LegadoWebBook {

    /** 清除该书源的发现分类缓存 */
    fun clearExploreKindsCache(config: LegadoBookSourceJson) {
        ExploreRepository.clearExploreKindsCache(config)
    }

    /** 书源「发现」页分类列表（[ExploreKind]） */
    suspend fun exploreKinds(config: LegadoBookSourceJson): List<ExploreKind> =
        ExploreRepository.exploreKinds(config)

    /** 发现列表页原始响应 */
    suspend fun fetchExploreListRaw(config: LegadoBookSourceJson, listUrl: String, page: Int = 1): StrResponse =
        withContext(Dispatchers.IO) {
            // A new runtime is built on every call, and that one instance serves both the JS
            // lambda and runtimeForJs. The keyword slot and the keyword passed to evalJS are both
            // null here.
            val rt = RuntimeBookSource(config)
            AnalyzeUrlLite(
                listUrl,
                null,
                page,
                config.bookSourceUrl,
                config,
                null,
                { js: String, r: Any? -> rt.evalJS(js, r, page, null) },
                runtimeForJs = rt
            ).getStrResponse()
        }

    /** 按书源 searchUrl 搜索，返回原始响应 */
    suspend fun fetchSearchRaw(config: LegadoBookSourceJson, keyword: String, page: Int = 1): StrResponse =
        withContext(Dispatchers.IO) {
            // A source without searchUrl fails with IllegalArgumentException before any runtime is
            // built or request is sent.
            val su = config.searchUrl ?: throw IllegalArgumentException("searchUrl 为空")
            val rt = RuntimeBookSource(config)
            // The keyword goes in as the URL argument and into evalJS, so rule JS sees the same
            // keyword and page.
            AnalyzeUrlLite(
                su,
                keyword,
                page,
                config.bookSourceUrl,
                config,
                null,
                { js: String, r: Any? -> rt.evalJS(js, r, page, keyword) },
                runtimeForJs = rt
            ).getStrResponse()
        }

}
