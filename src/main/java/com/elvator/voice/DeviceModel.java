/*
 * Lists a few handset model strings and matches a model name against them, ignoring case.
 * ignoreMicrophone checks Build.MODEL. VoiceRaid uses it to treat a plug event on the two Coolpad
 * models as a headset with a microphone.
 */
package com.elvator.voice;

import android.annotation.SuppressLint;
import android.os.Build;

import com.elvator.support.RCFusion;

public enum DeviceModel {
	COOLPAD_5311("Coolpad 5311"), Coolpad_7251("Coolpad 7251"), MY_2016("MY-2016");
	private final String model;
	
	DeviceModel(String model) {
		this.model = model;
	}
	
	/**
	 * 根据型号查找设备型号
	 */
	@SuppressLint("DefaultLocale")
	public static DeviceModel getDeviceModel(String model) {
		// Returns null when the model is empty or matches no constant.
		if (!RCFusion.isEmpty(model)) {
			for (DeviceModel dvModel : DeviceModel.values()) {
				if (dvModel.getModel().toLowerCase().equals(model.toLowerCase())) {
					return dvModel;
				}
			}
		}
		return null;
	}
	public String getModel() {
		return model;
	}
	
	/**
	 * 判断设备型号是否属于不需要检查是否带麦克风的情况
	 * @return  不需要检查是否带麦克风返回true, 需要检测则返回false
	 */
	public static boolean ignoreMicrophone() {
		DeviceModel device = DeviceModel.getDeviceModel(Build.MODEL);
		if (device == null) {
			return false;
		}
		
		// MY_2016 and unknown models fall through to false.
		switch (device) {
		case COOLPAD_5311:  // 酷派5311不可以直接判断是否带麦克风
		case Coolpad_7251:  // 酷派7251不可以直接判断是否带麦克风
			return true;
		}
		return false;
	}
}
