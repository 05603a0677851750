/*
 * Holds one news-flash detail and renders it as display text through getDetail. The getters and
 * setters only store values. getDetail reads title, publish_time, author, sourcewebsitename,
 * province and content; text, contenthtml, the scores, emotionalIndex and the URL fields are
 * stored but never appear in that output.
 */
package com.elvator.stock.bean;

import android.text.TextUtils;

/**
 * 快讯详情实体类
 * 对应快讯详情API返回的data数据结构
 */
public class RealtimeDetail implements IDetail{
    private String author;                      // 作者
    private String author_url;                  // 作者URL
    private String content;                     // 快讯内容
    private String contenthtml;                 // 快讯内容HTML格式
    /**
     * The numeric fields default to 0 until set and feed nothing in this class.
     */
    private int emotionalIndex;                 // 情绪指数
    private String extend_string_one;           // 扩展字段一
    private float negative_score;               // 负面分数
    private float positive_score;               // 正面分数
    private String province;                    // 省份
    private String publish_time;                // 发布时间
    private String source_url;                  // 来源URL
    private String sourcewebsitename;           // 来源网站名称
    /**
     * Kept apart from content; getDetail shows content, not this field.
     */
    private String text;                        // 快讯文本
    private String title;                       // 快讯标题
    
    // Getter and Setter methods
    public String getAuthor() {
        return author;
    }
    
    public void setAuthor(String author) {
        this.author = author;
    }
    
    public String getAuthor_url() {
        return author_url;
    }
    
    public void setAuthor_url(String author_url) {
        this.author_url = author_url;
    }
    
    public String getContent() {
        return content;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    
    public String getContenthtml() {
        return contenthtml;
    }
    
    public void setContenthtml(String contenthtml) {
        this.contenthtml = contenthtml;
    }
    
    public int getEmotionalIndex() {
        return emotionalIndex;
    }
    
    public void setEmotionalIndex(int emotionalIndex) {
        this.emotionalIndex = emotionalIndex;
    }
    
    public String getExtend_string_one() {
        return extend_string_one;
    }
    
    public void setExtend_string_one(String extend_string_one) {
        this.extend_string_one = extend_string_one;
    }
    
    public float getNegative_score() {
        return negative_score;
    }
    
    public void setNegative_score(float negative_score) {
        this.negative_score = negative_score;
    }
    
    public float getPositive_score() {
        return positive_score;
    }
    
    public void setPositive_score(float positive_score) {
        this.positive_score = positive_score;
    }
    
    public String getProvince() {
        return province;
    }
    
    public void setProvince(String province) {
        this.province = province;
    }
    
    public String getPublish_time() {
        return publish_time;
    }
    
    public void setPublish_time(String publish_time) {
        this.publish_time = publish_time;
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
    
    public String getText() {
        return text;
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * 获取详情方法
     * @return 格式化的详情字符串
     */
    @Override
    public String getDetail() {
        // StringBuilder writes a null String as "null", so an unset title, publish_time or content
        // appears literally.
        StringBuilder detail = new StringBuilder();
        detail.append(title).append("\n");
        detail.append(publish_time).append("\n");
        
        // Each optional labelled line is added only when TextUtils.isEmpty is false, meaning the
        // value is neither null nor "".
        if (!TextUtils.isEmpty(author)) {
            detail.append("作者：").append(author).append("\n");
        }
        
        if (!TextUtils.isEmpty(sourcewebsitename)) {
            detail.append("来源：").append(sourcewebsitename).append("\n");
        }
        
        if (!TextUtils.isEmpty(province)) {
            detail.append("省份：").append(province).append("\n");
        }
        
        // Two newlines leave a blank gap before the body; e.g. title "T", time "P", author "A" and
        // content "C", with source and province empty, give "T\nP\n作者：A\n\n\nC".
        detail.append("\n\n").append(content);
        
        return detail.toString();
    }
}
