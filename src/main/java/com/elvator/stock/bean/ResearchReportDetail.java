/*
 * Holds a full research report record and renders it as one plain-text block through getDetail.
 * getDetail writes the title, report date, an optional report type, an author line decoded from
 * the JSON held in authorList, a blank gap and then the body content. authorList stays a raw JSON
 * string and is parsed again on every getDetail call; every other field is a plain value moved
 * through its getter and setter.
 */
package com.elvator.stock.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class ResearchReportDetail implements IDetail{
	private String noticeid;
    private String codename;
    private String title;
    private String reportDate;
    private String content;
    private String url;
    private String pagenum;
    private String fileSize;
    private String rtype;
    private String org;
    private String org_url;
    private String authorList;
    private String industry;
    private String spider_time;
    private String rate;
    private String rate_change;
    private String article_public_id;
    private String websitelogo;

    public String getArticle_public_id() {
        return this.article_public_id;
    }

    public String getAuthorList() {
        return this.authorList;
    }

    public String getCodename() {
        return this.codename;
    }

    public String getContent() {
        return this.content;
    }

    @Override
    public String getDetail() {
        StringBuilder stringBuilder = new StringBuilder();
		// Title and report date are always written, even when null, in which case StringBuilder
		// appends the text "null".
		stringBuilder.append(title).append("\n");
		stringBuilder.append(reportDate).append("\n");
        // The type line is added only for a non-empty rtype, so a missing type leaves no empty
        // line behind.
        if (!TextUtils.isEmpty(this.rtype)) {
            stringBuilder.append(this.rtype).append("\n");
        }
        try {
	        // Parses authorList as a JSON array of Author; if the result is null or empty, or
	        // parsing throws, the author line is left out and the rest of the text still builds.
	        List<Author> authors = JSON.parseArray(authorList, Author.class);
            if (authors != null && !authors.isEmpty()) {
                for (Author m : authors) {
                    // Each author is written through its toString and followed by one space, so
                    // the line ends with a trailing space before its newline.
                    stringBuilder.append(m).append(" ");
                }
                stringBuilder.append("\n");
            }
        } catch (Exception ignored) {
        }
        // After the last header line's own newline, these two newlines leave two empty lines
        // before the content, which is appended last and shows as "null" when unset.
        stringBuilder.append("\n\n");
        return stringBuilder.append(content).toString();
    }

    public String getFileSize() {
        return this.fileSize;
    }

    public String getIndustry() {
        return this.industry;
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

    public String getSpider_time() {
        return this.spider_time;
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

    public void setCodename(String str) {
        this.codename = str;
    }

    public void setContent(String str) {
        this.content = str;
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

    public void setSpider_time(String str) {
        this.spider_time = str;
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
