/*
 * Names one sort field with a direction, 0 for ascending and 1 for descending, parsed from
 * "field:dir" text.
 */
package com.elvator.dmbook.bean;

import java.util.ArrayList;
import java.util.List;

public class OrderPair {
    protected String
            field;
    public int direction;
    public static final int DESCENDING = 1;
    public static final int ASCENDING = 0;

    /**
     * Splits on ':' and trims, so " name : asc " gives field "name", ascending; text without a
     * colon throws ArrayIndexOutOfBoundsException.
     */
    public static OrderPair generate(String s) {
        String[] ls = s.split(":");
        return new OrderPair(ls[0].trim(), ls[1].trim());
    }

    public static List<OrderPair> generateAll(String s) {
        List<OrderPair> ls = new ArrayList<OrderPair>();
        // Null input yields null, not an empty list. Otherwise each comma-separated part becomes
        // one pair, so "a:asc,b:desc" gives two.
        if (s == null)
            return null;
        else {
            for (String part : s.split(",")) {
                ls.add(generate(part));
            }
            return ls;
        }
    }

    public int getDirection() {
        return direction;
    }

    public String getField() {
        return field;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setField(String field) {
        this.field = field;
    }

    public OrderPair(String field, int direction) {
        this.field = field;
        this.direction = direction;
    }

    public OrderPair(String field, String directionName) {
        this.field = field;
        // Only the exact lowercase "asc" is ascending; any other name, "ASC" included, becomes
        // DESCENDING.
        if (directionName.equals("asc"))
            this.direction = ASCENDING;
        else
            this.direction = DESCENDING;
    }

    public OrderPair() {

    }
}
