/*
 * Holds one selectable entry with a title, an alternate name, a resource id and source and flag
 * fields. Its display and spoken text are the same: the title, or the alternate name when the
 * title is empty.
 */
package com.elvator.book.entity;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;

public class SubItem extends BaseItem2{
    private String title;
    private String subName;
    private int resId;
    private int id;
    private String sourceType;
    private String flag;
    private String methodType;
    private String flagUrl;

    public String getFlag() {
        return flag;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public int getId() {
        return id;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either one falls back to subName,
     * which may itself be null.
     */
    @Override
    protected String getItem() {
        if(!TextUtils.isEmpty(title)){
            return title;
        }
        return subName;
    }

    public String getMethodType() {
        return methodType;
    }

    public int getResId() {
        return resId;
    }

    public String getSourceType() {
        return sourceType;
    }

    /**
     * Delegates to getItem, so spoken and displayed text cannot differ.
     */
    @Override
    protected String getSpeakString() {
        return getItem();
    }

    public String getSubName() {
        return subName;
    }

    public String getTitle() {
        return title;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setFlagUrl(String flagUrl) {
        this.flagUrl = flagUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMethodType(String methodType) {
        this.methodType = methodType;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
