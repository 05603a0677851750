/*
 * Plain data holder for a news article, filled through setters or the four-argument constructor.
 * The text getters (author, content, publish time, summary, title) strip HTML from the stored
 * value on every call and pass the result through TextUtils2.normalize, while the two URL getters
 * return what was stored. Raw values stay in the fields, so cleaning happens again on each read.
 */
package com.elvator.news.entity;

import com.elvator.common.TextUtils2;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class Article
{
    private String author;
    private String browserUrl;
    private String content;
    private String detailUrl;
    private String publishTime;
    private String summary;
    private String title;
    
    public Article()
    {
    }
    
    /**
     * A null field gives null back rather than going to Jsoup.clean; otherwise Safelist.none()
     * allows no tags, so markup is removed and only the text stays.
     */
    public String getAuthor()
    {
        return author == null ? null : TextUtils2.normalize(Jsoup.clean(author, Safelist.none()));
    }
    
    public String getBrowserUrl()
    {
        // URLs are returned exactly as set, with no cleaning, so stored links keep their
        // characters.
        return browserUrl;
    }
    
    public String getContent()
    {
        // Content is cleaned again on each call, so callers that read it often repeat the same
        // Jsoup work.
        return content == null ? null : TextUtils2.normalize(Jsoup.clean(content, Safelist.none()));
    }
    
    public String getDetailUrl()
    {
        return detailUrl;
    }
    
    public String getPublishTime()
    {
        return publishTime == null ? null : TextUtils2.normalize(Jsoup.clean(publishTime, Safelist.none()));
    }
    
    public String getSummary()
    {
        return summary == null ? null : TextUtils2.normalize(Jsoup.clean(summary, Safelist.none()));
    }
    
    public String getTitle()
    {
        return title == null ? null : TextUtils2.normalize(Jsoup.clean(title, Safelist.none()));
    }
    
    public void setAuthor(String author)
    {
        this.author = author;
    }
    
    public void setBrowserUrl(String browserUrl)
    {
        this.browserUrl = browserUrl;
    }
    
    public void setContent(String content)
    {
        this.content = content;
    }
    
    public void setDetailUrl(String detailUrl)
    {
        this.detailUrl = detailUrl;
    }
    
    public void setPublishTime(String publishTime)
    {
        this.publishTime = publishTime;
    }
    
    public void setSummary(String summary)
    {
        this.summary = summary;
    }
    
    public void setTitle(String title)
    {
        this.title = title;
    }
    
    @Override
    public String toString()
    {
        // Prints the raw, uncleaned fields; content is shown only by its length (for example "1200
        // chars") or the word null, so long bodies do not flood logs.
        return "Article{" +
                "title='" + title + '\'' +
                ", summary='" + summary + '\'' +
                ", author='" + author + '\'' +
                ", publishTime='" + publishTime + '\'' +
                ", detailUrl='" + detailUrl + '\'' +
                ", browserUrl='" + browserUrl + '\'' +
                ", content='" + (content != null ? content.length() + " chars" : "null") + '\'' +
                '}';
    }

    /**
     * Author, content and browserUrl stay null here and must be set afterwards if needed.
     */
    public Article(String title, String summary, String publishTime, String detailUrl)
    {
        this.title = title;
        this.summary = summary;
        this.publishTime = publishTime;
        this.detailUrl = detailUrl;
    }
}
