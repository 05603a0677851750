/*
 * Shows the download and test options for one controller chosen from the server list, and for
 * air-conditioner controllers also a list of model protocols fetched by the controller's type
 * code. fillListView always adds the download row (-15) and the test row (-16), then for air
 * conditioners either lists the fetched protocols or starts the protocol request once. Each
 * request's completion asks the base list to refresh. Picking the download row or a protocol row
 * writes a model note on the shared controller and then downloads it into the local database.
 */
package com.elvator.remotecontroller.listui;

import com.alibaba.fastjson.JSON;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.dao.Controller;
import com.elvator.remotecontroller.dao.ProtocolEntity;
import com.elvator.support.CommandListItem;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.RCFusion;
import com.elvator.voice.VoiceRaid;

import app.remote.dialog.DefaultRequestCallback;
import app.remote.dialog.RequestProgressDialog;

import java.io.File;
import java.util.List;

public class WebControllerInfoPage extends CommonList {
	private static final String RequestWebUrl = "dmrc/getTypeCode.do";
	private static final String RequestControllerWebUrl = "dmrc/getController.do";
	private List<ProtocolEntity> mRemoteItems;
	/**
	 * Set as soon as a protocol request starts, so a later fill that still has no protocols shows
	 * a refresh row instead of starting another request.
	 */
	private boolean mIsRequested = false;

	private final Controller mController;

	public WebControllerInfoPage(CommonListActivity context, Controller controller) {
		super(context);
		mController = controller;
	}

	/**
	 * Posts the controller id and the session token. The downloaded file is handed to the
	 * controller's own database import, and its boolean result is returned to the callback. The
	 * list is refreshed whatever the outcome.
	 */
	private void downloadController(final Controller controller) {
		RequestProgressDialog dlg = new RequestProgressDialog(mActivity, R.string.request_controller);
		dlg.addParam("CONTROLLERID", "" + controller.getId());
		dlg.addParam("TOKEN", RCFusion.TOKEN);
		dlg.startPost(RCFusion.getServerURL(RequestControllerWebUrl), new DefaultRequestCallback() {
			@Override
			public void handleResult(boolean success) {
				refreshListView();
			}

			@Override
			public boolean handleDownload(File remote) {
				return controller.importToDatabase(remote);
			}
		});
	}

	private void requestProtocolList() {
		mIsRequested = true;
		RequestProgressDialog dlg = new RequestProgressDialog(mActivity, R.string.request_protocol_list);
		dlg.addParam("typeCode", String.valueOf(mController.getTypeCode()));
		dlg.addParam("TOKEN", RCFusion.TOKEN);
		dlg.startPost(RCFusion.getServerURL(RequestWebUrl), new DefaultRequestCallback() {
			@Override
			public void handleResult(boolean success) {
				refreshListView();
			}

			@Override
			public boolean handleStringResponse(String response) {
				try {
					// If parsing throws, mRemoteItems keeps its previous value, which is null
					// before any successful parse. True is returned either way.
					mRemoteItems = JSON.parseArray(response, ProtocolEntity.class);
				} catch (Exception e) {
				}
				return true;
			}
		});
	}

	@Override
	public void fillListView(List<BaseItem2> data) {
		CommandListItem downMenuItem = new CommandListItem(-15, "直接下载",  "", "此处直接下载该遥控器,或者您可以在下面的列表中选择最合适您型号的遥控器,这些型号是共用同一个遥控器的");
		data.add(downMenuItem);

		CommandListItem testMenuItem = new CommandListItem(-16, "测试",  "", "此处测试该遥控码是否符合您的家电, 使用前对准您的家电,并且确保您的家电(除空调外)处于开启状态");
		data.add(testMenuItem);

		// Only air-conditioner controllers get the protocol list; other types show just the two
		// command rows.
		if (mController.isAirContidition()) {
			// 适用于空调类型
			if (!RCFusion.isEmpty(mRemoteItems)) {
				for (ProtocolEntity item : mRemoteItems) {
					data.add(item);
				}
			} else {
				// 空调类型没有空调列表 则自动请求
				if (!mIsRequested) {
					requestProtocolList();
				} else {
					RCFusion.toast(mActivity, "没有找到符合要求的型号列表,您可以稍后再试,或者刷新列表");
					// Id -2 is handled in onCmdItemClicked by requesting the protocol list again.
					data.add(new CommandItem(-2, "刷新列表"));
				}
			}
		}
	}

	@Override
	public String getPromptText() {
		return "远程遥控器下载界面";
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		switch (item.cmdStrId) {
		case -15: { // 标准型号下载
			mController.setNote("型号:通用");
			downloadController(mController);
		}
			break;
		case -16: // 测试
			// The spoken prompt asks the user to plug in the infrared device when none is
			// detected.
			if (!VoiceRaid.getInstance().isEarphoneConnected()) {
				RCFusion.syncTTS("没有检测到红外设备,请插入红外设备");
				return;
			}
			// The match key is sent three times on a background thread so the click handler
			// returns at once. switchRoute(true) runs after the third send.
			new Thread(new Runnable() {
				public void run() {
					// 发射三次匹配码
					for (int i = 0; i < 3; i++)
						mController.sendMatchedKey();
					VoiceRaid.getInstance().switchRoute(true);
				}
			}).start();
			break;
		case -2: // 刷新列表
			requestProtocolList();
			break;
		}
	}

	@Override
	public void onDataItemClicked(BaseItem2 item) {
		if (item instanceof ProtocolEntity) {
			final ProtocolEntity protocol = (ProtocolEntity) item;
			mController.setNote("型号:" + protocol.getModel());
		} else {
			// Any non-protocol data row downloads with an empty model in the note.
			mController.setNote("型号:");
		}
		downloadController(mController);
	}
}
