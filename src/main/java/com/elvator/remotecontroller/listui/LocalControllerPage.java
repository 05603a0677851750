/*
 * Builds the management menu for one stored remote controller and carries out what each menu row
 * does. fillListView adds rows keyed by negative command ids, and onCmdItemClicked switches on the
 * same ids, so the two must stay in step. Which rows appear depends on the controller: one without
 * a positive server id gets model, upload, key and learning rows; one with a server id gets scene
 * and test rows only if it is an air conditioner. Edits go through InputDialog callbacks that set
 * the field, call update(), patch the clicked row and refresh the list.
 */
package com.elvator.remotecontroller.listui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;

import app.remote.dialog.DefaultRequestCallback;
import app.remote.dialog.RequestProgressDialog;
import app.remote.dialog.RunnableProgressDialog;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.remotecontroller.ControllerLayoutActivity;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.ShortCutReceiver;
import com.elvator.remotecontroller.dao.Controller;
import com.elvator.remotecontroller.dao.DaoHelper;
import com.elvator.remotecontroller.dao.Key;
import com.elvator.support.CommandListItem;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.ConfirmDialog;
import com.elvator.support.FullScreenDialog;
import com.elvator.support.Fusion;
import com.elvator.support.InputDialog;
import com.elvator.support.Log;
import com.elvator.support.RCFusion;

import java.io.File;
import java.util.List;

public class LocalControllerPage extends CommonList {
	/**
	 * Relative path that RCFusion.getServerURL resolves into the upload address used by
	 * performUploadController.
	 */
	private static final String RequestWebUrl = "dmrc/uploadTempController.do";
	private final Controller mController;

	public LocalControllerPage(CommonListActivity activity, Controller controller) {
		super(activity);
		mController = controller;
	}

