package com.elvator.news.crawler;

import com.elvator.news.entity.Article;
import com.elvator.news.entity.Category;
import com.elvator.news.entity.CrawlRule;

import java.util.List;

/**
 * 爬虫引擎接口
 */
public interface CrawlEngine {
    
    /**
     * 获取引擎类型标识
     * 
     * @return 引擎类型，如 "jsonpath"
     */
    String getType();
    
    /**
     * 判断是否需要浏览器环境
     * 
     * @return true=需要浏览器环境，false=可用普通 HTTP 请求
     */
    boolean isBrowserRequired();

    /**
     * 获取优先级
     * 
     * @return 优先级数值
     */
    int getPriority();
    
    /**
     * 获取文章列表
     * 
     * <p>抓取指定分类和页码的文章列表，返回文章基本信息。
     * 
     * @param config 引擎配置
     * @param categoryLink 分类链接（原始）
     * @param page 页码（从1开始）
     * @return 文章列表
     * @throws Exception 抓取或解析失败时抛出异常
     */
    List<Article> fetchArticles(CrawlRule.EngineConfig config, String categoryLink, int page) throws Exception;
    
    /**
     * 获取主分类列表
     * 
     * @param config 引擎配置（包含 category 配置）
     * @return 分类列表
     * @throws Exception 抓取或解析失败时抛出异常
     */
    List<Category> fetchCategories(CrawlRule.EngineConfig config) throws Exception;
    
    /**
     * 获取子分类列表
     * 
     * @param config 引擎配置（包含 category 和 subCategory 配置）
     * @param parentCategoryUrl 父分类链接
     * @return 子分类列表
     * @throws Exception 抓取或解析失败时抛出异常
     */
    List<Category> fetchSubCategories(CrawlRule.EngineConfig config, String parentCategoryUrl) throws Exception;
    
    /**
     * 获取文章详情
     * 
     * @param config 引擎配置
     * @param link 文章链接
     * @return 文章纯文本内容
     * @throws Exception 抓取或解析失败时抛出异常
     */
    String fetchDetail(CrawlRule.EngineConfig config, String link) throws Exception;
}
