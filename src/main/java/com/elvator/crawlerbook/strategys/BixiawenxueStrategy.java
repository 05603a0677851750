/*
 * Crawls another novel site with jsoup: getChapterList reads the four-column chapter table from
 * the novel's lastChapterUrl page and reorders its cells, and getContent strips one chapter page
 * down to its text. Type maps each category to a numeric sort id used in listing URLs.
 */
package com.elvator.crawlerbook.strategys;

import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.support.Log;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BixiawenxueStrategy extends BaseCrawlStrategy {
	
	private static enum Type{
		SEARCH("搜索小说",-2),
		XUANHUAN("玄幻魔幻",1),
		WUXIA("武侠修真",2),
		DUSHI("都市言情",3),
		YANQING("言情小说",4),
		LISHI("历史军事",5),
		YOUXI("游戏竞技",6),
		KEHUAN("科幻灵异",7),
		SHENMEI("耽美小说",8),
		TONGREN("同人小说",9),
		QITA("其他小说",10),
		QUANBEN("全本小说",-1);
		
		private String name;
		private int path;
		Type(String name, int path) {
			this.name = name;
			this.path = path;
		}
		public String getUrl(int page){
			String url;
			if(path == -2){
				url = "/cse/search";
			}else if(path == -1){
				url = "modules/article/index.php?fullflag=1&page="+page;
			} else {
				// Ordinary categories put sort id and page into a static page name, so WUXIA page
				// 3 gives bsort2/0/3.htm.
				url = MessageFormat.format("bsort{0,number,#}/0/{1,number,#}.htm", path, page);
			}
			return "http://www.bxwx8.la/"+url;
		}
	}
	
	@Override
	public String getContent(CrawlChapter crawlChapter) throws Exception {
		Document chapter = fetchDocument(crawlChapter.getUrl());
		StringBuilder contentSb = new StringBuilder();
		Element content = chapter.select("div#content").first();
		// Nested divs inside the content are removed before the HTML is read, so their text never
		// reaches the result.
		content.select("div").remove();
		String contentStr = content.html().replace("&nbsp;", " ");
		String[] contents = contentStr.split("<br>");
		for (int i = 0; i < contents.length; i++) {
			// Only the first segment is checked for the first marker phrase and only the third for
			// the second; the same phrase anywhere else is kept.
			if (i == 0 && contents[i].contains("為您提供精彩小說閱讀。")) {
				continue;
			}
			if (i == 2 && contents[i].contains("跪求大家支持赞赏")) {
				continue;
			}
			contentSb.append(contents[i]);
		}
		Log.d(contentSb.toString());
		return contentSb.toString();
	}

	@Override
	public List<CrawlChapter> getChapterList() throws Exception {
		List<CrawlChapter> chapterList = new ArrayList<>();
		Elements ds = fetchDocument(novel.getLastChapterUrl()).select("div#TabCss > dl > dd");
		CrawlChapter crawlChapter;
		List<CrawlChapter> split = new ArrayList<>();
		for (Element d : ds) {
			crawlChapter = new CrawlChapter();
			String text = d.text();
			crawlChapter.setName(text);
			Log.d(text);
			Elements select = d.select("a");
			// Cells without a link are skipped and do not count toward a group of four.
			if (select.isEmpty()) {
				continue;
			}
			String url = select.first().absUrl("href");
			crawlChapter.setUrl(url);
			Log.d(url);
			split.add(crawlChapter);
			// Cells are taken in groups of four and emitted second, fourth, third, first, so links
			// A, B, C, D become B, D, C, A.
			if(split.size() == 4) {
				chapterList.add(split.get(1));
				chapterList.add(split.get(3));
				chapterList.add(split.get(2));
				chapterList.add(split.get(0));
				split.clear();
			}
		}
		// A final group of fewer than four is emitted first, third, second: leftovers A, B, C give
		// A, C, B, and A, B give A, B.
		if(split.size()>0) {
			chapterList.add(split.get(0));
		}
		if(split.size()>2) {
			chapterList.add(split.get(2));
		}
		if(split.size()>1) {
			chapterList.add(split.get(1));
		}
		for (CrawlChapter crawlChapter2 : chapterList) {
			Log.d("-------chapter name:"+crawlChapter2.getName());
		}
		progress=1;
		limit++;
		return chapterList;
	}

}
