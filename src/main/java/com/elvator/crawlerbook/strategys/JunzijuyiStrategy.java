/*
 * Crawls one site's category listings by page, a novel's chapter links from its info page, and a
 * chapter's text from p.Book_Text; getContent fetches the chapter URLs that getChapterList
 * collects.
 */
package com.elvator.crawlerbook.strategys;

import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.support.Log;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class JunzijuyiStrategy extends BaseCrawlStrategy {

    private enum Type {
        XUANHUAN("仙侠", 1), WUXIA("玄幻", 2), YANQING("历史", 3),
        LISHI("言情", 4), DUSHI("都市", 5), YOUXI("科幻", 6), KEHUAN("网游", 7), TONGREN("同人", 8), QUANBEN("其他", 9);

        private String name;
        private int cla;

        Type(String name, int cla) {
            this.name = name;
            this.cla = cla;
        }

        /**
         * Builds c{cla}/{page}.html; the # pattern stops digit grouping, so page 1200 stays 1200.
         */
        public String getUrl(int pageIndex) {
            return "http://www.166xs.com/" + MessageFormat.format("c{0,number,#}/{1,number,#}.html", cla, pageIndex);
        }
    }

    @Override
    public String getContent(CrawlChapter chapter) throws Exception {
        Element doc = fetchDocument(chapter.getUrl());
        // Only the first p.Book_Text counts. If there is none, first() returns null and text()
        // throws NullPointerException.
        String content = doc.select("p.Book_Text").first().text();
        Log.d(content);
        return content;
    }

    @Override
    public List<CrawlChapter> getChapterList() throws Exception {
        List<CrawlChapter> chapters = new ArrayList<>();
        Element doc = fetchDocument(novel.getbInfoUrl());
        // Each link under dl.book_list dd is one chapter, kept in page order, named by its text
        // and located by its absolute href.
        Elements eles = doc.select("dl.book_list > dd > a");
        for (Element ele : eles) {
            CrawlChapter chapter = new CrawlChapter();
            String chapterName = ele.text();
            chapter.setName(chapterName);
            Log.d(chapterName);
            String chapterUrl = ele.absUrl("href");
            chapter.setUrl(chapterUrl);
            Log.d(chapterUrl);
            chapters.add(chapter);
        }
        // This second pass only logs the names already collected.
        for (CrawlChapter chapter : chapters) {
            Log.d("-------chapter name:" + chapter.getName());
        }
        progress = 1;
        limit++;
        return chapters;
    }
}
