package com.elvator.tools.tasks;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.elvator.common.SpeechManager;

/**
 * One UI action that the speech service performs on the screen in front (through accessibility):
 * click the node that the JSON describes, or go back. execute answers the service's result, -1
 * when the node is not found or the service is not there.
 */
public class GenericTaskItem {
	private final String action;
	private final String node;

	private GenericTaskItem(String action, String node) {
		this.action = action;
		this.node = node;
	}

	public static GenericTaskItem clickNode(String nodeJson) {
		return new GenericTaskItem("click", nodeJson);
	}

	public static GenericTaskItem back() {
		return new GenericTaskItem("back", null);
	}

	public String getAction() {
		return action;
	}

	public String getNode() {
		return node;
	}

	public int execute(Context context, SpeechManager speechManager, int retry) {
		return speechManager.runTask(JSON.toJSONString(this), null);
	}
}
