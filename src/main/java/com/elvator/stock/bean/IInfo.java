package com.elvator.stock.bean;

/**
 * 资讯列表项，按文章ID请求详情
 */
public interface IInfo {
    String getArticle_public_id();
}
