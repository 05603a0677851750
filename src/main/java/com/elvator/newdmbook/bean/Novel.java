/*
 * Stores one downloadable novel record with author, file size, checksum, download count and date
 * fields, and turns name, author and download count into display strings. getItem returns the name
 * alone, and getDescription builds an author and download-count line. getSpeakString joins the two
 * with a full-width comma.
 */
package com.elvator.newdmbook.bean;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;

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
     * TextUtils.isEmpty treats both null and "" as missing and replaces them with "未知". That
     * replacement is written into the author field itself, so getAuthor returns "未知" once any
     * description has been built. For example, author null and downloadNum 12 give "作者：未知，下载量：12".
     */
    @Override
    protected String getDescription() {
        StringBuilder s = new StringBuilder();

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
     * getDescription never returns null here, so the description is always appended. A novel named
     * "书" with no author and zero downloads yields "书，作者：未知，下载量：0".
     */
    @Override
    protected String getSpeakString() {
        return getItem() + "，" + getDescription();
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCdate(long cdate) {
        this.cdate = cdate;
    }

    public void setDownloadNum(int downloadNum) {
        this.downloadNum = downloadNum;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLv(int lv) {
        this.lv = lv;
    }

    public void setMirror(int mirror) {
        this.mirror = mirror;
    }

    public void setMirrorDesc(String mirrorDesc) {
        this.mirrorDesc = mirrorDesc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }
}
