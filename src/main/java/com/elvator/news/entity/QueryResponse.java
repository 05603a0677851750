/*
 * Query result that adds a list of items and a Pagination to the fields inherited from
 * ApiResponse. toString serializes the whole object with fastjson, so inherited fields are
 * included in the text.
 */
package com.elvator.news.entity;

import com.alibaba.fastjson.JSON;
import com.elvator.game.DTO.ApiResponse;

import java.util.List;

public class QueryResponse<T> extends ApiResponse
{
    private List<T> items;
    private Pagination page;
    
    /**
     * Package-private, so code outside this package builds instances through the code-and-message
     * constructor.
     */
    QueryResponse()
    {
        super();
    }
    public List<T> getItems() 
    {
        return items;
    }

    public Pagination getPage()
    {
        return page;
    }
    
    public void setItems(List<T> items)
    {
        this.items = items;
    }
    
    public void setPage(Pagination page)
    {
        this.page = page;
    }

    @Override
    public String toString()
    {
        return JSON.toJSONString(this);
    }

    public QueryResponse(int code, String message)
    {
        super(code, message);
    }
}
