/*
 * Fetches the server's product (appliance type) list, stores it locally with the predefined keys
 * and screen layouts, and lets the user pick a product to browse its vendors. The request sends
 * device identifiers, and the token the server returns is stored in RCFusion.TOKEN. That token is
 * the one the vendor and controller pages send with their later requests. Only products with a
 * positive count are kept. For each kept product, its key definitions and a bundled layout asset
 * are collected, then insertProducts writes all of them in one pass.
 */
package com.elvator.remotecontroller.listui;

import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.dao.DaoSession;
import com.elvator.remotecontroller.dao.KeyDefine;
import com.elvator.remotecontroller.dao.LayoutElement;
import com.elvator.remotecontroller.dao.Product;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.Log;
import com.elvator.support.RCFusion;

import database.DaoManager;
import de.greenrobot.dao.AbstractDao;
import app.remote.dialog.DefaultRequestCallback;
import app.remote.dialog.RequestProgressDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WebProductListPage extends CommonList {
	private static final String RequestWebUrl = "dmrc/getProductList.do";
	/**
	 * Static, so the product list outlives this page. A new instance with products already loaded
	 * fills from them without sending a request.
	 */
	private static List<Product> mRemoteItems = new ArrayList<Product>();
	/**
	 * Appended to on each response and never cleared, so a repeated request carries earlier
	 * entries into the next insert.
	 */
	private List<KeyDefine> mProductKeyDefine = new ArrayList<KeyDefine>();
	private List<LayoutElement> mLayouts = new ArrayList<LayoutElement>();
	private boolean mIsRequested = false;

	public WebProductListPage(CommonListActivity context) {
		super(context);
	}

	/**
	 * Products are upserted, while the key definition and layout tables are fully emptied before
	 * the collected lists are written. The database therefore holds only what this instance has
	 * gathered.
	 */
	private void insertProducts() {
		final DaoSession session = DaoManager.getSession();
		final AbstractDao productDao = session.getProductDao();
		final AbstractDao keyDao = session.getKeyDefineDao();
		final AbstractDao layoutDao = session.getLayoutElementDao();

		// 将最新的项目更新进入数据库
		productDao.insertOrReplaceInTx(mRemoteItems);
		Log.d("插入预定义的按键信息 " + mProductKeyDefine.size());
		keyDao.deleteAll();
		keyDao.insertOrReplaceInTx(mProductKeyDefine);
		layoutDao.deleteAll();
		layoutDao.insertOrReplaceInTx(mLayouts);
	}

	/**
	 * Reads the named asset as a JSON array of layout elements and tags each with the product id.
	 * On any exception nothing is added to mLayouts and false is returned.
	 */
	private boolean parseLayout(long productId, String filename) {
		final AbstractDao layoutDao = DaoManager.getSession().getLayoutElementDao();
		layoutDao.deleteAll();
		try {
			InputStream in = mActivity.getAssets().open(filename);
			String text = RCFusion.getContent(in);
			List<LayoutElement> items = JSON.parseArray(text, LayoutElement.class);
			for (LayoutElement item : items) {
				item.setProductId(productId);
			}
			mLayouts.addAll(items);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The first matching substring wins in this order. For example, a name containing both 电视 and
	 * IPTV gets tv.layout, because 电视 is checked first. Names matching none of the substrings add
	 * no layout.
	 */
	private boolean parseProductLayout(Product product) {
		String productName = product.getName();
		int productId = product.getId().intValue();
		if (productName.contains("电视")) {
			return parseLayout(productId, "tv.layout");
		} else if (productName.contains("风扇")) {
			return parseLayout(productId, "fan.layout");
		} else if (productName.contains("IPTV")) {
			return parseLayout(productId, "iptv.layout");
		} else if (productName.contains("投影")) {
			return parseLayout(productId, "projector.layout");
		} else if (productName.contains("机顶盒")) {
			return parseLayout(productId, "stb.layout");
		} else if (productName.contains("DVD")) {
			return parseLayout(productId, "dvd.layout");
		} else if (productName.contains("音箱")) {
			return parseLayout(productId, "speaker.layout");
		} else if (productName.contains("玩具")) {
			return parseLayout(productId, "toy.layout");
		} else if (productName.contains("空调")) {
			return parseLayout(productId, "air.layout");
		} else {
			return false;
		}
	}

	private void requestProductList() {
		mIsRequested = true;
		RequestProgressDialog dlg = new RequestProgressDialog(mActivity, R.string.request_product_list);
		dlg.addParam("MAC", RCFusion.acquireMAC(mActivity));
		dlg.addParam("IMEI", RCFusion.acquireIMEI(mActivity));
		dlg.addParam("MODEL", DeviceInfo2.getDeviceModel());
		dlg.addParam("OSVERSION", String.valueOf(Build.VERSION.SDK_INT));
		dlg.addParam("SWVERSION", RCFusion.getVersionName(mActivity));
		dlg.startPost(RCFusion.getServerURL(RequestWebUrl), new DefaultRequestCallback() {
			@Override
			public void handleResult(boolean success) {
				refreshListView();
			}

			@Override
			public boolean handleResponse(JSONObject response) {
				try {
					// Stored before the array is checked, so the token is updated even when the
					// product list turns out empty.
					RCFusion.TOKEN = response.getString("token");
					JSONArray array = response.getJSONArray("response");
					if (array != null) {
						List<Product> items = JSON.parseArray(array.toString(), Product.class);
						if (!RCFusion.isEmpty(items)) {
							mRemoteItems.clear();
							for (Product product : items) {
								// Products whose count is not positive are dropped, so they
								// contribute no keys or layouts either.
								if (product.getCount() > 0) {
									mRemoteItems.add(product);
									product.setServerId(product.getId());
									mProductKeyDefine.addAll(product.parseRemoteKeyDefines());
									parseProductLayout(product);
								}
							}

							insertProducts();
							return true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached on a missing array, an empty parse or a JSON error. In these cases
				// mRemoteItems is unchanged and nothing is written to the database.
				return false;
			}
		});
	}

	@Override
	public void fillListView(List<BaseItem2> data) {
		Log.d("number of ListItem " + mRemoteItems.size());
		if (mRemoteItems.size() > 0) {
			for (Product product : mRemoteItems) {
				data.add(product);
			}
		} else {
			if (!mIsRequested) {
				requestProductList();
			} else {
				RCFusion.toast(mActivity, "获取产品列表失败,您可以稍后再试,或者刷新列表");
				data.add(new CommandItem(-2, "刷新列表"));
			}
		}

	}

	@Override
	public String getPromptText() {
		return "请选择家电类型";
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		// The only command row added here is the refresh row, so any command click re-requests the
		// list.
		requestProductList();
	}

	@Override
	public void onDataItemClicked(BaseItem2 item) {
		Product product = (Product) item;
		// Opens the vendor list for the chosen product; every data row here is a Product.
		mActivity.enter(new WebVendorListPage(mActivity, product));
	}
}
