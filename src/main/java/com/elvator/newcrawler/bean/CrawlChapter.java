package com.elvator.newcrawler.bean;

import com.elvator.common.BaseItem2;

/**
 * A chapter of a crawled novel: its title, shown and spoken, and the address of its page.
 */
public class CrawlChapter extends BaseItem2 {
	private String name;
	private String url;

	@Override
	protected String getItem() {
		return name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
