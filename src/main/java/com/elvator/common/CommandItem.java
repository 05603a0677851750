/*
 * Builds a command list entry from a label and one or two description strings, and feeds them into
 * the BaseItem2 hooks for title, description, icon and speech. The constructors call initCmdStr
 * and then initCmdDes. initCmdStr may split off a detailed intro after a full-width colon.
 * initCmdDes reads the stored cmdStr to decide whether the description marks the item as an on/off
 * switch or as selectable, so cmdStr must be set first. isSelected also reads cmdDes, so an item
 * whose description is the on word or the selected word reports itself selected.
 */
package com.elvator.common;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.regex.Pattern;

public class CommandItem extends BaseItem2 {
	public interface InstantUpdate {
	}

	public interface TouchAction {
	}
	
	public int cmdStrId;
	public String cmdStr;
	public String cmdDes2;
	
	/**
	 * Every other constructor chains here first, so actionDirectly starts false unless a boolean
	 * argument overrides it.
	 */
	public CommandItem() {
		super();
		
		actionDirectly = false;
	}

	public InstantUpdate iInstantUpdate;
	public TouchAction iTouchAction;
	/**
	 * Starts empty rather than null; initCmdDes keeps this value when given null.
	 */
	public String cmdDes = "";
	public String detailedIntro;

	/**
	 * cmdStr is initialised before cmdDes because initCmdDes tests this.cmdStr.
	 */
	public CommandItem(int cmdStrId, String cmdStr, String cmdDes) {
		this();
		this.cmdStrId = cmdStrId;
		initCmdStr(cmdStr);
		initCmdDes(cmdDes);
	}

	public CommandItem(int cmdStrId, String cmdStr, String cmdDes, String cmdDes2) {
		this();
		this.cmdStrId = cmdStrId;
		initCmdStr(cmdStr);
		initCmdDes(cmdDes);
		this.cmdDes2 = cmdDes2;
	}

	public CommandItem(int cmdStrId, String cmdStr, String cmdDes, int iconResourceId) {
		this();
		this.cmdStrId = cmdStrId;
		initCmdStr(cmdStr);
		initCmdDes(cmdDes);
		this.iconResourceId = iconResourceId;
	}

	public CommandItem(int cmdStrId, String cmdStr, boolean act) {
		this();
		this.cmdStrId = cmdStrId;
		initCmdStr(cmdStr);
		actionDirectly = act;
	}

	/**
	 * The fourth argument is stored in notToReportSerialNum.
	 */
	public CommandItem(int cmdStrId, String cmdStr, boolean act, boolean corllWithSlide) {
		this();
		this.cmdStrId = cmdStrId;
		initCmdStr(cmdStr);
		actionDirectly = act;
		notToReportSerialNum = corllWithSlide;
	}

	public CommandItem(int cmdStrId, String cmdStr) {
		this();
		this.cmdStrId = cmdStrId;
		initCmdStr(cmdStr);
	}

	@JSONField(serialize = false)
	@Override
	public String getDetailedIntro() {
		return detailedIntro;
	}

	public boolean notToReportSerialNum = false;

	/**
	 * Pattern.matches must match the whole string, so each anchored alternation acts as an exact
	 * comparison against its alternatives. If cmdStr is not one of the listed names, the item
	 * becomes a switch whose state is set by whether cmdDes is 开启 or 关闭. Otherwise it is
	 * selectable when cmdDes is 已选中 or 未选中. With a null cmdStr no flag is set.
	 */
	private void initCmdDes(String cmdDes) {
		if (cmdDes == null) return;
		this.cmdDes = cmdDes;
		if (this.cmdStr != null) {
			if (!Pattern.matches("^读书朗读音效|朗读音效|焦点定位|序号播报方式|朗读提示详细度|震动反馈|音效模式|通知消息播报模式|微信新消息播报模式$", this.cmdStr)) {
				setSwitchOnOff(Pattern.matches("^开启|关闭$", cmdDes));
			} else
				setSelectable(Pattern.matches("^(已|未)选中$", cmdDes));
		}
	}

	private void initCmdStr(String cmdStr) {
		if (cmdStr == null) return;
		// Splits at the full-width colon. For example, "A：B" gives cmdStr "A" and detailedIntro
		// "B". No colon, or two or more, keeps the whole string as cmdStr.
		String[] strs = cmdStr.split("：");
		if (strs.length == 2) {
			this.cmdStr = strs[0];
			detailedIntro = strs[1];
		} else
			this.cmdStr = cmdStr;
	}

	@JSONField(serialize = false)
	@Override
	protected String getSpeakString() {
		// For example, cmdStr "X", cmdDes "Y" and a null cmdDes2 give "[n0]X,[n2]Y". Empty or null
		// descriptions are left out.
		StringBuilder sb = new StringBuilder();
		sb.append("[n0]");
		sb.append(cmdStr);
		
		if (!TextUtils.isEmpty(cmdDes)) {
			sb.append(",[n2]");
			sb.append(cmdDes);
		}
		
		if (!TextUtils.isEmpty(cmdDes2)) {
			sb.append(",[n2]");
			sb.append(cmdDes2);
		}

		return sb.toString();
	}

	@JSONField(serialize = false)
	@Override
	protected String getItem() {
		return cmdStr;
	}

	/**
	 * Stays at the default unless the icon constructor sets it.
	 */
	public int iconResourceId = com.elvator.common.view.CommonListItem.ICON_ID_DEFAULT;

	@Override
	protected int getIconResourceId() {
		return iconResourceId;
	}

	@JSONField(serialize = false)
	@Override
	protected String getDescription() {
		return cmdDes;
	}

	@JSONField(serialize = false)
	@Override
	protected String getDescription2() {
		return cmdDes2;
	}

	@Override
	public boolean isSelected() {
		if (super.isSelected()) return true;
		// True when the superclass state is selected, or when cmdDes is exactly 开启 or 已选中.
		return cmdDes != null && (Pattern.matches("^开启|已选中$", cmdDes));
	}
}
