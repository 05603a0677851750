package com.elvator.support.auth.syncv1;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.BaseItem2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 一条笔记(note 表的一行)，也是笔记列表的一项
 */
public class NoteBean extends BaseItem2 {
	private static final Set<String> FIELDS = new HashSet<>(Arrays.asList("id", "title", "content", "category",
			"delete", "createDate", "modifyDate", "common", "sorder"));

	/**
	 * 备份时只写出笔记字段
	 */
	public static final PropertyFilter filter = (object, name, value) -> FIELDS.contains(name);

	private int id;
	private String title;
	private String content;
	private String category;
	private int delete;
	private int createDate;
	private int modifyDate;
	private int common;
	private int sorder;

	public static NoteBean fromCursor(Cursor c) {
		NoteBean nb = new NoteBean();
		int i;
		if ((i = c.getColumnIndex("id")) >= 0) nb.id = c.getInt(i);
		if ((i = c.getColumnIndex("title")) >= 0) nb.title = c.getString(i);
		if ((i = c.getColumnIndex("content")) >= 0) nb.content = c.getString(i);
		if ((i = c.getColumnIndex("category")) >= 0) nb.category = c.getString(i);
		if ((i = c.getColumnIndex("del")) >= 0) nb.delete = c.getInt(i);
		if ((i = c.getColumnIndex("cdate")) >= 0) nb.createDate = c.getInt(i);
		if ((i = c.getColumnIndex("mdate")) >= 0) nb.modifyDate = c.getInt(i);
		if ((i = c.getColumnIndex("common")) >= 0) nb.common = c.getInt(i);
		if ((i = c.getColumnIndex("sorder")) >= 0) nb.sorder = c.getInt(i);
		return nb;
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("content", content);
		values.put("category", category);
		values.put("del", delete);
		values.put("cdate", createDate);
		values.put("mdate", modifyDate);
		values.put("common", common);
		values.put("sorder", sorder);
		return values;
	}

	public void copy(NoteBean nb) {
		id = nb.id;
		title = nb.title;
		content = nb.content;
		category = nb.category;
		delete = nb.delete;
		createDate = nb.createDate;
		modifyDate = nb.modifyDate;
		common = nb.common;
		sorder = nb.sorder;
	}

	@Override
	protected String getItem() {
		return title;
	}

	@Override
	protected String getDescription() {
		return content;
	}

	@Override
	public String getSpeakString() {
		return title;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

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

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getDelete() {
		return delete;
	}

	public void setDelete(int delete) {
		this.delete = delete;
	}

	public int getCreateDate() {
		return createDate;
	}

	public void setCreateDate(int createDate) {
		this.createDate = createDate;
	}

	public int getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(int modifyDate) {
		this.modifyDate = modifyDate;
	}

	public int getCommon() {
		return common;
	}

	public void setCommon(int common) {
		this.common = common;
	}

	public int getSorder() {
		return sorder;
	}

	public void setSorder(int sorder) {
		this.sorder = sorder;
	}

	@Override
	public String toString() {
		return "NoteBean{id=" + id + ", title=" + title + ", category=" + category + ", del=" + delete + "}";
	}
}
