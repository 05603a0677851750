/*
 * Crawls a novel site with jsoup: getChapterList lists the anchors of the novel's lastChapterUrl
 * page, and getContent extracts one chapter's text, trying several container ids. Type pairs
 * category names with numeric sort ids for listing URLs.
 */
package com.elvator.crawlerbook.strategys;

import android.util.Log;

import com.elvator.crawlerbook.bean.CrawlChapter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DajiadushuyuanStrategy extends BaseCrawlStrategy {
	
	private static enum Type{
		SEARCH_NOVEL("搜索小说",-2),
		SEARCH_AUTHOR("搜索作者", -3),		
		XUANHUAN("玄幻奇幻",1),
		WUXIA("仙侠武侠",2),
		DUSHI("都市娱乐",3),
		LISHI("历史军事",4),
		YOUXI("网游竞技",5),
		KEHUAN("科幻灵异",6),
		TONGREN("侦探同人",7);
		
		private String name;
		private int path;
		Type(String name, int path) {
			this.name = name;
			this.path = path;
		}
		
		public String getUrl(int page){
			String url;
			if(path == -1){
				url = "modules/article/index.php?fullflag=1&page="+page;
			} else {
				// Category pages combine sort id and page, so XUANHUAN page 2 gives
				// files/article/sort1/0/2.htm.
				url = MessageFormat.format("files/article/sort{0,number,#}/0/{1,number,#}.htm", path, page);
			}
			return "https://www.dajiadu8.com/"+url;
		}
	}
	
	
	@Override
	public String getContent(CrawlChapter crawlChapter) throws Exception {
		Log.e("Util_", "[chapterContent]=====url:" + crawlChapter.getUrl());
		Document chapter = fetchDocument(crawlChapter.getUrl());
		StringBuilder contentSb = new StringBuilder();
		Elements totalContents = chapter.select("div#content");
		// Container ids are tried in the order content, content1, center, and the first that
		// matches is used.
		if(totalContents.isEmpty()){
			totalContents = chapter.select("div#content1");
		}
		if(totalContents.isEmpty()){
			totalContents = chapter.select("div#center");
		}
		Element content = totalContents.first();
		content.select("div").remove();
		String contentStr = content.html().replace("&nbsp;", " ");
		String[] contents = contentStr.split("<br>");
		for (int i = 0; i < contents.length; i++) {
			// Only the first segment is checked for the first marker phrase and only the third for
			// the second, as in the other strategies with this filter.
			if (i == 0 && contents[i].contains("為您提供精彩小說閱讀。")) {
				continue;
			}
			if (i == 2 && contents[i].contains("跪求大家支持赞赏")) {
				continue;
			}
			contentSb.append(contents[i]);
		}
		// The project's Log class is fully qualified because the simple name Log already refers to
		// android.util.Log in this file.
		com.elvator.support.Log.d(contentSb.toString());
		return contentSb.toString();
	}

	@Override
	public List<CrawlChapter> getChapterList() throws Exception {
		List<CrawlChapter> chapterList = new ArrayList<>();
		Document chapters = fetchDocument(novel.getLastChapterUrl());
		// Each anchor inside the booktext list becomes one chapter, in page order, named by its
		// link text with an absolute URL.
		Elements ds = chapters.select("div#booktext > ul > li > a");
		CrawlChapter crawlChapter;
		for (Element d : ds) {
			crawlChapter = new CrawlChapter();
			String text = d.text();
			crawlChapter.setName(text);
			com.elvator.support.Log.d(text);
			String chapteUrl = d.absUrl("href");
			crawlChapter.setUrl(chapteUrl);
			com.elvator.support.Log.d(chapteUrl);
			chapterList.add(crawlChapter);
		}
		for (CrawlChapter crawlChapter2 : chapterList) {
			com.elvator.support.Log.d("-------chapter name:"+crawlChapter2.getName());
		}
		progress=1;
		limit++;
		return chapterList;
	}

}
