package com.elvator.crawlerbook.strategys;

import com.elvator.crawlerbook.bean.CrawlChapter;

import java.util.List;

/**
 * Interface defining template method to fetch novel's chapters and chapter's content.
 */
public interface NovelCrawlStrategy {
    String getContent(CrawlChapter chapter) throws Exception;

    List<CrawlChapter> getChapterList() throws Exception;
}
