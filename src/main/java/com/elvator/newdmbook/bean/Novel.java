package com.elvator.newdmbook.bean;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;

/**
 * Downloadable book entry. The list shows only the name, while speech adds author and download
 * count.
 */
public class Novel extends BaseItem2 {
    private String author;
    private long cdate;
    private int downloadNum;
    private String fileMd5;
    private long fileSize;
    private int id;
    private int lv;
    private int mirror;
    private String mirrorDesc;
    private String name;
    private int oid;
    private String remark;
    private long updateDate;
    public String getAuthor() {
        return author;
    }

    public long getCdate() {
        return cdate;
    }

    /**
     * Builds text such as 作者：张三，下载量：12.
     */
    @Override
    protected String getDescription() {
        StringBuilder s = new StringBuilder();

        // Writes the fallback into the field itself, so after the first render getAuthor returns
        // 未知 instead of null or empty.
        if (TextUtils.isEmpty(author)) author = "未知";
        return s.append("作者：").append(author).append("，").append("下载量：").append(downloadNum).toString();
    }

    public int getDownloadNum() {
        return downloadNum;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getId() {
        return id;
    }
    @Override
    protected String getItem() {
        return name;
    }

    public int getLv() {
        return lv;
    }

    public int getMirror() {
        return mirror;
    }

    public String getMirrorDesc() {
        return mirrorDesc;
    }

    public String getName() {
        return name;
    }

    public int getOid() {
        return oid;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Always includes the description. Unlike CrawlNovel, it never falls back to the name alone.
     */
    @Override
    protected String getSpeakString() {
        return getItem() + "，" + getDescription();
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setAuthor(String s) {
        author = s;
    }

    public void setCdate(long s) {
        cdate = s;
    }

    public void setDownloadNum(int i) {
        downloadNum = i;
    }

    public void setFileMd5(String s) {
        fileMd5 = s;
    }

    public void setFileSize(long l) {
        fileSize = l;
    }

    public void setId(int i) {
        id = i;
    }

    public void setLv(int i) {
        lv = i;
    }

    public void setMirror(int i) {
        mirror = i;
    }

    public void setMirrorDesc(String s) {
        mirrorDesc = s;
    }

    public void setName(String s) {
        name = s;
    }

    public void setOid(int i) {
        oid = i;
    }

    public void setRemark(String s) {
        remark = s;
    }

    public void setUpdateDate(long l) {
        updateDate = l;
    }
}
