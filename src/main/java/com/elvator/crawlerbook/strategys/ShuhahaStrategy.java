/*
 * Crawls one site. The Type enum builds category listing URLs and GBK-encoded search URLs.
 * getChapterList reads chapter links from the page at a novel's lastChapterUrl, and getContent
 * returns the text of div#BookText for each chapter URL collected there.
 */
package com.elvator.crawlerbook.strategys;

import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.support.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ShuhahaStrategy extends BaseCrawlStrategy {

    private enum Type {
        SEARCH_NOVEL("搜索小说", 1), SEARCH_AUTHOR("搜索作者", 0), SEARCH_LEAD("搜索主角", 2),
        XUANHUAN("玄幻奇幻", 3), WUXIA("武侠仙侠", 1), YANQING("都市言情", 8), LISHI("历史小说", 5),
        JUNSHI("军事小说", 47), YOUXI("游戏竞技", 12), KEHUAN("科幻小说", 34), LINGYI("灵异小说", 119),
        CHUNAI("纯爱女生", 165), DANMEI("耽美同人", 215), MINGZHU("名著", 63);

        private String name;
        private int cla;

        Type(String name, int cla) {
            this.name = name;
            this.cla = cla;
        }

        /**
         * Listing URL with cla as tclassid plus the page number; the # formatting keeps 1200 from
         * becoming 1,200.
         */
        public String getUrl(int pageIndex) {
            return "http://www.79xs.com/" + java.text.MessageFormat.format("Book/ShowBookList.aspx?tclassid={0,number,#}&page={1,number,#}", cla, pageIndex);
        }

        /**
         * Search URL: base is encoded as GBK and cla goes into SearchClass, so the three SEARCH
         * constants differ only in that value.
         */
        public String getUrl(String base) {
            String url = null;
            try {
                url = java.text.MessageFormat.format("Book/Search.aspx?SearchKey={0}&SearchClass={1}", URLEncoder.encode(base, "GBK"), cla);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return "http://www.79xs.com/" + url;
        }
    }

    @Override
    public String getContent(CrawlChapter chapter) throws Exception {
        Element doc = fetchDocument(chapter.getUrl());
        // A page without div#BookText makes first() return null, so text() throws
        // NullPointerException.
        String content = doc.select("div#BookText").first().text();
        Log.d(content);
        return content;
    }

    @Override
    public List<CrawlChapter> getChapterList() throws Exception {
        List<CrawlChapter> chapters = new ArrayList<>();
        Element doc = fetchDocument(novel.getLastChapterUrl());
        // Only links inside strong under the list items count as chapters, and they keep page
        // order.
        Elements eles = doc.select("div.insert_list > dl > dd > ul > li > strong > a");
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
        // Only logs the names already collected.
        for (CrawlChapter chapter : chapters) {
            Log.d("-------chapter name:" + chapter.getName());
        }
        progress = 1;
        limit++;
        return chapters;
    }
}
