/*
 * Groups the pieces that describe one crawl source site: its Source, its category and novel lists,
 * and the Chapter, Download and NovelInfo parts, all set through setters. Both display strings
 * come from source.getName(), so source must be set before the item is shown. getNoveByCate links
 * a category to its novel by id.
 */
package com.elvator.newcrawler.bean;

import com.elvator.common.BaseItem2;

import java.util.List;

public class SourceSite extends BaseItem2 {

    private List<Cate> cates;
    private Source source;
    private List<Novel> novels;
    private Chapter chapter;
    private Download download;
    private NovelInfo novelInfo;
    public List<Cate> getCates() {
        return cates;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public Download getDownload() {
        return download;
    }

    @Override
    protected String getItem() {
        return source.getName();
    }

    /**
     * Scans linearly and returns the first novel whose getId equals the category's getNid, or null
     * when none matches. The novels list must be set before this is called.
     */
    public Novel getNoveByCate(Cate category) {
        for (Novel novel : novels) {
            if (category.getNid() == novel.getId()) {
                return novel;
            }
        }
        return null;
    }

    public NovelInfo getNovelInfo() {
        return novelInfo;
    }

    public List<Novel> getNovels() {
        return novels;
    }

    public Source getSource() {
        return source;
    }

    @Override
    protected String getSpeakString() {
        return source.getName();
    }

    public void setCates(List<Cate> cates) {
        this.cates = cates;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public void setDownload(Download download) {
        this.download = download;
    }

    public void setNovelInfo(NovelInfo novelInfo) {
        this.novelInfo = novelInfo;
    }

    public void setNovels(List<Novel> novels) {
        this.novels = novels;
    }

    public void setSource(Source source) {
        this.source = source;
    }

}
