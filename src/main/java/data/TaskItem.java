package data;

import android.app.Activity;
import android.os.Handler;

import app.telrolix.data.TelroLixEntity;

import com.elvator.common.BaseItem2;

import java.io.File;

/**
 * 音频列表中的一项：转换出的音频文件，标题是文件名，说明是音频时长。
 */
public class TaskItem extends BaseItem2 {
	public final TelroLixEntity entity;
	protected final Activity activity;
	protected final Handler handler;

	public TaskItem(Activity activity, Handler handler, TelroLixEntity entity) {
		this.activity = activity;
		this.handler = handler;
		this.entity = entity;
	}

	/**
	 * 不带扩展名的文件名
	 */
	public String getTitle() {
		String name = new File(entity.audioPath).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	@Override
	protected String getItem() {
		return getTitle();
	}

	@Override
	protected String getDescription() {
		return entity.remark;
	}

	@Override
	protected String getSpeakString() {
		String description = getDescription();
		return description == null ? getItem() : getItem() + "," + description;
	}
}
