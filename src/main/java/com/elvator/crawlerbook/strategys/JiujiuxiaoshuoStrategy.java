/*
 * Reads a novel as a run of numbered pages. getChapterList takes the page count from the page at
 * lastChapterUrl and makes one entry per page, and getContent joins one page's paragraphs with
 * newlines. The Type enum builds category and search URLs; searchKey is static, so all instances
 * share one value.
 */
package com.elvator.crawlerbook.strategys;

import com.elvator.crawlerbook.bean.CrawlChapter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class JiujiuxiaoshuoStrategy extends BaseCrawlStrategy {

    private static String searchKey;

    private enum Type {
        SEARCH("搜索", "e/search/index.php"),
        CHUANYUE("穿越小说", "Chuanyue"),
        CHONGSHENG("重生小说", "chongshengxiaoshuo"),
        LISHI("历史架空", "Lsjs"),
        QINGGAN("总裁豪门", "Qinggan"),
        YANQING("言情小说", "Young"),
        WUXIA("武侠仙侠", "Wuxia"),
        DANMEI("耽美小说", "dmtr"),
        XUANHUAN("玄幻小说", "Xuanhuan"),
        DUSHI("都市娱乐", "dushi"),
        TIEXUE("历史军事", "tiexue"),
        JUBEN("网游", "Juben"),
        KONGBU("悬疑", "Kongbu");

        private String name;
        private String cla;

        Type(String name, String cla) {
            this.name = name;
            this.cla = cla;
        }

        public String getUrl(int pageIndex) {
            // SEARCH uses cla as it stands on page 1. Later search pages put searchKey first and
            // pageIndex - 1 second, so page 3 gives result-KEY-2.html. Categories use txt/cla/ on
            // page 1 and index_N.html after that.
            return "https://www.jjxsw.la/" + (this == SEARCH ? pageIndex==1? cla:MessageFormat.format("/search/result-{1}-{0}.html", pageIndex-1, searchKey) : (pageIndex==1? MessageFormat.format("txt/{0}/", cla) : MessageFormat.format("txt/{0}/index_{1,number,#}.html", cla, pageIndex)));
        }
    }

    @Override
    public String getContent(CrawlChapter chapter) throws Exception {
        Element doc = fetchDocument(chapter.getUrl());
        StringBuilder sb = new StringBuilder();
        Elements eles = doc.select("div.view_content > div#view_content_txt > p");
        for (Element ele : eles) {
            sb.append(ele.text());
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    public List<CrawlChapter> getChapterList() throws Exception {
        List<CrawlChapter> chapters = new ArrayList<>();
        String url = novel.getLastChapterUrl();
        Element doc = fetchDocument(url);
        // The page count is the second b in div.view_page. Fewer than two throws
        // IndexOutOfBoundsException, and text that is not an integer throws NumberFormatException.
        Element ele = doc.select("div.view_page > b").get(1);
        int pages = Integer.valueOf(ele.text());
        for (int i = 1; i <= pages; i++) {
            CrawlChapter chapter = new CrawlChapter();
            chapter.setName(String.valueOf(i));
            // Every "1.html" in the URL is replaced, so a URL ending in _1.html with i = 3 gives
            // _3.html. A count below 1 yields an empty list.
            chapter.setUrl(url.replace("1.html", i + ".html"));
            chapters.add(chapter);
        }
        progress = 1;
        limit++;
        return chapters;
    }
}
