package com.elvator.stock.bean;

/**
 * 资讯详情，getDetail给出阅读全文
 */
public interface IDetail {
    String getDetail();
}
