package com.elvator.support.auth.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.BaseItem2;

import java.util.Arrays;
import java.util.List;

/**
 * One row of the notepad's note table (id, title, content, category, del, cdate, mdate, common,
 * sorder); dates are in seconds.
 */
public class NoteBean extends BaseItem2 {
	private static final List<String> FIELDS = Arrays.asList("id", "title", "content", "category", "delete",
			"common", "createDate", "modifyDate", "sorder");

	/** Keeps only the note's own fields when a bean is written as JSON. */
	public static final PropertyFilter filter = (object, name, value) -> FIELDS.contains(name);

	private int id;
	private String title;
	private String content;
	private String category;
	private int delete;
	private int common;
	private int createDate;
	private int modifyDate;
	private int sorder;

	public static NoteBean fromCursor(Cursor c) {
		NoteBean bean = new NoteBean();
		bean.id = getInt(c, "id");
		bean.title = getString(c, "title");
		bean.content = getString(c, "content");
		bean.category = getString(c, "category");
		bean.delete = getInt(c, "del");
		bean.common = getInt(c, "common");
		bean.createDate = getInt(c, "cdate");
		bean.modifyDate = getInt(c, "mdate");
		bean.sorder = getInt(c, "sorder");
		return bean;
	}

	private static int getInt(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return index < 0 ? 0 : c.getInt(index);
	}

	private static String getString(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return index < 0 ? null : c.getString(index);
	}

	/** The columns to insert or update; the id is left to the table. */
	@JSONField(serialize = false)
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("content", content);
		values.put("category", category);
		values.put("del", delete);
		values.put("common", common);
		values.put("cdate", createDate);
		values.put("mdate", modifyDate);
		values.put("sorder", sorder);
		return values;
	}

	public void copy(NoteBean other) {
		id = other.id;
		title = other.title;
		content = other.content;
		category = other.category;
		delete = other.delete;
		common = other.common;
		createDate = other.createDate;
		modifyDate = other.modifyDate;
		sorder = other.sorder;
	}

	@JSONField(serialize = false)
	@Override
	protected String getItem() {
		return title;
	}

	@JSONField(serialize = false)
	@Override
	protected String getSpeakString() {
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

	public int getCommon() {
		return common;
	}

	public void setCommon(int common) {
		this.common = common;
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

	public int getSorder() {
		return sorder;
	}

	public void setSorder(int sorder) {
		this.sorder = sorder;
	}
}
