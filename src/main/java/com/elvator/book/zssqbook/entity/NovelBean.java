/*
 * Holds one novel's fields as read from JSON and turns them into list text. The JSON key "_id"
 * maps to id. Title and author form the item line, and the latest chapter and intro form the
 * description. Both are joined for speech.
 */
package com.elvator.book.zssqbook.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.BaseItem2;

public class NovelBean extends BaseItem2 {

	// 注意getItem方法会在列表页进行展示，getDescription为展示之后的描述,getSpeakString为朗读方法
	
	@JSONField(name="_id")
	private String id;
	private boolean moreSource;
	private String title;
	private String author;
	private String shortIntro;
	private String lastChapter;
	
	/**
	 * A null author leaves just the title, and a null title is appended by StringBuilder as the
	 * text "null"; for example title "A" and author "B" give "A-B".
	 */
	@Override
	protected String getItem() {
		StringBuilder sb = new StringBuilder();
		sb.append(title);
		if(author != null)
		{
			sb.append("-");
			sb.append(author);
		}
		return sb.toString();
	}

	/**
	 * Each part is added only when non-null, and the full-width comma goes in only when both are
	 * present, so with neither the result is an empty string; for example lastChapter "第5章" and
	 * shortIntro "X" give "最新章节：第5章，简介：X".
	 */
	@Override
	protected String getDescription() {
		StringBuilder sb = new StringBuilder();
		if(lastChapter != null)
		{
			sb.append("最新章节：");
			sb.append(lastChapter);
		}
		if(shortIntro != null)
		{
			if(sb.length() > 0)
			{
				sb.append("，");
			}
			sb.append("简介：");
			sb.append(shortIntro);
		}
		return sb.toString();
	}
	
	public String getId() {
		return id;
	}
	public boolean isMoreSource() {
		return moreSource;
	}

	/**
	 * The comma is always inserted, so an empty description leaves a trailing comma after the item
	 * text.
	 */
	@Override
	protected String getSpeakString() {
		return getItem()+"，"+getDescription();
	}
	public String getTitle() {
		return title;
	}
	public String getAuthor() {
		return author;
	}
	public String getShortIntro() {
		return shortIntro;
	}
	public String getLastChapter() {
		return lastChapter;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setMoreSource(boolean moreSource) {
		this.moreSource = moreSource;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setShortIntro(String shortIntro) {
		this.shortIntro = shortIntro;
	}
	public void setLastChapter(String lastChapter) {
		this.lastChapter = lastChapter;
	}
}
