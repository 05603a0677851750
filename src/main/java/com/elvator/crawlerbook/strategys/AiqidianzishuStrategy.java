/*
 * Maps each listing category of one site to its path and builds page URLs from it; getChapterList
 * only updates the progress and limit counters inherited from BaseCrawlStrategy.
 */
package com.elvator.crawlerbook.strategys;

import com.elvator.crawlerbook.bean.CrawlChapter;

import java.text.MessageFormat;
import java.util.List;

public class AiqidianzishuStrategy extends BaseCrawlStrategy {
	private static enum Type{
		SEARCH_NOVEL("搜索小说","ebook/1/"),
		SEARCH_AUTHOR("搜索作者","ebook/2/"),
		QUANJIXIASHUO("全集小说","finished"),
		ZUIXINQUANBEN("最新全本","newbook"),
		XUANHUAN("玄幻奇幻","xuanhuan"),
		DUSHI("都市小说","dushi"),
		WUXIA("武侠修真","wuxia"),
		LISHI("历史军事","lishi"),
		WANGYOU("网游小说","wangyou"),
		KEHUAN("科幻小说","kehuan"),
		KONGBU("恐怖小说","kongbu"),
		YANQING("女生言情","yanqing"),
		MINGZHU("文学名著","mingzhu"),
		ZHUANJI("传记","zhuanji"),
		JINGYING("经营","jingji"),
		JIAOYU("法律教育","jiaoyu"),
		WAIGUO("外国名著","waiguo");
		
		private String name;
		private String path;
		
		Type(String name, String path){
			this.name = name;
			this.path = path;
		}
		public String getUrl(int page){
			// Page 1 maps to the bare category folder, for example finished/, while later pages
			// add a numbered file, so page 3 gives finished/3.htm; the # pattern keeps a page such
			// as 1200 free of grouping commas.
			return "http://www.aqtxt.com/"+(page==1?MessageFormat.format("{0}/", path):MessageFormat.format("{0}/{1,number,#}.htm", path, page));
		}
	}
	
	@Override
	public List<CrawlChapter> getChapterList() throws Exception {
		progress = 1;
		limit++;
		return null;
	}

	@Override
	public String getContent(CrawlChapter crawlChapter) throws Exception {
		return null;
	}

}
