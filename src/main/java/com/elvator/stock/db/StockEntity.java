/*
 * Mutable row holder for stocktable. StockDao2.cursorToEntity fills it, and updateStocks writes it
 * back partially. Most numeric fields are boxed so that null can mean "not set": cursorToEntity
 * leaves them null when a column is absent, and updateStocks writes only the non-null ones.
 */
package com.elvator.stock.db;

public class StockEntity {
    public long id;
    public String stockname;
    public String stockcode;
    public String stocknamePinyin;
    public String stocknameInitial;
    public Integer stocktype;
    public Integer isMystock;
    public Integer isArstock;
    public Float upperlimit;
    public Float lowerlimit;
    public Long mystockAddtime;
    public Long arstockAddtime;
    public Integer mysort;
    public Integer emmarket; // 市场代码
    public String classifyStr;

    @Override
    public String toString() {
        // String fields are wrapped in single quotes; null values print as the word null.
        return "StockEntity{" +
                "id=" + id +
                ", stockname='" + stockname + '\'' +
                ", stockcode='" + stockcode + '\'' +
                ", stocknamePinyin='" + stocknamePinyin + '\'' +
                ", stocknameInitial='" + stocknameInitial + '\'' +
                ", stocktype=" + stocktype +
                ", isMystock=" + isMystock +
                ", isArstock=" + isArstock +
                ", upperlimit=" + upperlimit +
                ", lowerlimit=" + lowerlimit +
                ", mystockAddtime=" + mystockAddtime +
                ", arstockAddtime=" + arstockAddtime +
                ", mysort=" + mysort +
                ", emmarket=" + emmarket +
                ", classifyStr='" + classifyStr + '\'' +
                '}';
    }
}
