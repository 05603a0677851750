/*
 * Holds the fields scraped for one novel and renders them as text through the three BaseItem2
 * hooks it overrides. getItem gives a short title line, getDescription an optional detail line,
 * and getSpeakString joins the two, so a change to either builder also changes the spoken string.
 */
package com.elvator.crawlerbook.bean;

import com.elvator.common.BaseItem2;

public class CrawlNovel extends BaseItem2 {
	private String origin;
	private String author;
	private String novelName;
	private String status;
	private String type;
	private String wordsCount;
	private String intro;
	private String lastChapter;
	private String lastUpdate;
	private String lastChapterUrl;
	private String downloadUrl;
	private String bInfoUrl;
	private boolean hasNovelInfos;

	/**
	 * Author and status are each optional and appended only when non-null; name A, author B and
	 * status C give A-B[C], and with both null the result is just the name.
	 */
	@Override
	protected String getItem() {
		StringBuilder itemSb = new StringBuilder();
		itemSb.append(novelName);
		if (author != null) {
			itemSb.append("-").append(author);
		}
		if (status != null) {
			itemSb.append("[").append(status).append("]");
		}
		return itemSb.toString();
	}

	/**
	 * Joins up to three labelled parts in the fixed order latest chapter, update time, intro,
	 * adding the full-width comma only when the builder already holds text so no leading separator
	 * appears; with all three null it returns null rather than an empty string.
	 */
	@Override
	protected String getDescription() {
		StringBuilder descriptionSb = new StringBuilder();
		if (lastChapter != null) {
			descriptionSb.append("最新章节：").append(lastChapter);
		}
		if (lastUpdate != null) {
			if (descriptionSb.length() > 0) {
				descriptionSb.append("，");
			}
			descriptionSb.append("更新时间：").append(lastUpdate);
		}
		if(intro != null) {
			if (descriptionSb.length() > 0) {
				descriptionSb.append("，");
			}
			descriptionSb.append("简介：").append(intro);
		}
		return descriptionSb.length() > 0 ? descriptionSb.toString() : null;
	}

	/**
	 * Depends on getDescription returning null, not an empty string, so a novel with no details
	 * yields the item alone with no trailing comma.
	 */
	@Override
	protected String getSpeakString() {
		String description = getDescription();
		if(description != null) {
			return getItem() + "，"+description;
		}
		return getItem();
	}

	/**
	 * True when the status text contains either of the two completion words; status must already
	 * be set before this is called.
	 */
	public boolean finish() {
		return (status.contains("完结") || status.contains("完成"));
	}

	public String getAuthor() {
		return author;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getIntro() {
		return intro;
	}

	public String getLastChapter() {
		return lastChapter;
	}

	public String getLastChapterUrl() {
		return lastChapterUrl;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public String getNovelName() {
		return novelName;
	}

	public String getOrigin() {
		return origin;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * A missing type reads as the fallback label, while the stored field itself stays null.
	 */
	public String getType() {
		return type == null?"未知":type;
	}

	public String getWordsCount() {
		return wordsCount;
	}


	public boolean isHasNovelInfos() {
		return hasNovelInfos;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setHasNovelInfos(boolean hasNovelInfos) {
		this.hasNovelInfos = hasNovelInfos;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setLastChapter(String lastChapter) {
		this.lastChapter = lastChapter;
	}

	public void setLastChapterUrl(String lastChapterUrl) {
		this.lastChapterUrl = lastChapterUrl;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setNovelName(String novelName) {
		this.novelName = novelName;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setWordsCount(String wordsCount) {
		this.wordsCount = wordsCount;
	}

	public String getbInfoUrl() {
		return bInfoUrl;
	}

	public void setbInfoUrl(String bInfoUrl) {
		this.bInfoUrl = bInfoUrl;
	}
}
