package com.elvator.tools.tasks;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.elvator.common.SpeechManager;

/**
 * One screen-automation step (click a node matched by its JSON description, or press back) that the
 * speech service carries out through its accessibility service. It travels to the service as JSON.
 */
public class GenericTaskItem {
	private String action;
	private String node;
	private int delay;

	public static GenericTaskItem clickNode(String nodeJson) {
		GenericTaskItem item = new GenericTaskItem();
		item.action = "clickNode";
		item.node = nodeJson;
		return item;
	}

	public static GenericTaskItem back() {
		GenericTaskItem item = new GenericTaskItem();
		item.action = "back";
		return item;
	}

	/**
	 * Hands the step to the speech service after delay ms; -1 when the service could not run it.
	 */
	public int execute(Context context, SpeechManager speech, int delay) {
		this.delay = delay;
		return speech.queryIntByName(JSON.toJSONString(this), null);
	}

	public String getAction() {
		return action;
	}

	public String getNode() {
		return node;
	}

	public int getDelay() {
		return delay;
	}
}
