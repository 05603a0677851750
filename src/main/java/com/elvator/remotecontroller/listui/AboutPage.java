/*
 * Top-level help page that lists vendor information, a device-info entry, and the FAQ entry, and
 * routes each clicked command by its id. Device info arrives asynchronously. The click starts a
 * RaidCommandTask with this page as listener, and onExecute later decodes the response into
 * AboutDevicePage. The FAQ entry parses a bundled JSON asset into Faq objects for AboutFaqPage.
 */
package com.elvator.remotecontroller.listui;

import android.content.Intent;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.dao.Faq;
import com.elvator.remotecontroller.dao.RaidDeviceInfo;
import com.elvator.support.CommandListItem;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.PrefUtils;
import com.elvator.support.RCFusion;
import com.elvator.voice.RaidCommandTask;

import java.util.List;

import util.ActivityResultHandler;

public class AboutPage extends CommonList implements RaidCommandTask.ExecuteListener {
	private final static int LIST_DEVICE_INFO = 1, LIST_ABOUT_FAQ = 2,
			LIST_LOCATION = 4, LIST_PREF_WIZARD = 9;

	public AboutPage(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public void fillListView(List<BaseItem2> itemList) {
		// In mode 0 the vendor row shows the app's own vendor string and the device-info row is
		// added. In any other mode the vendor is Build.MANUFACTURER and device info is not
		// offered.
		if (RCFusion.mode == 0) {
			itemList.add(new CommandListItem(0, mActivity.getString(R.string.list_application_vendor),  mActivity.getString(R.string.app_vendor), "红外设备的制造商"));
			itemList.add(new CommandListItem(LIST_DEVICE_INFO, mActivity.getString(R.string.list_device_info), "", "查看当前插入的红外设备的信息"));
		} else {
			itemList.add(new CommandListItem(0, mActivity.getString(R.string.list_application_vendor), Build.MANUFACTURER, "红外设备的制造商"));
		}
		itemList.add(new CommandListItem(LIST_ABOUT_FAQ, mActivity.getString(R.string.list_about_faq), "", "进入可以查看遥控器使用过程中的常见问题"));
	}

	@Override
	public void onCmdItemClicked(CommandItem cmdItem) {
		switch (cmdItem.cmdStrId) {
		case LIST_DEVICE_INFO:
			RaidCommandTask task = new RaidCommandTask((byte) 0x84);
			task.setListener(this);
			task.showProgress(mActivity, "正在通信...", "正在和红外设备通信,请稍侯");
			task.execute(0);
			break;
		case LIST_ABOUT_FAQ:
			try {
				List<Faq> faqList = JSON.parseArray(RCFusion.getContent(mActivity.getAssets().open("json/faq")), Faq.class);
				// The break sits inside this check. An empty list, or any exception while opening
				// or parsing the asset, falls through to the toast below.
				if (!RCFusion.isEmpty(faqList)) {
					mActivity.enter(new AboutFaqPage(mActivity, faqList));
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			RCFusion.toast(mActivity, "无法载入常见问题列表");
			break;
		case LIST_PREF_WIZARD:
			boolean onoff = PrefUtils.isHelper();
			// Flips the stored helper preference and mirrors it into RCFusion.HELP_MODE. It then
			// rewrites the row's texts and speaks the new value before refreshModel redraws the
			// row.
			PrefUtils.setHelper(!onoff);
			RCFusion.HELP_MODE = !onoff;
			String val = onoff ? "关闭" : "开启";
			cmdItem.cmdDes = val;
			cmdItem.detailedIntro = onoff ? "开启后，在每一项操作上提供详细的帮助说明" : "关闭后，每一项操作不提示帮助说明";
			RCFusion.syncTTS(val);
			refreshModel();
			break;
		}
	}

	@Override
	public String getPromptText() {
		return "帮助界面,";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ActivityResultHandler.handleResultCode(resultCode);
	}

	@Override
	public void onExecute(RaidCommandTask task) {
		// Only the command this page sent is handled. A null response means failure, so the task's
		// message is shown instead.
		if (task.getCommand() == (byte) 0x84) {
			byte[] resp = task.getResponse();
			if (resp == null) {
				RCFusion.toast(mActivity, task.getMessage());
			} else {
				RaidDeviceInfo info = new RaidDeviceInfo(resp);
				mActivity.enter(new AboutDevicePage(mActivity, info));
			}
		}
	}
}