	/**
	 * Pins a launcher shortcut whose intent opens ControllerLayoutActivity with the controller id
	 * in the "cid" extra. On API 26 and up it asks ShortcutManager; on older systems it sends the
	 * legacy launcher install broadcast.
	 */
	private void addShortCut()
	{
		Bitmap bitIcon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.rcicon);
		String name = mController.getName();
		Intent controllerIntent = new Intent(mActivity, ControllerLayoutActivity.class);
		// The action carries the current time and the controller id, so each shortcut request gets
		// its own action string.
		controllerIntent.setAction("Controller_" + System.currentTimeMillis() + "_" + mController.getId());
		controllerIntent.putExtra("cid", mController.getId());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutManager shortcutManager = (ShortcutManager) mActivity.getSystemService(Context.SHORTCUT_SERVICE);
			boolean isRequestPinShortcutSupported = shortcutManager.isRequestPinShortcutSupported();
			if (isRequestPinShortcutSupported) {
				// The shortcut id also includes the current time, so asking twice makes two
				// distinct shortcut ids rather than reusing one.
				ShortcutInfo.Builder builder = new ShortcutInfo.Builder(mActivity, "Controller_" + System.currentTimeMillis()+"_"+mController.getId())
						.setShortLabel(name)
						.setIcon(Icon.createWithBitmap(bitIcon))
						.setIntent(controllerIntent);

				Intent shortcutInfoIntent = new Intent("com.elvator.action.INSTALL_SHORTCUT");
				shortcutInfoIntent.setClass(mActivity, ShortCutReceiver.class);
				// ShortCutReceiver receives this broadcast only if the launcher accepts the pin
				// request.
				PendingIntent shortcutCallbackIntent = PendingIntent.getBroadcast(mActivity, 0, shortcutInfoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// Returning here on success means the failure prompt below is spoken only when
				// pinning is unsupported or the request returns false.
				if (shortcutManager.requestPinShortcut(builder.build(), shortcutCallbackIntent.getIntentSender()))
					return;
			}
			Fusion.syncForceTTS("图标发送失败！");
		} else {
			Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitIcon);
			// Passes false under the "duplicate" extra of the legacy install broadcast.
			shortcutIntent.putExtra("duplicate", false);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, controllerIntent);
			mActivity.sendBroadcast(shortcutIntent);
			// Success is spoken as soon as the broadcast is sent, with no confirmation from the
			// launcher.
			Fusion.syncForceTTS("图标发送成功！");
		}
	}

	/**
	 * Returns true at the first key of mController that has non-empty infrared data; a controller
	 * with no keys, or only unlearned ones, yields false.
	 */
	private boolean containsValidKey(Controller controller) {
		for (Key key : mController.getKeys()) {
			if (!RCFusion.isEmpty(key.getInfraredWav()))
				return true;
		}
		return false;
	}

	private String getFavouriteDescription() {
		if (mController.getFavourite())
			return mActivity.getString(R.string.list_controller_favorite_on);
		else
			return mActivity.getString(R.string.list_controller_favorite_off);
	}

	/**
	 * Checks run in order: at least one learned key, then a saved file, and only then the dialog
	 * and its upload parameters.
	 */
	private void performUploadController() {
		if (!containsValidKey(mController)) {
			ConfirmDialog.open(LocalControllerPage.this, "无法上传,您至少需要学习一个按键才可以上传", null);
			return;
		}
		
		// A null file ends the upload with no message to the user.
		File file = mController.saveToFile(mActivity);
		if (file == null)
			return;
		
		RequestProgressDialog uploadDialog = new RequestProgressDialog(mActivity, R.string.upload_controller);
		uploadDialog.addParam("TOKEN", RCFusion.TOKEN);
		uploadDialog.addParam("PRODUCT", mController.getVendor().getProduct().getName());
		uploadDialog.addParam("VENDOR", mController.getVendor().getName());
		
		String model = mController.getModel();
		// An empty model falls back to the name, so a controller named "Bedroom AC" with no model
		// is sent with MODEL "Bedroom AC".
		uploadDialog.addParam("MODEL", TextUtils.isEmpty(model) ? mController.getName() : model);
		uploadDialog.addParam("AUTHOR", RCFusion.AUTHOR);
		uploadDialog.addParam("NOTE", mController.getNote());
		uploadDialog.startUpload(RCFusion.getServerURL(RequestWebUrl), file, new DefaultRequestCallback());
	}

	@Override
	public void fillListView(List<BaseItem2> data) {
		// Placeholder shown as the row description whenever the name, note or model is empty.
		String unset = "未设置";
		data.add(new CommandListItem(-2, mActivity.getString(R.string.list_controller_rename),
				RCFusion.isEmpty(mController.getName()) ? unset : mController.getName(),
				"为遥控器提供一个名字 有助于您识别遥控器的使用,如可以重命名为房间空调"));
		data.add(new CommandListItem(-6, getFavouriteDescription(), "",
				"放到首页后,可以在进入遥控器应用后直接就可以选择此项遥控器,使用更加方便"));
		// The desktop shortcut row appears only if the controller has at least one layout.
		if (!RCFusion.isEmpty(mController.getLayouts(mActivity)))
			data.add(new CommandListItem(-21, "发送到桌面", "", "添加到桌面快捷方式"));
		data.add(new CommandListItem(-17, mActivity.getString(R.string.list_controller_note),
				RCFusion.isEmpty(mController.getNote()) ? unset : mController.getNote(), "为遥控器输入说明,这在上传自己创建的遥控器后,可以方便他人获知遥控器的信息"));

		// A null or non-positive server id marks a controller that can be edited, uploaded and
		// learned; any positive id takes the else branch, where those rows are left out.
		if (mController.getServerId() == null || mController.getServerId() <= 0) {
			data.add(new CommandListItem(-14, mActivity.getString(R.string.list_controller_model),
					RCFusion.isEmpty(mController.getModel()) ? unset : mController.getModel(),
					"输入遥控器对应的家电的型号,上传后将以此作为遥控器的名称"));
			data.add(new CommandListItem(-7, mActivity.getString(R.string.list_controller_upload), "",
					"上传遥控器到云帆服务器,方便他人使用,注意上传的遥控器需要得到审核之后才能供他人下载"));
			data.add(new CommandListItem(-8, mActivity.getString(R.string.list_controller_key), "", "对遥控器的没一个按键进行管理"));
			data.add(new CommandListItem(-11, mActivity.getString(R.string.list_controller_learn), "", "开始逐个按键进行学习,每次选择一个按键,用其他遥控器对准我们的红外设备,当手机震动后,按下其他遥控器对应的按键 "));
		} else {
			Log.d("禁止修改预设的遥控器");
			// Controllers with a positive server id that are not air conditioners get no extra
			// rows here, only the shared rows below.
			if (mController.isAirContidition()) {
				data.add(new CommandListItem(-19, mActivity.getString(R.string.list_controller_sence), "", "为空调设置一些情景,可以一键设置空调到理想状态"));
				// The test row is added only while RCFusion.engine() returns true.
				if (RCFusion.engine()) {
					data.add(new CommandListItem(-16, mActivity.getString(R.string.list_controller_test)));
				}
			}
			
		}

		// The use and delete rows are added last in every case.
		data.add(new CommandListItem(-18, mActivity.getString(R.string.list_controller_use), "", "立刻使用此遥控器,将进入遥控器的使用界面"));
		data.add(new CommandListItem(-3, mActivity.getString(R.string.list_controller_delete), "", "不再需要使用此遥控器时,可以删除,注意,这将同时删除遥控器下的所有按键,如果这是您自己创建的遥控器,并且没有上传,您将可以永远丢失此遥控器"));
	}

	@Override
	public String getPromptText() {
		return "遥控器" + mController.getName() + "管理界面";
	}

	@Override
	public void onCmdItemClicked(final CommandItem cmd) {
		// Each case id must match an id added in fillListView; an id with no case does nothing.
		switch (cmd.cmdStrId) {
		case -21:
			addShortCut();
			break;
		case -2:
			final InputDialog inputNameDialog = new InputDialog(mActivity, "输入遥控器的新名称");
			inputNameDialog.setInput(mController.getName());
			inputNameDialog.setCancelText(getPromptText());
			inputNameDialog.setValidator(InputDialog.DefaultValidator);
			inputNameDialog.setOnResultListener(new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean success) {
					if (success) {
						// The steps run as set, persist, update the row's description, then
						// refresh, so the list shows the stored value.
						mController.setName(inputNameDialog.getInput());
						mController.update();
						// An empty name shows the same placeholder that fillListView uses.
						cmd.cmdDes = RCFusion.isEmpty(mController.getName()) ? "未设置" : mController.getName();
						refreshModel();
						RCFusion.syncTTS("修改名称成功");
					}
				}
			});
			inputNameDialog.show();
			break;
		case -18:
			mController.enterLayoutUI(mActivity);
			break;
		case -6:
			Log.d("设置收藏" + mController);
			// Toggles and saves at once; cmdStr is changed instead of cmdDes because this row's
			// title holds the favourite state.
			mController.setFavourite(!mController.getFavourite());
			mController.update();
			cmd.cmdStr = getFavouriteDescription();
			RCFusion.syncTTS(mController.getFavourite() ? "添加成功" : "移除成功");
			refreshModel();
			break;
		case -3:
			ConfirmDialog.open(this, "删除遥控器将删除该遥控器下已经学习的按键, 确认删除吗?", new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean success) {
					if (success) {
						// The controller is removed before leaving, so this page is never shown
						// again for a deleted controller.
						DaoHelper.removeController(mController);
						mActivity.back();
					}
				}
			});
			break;
		case -14:
			final InputDialog inputModelDialog = new InputDialog(mActivity, "输入遥控器的型号");
			inputModelDialog.setInput(mController.getModel());
			inputModelDialog.setCancelText(getPromptText());
			inputModelDialog.setValidator(InputDialog.DefaultValidator);
			inputModelDialog.setOnResultListener(new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean success) {
					if (success) {
						mController.setModel(inputModelDialog.getInput());
						mController.update();
						// An empty model shows the placeholder, as in fillListView.
						cmd.cmdDes = RCFusion.isEmpty(mController.getModel()) ? "未设置" : mController.getModel();
						refreshModel();
						RCFusion.syncTTS("修改型号成功");
					}
				}
			});
			inputModelDialog.show();
			break;
		case -17:
			final InputDialog inputNoteDialog = new InputDialog(mActivity, "输入遥控器的说明");
			inputNoteDialog.setInput(mController.getNote());
			inputNoteDialog.setCancelText(getPromptText());
			inputNoteDialog.setValidator(InputDialog.DefaultValidator);
			inputNoteDialog.setOnResultListener(new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean success) {
					if (success) {
						mController.setNote(inputNoteDialog.getInput());
						mController.update();
						// An empty note shows the placeholder, as in fillListView.
						cmd.cmdDes = RCFusion.isEmpty(mController.getNote()) ? "未设置" : mController.getNote();
						refreshModel();
						RCFusion.syncTTS("修改说明成功");
					}
				}
			});
			inputNoteDialog.show();
			break;
		case -7:
			// Uploading without a note first asks for one; if that dialog is cancelled, no upload
			// happens.
			if (RCFusion.isEmpty(mController.getNote())) {
				final InputDialog uploadNoteDialog = new InputDialog(mActivity, "输入遥控器的说明");
				uploadNoteDialog.setInput(mController.getNote());
				uploadNoteDialog.setCancelText(getPromptText());
				uploadNoteDialog.setValidator(InputDialog.DefaultValidator);
				uploadNoteDialog.setOnResultListener(new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean success) {
						if (success) {
							// The entered note is saved before performUploadController, so the
							// NOTE parameter holds the new text.
							mController.setNote(uploadNoteDialog.getInput());
							mController.update();
							performUploadController();
						}
					}
				});
				uploadNoteDialog.show();
			} else {
				// The controller is saved before upload even when its note is already set.
				mController.update();
				performUploadController();
			}
			break;
		case -8:
			// The same key list page is opened with false here for key management and with true
			// below for learning.
			mActivity.enter(new LocalKeyListPage(mActivity, mController, false));
			break;
		case -11:
			mActivity.enter(new LocalKeyListPage(mActivity, mController, true));
			break;
			
		case -19:
			mActivity.enter(new SenceListPage(mActivity, mController));
			break;
			
		case -16:
			// 测试空调命令
			new RunnableProgressDialog(mActivity, "执行测试遥控器", "完成测试,日志已经生成", "完成测试,日志已经生成").runTask(new Runnable() {
				@Override
				public void run() {
					mController.testAirController();
				}
			});
			break;
		}
	}
}
