package com.elvator.support.auth.syncv1;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.BaseItem2;
import com.elvator.support.text.Formatter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One backup kept on the cloud server: its id, upload time (ms) and size.
 */
public class SyncFile extends BaseItem2 {
	private int id;
	private long time;
	private long size;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@JSONField(serialize = false)
	@Override
	protected String getItem() {
		return "备份于" + new SimpleDateFormat("yyyy年M月d日 HH:mm").format(new Date(time));
	}

	@JSONField(serialize = false)
	@Override
	protected String getDescription() {
		return Formatter.formatSize(size);
	}

	@JSONField(serialize = false)
	@Override
	protected String getSpeakString() {
		return getItem() + "," + getDescription();
	}
}
