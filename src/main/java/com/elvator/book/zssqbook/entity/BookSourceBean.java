package com.elvator.book.zssqbook.entity;

/**
 * Another source of the same book, known by its book id there.
 */
public class BookSourceBean {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
