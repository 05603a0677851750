/*
 * Shows the infrared device's details together with the app version and a firmware update entry.
 * While no device data is held and no reply has arrived, fillListView starts a RaidCommandTask
 * with a progress dialog and this page as listener. For that command, onExecute marks a reply as
 * received and parses the response into RaidDeviceInfo, or toasts the task message when no
 * response came back, then rebuilds the list. Once a reply has arrived, the app version, vendor
 * and update rows are appended. Tapping update runs a FirmwareUpgradeTask with the same listener.
 */
package com.elvator.remotecontroller.listui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.dao.RaidDeviceInfo;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.RCFusion;
import com.elvator.voice.FirmwareUpgradeTask;
import com.elvator.voice.RaidCommandTask;

import java.util.List;

@Deprecated
public class RaidDeviceInfoPage extends CommonList implements RaidCommandTask.ExecuteListener {
	
	private static final int LIST_DEVICE_UPDATE = -9;		// 更新设备

	private RaidDeviceInfo mDeviceStatus = null;
	/**
	 * This is set on any reply, even one without data, so after a failed query the list stops
	 * re-querying and shows only the app rows.
	 */
	private boolean hasEchoed = false;
	
	public RaidDeviceInfoPage(CommonListActivity context) {
		super(context);
	}
	
	@Override
	public void fillListView(List<BaseItem2> itemList) {	
		if (mDeviceStatus != null) {
			// Id 0 marks information rows; no case in onCmdItemClicked matches it.
			itemList.add(new CommandItem(0, mActivity.getString(R.string.list_device_serial) + mDeviceStatus.serialNumber));		// 设备序列号
			itemList.add(new CommandItem(0, mActivity.getString(R.string.list_device_hw_version) + mDeviceStatus.hardwareVersion));		// 硬件版本
			itemList.add(new CommandItem(0, mActivity.getString(R.string.list_device_fw_version) + mDeviceStatus.softwareVersion));		// 程序版本
			itemList.add(new CommandItem(0, mActivity.getString(R.string.list_device_iap_version) + mDeviceStatus.iapVersion));		// 固件版本
			itemList.add(new CommandItem(0, mActivity.getString(R.string.list_device_voltage) + mDeviceStatus.batteryLevel));			// 电池电量
		} else {
			if (!hasEchoed) {
				// 查询设备信息
				RaidCommandTask tester = new RaidCommandTask((byte) -124);
				tester.setListener(this);
				tester.showProgress(mActivity, "正在通信...", "正在和红外设备通信,请稍侯");
				tester.execute(0);				
			}
		}
		if (hasEchoed) {
			PackageManager packageManager = mActivity.getPackageManager();
			PackageInfo packInfo;
	        try {
				packInfo = packageManager.getPackageInfo(mActivity.getPackageName(), 0);
				itemList.add(new CommandItem(0, mActivity.getString(R.string.list_application_version) +packInfo.versionName));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			itemList.add(new CommandItem(0, mActivity.getString(R.string.list_application_vendor) + mActivity.getString(R.string.app_vendor)));
			itemList.add(new CommandItem(LIST_DEVICE_UPDATE, mActivity.getString(R.string.list_device_update)));			// 固件更新
		}
	}
	
	@Override
	public String getPromptText() {
		return "";
	}
	
	@Override
	public void onCmdItemClicked(final CommandItem item) {
		switch (item.cmdStrId) {
		case LIST_DEVICE_UPDATE :
			FirmwareUpgradeTask upgrader = new FirmwareUpgradeTask((byte) -116, true);
			upgrader.setListener(this);
			upgrader.showProgress(mActivity, "正在更新固件...", "正在更新固件,请稍后");
			upgrader.execute(0);
			break;
		}
	}

	@Override
	public void onExecute(RaidCommandTask task) {
		// Only the query command is handled; any other command value falls through with no action.
		switch (task.getCommand()) {
		case -124 :
			byte[] raw = task.getResponse();
			hasEchoed = true;
			if (raw == null) {
				RCFusion.toast(mActivity, task.getMessage());
			} else {
				mDeviceStatus = new RaidDeviceInfo(raw);
				Toast.makeText(mActivity, "设备信息已更新", Toast.LENGTH_SHORT).show();
			}
			refreshListView();
			break;
		}
	}
	
}
