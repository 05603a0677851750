/*
 * Holds the fixed catalogue of news channels the app can browse, each with a category, a display
 * title and a feed URL template. The static block fills the shared channels list once on class
 * load, in the order the entries are written, grouped by category. NewsChannel fits into the
 * BaseItem2 list model by returning its title both as the shown item and as the spoken text.
 */
package com.elvator.news.chanel;

import com.elvator.common.BaseItem2;

import java.util.ArrayList;
import java.util.List;

public class NewsChannels {
	
	/**
	 * One channel entry; it has no setters, so its values are fixed by the constructor.
	 */
	public static class NewsChannel extends BaseItem2 {
		/**
		 * Category name such as 新闻中心 or 体育; several channels share one.
		 */
		private String type;
		/**
		 * Feed address holding %s where the page number goes, so it has to be filled in before it
		 * is requested.
		 */
		private String url;
		private String title;

		public NewsChannel() {
		}

		/**
		 * Arguments come in the order type, title, url, which differs from the field order; the
		 * calls below pass the category, then the channel title, then the URL.
		 */
		public NewsChannel(String type, String title, String url) {
			this.type = type;
			this.url = url;
			this.title = title;
		}

		public String getUrl() {
			return url;
		}

		/**
		 * Returns the title, the same text getSpeakString gives, so the label and the spoken text
		 * always match.
		 */
		@Override
		protected String getItem() {
			return title;
		}

		@Override
		protected String getSpeakString() {
			return title;
		}

		public String getTitle() {
			return title;
		}

		public String getType() {
			return type;
		}
	}
	
	/**
	 * Filled only by the static block below, so its order is the order of the add calls.
	 */
	public static List<NewsChannel> channels = new ArrayList<>();
	static {
		// Most entries use the wap_api layout_col endpoint with showcid, col, level, show_num=30
		// and a page placeholder; %2C is the URL-encoded comma separating several values in col or
		// level.
		channels.add(new NewsChannel("新闻中心", "国内",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=56261&col=56261&level=1%2C2&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("新闻中心", "国际",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=56262&col=56262&level=1%2C2&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("娱乐", "明星",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=34978&col=34978&level=1%2C2&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("娱乐", "电影",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=34979&col=34979&level=1%2C2&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("娱乐", "电视",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=34977&col=34977&level=1%2C2&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("娱乐", "音乐",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=34984&col=34984&level=1%2C2&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("娱乐", "韩娱",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=35018&col=35018&level=1%2C2&show_num=30&page=%s&act=more"));

		// Finance channels send an empty level parameter, and some list several column ids in col
		// while showcid names one.
		channels.add(new NewsChannel("财经", "股票",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=76524&col=76524&level=&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("财经", "美股",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=76556&col=76556&level=&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("财经", "港股",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=76526&col=76550%2C76552%2C76999%2C76528&level=&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("财经", "基金",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=76568&col=76568&level=&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("财经", "期货",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=76576&col=76578%2C76598%2C90638%2C76599%2C76587%2C76592%2C76594%2C76596&level=&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("财经", "黄金",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=76613&col=76617%2C76626%2C90641%2C76616&level=&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("财经", "外汇",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=76601&col=76601&level=&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("财经", "银行",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=76653&col=76655%2C76656%2C77040%2C77041%2C77042%2C76657%2C76658&level=&show_num=30&page=%s&act=more"));

		// Sports channels pass levels 1, 2 and 3, except 综合, which passes 1 and 2.
		channels.add(new NewsChannel("体育", "NBA",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=74401&col=72340%2C185955%2C205144&level=1%2C2%2C3&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("体育", "英超",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=72264&col=72264&level=1%2C2%2C3&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("体育", "综合",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=69557&col=69557%2C193394%2C193393%2C193392%2C185957&level=1%2C2&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("体育", "中超",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=72134&col=57300%2C72134%2C200434%2C192611%2C185953&level=1%2C2%2C3&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("体育", "CBA",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=72350&col=72641&level=1%2C2%2C3&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("体育", "西甲",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=72310&col=72310&level=1%2C2%2C3&show_num=30&page=%s&act=more"));
		
		// This channel uses a different feed endpoint with ch and col parameters and asks for 10
		// items per page instead of 30.
		channels.add(new NewsChannel("军事", "军迷圈", "https://interface.sina.cn/ent/feed.d.json?ch=jmqmil&col=jmqmil&act=more&show_num=10&page=%s"));

		// Tech channels mostly pass levels 1 and 2; 创事纪 sends an empty level.
		channels.add(new NewsChannel("科技", "互联网",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=38712&col=38713&level=1%2C2&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("科技", "手机",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=56518&col=38731&level=1%2C2&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("科技", "苹果汇",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=38724&col=38724&level=1%2C2&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("科技", "数码",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=38741&col=38741&level=1%2C2&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("科技", "创事纪",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=206650&col=206650&level=&show_num=30&page=%s&act=more"));

		// These two categories have a single channel each and pass levels 1 to 3.
		channels.add(new NewsChannel("女性", "情感",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=12635&col=12658&level=1%2C2%2C3&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("时尚", "美容",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=321&col=327&level=1%2C2%2C3&show_num=30&page=%s&act=more"));
		
		// Education channels send an empty level; 中小学 and 高考 use the identical URL, so they load
		// the same feed.
		channels.add(new NewsChannel("教育", "中小学",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=78164&col=78176&level=&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("教育", "高考",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=78164&col=78176&level=&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("教育", "考研",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=78165&col=78184&level=&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("教育", "商学院",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=78168&col=80526&level=&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("教育", "外语",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=78167&col=78189&level=&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("教育", "留学",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=78172&col=78202&level=&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("教育", "国际学校",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=78171&col=78197&level=&show_num=30&page=%s&act=more"));
		channels.add(new NewsChannel("教育", "公务员",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=78166&col=97167&level=&show_num=30&page=%s&act=more"));
		
		// The blog entry, added last, ends the list and combines two column ids in col.
		channels.add(new NewsChannel("博客", "名博",
				"https://interface.sina.cn/wap_api/layout_col.d.json?showcid=95749&col=95749%2C226947&level=&show_num=30&page=%s&act=more"));
	}

}
