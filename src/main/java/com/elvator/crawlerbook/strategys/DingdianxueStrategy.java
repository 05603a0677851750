/*
 * Crawls one novel site. getNovelList turns a listing or search page into CrawlNovel records.
 * getChapterList reads chapter links from the page at each novel's lastChapterUrl, and getContent
 * turns one chapter page into text. getNovelList picks a Type by pageIndex and takes the page
 * number from pageLimit, then increments pageLimit, so repeated calls walk through the pages of
 * one category.
 */
package com.elvator.crawlerbook.strategys;

import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.crawlerbook.bean.CrawlNovel;
import com.elvator.support.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DingdianxueStrategy extends BaseCrawlStrategy {

    /**
     * The order of the constants matters because getNovelList indexes values() by pageIndex, so 0
     * is SEARCH and 11 is QUANBEN.
     */
    private enum Type {
        SEARCH("搜索", -2), XUANHUAN("玄幻魔幻", 1), WUXIA("武侠修真", 2), DUSHI("都市言情", 3),
        LISHI("历史军事", 4), ZHENTAN("侦探推理", 5), WANGYOU("网游动漫", 6), KEHUAN("科幻小说", 7), LINGYI("恐怖灵异", 8),
        SHANWEN("散文诗词", 9), QITA("其他小说", 10),QUANBEN("全本小说",-1);

        private String name;
        private int cla;

        Type(String name, int cla) {
            this.name = name;
            this.cla = cla;
        }

        /**
         * cla chooses the URL form: -1 gives the full-list query, -2 a search with base encoded as
         * GBK, and any other value the sort path, e.g. WUXIA on page 3 gives sort/2_3/. The #
         * pattern stops digit grouping, so page 1200 stays 1200.
         */
        public String getUrl(String base, int pageIndex) throws UnsupportedEncodingException {
            return System.getProperty("book.23wxc.base", "https://www.23wxc.com/") + (cla == -1 ? "modules/article/articlelist.php?fullflag=1&page="+pageIndex :
                    cla == -2 ? MessageFormat.format("modules/article/search.php?searchtype=articlename&searchkey={0}&page={1,number,#}",URLEncoder.encode(base, "GBK"), pageIndex) :
                            MessageFormat.format("sort/{0,number,#}_{1,number,#}/", cla, pageIndex));
        }
    }

    public List<CrawlNovel> getNovelList() throws Exception {
        List<CrawlNovel> novels = new ArrayList<>();
        // An index outside 0 to 11 throws ArrayIndexOutOfBoundsException.
        Type ty = Type.values()[pageIndex];
        // baseUrl is read only as the search key; the other URL forms ignore it.
        String url = ty.getUrl(baseUrl,pageLimit);
        Log.d("---url:" + url);

        Element doc = fetchDocument(url);

        // With no a.last link the current page is taken as the last one. Otherwise its text must
        // parse as an integer, or valueOf throws NumberFormatException.
        Element lastLink = doc.select("div.pagelink > a.last").first();
        String lastPage = lastLink != null ? lastLink.text() : String.valueOf(pageLimit);
        Log.d("------lastPage:" + lastPage);
        setFetchedPages(Integer.valueOf(lastPage));

        // Search results sit directly under dl#content, while category rows sit one dd deeper.
        Elements eles = (ty == Type.SEARCH?doc.select("dl#content > table > tbody > tr"):doc.select("dl#content > dd > table > tbody > tr"));
        for (Element element : eles) {
            Elements e = element.select("td");
            // Rows with any other number of td cells are skipped, including rows with none.
            if (e.size() != 6)
                continue;

            CrawlNovel novel = new CrawlNovel();
            String bookname = e.get(0).text();//书名
            novel.setNovelName(bookname);
            Log.d(bookname);
            // If the name cell has no link, first() returns null and this throws
            // NullPointerException.
            String bInfoUrl = e.get(0).select("a").first().absUrl("href");
            Log.d(bInfoUrl);
            novel.setbInfoUrl(bInfoUrl);

            // When the cell holds several links, the name comes from the last one and the URL from
            // the first.
            String lastChapter = e.get(1).select("a").last().text();//最新章节
            novel.setLastChapter(lastChapter);
            Log.d(lastChapter);

            String lastChapterUrl = e.get(1).select("a").first().absUrl("href");
            novel.setLastChapterUrl(lastChapterUrl);
            Log.d(lastChapterUrl);

            String author = e.get(2).text();//作者
            novel.setAuthor(author);
            Log.d(author);

            String wordsCount = e.get(3).text();//字数
            novel.setWordsCount(wordsCount);
            Log.d(wordsCount);

            String update = e.get(4).text();//更新时间
            novel.setLastUpdate(update);
            Log.d(update);

            String status = e.get(5).text();//状态
            novel.setStatus(status);
            Log.d(status);

            novel.setType(ty.name);
            novels.add(novel);

            Log.d("----------------end-------------");
        }
        // Throwing here skips the pageLimit increment, so the next call asks for the same page
        // again.
        if (novels.isEmpty()) {
            throw new Exception("novels is empty.............");
        }
        pageLimit++;

        return novels;
    }

    @Override
    public String getContent(CrawlChapter chapter) throws Exception {
        Element doc = fetchDocument(chapter.getUrl());
        StringBuilder sb = new StringBuilder();
        Element eles = doc.select("dd#contents").first();
        // Nested div elements are dropped before the HTML is read. A page without dd#contents
        // makes first() return null, and this line then throws.
        eles.select("div").remove();
        // Splitting on <br> and joining with no separator drops the breaks, so "a<br>b" becomes
        // "ab"; &nbsp; entities become plain spaces.
        String[] lines = eles.html().replace("&nbsp;", " ").split("<br>");
        for(int i=0;i<lines.length;i++) {
            sb.append(lines[i]);
        }
        Log.d(sb.toString());
        return sb.toString();
    }

    @Override
    public List<CrawlChapter> getChapterList() throws Exception {
        List<CrawlChapter> chapters = new ArrayList<>();
        String url = novel.getLastChapterUrl();
        Element doc = fetchDocument(url);
        Elements eles = doc.select("td.L");
        // Each td.L cell is one chapter, named by the cell's whole text; cells without a link are
        // skipped.
        for (Element e : eles) {
            String name = e.text();
            Log.d(name);
            Elements eles1 = e.select("a");
            if (eles1.isEmpty())
                continue;
            String href = eles1.first().absUrl("href");
            Log.d(href);
            CrawlChapter chapter = new CrawlChapter();
            chapter.setName(name);
            chapter.setUrl(href);
            chapters.add(chapter);
        }
        progress = 1;
        limit++;
        return chapters;
    }
}
