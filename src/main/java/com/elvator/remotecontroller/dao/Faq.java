package com.elvator.remotecontroller.dao;

/**
 * 常见问题 (asset json/faq)
 */
public class Faq {
	private String title;
	private String content;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
