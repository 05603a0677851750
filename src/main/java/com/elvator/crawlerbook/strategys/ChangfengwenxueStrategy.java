/*
 * Crawls a novel site with jsoup: getChapterList collects the linked td.L cells of the novel's
 * lastChapterUrl page, and getContent extracts the text of one chapter. Type builds listing URLs,
 * with search sent to a separate search host.
 */
package com.elvator.crawlerbook.strategys;

import android.net.Uri;

import com.elvator.crawlerbook.bean.CrawlChapter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChangfengwenxueStrategy extends BaseCrawlStrategy {

	private static String searchKey;
	
	private enum Type{
		SEARCH_NOVEL("搜索小说",-2),
		XUANHUAN("玄幻魔幻",1),
		WUXIA("武侠修真",2),
		DUSHI("都市言情",3),
		LISHI("历史军事",4),
		ZHENTAN("侦探推理",5),
		WANGYOU("网游动漫",6),
		KEHUAN("科幻灵异",7),
		LINGYI("耽美同人",8),
		TOP_POSTDATE("最新小说",9),
		QUANBEN("全本小说",-1);
		
		private String name;
		private int path;
		
		Type(String name, int path){
			this.name = name;
			this.path = path;
		}
		/**
		 * The keyword is used only by search, which URL-encodes it with Android's Uri and passes
		 * page-1 as p, so page 1 gives p=0.
		 */
		public String getUrl(String keyword, int page){
			String url;
			if(this.path == -1) {
				url = "txt/end/" + page;
			}else if(this.path == -2) {
				return MessageFormat.format("http://so.nokiatxt.com/cse/search?q={0}&p={1,number,#}&s={2}&nsid=&entry=1", Uri.encode(keyword), page-1, searchKey);
			}else if(this.path == 9) {
				// TOP_POSTDATE has its own path pattern, for example top/postdate_2/ for page 2,
				// instead of the list pattern.
				url = MessageFormat.format("top/postdate_{0,number,#}/", page);
			}else {
				// Other categories combine sort id and page, so DUSHI page 2 gives list/3_2/.
				url = MessageFormat.format("list/{0,number,#}_{1,number,#}/",this.path, page);
			}
			return "http://www.nokiatxt.com/"+url;
		}
	}
	
	@Override
	public String getContent(CrawlChapter crawlChapter) throws Exception {
		Document chapter = fetchDocument(crawlChapter.getUrl());
		StringBuilder contentSb = new StringBuilder();
		Element content = chapter.select("dd#contents").first();
		// Nested divs are dropped so only the chapter's own text and br tags remain before
		// splitting.
		content.select("div").remove();
		String contentStr = content.html().replace("&nbsp;", " ");
		String[] contents = contentStr.split("<br>");
		for (int i = 0; i < contents.length; i++) {
			contentSb.append(contents[i]);
		}
		System.out.println(contentSb.toString());
		return contentSb.toString();
	}

	@Override
	public List<CrawlChapter> getChapterList() throws Exception {
		List<CrawlChapter> chapterList = new ArrayList<CrawlChapter>();   
		Elements chapters =  fetchDocument(novel.getLastChapterUrl()).select("td.L");
		CrawlChapter crawlChapter;
		for (Element chapter : chapters) {
			String text = chapter.text();
			System.out.println(text);
			Elements select = chapter.select("a");
			// Cells without a link are skipped; a kept chapter is named by the whole cell text.
			if(select.isEmpty()) {
				continue;
			}
			String absUrl = select.first().absUrl("href");
			System.out.println(absUrl);
			crawlChapter = new CrawlChapter();
			crawlChapter.setName(text);
			crawlChapter.setUrl(absUrl);
			chapterList.add(crawlChapter);
		}
		progress=1;
		limit++;
		return chapterList;
	}
}
