/*
 * Holds one list entry: a title, a description, request details and a list of LiveUrlData whose
 * first and second URLs are read through getDownloadUrl and getLyc. It supplies BaseItem2's
 * display text from the title and its spoken text from the title plus the description.
 */
package com.elvator.book.entity;

import com.elvator.common.BaseItem2;

import java.util.List;

public class BaseItem extends BaseItem2{
    private String title;
    private String desc;
    private String requestUrl;
    private String method;
    private String id;
    private List<LiveUrlData> datas;
    private Integer layer;
    private String flag;

    public List<LiveUrlData> getDatas() {
        return datas;
    }

    /**
     * Returns the URL of the first entry, or null when datas is null or empty.
     */
    public String getDownloadUrl(){
        if(datas!=null&&!datas.isEmpty()){
            return datas.get(0).getUrl();
        }
        return null;
    }

    /**
     * Needs at least two entries, so with a single entry this returns null while getDownloadUrl
     * still returns a value.
     */
    public String getLyc(){
        if(datas!=null&&datas.size()>1){
            return datas.get(1).getUrl();
        }
        return null;
    }

    public void setDatas(List<LiveUrlData> datas) {
        this.datas = datas;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    protected String getDescription() {
        return desc;
    }

    public String getFlag() {
        return flag;
    }

    public String getId() {
        return id;
    }

    @Override
    protected String getItem() {
        return title;
    }

    public Integer getLayer() {
        return layer;
    }

    public String getMethod() {
        return method;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    /**
     * Joins title and desc with a comma, so "A" and "B" give "A,B"; a null desc gives the title
     * alone, but an empty desc still leaves a trailing comma, as in "A,".
     */
    @Override
    protected String getSpeakString() {
        if(desc ==null){
            return title;
        }
        return title+","+desc;
    }

    public String getTitle() {
        return title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLayer(Integer layer) {
        this.layer = layer;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
