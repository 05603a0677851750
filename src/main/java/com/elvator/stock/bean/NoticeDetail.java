/*
 * Holds one notice's detail fields and renders them as display text through getDetail. The getters
 * and setters only store values. getDetail reads only title, reportDate, rtype, sourcewebsitename
 * and content, so fields such as codename, noticeid and url do not appear in its output.
 */
package com.elvator.stock.bean;

import android.text.TextUtils;

/**
 * 公告详情实体类
 * 对应API返回的详情数据结构
 */
public class NoticeDetail implements IDetail{
    private String article_public_id;     // 文章公共ID
    private String codename;              // 代码名称
    private String content;               // 公告内容
    private String noticeid;              // 公告ID
    private String reportDate;            // 发布时间
    private String rtype;                 // 类型
    private String source_url;            // 来源链接
    private String sourcewebsitename;     // 来源网站名称
    private String spider_time;           // 爬取时间
    private String title;                 // 标题
    private String url;                   // 公告URL
    
    // Getter and Setter methods
    public String getArticle_public_id() {
        return article_public_id;
    }
    
    public void setArticle_public_id(String article_public_id) {
        this.article_public_id = article_public_id;
    }
    
    public String getCodename() {
        return codename;
    }
    
    public void setCodename(String codename) {
        this.codename = codename;
    }
    
    public String getContent() {
        return content;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    
    public String getNoticeid() {
        return noticeid;
    }
    
    public void setNoticeid(String noticeid) {
        this.noticeid = noticeid;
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
    
    public String getSpider_time() {
        return spider_time;
    }
    
    public void setSpider_time(String spider_time) {
        this.spider_time = spider_time;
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
    
    /**
     * 获取详情方法
     * @return 格式化的详情字符串
     */
    @Override
    public String getDetail() {
        // StringBuilder writes a null String as "null", so an unset title, reportDate or content
        // shows up literally in the text.
        StringBuilder detail = new StringBuilder();
        detail.append(title).append("\n");
        detail.append(reportDate).append("\n");
        
        // TextUtils.isEmpty is true for both null and "", so this optional line is dropped in
        // either case.
        if (!TextUtils.isEmpty(rtype)) {
            detail.append(rtype).append("\n");
        }
        
        if (!TextUtils.isEmpty(sourcewebsitename)) {
            detail.append("来源：").append(sourcewebsitename).append("\n");
        }
        
        // Two newlines after the last header line leave a blank gap before the body; e.g. title
        // "T", reportDate "D", empty rtype, source "S" and content "C" give "T\nD\n来源：S\n\n\nC".
        detail.append("\n\n").append(content);
        
        return detail.toString();
    }
}
