/*
 * Holds one page of typed items and its pagination on top of the code and result fields from
 * ApiResponse. The constructors and setters let either fastjson or callers fill it, and toString
 * writes it back as JSON.
 */
package com.elvator.book.post;

import com.alibaba.fastjson.JSON;
import com.elvator.game.DTO.ApiResponse;
import com.elvator.news.entity.Pagination;

import java.util.List;

/**
 * 简单分页数据响应类
 */
public class QueryResponse<T> extends ApiResponse {
    private List<T> items;
    private Pagination page;

    QueryResponse() {
    }


    public List<T> getItems() {
        return this.items;
    }

    public Pagination getPage() {
        return this.page;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public void setPage(Pagination page) {
        this.page = page;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    public QueryResponse(int code, String result) {
        super(code, result);
    }
}
