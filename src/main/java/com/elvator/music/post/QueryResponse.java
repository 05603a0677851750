/*
 * Paged query result that adds an item list and a Pagination to the code and result of
 * ApiResponse. toString renders the whole object as JSON.
 */
package com.elvator.music.post;

import com.alibaba.fastjson.JSON;
import com.elvator.game.DTO.ApiResponse;
import com.elvator.news.entity.Pagination;

import java.util.List;

public class QueryResponse<T> extends ApiResponse {
    private List<T> items;
    private Pagination page;

    QueryResponse() {
    }

    public QueryResponse(int code, String rsult) {
        super(code, rsult);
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
        // Both fields, items and page, appear in the output next to the inherited code and result.
        return JSON.toJSONString(this);
    }
}
