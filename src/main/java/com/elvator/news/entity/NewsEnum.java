package com.elvator.news.entity;

/**
 * News sources served by the dmlive server; name() is sent as the methodType.
 */
public enum NewsEnum {
	NEWSTENCENT("腾讯新闻"),
	NEWSIFENG("凤凰新闻"),
	NEWSHUANQIU("环球新闻");

	private final String description;

	NewsEnum(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
