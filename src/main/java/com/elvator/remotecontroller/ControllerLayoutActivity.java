/*
 * Loads the remote controller whose id arrives in the "cid" extra, fetches its layout elements,
 * fills in element notes and hands both to controllerView. Clicks come back through onClick, which
 * reads the focused element's action to switch level, send a key, leave, open the other-keys list
 * or speak the state. After each click the status text is rebuilt. A launch from a desktop
 * shortcut starts the voice service here and releases it in onDestroy.
 */
package com.elvator.remotecontroller;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.elvator.remotecontroller.air.AirCondition;
import com.elvator.remotecontroller.dao.Controller;
import com.elvator.remotecontroller.dao.Key;
import com.elvator.remotecontroller.dao.KeyFunction;
import com.elvator.remotecontroller.dao.LayoutElement;
import com.elvator.remotecontroller.view.CommonTableActivity;
import com.elvator.remotecontroller.view.ControllerView;
import com.elvator.support.Log;
import com.elvator.support.PrefUtils;
import com.elvator.support.RCFusion;
import com.elvator.voice.VoiceRaid;

import database.DaoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个遥控器的布局列表界面
 */
public class ControllerLayoutActivity extends CommonTableActivity implements View.OnClickListener {

	Controller controller;

	/**
	 * Set by refreshNotes to the element named "_STATE_"; after an air-conditioner send only its
	 * rectangle is redrawn.
	 */
	private LayoutElement stateElement = null;// 用于显示状态

	/**
	 * 遥控器的全构成元素
	 */
	List<LayoutElement> layoutElements = new ArrayList<LayoutElement>();

	/**
	 * With the "controller_helper" preference off, every element except "_STATE_" has its note
	 * cleared. With it on, each named element on a non-air-conditioner takes the note of the key
	 * matched by name and key function, where -1 stands for no function. Elements with no matching
	 * key or an empty note keep their old note.
	 */
	private void refreshNotes() {
		boolean helper = PrefUtils.getSp().getBoolean("controller_helper", false);
		for (int i = 0; i < layoutElements.size(); i++) {
			LayoutElement e = layoutElements.get(i);
			if (e.getName().equals("_STATE_")) {
				stateElement = layoutElements.get(i);
			} else {
				if (helper == false) {
					e.setNote("");
					continue;
				} else if (controller.isAirContidition()) {
					// Air-conditioner elements keep whatever note they already had.
					continue; // 空调按键
				}
				int kf = (e.getKeyFunction() == null) ? -1 : e.getKeyFunction();
				String name = e.getName();
				if (RCFusion.isEmpty(name)) {
					continue;
				}
				Key key = controller.getNextKey(name, kf);
				if (key == null || RCFusion.isEmpty(key.getNote())) {
					continue;
				}
				e.setNote(key.getNote());
			}
		}
	}

	// 判断遥控器的所有键值是否存在于当前的layout下
	private boolean hasKeyOutsideLayout() {
		// Air conditioners are checked by their air key functions and other controllers by their
		// stored keys. The first key missing from the layout returns true; an empty key list
		// returns false.
		if (controller.isAirContidition()) {
			for (KeyFunction airkey : controller.getAirKeys()) {
				if (!LayoutElement.inLayout(layoutElements, airkey)) {
					Log.d("不在预设之中的按键" + airkey.toString());
					return true;
				}
			}
		} else {
			List<Key> allKeys = controller.getKeys();
			for (Key key : allKeys) {
				if (!LayoutElement.inLayout(layoutElements, key)) {
					return true;
				}
			}
		}
		return false;
	}

	private void updateStateNote() {
		// This text stays for every controller; for an air conditioner with a recorded last state
		// it is replaced by power, mode, temperature and wind speed.
		controllerView.setStateNote("遥控器" + controller.getName());
		if (controller.isAirContidition()) {
			AirCondition lastAirCondition = controller.getLastAirCondition();
			if (lastAirCondition != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("当前状态:");
				sb.append("电源").append(lastAirCondition.isPower() ? "开" : "关").append(";");
				sb.append("模式").append(lastAirCondition.getMode().getName()).append(";");
				sb.append("温度").append(lastAirCondition.getTemperature()).append(";");
				sb.append("风速").append(lastAirCondition.getWindSpeed().getName()).append(";");
				controllerView.setStateNote(sb.toString());
			}
		}
	}

