/*
 * Lists controllers in one of two modes, chosen by whether a Vendor is given. With a vendor it
 * shows that vendor's controllers and an add command, plus rename and delete commands for vendors
 * without a positive server id. Without a vendor it shows every stored controller and a
 * browse-by-product command. Command rows carry negative ids that onCmdItemClicked switches on,
 * and controller rows open LocalControllerPage.
 */
package com.elvator.remotecontroller.listui;

import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.dao.Controller;
import com.elvator.remotecontroller.dao.DaoHelper;
import com.elvator.remotecontroller.dao.Key;
import com.elvator.remotecontroller.dao.KeyDefine;
import com.elvator.remotecontroller.dao.LayoutElement;
import com.elvator.remotecontroller.dao.Product;
import com.elvator.remotecontroller.dao.Vendor;
import com.elvator.support.CommandListItem;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.ConfirmDialog;
import com.elvator.support.FullScreenDialog;
import com.elvator.support.InputDialog;
import com.elvator.support.Log;
import com.elvator.support.RCFusion;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import database.DaoManager;
import de.greenrobot.dao.AbstractDao;

public class LocalControllerListPage extends CommonList {
	private final Vendor mVendor;
	public LocalControllerListPage(CommonListActivity activity, Vendor vendor) {
		super(activity);
		mVendor = vendor;
	}

	@Override
	public void fillListView(List<BaseItem2> itemList) {
		if (mVendor != null) {
			// Reset before reading, so that each refill, such as the one after a controller is
			// added, reads the controllers again.
			mVendor.resetControllers();
			itemList.addAll(mVendor.getControllers());

			itemList.add(new CommandListItem(
					-1,
					mActivity.getString(R.string.list_controller_add),
					"",
					"创建自己的一个遥控器,您需要在稍后对此遥控器的按键进行学习,才能使用"));
			
			// Rename and delete appear only when the server id is null or not positive, e.g. 0. A
			// vendor with id 5 shows only its controllers and the add row.
			if (mVendor.getServerId() == null || mVendor.getServerId() <= 0) {
				itemList.add(new CommandListItem(
						-2,
						mActivity.getString(R.string.list_vendor_rename),
						"",
						"重新命名厂商" + mVendor.getName()
								+ ",可以修改为正确的品牌持有者,如海尔等等"));
				itemList.add(new CommandListItem(
						-3,
						mActivity.getString(R.string.list_vendor_delete),
						"",
						"删除厂商以及厂商下的所有遥控器,在您不再需要此厂商的遥控器时可以进行此项操作"));
			}
		} else {
			itemList.add(new CommandListItem(
					-4,
					mActivity.getString(R.string.list_controller_manager_product),
					"",
					"按照产品和厂商的逐级查找需要管理的遥控器"));
			// Without a vendor, every controller in the database follows the browse-by-product
			// row.
			List<Controller> controllers = DaoManager.getSession()
					.getControllerDao().loadAll();
			if (!RCFusion.isEmpty(controllers)) {
				itemList.addAll(controllers);
			}
		}
	}

	@Override
	public String getPromptText() {
		if (mVendor != null) {
			return "厂商" + mVendor.getName() + "下所有遥控器列表";
		} else {
			return "本地遥控器列表界面";
		}
	}

	@Override
	public void onDataItemClicked(BaseItem2 item) {
		Controller controller = (Controller) item;
		mActivity.enter(new LocalControllerPage(mActivity, controller));
	}

	@Override
	public void onCmdItemClicked(CommandItem cmdItem) {
		switch (cmdItem.cmdStrId) {
		case -1:
			// Any mode above 0 refuses to create a controller. The add row exists only in vendor
			// mode, so mVendor is set here.
			if (RCFusion.mode > 0) {
				RCFusion.toast(mActivity, "该红外设备不支持本地学习功能,无法创建自定义的遥控器或者厂商");
				return;
			}
			final InputDialog dialog = new InputDialog(mActivity, "输入遥控器名称");
			dialog.setCancelText(getPromptText());
			dialog.setValidator(InputDialog.DefaultValidator);
			dialog.setOnResultListener(new FullScreenDialog.onResultListener() {

				@Override
				public void onResult(boolean confirm) {
					if (confirm) {
						Product product = mVendor.getProduct();
						// A product name containing the word for air conditioner marks the new
						// controller as one, which also decides how its keys are built.
						boolean isAir = product.getName().contains("空调");
						Controller controller = new Controller(
								null,
								mVendor.getId(),
								0L,
								dialog.getInput(),// 用户输入
								"",
								false,
								null,
								null,
								new Date(), // 日期
								isAir,/* 是否是空调 */
								0,
								0,
								0,
								0,
								"");
						// The controller is inserted before its keys are built because each key
						// stores controller.getId(). A negative result shows a toast and creates
						// no keys.
						if (DaoHelper.insertAfter(controller, 100000L) < 0) {
							RCFusion.toast(mActivity, "添加失败 ");
							return;
						}

						// 根据product创建keys
						AbstractDao<Key, Long> keyDao = DaoManager.getSession()
								.getKeyDao();
						List<Key> keys = new ArrayList<Key>();
						final List<LayoutElement> layouts = product
								.getLayouts();
						// With no layout, or for an air conditioner, one key is made per parsed
						// key definition, with -1 where the other branch puts the key function.
						// Otherwise one key is made per layout element whose action is 0.
						if (RCFusion.isEmpty(layouts) || isAir) {
							List<KeyDefine> keyDefines = product
									.parseRemoteKeyDefines();
							Log.d("keyDefines" + keyDefines.size());
							for (KeyDefine keyDefine : keyDefines) {
								Key key = new Key(
										null,
										keyDefine.getName(),
										keyDefine.getRemark(),
										0,
										-1,
										null,
										null,
										null,
										controller.getId());// 所属遥控器
								keys.add(key);
							}
						} else {
							for (LayoutElement layout : layouts) {
								if (layout.getAction() == 0) {
									keys.add(new Key(
											null,
											layout.getName(),
											null,
											0,
											layout.getKeyFunction(),
											null,
											null,
											null,
											controller.getId()));// 所属遥控器
								}
							}

						}
						// All keys are inserted in one transaction, then the list is rebuilt to
						// show the new controller.
						keyDao.insertInTx(keys);
						refreshListView();
					}
				}
			});
			dialog.show();
			break;
		case -2:
			final InputDialog renameDialog = new InputDialog(mActivity,
					"输入厂商的新名称");
			// The dialog starts with the vendor's current name, and on confirm the vendor is saved
			// with update().
			renameDialog.setInput(mVendor.getName());
			renameDialog.setCancelText(getPromptText());
			renameDialog.setValidator(InputDialog.DefaultValidator);
			renameDialog.setOnResultListener(new FullScreenDialog.onResultListener() {

				@Override
				public void onResult(boolean confirm) {
					if (confirm) {
						mVendor.setName(renameDialog.getInput());
						mVendor.update();
					}
				}
			});
			renameDialog.show();
			break;
		case -3:
			ConfirmDialog.open(this, "删除厂商将删除所有该厂商下的遥控器, 确认删除吗?",
					new FullScreenDialog.onResultListener() {

						@Override
						public void onResult(boolean confirm) {
							if (confirm) {
								// Removes the vendor with all its controllers, then goes back
								// because this page's vendor is gone.
								DaoHelper.removeVendor(mVendor);
								mActivity.back();
							}
						}
					});
			break;
		case -4:
			mActivity.enter(new LocalProductListPage(mActivity));
			break;
		}
	}
}
