/*
 * Holds one node of a category tree: a title, child PartItems, an optional SubItem and paging and
 * type fields. Its ordering puts entries whose finalType is "search" ahead of all others. Display
 * and spoken text are both the title.
 */
package com.elvator.book.entity;

import com.elvator.common.BaseItem2;

import java.util.ArrayList;
import java.util.List;

public class PartItem extends BaseItem2{
    private String title;
    private String finalType;
    /**
     * Starts as an empty list, so getPartItemList returns non-null until setPartItemList is given
     * null.
     */
    private List<PartItem> partItemList=new ArrayList<>();
    /**
     * Defaults to 1 rather than 0 for a newly built item.
     */
    private int partSize=1;
    private SubItem subItem;
    private boolean hasNext;
    private int id;
    private String live91CategoryHtml;
    private String methodType;
    private int preId;

    /**
     * Casts the argument to PartItem, so any other type throws ClassCastException. Scores are 1
     * for "search" and 0 otherwise, and the result is other minus this. A search item compared
     * with a plain one gives 0-1 = -1 and sorts first, and two items of the same kind give 0, so a
     * stable sort keeps their order. A null finalType counts as not "search".
     */
    @Override
    public int compareTo(Object o) {
        PartItem pi = (PartItem)o;
        int i =  "search".equals(getFinalType())?1:0;
        int j =  "search".equals(pi.getFinalType())?1:0;
        return j-i;
    }

    public String getFinalType() {
        return finalType;
    }

    public int getId() {
        return id;
    }

    @Override
    protected String getItem() {
        return title;
    }

    public String getLive91CategoryHtml() {
        return live91CategoryHtml;
    }

    public String getMethodType() {
        return methodType;
    }

    public List<PartItem> getPartItemList() {
        return partItemList;
    }

    public int getPartSize() {
        return partSize;
    }

    public int getPreId() {
        return preId;
    }

    @Override
    protected String getSpeakString() {
        return title;
    }

    public SubItem getSubItem() {
        return subItem;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setFinalType(String finalType) {
        this.finalType = finalType;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLive91CategoryHtml(String live91CategoryHtml) {
        this.live91CategoryHtml = live91CategoryHtml;
    }

    public void setMethodType(String methodType) {
        this.methodType = methodType;
    }

    public void setPartItemList(List<PartItem> partItemList) {
        this.partItemList = partItemList;
    }

    public void setPartSize(int partSize) {
        this.partSize = partSize;
    }

    public void setPreId(int preId) {
        this.preId = preId;
    }

    public void setSubItem(SubItem subItem) {
        this.subItem = subItem;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
