/*
 * Crawls one novel site with jsoup: getChapterList reads the chapter index from the novel's info
 * page and getContent turns one chapter page into text. Type holds search and category paths for
 * listing URLs.
 */
package com.elvator.crawlerbook.strategys;

import com.elvator.crawlerbook.bean.CrawlChapter;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BiqugeStrategy extends BaseCrawlStrategy {
	
	private enum Type {
		SEARCH("搜索小说","/modules/article/waps.php"),
		CHUANYUE("玄幻小说","/fenlei/1_"),
		CHONGSHENG("修真小说","/fenlei/2_"),
		LISHI("都市小说","/fenlei/3_"),
		QINGGAN("穿越小说","/fenlei/4_"),
		YANQING("网游小说","/fenlei/5_"),
		WUXIA("科幻小说","/fenlei/6_");
		private String name;
		private String path;
		Type(String name, String path) {
			this.name= name;
			this.path = path;
		}
		/**
		 * Search returns the fixed search endpoint and ignores title and page; categories append
		 * the page and .html, so CHUANYUE page 2 ends in /fenlei/1_2.html.
		 */
		public String getUrl(String title, int page) {
			if(this == SEARCH) {
				return "http://www.xbiquge.la"+path;
			}
			return "http://www.xbiquge.la"+path+page+".html";
		}
	}
	
	private Document document;
	@Override
	public String getContent(CrawlChapter crawlChapter) throws Exception {
		Document chapter = fetchDocument(crawlChapter.getUrl());
		StringBuilder contentSb = new StringBuilder();
		Element content = chapter.select("div#content").first();
		String contentStr = content.html().replace("&nbsp;", " ").replace("<script>readx();</script>", "");
		// Splitting on <br> and appending the pieces back with no separator removes the line-break
		// tags from the text.
		String[] contents = contentStr.split("<br>");
		for (int i = 0; i < contents.length; i++) {
			contentSb.append(contents[i]);
		}
		return contentSb.toString();
	}

	@Override
	public List<CrawlChapter> getChapterList() throws Exception {
		List<CrawlChapter> chapterList = new ArrayList<>();
		// Reuses the document field when it is set, otherwise fetches the page at the novel's
		// bInfoUrl.
		Document chapters = document != null ? document: fetchDocument(novel.getbInfoUrl());
		Elements ds = chapters.select("div.box_con > div#list > dl").first().children();
		CrawlChapter crawlChapter;
		for (Element d : ds) {
			if (d.tagName().equals("dt")) { // 最新章节列表前面的替代表头
				// Each dt empties the list, so only entries after the last header survive: dt, a,
				// b, dt, c, d yields c, d.
				chapterList.clear();
				continue;
			}
			crawlChapter = new CrawlChapter();
			// Every dd is expected to hold the chapter link as its first child.
			Element link = d.child(0);
			crawlChapter.setName(link.text());
			crawlChapter.setUrl(link.absUrl("href"));
			chapterList.add(crawlChapter);
		}
		progress=1;
		limit++;
		return chapterList;
	}

}
