/*
 * Paging state for a list query: current page, page size, total and flags for whether earlier or
 * later pages exist. The flags can be set directly or worked out by the two-argument constructor
 * from the page number and page count.
 */
package com.elvator.news.entity;

public class Pagination
{
    private int page;
    private String param1;
    private int pageSize;
    private int total;
    private boolean hasNext;
    private boolean hasPrev;
    private Object excess;
    
    public Pagination()
    {
    }

    public int getPage()
    {
        return page;
    }
    
    public int getPageSize()
    {
        return pageSize;
    }

    public int getTotal() {
        return total;
    }

    public boolean isHasNext()
    {
        return hasNext;
    }

    public boolean isHasPrev()
    {
        return hasPrev;
    }

    public Object getExcess()
    {
        return excess;
    }

    public void setExcess(Object excess)
    {
        this.excess = excess;
    }

    public void setHasNext(boolean hasNext)
    {
        this.hasNext = hasNext;
    }

    public void setHasPrev(boolean hasPrev)
    {
        this.hasPrev = hasPrev;
    }

    public void setPage(int page)
    {
        this.page = page;
    }
    
    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }
    
    public void setTotal(int total)
    {
        this.total = total;
    }

    public String getParam1()
    {
        return param1;
    }

    public void setParam1(String param1)
    {
        this.param1 = param1;
    }

    /**
     * Page numbers start at 1 here. For page 2 of 3, hasNext is true (3 > 2) and hasPrev is true
     * (2 > 1); for page 3 of 3, hasNext is false. pageSize, total, param1 and excess stay at their
     * defaults.
     */
    public Pagination(int page, int totalPages)
    {
        this.page = page;
        hasNext = totalPages > page;
        hasPrev = page > 1;
    }
}
