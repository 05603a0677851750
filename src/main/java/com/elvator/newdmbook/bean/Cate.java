package com.elvator.newdmbook.bean;

import com.elvator.common.BaseItem2;

/**
 * A catalogue category; categoryType 1 holds books, any other type holds sub-categories.
 */
public class Cate extends BaseItem2 {
    private int id;
    private int categoryType;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    protected String getItem() {
        return name;
    }
}
