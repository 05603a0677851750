/*
 * Shows the infrared device's details from a RaidDeviceInfo the caller has already decoded, and
 * offers one command that starts a firmware upgrade. fillListView builds the rows.
 * onCmdItemClicked reacts only to the upgrade row, and the id -9 ties the two methods together.
 */
package com.elvator.remotecontroller.listui;

import android.annotation.SuppressLint;

import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.dao.RaidDeviceInfo;
import com.elvator.support.CommandListItem;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.RCFusion;
import com.elvator.voice.FirmwareUpgradeTask;

import java.io.File;
import java.util.List;

public class AboutDevicePage extends CommonList {
	private final RaidDeviceInfo info;
	public AboutDevicePage(CommonListActivity activity, RaidDeviceInfo info) {
		super(activity);
		this.info = info;
	}

	@Override
	public void fillListView(List<BaseItem2> itemList) {
		// The voltage gets two decimals and the level one, and %% gives a literal percent sign.
		// For example, 3.7 and 85.26 become "3.70伏特, 电量剩余85.3%".
		@SuppressLint("DefaultLocale") String voltage = String.format("%.02f伏特, 电量剩余%.01f%%", info.batteryVoltage, info.batteryLevel);
		// Id 0 marks a plain information row. Colons in the serial number are shown as dots.
		itemList.add(new CommandListItem(0, mActivity.getString(R.string.list_device_serial), info.serialNumber.replace(":", ".")));
		itemList.add(new CommandListItem(0, mActivity.getString(R.string.list_device_hw_version), info.hardwareVersion, "硬件的版本号,标明当前设备批次"));
		itemList.add(new CommandListItem(0, mActivity.getString(R.string.list_device_fw_version), info.softwareVersion, "固件的版本号,标明当前设备固件版本"));
		itemList.add(new CommandListItem(0, mActivity.getString(R.string.list_device_iap_version), info.iapVersion, "升级用系统的版本号,标明当前设备升级系统版本"));
		itemList.add(new CommandListItem(0, mActivity.getString(R.string.list_device_voltage), voltage, "当前设备的电量,请注意及时充电"));
		itemList.add(new CommandListItem(-9, mActivity.getString(R.string.list_device_update), "", "开始对设备固件进行升级"));
	}

	@Override
	public String getPromptText() {
		return "红外设备信息";
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		if (item.cmdStrId == -9) {
			File file = new File(RCFusion.DEBUG_DIR, "MYDATA.BIN");
			// If the firmware image is not in the debug directory, no upgrade task is created and
			// the user only hears a spoken notice.
			if (!file.exists()) {
				RCFusion.syncTTS("当前没有可供升级的固件");
			} else {
				FirmwareUpgradeTask task = new FirmwareUpgradeTask((byte) 0x8C, false);
				task.showProgress(mActivity, "正在更新固件...", "正在更新固件,请稍后");
				task.execute(0);
			}
		}
	}

}
