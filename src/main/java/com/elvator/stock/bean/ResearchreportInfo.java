/*
 * Holds one research report list entry and gives BaseItem2 its display and speech text: the title
 * as the item, the report date as the description, and both joined for speech. Every other field
 * only passes through a getter and setter, and many of them share names with ResearchReportDetail,
 * the detail class that STDataType pairs with this one.
 */
package com.elvator.stock.bean;

import com.elvator.common.BaseItem2;

public class ResearchreportInfo extends BaseItem2 implements IInfo {
    private String  article_public_id;
    private String noticeid;
    private String code;
    private String codename;
    private String title;
    private String reportDate;
    private String url;
    private String pagenum;
    private String fileSize;
    private String rtype;
    private String org;
    private String org_url;
    /**
     * Unlike in ResearchReportDetail, the author list is never parsed as JSON in this class; it
     * passes through unchanged.
     */
    private String authorList;
    private String industry;
    private String rate;
    private String rate_change;
    private String websitelogo;

    @Override
    public String getArticle_public_id() {
        return this.article_public_id;
    }

    public String getAuthorList() {
        return this.authorList;
    }

    public String getCode() {
        return this.code;
    }

    public String getCodename() {
        return this.codename;
    }

    @Override
    protected String getDescription() {
        // The report date alone serves as the secondary line, so org, authors and type never reach
        // the list text through this hook.
        return this.reportDate;
    }

    public String getFileSize() {
        return this.fileSize;
    }

    public String getIndustry() {
        return this.industry;
    }

    @Override
    protected String getItem() {
        // The title alone is the item, with no date suffix as in RealtimeInfo, because the date
        // already appears as the description.
        return this.title;
    }

    public String getNoticeid() {
        return this.noticeid;
    }

    public String getOrg() {
        return this.org;
    }

    public String getOrg_url() {
        return this.org_url;
    }

    public String getPagenum() {
        return this.pagenum;
    }

    public String getRate() {
        return this.rate;
    }

    public String getRate_change() {
        return this.rate_change;
    }

    public String getReportDate() {
        return this.reportDate;
    }

    public String getRtype() {
        return this.rtype;
    }

    @Override
    protected String getSpeakString() {
        // Joins with an ASCII comma, not the full-width one used in RealtimeInfo; title "T" and
        // date "D" give "T,D", and a null part is spelled "null".
        return title + "," + getReportDate();
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }

    public String getWebsitelogo() {
        return this.websitelogo;
    }

    public void setArticle_public_id(String str) {
        this.article_public_id = str;
    }

    public void setAuthorList(String str) {
        this.authorList = str;
    }

    public void setCode(String str) {
        this.code = str;
    }

    public void setCodename(String str) {
        this.codename = str;
    }

    public void setFileSize(String str) {
        this.fileSize = str;
    }

    public void setIndustry(String str) {
        this.industry = str;
    }

    public void setNoticeid(String str) {
        this.noticeid = str;
    }

    public void setOrg(String str) {
        this.org = str;
    }

    public void setOrg_url(String str) {
        this.org_url = str;
    }

    public void setPagenum(String str) {
        this.pagenum = str;
    }

    public void setRate(String str) {
        this.rate = str;
    }

    public void setRate_change(String str) {
        this.rate_change = str;
    }

    public void setReportDate(String str) {
        this.reportDate = str;
    }

    public void setRtype(String str) {
        this.rtype = str;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    public void setUrl(String str) {
        this.url = str;
    }

    public void setWebsitelogo(String str) {
        this.websitelogo = str;
    }
}
