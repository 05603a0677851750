/*
 * Crawls a mobile site. The Type enum builds listing URLs, getChapterList reads chapter links from
 * a novel's info page, and getContent turns a chapter page into text. getChapterList parses
 * infoPage instead of fetching bInfoUrl when that field is set. It uses urlPrefix when a link
 * cannot be made absolute.
 */
package com.elvator.crawlerbook.strategys;

import android.text.TextUtils;

import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.support.Log;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SuimengxiaoshuoStrategy extends BaseCrawlStrategy {

    /**
     * When non-null, getChapterList reads chapters from this page without fetching.
     */
    private Document infoPage;

    /**
     * Inserted between the wap.php base and a raw href; null is treated as empty.
     */
    private String urlPrefix = null;

    private enum Type {
        SEARCH_NOVEL("搜索", "?action=search"),
        XUANHUAN("玄幻奇幻", "?action=shuku&tid=4"),
        XIANXIA("仙侠武侠", "?action=shuku&tid=3"),
        DUSHI("都市言情", "?action=shuku&tid=2"),
        CHUANYUE("穿越历史", "?action=shuku&tid=1"),
        KEHUAN("科幻灵异", "?action=shuku&tid=6"),
        WANGYOU("同人网游", "?action=shuku&tid=8");

        private String name;
        private String cla;

        Type(String name) {
            this(name, null);
        }

        Type(String name, String cla) {
            this.name = name;
            this.cla = cla;
        }

        public String getUrl(int pageIndex) {
            // cla is a query string, so XUANHUAN on page 2 ends in
            // wap.php?action=shuku&tid=4&pageno=2.
            return "http://m.suimeng.cc/wap.php" + cla + "&pageno=" + pageIndex;
        }
    }

    @Override
    public String getContent(CrawlChapter chapter) throws Exception {
        Element doc = fetchDocument(chapter.getUrl());
        StringBuilder sb = new StringBuilder();
        Element eles = doc.select("div.Con.box_con > div.box_box").first();
        // Splitting on <br> and joining with no separator drops the breaks, and &nbsp; becomes a
        // space.
        String[] lines = eles.html().replace("&nbsp;", " ").split("<br>");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Only the first and last pieces have script blocks removed. The greedy pattern cuts
            // from the first <script to the last </script>, and because . skips newlines it works
            // only within one line.
            if (i == 0 || i == (lines.length - 1))
                line = line.replaceAll("\\<script.+\\<\\/script\\>", "");
            sb.append(line);
        }
        Log.d(sb.toString());
        return sb.toString();
    }

    @Override
    public List<CrawlChapter> getChapterList() throws Exception {
        List<CrawlChapter> chapters = new ArrayList<>();
        Element doc = infoPage == null ? fetchDocument(novel.getbInfoUrl()) : infoPage;
        Elements eles = doc.select("div.list_box > ul > li > a");
        for (Element ele : eles) {
            CrawlChapter chapter = new CrawlChapter();
            String chapterName = ele.text();
            chapter.setName(chapterName);
            Log.d(chapterName);
            String chapterUrl = ele.absUrl("href");
            // absUrl returns an empty string when the href cannot be resolved, so the URL is then
            // built by hand from the base, urlPrefix and the raw href.
            if (TextUtils.isEmpty(chapterUrl))
                chapterUrl = "http://m.suimeng.cc/wap.php" + (urlPrefix == null ? "" : urlPrefix) + ele.attr("href");
            chapter.setUrl(chapterUrl);
            Log.d(chapterUrl);
            chapters.add(chapter);
        }
        progress = 1;
        limit++;
        return chapters;
    }
}