	@Override
	public void onClick(View v) {
		LayoutElement e = ((ControllerView) v).getFocusedItem();
		Log.d("-------");
		if (e == null) {
			return;
		}
		String name = e.getName();
		int action = e.getAction();
		Log.d("-------");

		// 针对特定的部件判断
		if (RCFusion.isEmpty(name) || action < 0) {
			return;
		}

		Log.d("选择：" + name + ":" + action);
		switch (action) {
		case 1: // 转到下一层
			Log.d("转到下一层  ： " + name);
			// The same element list is shown again, filtered to the element's target level.
			controllerView.setElements(layoutElements, e.getDstLevel());
			break;

		case 0: // 发送按键
			int kf = e.getKeyFunction() == null ? -1 : e.getKeyFunction();
			// Both checks must pass to take the air path; otherwise the key is looked up by name
			// and key function like any other controller.
			if (controller.isAirContidition() && AirCondition.isAirCondition(controller.getTypeCode())) {
				// A null state means this key function has no air command, so nothing is sent.
				String state = controller.getAirState(kf);
				if (state != null) {
					controller.sendAirCondition(state, false);
					if (stateElement != null) {
						controllerView.invalidate(stateElement.getRect());
					}
				} else {
					RCFusion.syncTTS("按键暂时不支持");
				}
			} else {
				Key key = controller.getNextKey(name, kf);
				if (key == null) {
					RCFusion.syncTTS("按键暂时不支持");
				} else {
					// A false return means the key exists but has no infrared data.
					if (!controller.sendKey(key, false)) {
						RCFusion.syncTTS("按键没有红外数据");
					}
				}
			}
			break;

		case 3: // 退出
			finish();
			break;

		case 2: // 其他按键
			// The other-keys screen opens only when some key is missing from this layout, and it
			// receives the same "cid".
			if (hasKeyOutsideLayout()) {
				Intent intent = new Intent(this, ControllerOtherKeyActivity.class);
				intent.putExtra("cid", controller.getId());
				startActivity(intent);
			} else {
				RCFusion.syncTTS("没有其他按键");
			}
			break;

		case 4: // 播报当前状态
			if (controller.isAirContidition()) {
				AirCondition lastAirCondition = controller.getLastAirCondition();
				if (lastAirCondition != null) {
					StringBuilder sb = new StringBuilder();
					sb.append("当前状态:");
					sb.append("电源").append(lastAirCondition.isPower() ? "开" : "关").append(";");
					sb.append("模式" + lastAirCondition.getMode().getName()).append(";");
					sb.append("温度" + lastAirCondition.getTemperature()).append(";");
					sb.append("风速" + lastAirCondition.getWindSpeed().getName()).append(";");
					RCFusion.syncTTS(sb.toString());
				}
			} else {
				RCFusion.syncTTS("遥控器" + controller.getName() + "使用界面");
			}
			break;
		}
		// Reached for every action that got past the early return, including unknown values and
		// exit.
		updateStateNote();
	}

	/**
	 * 从桌面快捷方式启动时没有经过首页, 由本界面初始化红外设备
	 */
	private boolean fromShortcut;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Only an intent action starting with "Controller_" counts as a shortcut launch; a null
		// action does not.
		fromShortcut = intent.getAction() != null && intent.getAction().startsWith("Controller_");
		if (fromShortcut) {
			VoiceRaid.getInstance().initialize(this);
		}
		long id = intent.getLongExtra("cid", -1);
		// A missing extra gives the default -1, so both a missing and a non-positive id close the
		// screen.
		if (id <= 0) {
			finish();
			return;
		}

		controller = DaoManager.getInstance().getControllerDao().load(id);
		if (controller == null) {
			RCFusion.toast(this, "无法找到对应的遥控器");
			finish();
			return;
		}
		layoutElements = controller.getLayouts(this);
		if (RCFusion.isEmpty(layoutElements)) {
			RCFusion.toast(this, "对应的布局为空");
			finish();
			return;
		}

		Log.e("Util_", "----------mLayouts.size:" + layoutElements.size());

		// Notes are filled before the elements go to the view so the first draw shows them.
		refreshNotes(); // 刷新显示

		controllerView.setController(controller);
		// Level 0 is the starting level.
		controllerView.setElements(layoutElements, 0);
		controllerView.setSendListener(this);
		updateStateNote();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The center key goes to the view only on key up and every other key only on key down, so
		// a single press is handled once.
		if (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER)
			controllerView.handleKey(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
			controllerView.handleKey(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (fromShortcut) {
			// Matches the initialize call that onCreate makes only for shortcut launches.
			VoiceRaid.getInstance().release(this);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reached only when onCreate did not finish early, so controller has been loaded.
		RCFusion.syncTTS("遥控器" + controller.getName() + "使用界面");
	}
}
