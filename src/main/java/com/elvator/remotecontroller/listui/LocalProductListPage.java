/*
 * Shows every stored product followed by an add-product command, and opens LocalVendorListPage for
 * a clicked product. Adding is refused when RCFusion.mode is above zero; otherwise a validated
 * name dialog inserts a new product through DaoHelper.insertAfter and rebuilds the list.
 */
package com.elvator.remotecontroller.listui;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.dao.DaoHelper;
import com.elvator.remotecontroller.dao.Product;
import com.elvator.support.CommandListItem;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.FullScreenDialog;
import com.elvator.support.InputDialog;
import com.elvator.support.RCFusion;

import java.util.List;

import database.DaoManager;

public class LocalProductListPage extends CommonList {

    public LocalProductListPage(CommonListActivity mActivity) {
        super(mActivity);
    }

    @Override
    public void fillListView(List<BaseItem2> dataList) {
        DaoManager manager = DaoManager.getInstance();
        // All products from the DAO come first, so the add command always sits at the end of the
        // list.
        List<Product> dbList = manager.getProductDao().loadAll();
        dataList.addAll(dbList);

        dataList.add(new CommandListItem(-1, mActivity.getString(R.string.list_product_add), "",
                "如果在我们列出的产品中,没有合适的用来描述您的家电产品时,您可以自己创建一个"));
    }

    @Override
    public String getPromptText() {
        return "请选择一个产品";
    }

    @Override
    public void onCmdItemClicked(final CommandItem cmdItem) {
        switch (cmdItem.cmdStrId) {
            case -1:
                // Any mode above zero blocks creation with a toast before a dialog is opened.
                if (RCFusion.mode > 0) {
                    RCFusion.toast(mActivity, "该红外设备不支持本地学习功能,无法创建自定义的遥控器或者厂商");
                    return;
                }

                final InputDialog dialog = new InputDialog(mActivity, "输入产品名称");
                dialog.setValidator(InputDialog.DefaultValidator);
                dialog.setCancelText(getPromptText());
                dialog.setOnResultListener(new FullScreenDialog.onResultListener() {

                    @Override
                    public void onResult(boolean isPositive) {
                        if (isPositive) {
                            // The new product has a null first field, 0L, the typed name and a
                            // fixed default string.
                            Product p = new Product(null, 0L, dialog.getInput(), "电源:关,开;");
                            // A negative result from insertAfter shows a failure toast, and the
                            // list is rebuilt in both cases.
                            if (DaoHelper.insertAfter(p, 10000L) >= 0) {
                            } else {
                                RCFusion.toast(mActivity, "添加失败");
                            }

                            refreshListView();
                        }
                    }
                });
                dialog.show();
                break;
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 dataItem) {
        // Every data item here comes from loadAll, so the cast to Product holds.
        final Product p = (Product) dataItem;
        mActivity.enter(new LocalVendorListPage(mActivity, p));
    }

}
