/*
 * Plain holder linking a stock code and type to a group id.
 */
package com.elvator.stock.db;

public class MyStockGroupStockEntity {
    public long id;
    public Integer stocktype;
    public String stockcode;
    public String stockname;
    public long groupid;
}
