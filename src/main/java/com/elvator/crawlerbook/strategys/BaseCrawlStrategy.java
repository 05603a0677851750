/*
 * Holds shared state and helpers for crawl strategies. It tracks which novel and which listing
 * page are being crawled, with progress counters that reset whenever the target changes, and
 * fetches HTML through Jsoup. Subclasses advance progress and limit, or fetchedPages and
 * pageLimit, themselves. checkNovel and checkPage then report whether work on the current target
 * has not started or has reached its limit.
 */
package com.elvator.crawlerbook.strategys;

import com.elvator.crawlerbook.bean.CrawlNovel;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public abstract class BaseCrawlStrategy implements NovelCrawlStrategy {
    protected CrawlNovel novel;
    protected int pageIndex;
    protected int pageLimit = 1;
    protected int fetchedPages;
    protected int progress;
    protected int limit = 1;
    protected String baseUrl;

    public CrawlNovel getNovel() {
        return novel;
    }

    /**
     * The argument must not be null, since equals is called on it. A different novel replaces the
     * current one and restarts the counters, so the result is true. For the same novel, progress 1
     * with limit 2 gives false.
     */
    public boolean checkNovel(CrawlNovel novel) {
        boolean xor = novel.equals(this.novel);

        if (!xor) {
            this.novel = novel;
            progress = 0;
            limit = 1;
        }

        return progress == 0 || progress >= limit;
    }

    public boolean checkPage(int page) {
        if (page != pageIndex) {
            pageIndex = page;
            pageLimit = 1;
            fetchedPages = 0;
        }

        return fetchedPages == 0 || fetchedPages >= pageLimit;
    }

    /**
     * Sends a GET with a fixed desktop browser user agent and a 15-second timeout; a connection
     * failure, a timeout or a non-OK status surfaces as an IOException.
     */
    public Document fetchDocument(String url) throws IOException {
        return Jsoup.connect(url).userAgent("Mozilla/5.0 (Windows NT 5.1; U; zh-cn; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6 Opera 10.70")
                .timeout(15000).get();
    }

    public void setNovel(CrawlNovel novel) {
        this.novel = novel;
    }

    public void setFetchedPages(int fetchedPages) {
        this.fetchedPages = fetchedPages;
    }

    public void setBaseUrl(String baseUrl) {
        pageLimit = 1;
        this.baseUrl = baseUrl;
    }
}
