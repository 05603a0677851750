/*
 * Carries one page of query results along with ApiResponse's return code and message: the item
 * list, the OrderPair it was sorted by, a parameter string and the Pagination.
 */
package com.elvator.dmbook.bean;

import com.elvator.game.DTO.ApiResponse;
import com.elvator.news.entity.Pagination;

import java.util.List;

public class QueryResponse<T> extends ApiResponse {
    private List<T> items;
    private OrderPair order;
    private String params;
    private Pagination page;
    long cn;

    public List<T> getItems() {
        return items;
    }

    public OrderPair getOrder() {
        return order;
    }

    public Pagination getPage() {
        return page;
    }

    public String getParams() {
        return params;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public void setOrder(OrderPair order) {
        this.order = order;
    }

    public void setPage(Pagination page) {
        this.page = page;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public QueryResponse(int retcode, String retmsg) {
        super(retcode, retmsg);
    }

    /**
     * Sets only the items; order, params and page stay null until their setters run.
     */
    public QueryResponse(int retcode, String retmsg, List<T> items) {
        super(retcode, retmsg);
        this.items = items;
    }

    /**
     * Package-private empty constructor that leaves every field of this class unset.
     */
    QueryResponse() {

    }
}
