package com.elvator.news.entity;

/**
 * A news source with its crawl rule as a JSON string.
 */
public class NewsSourceConfig {
	private int id;
	private String name;
	private String sourceJson;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSourceJson() {
		return sourceJson;
	}

	public void setSourceJson(String sourceJson) {
		this.sourceJson = sourceJson;
	}
}
