/*
 * Plain holder for a stock group's numeric id and title.
 */
package com.elvator.stock.db;

public class MyStockGroupEntity {
    public long id;
    public String title;

    public MyStockGroupEntity() {}
    public MyStockGroupEntity(long id, String title) {
        this.id = id;
        this.title = title;
    }

}
