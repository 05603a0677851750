/*
 * Enumerates the four kinds of stock data, binding each to a display name, a list-request URL
 * prefix, a detail-request URL prefix, the class for its list entries and the class for its detail
 * records. Callers pick a constant and read these values through getters; all fields are final and
 * set once per constant.
 */
package com.elvator.stock.bean;

import android.content.Context;

import com.elvator.common.BaseItem2;

public enum STDataType {
    /**
     * Each URL ends in a question mark so a query string can be appended to it directly.
     */
    RealTime("资讯","http://data.example:3199/api/articles?",
            "http://data.example:3199/api/articledetail?", RealtimeInfo.class, RealtimeDetail.class),
    Notice("公告","http://data.example:3199/api/announcementlist?",
            "http://data.example:3199/api/announcementdetail?", NoticeInfo.class, NoticeDetail.class),
    /**
     * Hotspot has an empty detail URL and uses HotspotInfo for both roles, which compiles only
     * because HotspotInfo fits both the BaseItem2 and the IDetail bound of the constructor.
     */
    Hotspot("热点新闻","http://data.example:3199/api/hotnewslist?", "", HotspotInfo.class, HotspotInfo.class),

    ResearchReport("研报","http://data.example:3199/api/searchreportlist?",
            "http://data.example:3199/api/searchreportdetail?", ResearchreportInfo.class, ResearchReportDetail.class);

    private final String typeName;
    private final String infoUrl;
    private final String detailUrl;
    private final Class<? extends BaseItem2> infoItem;
    /**
     * Bounded to IDetail so the class read through getDetailsItem is always one that provides
     * getDetail.
     */
    private final Class<? extends IDetail> detailItem;

    STDataType(String typeName, String infoUrl, String detailUrl, Class<? extends BaseItem2> infoItem, Class<? extends IDetail> detailItem) {
        this.typeName = typeName;
        this.infoUrl = infoUrl;
        this.detailUrl = detailUrl;
        this.infoItem = infoItem;
        this.detailItem = detailItem;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public Class<? extends IDetail> getDetailsItem() {
        return detailItem;
    }

    public Class<? extends BaseItem2> getInfoItem() {
        return infoItem;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public String getTypeName() {
        return typeName;
    }

    public void onCountEvent(Context context, boolean isSetting) {

    }
}
