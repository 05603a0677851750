/*
 * Lists the controllers a vendor offers on the server and lets the user either open one in
 * WebControllerInfoPage or run auto-matching over the whole list. With the vendor constructor, the
 * first fill with an empty list posts the vendor's server id. The parsed controllers replace
 * mRemoteItems, and completion asks the base list to refresh. With the list constructor, mVendor
 * stays null, so no request is ever sent and no auto-match row exists. Because mIsRequested is
 * then never set, an empty list shows neither controllers nor the refresh row.
 */
package com.elvator.remotecontroller.listui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.air.AirCondition;
import com.elvator.remotecontroller.dao.Controller;
import com.elvator.remotecontroller.dao.DaoSession;
import com.elvator.remotecontroller.dao.Vendor;
import com.elvator.support.CommandListItem;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.FullScreenDialog;
import com.elvator.support.Log;
import com.elvator.support.RCFusion;
import com.elvator.voice.VoiceRaid;

import database.DaoManager;
import de.greenrobot.dao.AbstractDao;
import app.remote.dialog.AutoMatchDialog;
import app.remote.dialog.DefaultRequestCallback;
import app.remote.dialog.RequestProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WebControllerListPage extends CommonList {
	private static final String RequestWebUrl = "dmrc/getControllerList.do";
	private static final String RequestControllerWebUrl = "dmrc/getController.do";
	/**
	 * With the list constructor this is the caller's own list object, so the page and the caller
	 * share it.
	 */
	private List<Controller> mRemoteItems = new ArrayList<Controller>();
	private final Vendor mVendor;
	private boolean mIsRequested = false;

	/**
	 * Null only when built from a given controller list, which hides the auto-match row in
	 * fillListView.
	 */
	private CommandListItem autoMatchMenu = null;

	public WebControllerListPage(CommonListActivity context, Vendor vendor) {
		super(context);
		mVendor = vendor;
		autoMatchMenu = new CommandListItem(-13, mActivity.getString(R.string.list_controller_match), "", "开始自动匹配,将您的遥控器对准家电,听到家电响应后,按照提示进行手动选取");
	}

	public WebControllerListPage(CommonListActivity context, List<Controller> controllerList) {
		super(context);
		this.mVendor = null;
		mRemoteItems = controllerList;
	}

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

	/**
	 * Returns before setting mIsRequested when there is no vendor, so a page built from a list
	 * never reaches the refresh-row branch.
	 */
	private void requestControllerList() {
		if (mVendor == null) {
			return;
		}
		mIsRequested = true;
		RequestProgressDialog dlg = new RequestProgressDialog(mActivity, R.string.request_controller_list);
		dlg.addParam("VENDORID", String.valueOf(mVendor.getServerId()));
		dlg.addParam("TOKEN", RCFusion.TOKEN);
		dlg.startPost(RCFusion.getServerURL(RequestWebUrl), new DefaultRequestCallback() {
			@Override
			public void handleResult(boolean success) {
				refreshListView();
			}

			@Override
			public boolean handleResponse(JSONObject response) {
				try {
					JSONArray array = response.getJSONArray("response");
					if (array != null) {
						// The list is emptied before parsing, so a response with an empty array
						// leaves the page with no controllers.
						mRemoteItems.clear();

						List<Controller> items = JSON.parseArray(array.toString(), Controller.class);
						if (!RCFusion.isEmpty(items)) {
							mRemoteItems.clear();
							mRemoteItems.addAll(items);
							// Server records only carry model, id and mkey. These are copied into
							// the name, server id and match key that local controllers use, and
							// the air flag is derived from the type code.
							for (Controller controller : mRemoteItems) {
								controller.setName(controller.getModel());
								controller.setServerId(controller.getId());
								controller.setMatchKey(controller.getMkey());
								controller.setAir(AirCondition.isAirCondition(controller.getTypeCode()));
							}
						}
					} else {
						// A missing "response" array leaves the current list untouched and reports
						// failure.
						return false;
					}
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
		});
	}

	@Override
	public void fillListView(List<BaseItem2> data) {
		final DaoSession session = DaoManager.getSession();
		final AbstractDao dao = session.getControllerDao();

		if (autoMatchMenu != null) {
			data.add(autoMatchMenu);
		}

		Log.d("number of ListItem " + mRemoteItems.size());
		if (!RCFusion.isEmpty(mRemoteItems)) {
			for (Controller controller : mRemoteItems) {
				// A controller whose id already loads from the local controller table is marked
				// with the downloaded suffix.
				if (dao.load(controller.getId()) != null) {
					controller.setSuffix("-已下载");
				}
				controller.setInRemote(true);
				data.add(controller);
			}
		} else {
			if (!mIsRequested) {
				requestControllerList();
			} else {
				RCFusion.toast(mActivity, "没有找到符合要求的遥控器,您可以稍后再试,或者刷新列表");
				data.add(new CommandItem(-2, "刷新列表"));
			}
		}
	}

	@Override
	public String getPromptText() {
		return "请选择遥控器进行下载";
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		switch (item.cmdStrId) {
		case -13: // 自动匹配
			if (!VoiceRaid.getInstance().isEarphoneConnected()) {
				RCFusion.syncTTS("没有检测到红外设备,请插入红外设备");
				return;
			}

			// The dialog steps through mRemoteItems, and its current index is read back on a
			// positive result.
			final AutoMatchDialog dialog = new AutoMatchDialog(mActivity, mRemoteItems);
			dialog.setCancelText(getPromptText());
			dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean ret) {
					if (ret) {
						int currentIndex = dialog.getCurrentIndex();
						Log.d("选择下载" + currentIndex + "/" + mRemoteItems.size());
						// The index is range-checked because the dialog may report a position
						// outside the list; in that case nothing is downloaded.
						if (currentIndex >= 0 && currentIndex < mRemoteItems.size())
							downloadController(mRemoteItems.get(currentIndex));
					}
				}
			});
			dialog.show();
			break;
		case -2:
			// 刷新
			requestControllerList();
			break;
		}
	}

	@Override
	public void onDataItemClicked(BaseItem2 item) {
		// Every data row on this page is a Controller, since fillListView adds only controllers as
		// data rows.
		Controller controller = (Controller) item;
		mActivity.enter(new WebControllerInfoPage(mActivity, controller));
	}
}
