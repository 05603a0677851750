/*
 * Maps a notice list entry onto the BaseItem2 hooks for a main line, a description line and a
 * spoken string, and exposes the raw fields through getters and setters. The three hook methods
 * build their strings from title, sourcewebsitename and reportDate only. getSpeakString reuses the
 * other two, so changing either one also changes what is spoken.
 */
package com.elvator.stock.bean;

import com.elvator.common.BaseItem2;

/**
 * 公告信息实体类
 * 对应API返回的列表数据结构
 */
public class NoticeInfo extends BaseItem2 implements IInfo{
    private String article_public_id;  // 文章公共ID
    private String code;               // 股票代码
    private String codename;           // 代码名称
    private String reportDate;         // 发布时间
    private String rtype;              // 类型
    private String source_url;         // 来源链接
    private String sourcewebsitename;  // 来源网站名称
    private String title;              // 标题
    private String url;                // 公告URL
    private String websitelogo;        // 网站logo URL
    
    // Getter and Setter methods
    @Override
    public String getArticle_public_id() {
        // @Override means a supertype declares this getter.
        return article_public_id;
    }
    
    public void setArticle_public_id(String article_public_id) {
        this.article_public_id = article_public_id;
    }
    
    public String getCode() {
        return code;
    }
    
    public void setCode(String code) {
        this.code = code;
    }
    
    public String getCodename() {
        return codename;
    }
    
    public void setCodename(String codename) {
        this.codename = codename;
    }
    
    public String getReportDate() {
        return reportDate;
    }
    
    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }
    
    public String getRtype() {
        return rtype;
    }
    
    public void setRtype(String rtype) {
        this.rtype = rtype;
    }
    
    public String getSource_url() {
        return source_url;
    }
    
    public void setSource_url(String source_url) {
        this.source_url = source_url;
    }
    
    public String getSourcewebsitename() {
        return sourcewebsitename;
    }
    
    public void setSourcewebsitename(String sourcewebsitename) {
        this.sourcewebsitename = sourcewebsitename;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getWebsitelogo() {
        return websitelogo;
    }
    
    public void setWebsitelogo(String websitelogo) {
        this.websitelogo = websitelogo;
    }
    
    /**
     * 获取列表项的主文本
     * @return 标题
     */
    @Override
    protected String getItem() {
        // A null title is returned as null; no fallback text is supplied.
        return this.title;
    }
    
    /**
     * 获取描述信息
     * @return 来源和发布时间
     */
    @Override
    protected String getDescription() {
        // String concatenation writes unset fields as "null", e.g. a missing source gives "null
        // D".
        return this.sourcewebsitename + " " + this.reportDate;
    }
    
    /**
     * 获取念出来的字符串
     * @return 标题和描述
     */
    @Override
    protected String getSpeakString() {
        // Joined with a full-width comma; e.g. title "T", source "S" and date "D" give "T，S D".
        return getItem() + "，" + getDescription();
    }
}
