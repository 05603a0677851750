/*
 * A general-purpose list entry whose item, desc and desc2 feed BaseItem2's display hooks. A
 * ready-made speak string, when non-empty, replaces the speech text otherwise assembled from the
 * number tags and fields. Fields are public and are also filled by the overloaded constructors;
 * data carries any attached object, which this class never reads.
 */
package com.elvator.stock.bean;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.elvator.common.BaseItem2;

/**
 * 简单的列表项
 */

public class SimpleListItem extends BaseItem2 {
	public String itemNum = "[n0]"; //项目字符串语音表达时的数字表达
	public String descNum = "[n0]"; //详细信息字符串语音表达时的数字表达

	public String item;
	public String desc;
	public String desc2;
	public String detailedIntro;
	public String speak;
	public int id;

	public Object data;

	@Override
	protected String getDescription() {
		return desc;
	}

	@Override
	protected String getDescription2() {
		return desc2;
	}

	@Override
	public String getDetailedIntro() {
		return "";
	}

	@Override
	protected String getItem() {
		return item;
	}
	@Override
	@NonNull
	public String toString() {
		// Leaves out speak, data and the number tags, so two items differing only in those print
		// alike.
		return "SimpleListItem{" +
				"id=" + id +
				", item='" + item + '\'' +
				", desc='" + desc + '\'' +
				", desc2='" + desc2 + '\'' +
				'}';
	}

	@Override
	protected String getSpeakString() {
		// A non-empty speak string wins, with only its en dashes removed; otherwise the text is
		// assembled from the tags and fields below.
		if(!TextUtils.isEmpty(speak))
			return speak.replace("–","");
		else{
			StringBuilder builder = new StringBuilder();
			// With item "A", desc "B" and no desc2 this gives itemNum+"A", a full-width comma,
			// then descNum+"B"; empty desc parts are skipped, but a null item is written as
			// "null".
			builder.append(itemNum).append(item);
			if (!TextUtils.isEmpty(desc)) {
				builder.append("，").append(descNum).append(desc);
			}
			if (!TextUtils.isEmpty(desc2)) {
				// desc2 reuses descNum rather than a separate tag, so both descriptions are
				// prefixed with the same tag.
				builder.append("，").append(descNum).append(desc2);
			}

			// En dashes are stripped from the whole assembled text, the number tags included.
			return builder.toString().replace("–","");
		}
	}

	public SimpleListItem(){}
	public SimpleListItem(String item){
		this.item = item;
	}
	public SimpleListItem(String item, String desc){
		this.item = item;
		this.desc = desc;
	}
	public SimpleListItem(String item, String desc, String desc2){
		this.item = item;
		this.desc = desc;
		this.desc2 = desc2;
	}
	public SimpleListItem(String item, String desc, String desc2, Object data){
		this.item = item;
		this.desc = desc;
		this.desc2 = desc2;
		this.data = data;
	}
	public SimpleListItem(int id){
		this.id = id;
	}

	public SimpleListItem(int id, String item){
		this.id = id;
		this.item = item;
	}
	public SimpleListItem(int id, String item, String desc){
		this.id = id;
		this.item = item;
		this.desc = desc;
	}
	public SimpleListItem(int id, String item, String desc, String desc2){
		this.id = id;
		this.item = item;
		this.desc = desc;
		this.desc2 = desc2;
	}

	public SimpleListItem(int id, String item, String desc, String desc2, String speak){
		this.id = id;
		this.item = item;
		this.desc = desc;
		this.desc2 = desc2;
		this.speak = speak;
	}
}
