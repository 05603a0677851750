/*
 * Describes a list row in one of two forms: a joke carrying joketext, or an article with a title,
 * a URL and counts. Each getter checks joketext to choose which form to render. publish_time is in
 * seconds and is converted to milliseconds before it is formatted as a relative time.
 */
package com.elvator.news;

import com.elvator.common.CommandItem;
import com.elvator.news.chanel.DateUtils;

public class EssayListItem extends CommandItem {

	public String joketext;
	public long publish_time;
	public String title;
	public String article_url;
	public String source;
	public long behot_time;
	public long digg_count; // 点赞数
	public long bury_count; // 踩
	public long comment_count; // 评论数
	public long tip;
	public String mabstract;

	public EssayListItem(String title, String article_url, long publish_time,
			long behot_time, long digg_count, long bury_count,
			long comment_count) {
		this.title = title;
		this.article_url = article_url;
		this.publish_time = publish_time;
		this.behot_time = behot_time;
		this.digg_count = digg_count;
		this.bury_count = bury_count;
		this.comment_count = comment_count;
	}

	public EssayListItem(String joketext, long publish_time) {
		this.joketext = joketext;
		this.publish_time = publish_time;
	}

	@Override
	protected String getDescription() {
		if(joketext!=null){
			// Converts seconds to milliseconds in long arithmetic, e.g. 1,700,000,000 s becomes
			// 1,700,000,000,000 ms.
			return DateUtils.formatTimeAgo(publish_time * 1000L);
		}
		// Article rows put the source name before the relative time, separated by a comma.
		return source + "," + DateUtils.formatTimeAgo(publish_time * 1000L);
	}

	@Override
	protected String getItem() {
		if (joketext != null) {
			return joketext;
		}
		return title;
	}

	@Override
	protected String getSpeakString() {
		if(joketext!=null){
			// The spoken text is the visible item text followed by its description, joined by a
			// comma.
			return joketext+","+getDescription();
		}
		return title+","+getDescription();
	}

}
