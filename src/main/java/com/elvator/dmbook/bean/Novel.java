/*
 * Holds a book's listing data and formats it for display and speech. getItem gives the name,
 * author and finished state, getDescription adds the latest chapter and update day, and
 * getSpeakString joins the two. Every other member stores or returns a value without checking it.
 */
package com.elvator.dmbook.bean;

import com.elvator.common.BaseItem2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Novel extends BaseItem2 {
    private int id;
    private String name;
    private String url;
    private String downloadUrl;
    private String intro;
    private boolean finished;
    private Date lastUpdate;
    private int chapterCount;
    private String keywords;
    private String author;
    private int characterCount;
    private long size;
    private int temperature;
    private String pinyin;
    /**
     * Only its name is read here, by getDescription.
     */
    private Chapter lastChapter;

    /**
     * Shared by all instances. yyyy-MM-dd with Locale.ENGLISH gives four-, two- and two-digit
     * Latin numbers whatever the device locale.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    public String getAuthor() {
        return author;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public int getCharacterCount() {
        return characterCount;
    }

    /**
     * Builds "最新章节：<chapter name>，" (latest chapter) followed by "更新时间：<day>" (update time). Each
     * part is skipped when its field is null, so with neither set the result is empty, and with
     * only the chapter set it ends in the full-width comma.
     */
    @Override
    protected String getDescription() {
        StringBuilder stringBuilder = new StringBuilder();

        if (lastChapter != null) {
            stringBuilder.append("最新章节：");
            stringBuilder.append(lastChapter.getName());
            stringBuilder.append("，");
        }

        if (lastUpdate != null) {
            stringBuilder.append("更新时间：");
            stringBuilder.append(sdf.format(lastUpdate));
        }

        return stringBuilder.toString();
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getId() {
        return id;
    }

    public String getIntro() {
        return intro;
    }

    @Override
    protected String getItem() {
        StringBuilder stringBuilder = new StringBuilder();

        // With name "A", author "B" and finished true this gives "A-B[完结]". Unfinished books get
        // "连载中" (ongoing), and a null name or author appears as "null".
        stringBuilder.append(name).append("-").append(author).append("[").append(finished ? "完结" : "连载中").append("]");

        return stringBuilder.toString();
    }

    public String getKeywords() {
        return keywords;
    }

    public Chapter getLastChapter() {
        return lastChapter;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public String getName() {
        return name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public long getSize() {
        return size;
    }

    @Override
    protected String getSpeakString() {
        // Joined with a full-width comma even when getDescription is empty, so the spoken text can
        // end in that comma.
        return getItem() + "，" + getDescription();
    }

    public int getTemperature() {
        return temperature;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    public void setCharacterCount(int characterCount) {
        this.characterCount = characterCount;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setLastChapter(Chapter lastChapter) {
        this.lastChapter = lastChapter;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
