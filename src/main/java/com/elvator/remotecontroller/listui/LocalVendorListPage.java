/*
 * Lists a product's vendors, each given its controller count and then sorted, followed by an
 * add-vendor command and, for products without a positive server id, delete and rename commands.
 * Clicking a vendor opens LocalControllerListPage for it. Delete removes the product through
 * DaoHelper.removeProduct and goes back, and rename saves the new name on the product. Add is
 * refused when RCFusion.mode is above zero; otherwise it stores a vendor that carries the
 * product's id.
 */
package com.elvator.remotecontroller.listui;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.dao.DaoHelper;
import com.elvator.remotecontroller.dao.Product;
import com.elvator.remotecontroller.dao.Vendor;
import com.elvator.support.CommandListItem;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.ConfirmDialog;
import com.elvator.support.FullScreenDialog;
import com.elvator.support.InputDialog;
import com.elvator.support.RCFusion;

import java.util.Collections;
import java.util.List;

public class LocalVendorListPage extends CommonList {
    private final Product mProduct;

    public LocalVendorListPage(CommonListActivity mActivity, Product product) {
        super(mActivity);
        this.mProduct = product;
    }

    @Override
    public void fillListView(List<BaseItem2> dataList) {
        // resetVendors runs before getVendors, and resetControllers runs before each count, so
        // every fill reads both lists through these calls.
        mProduct.resetVendors();
        List<Vendor> vendorList = mProduct.getVendors();
        for (Vendor vendor : vendorList) {
            vendor.resetControllers();
            vendor.setCount(vendor.getControllers().size());
        }
        // Sorts the list returned by getVendors in place by Vendor's own ordering, before the
        // vendors are added.
        Collections.sort(vendorList);
        dataList.addAll(vendorList);

        dataList.add(new CommandListItem(-1, mActivity.getString(R.string.list_vendor_add), "",
                "如果您的产品不在我们提供厂商中,您可以新建一个厂商"));
        // Delete and rename appear only for a null or non-positive server id. For example, a
        // server id of 0 shows both commands, while a server id of 7 shows only the add command.
        if (mProduct.getServerId() == null || mProduct.getServerId() <= 0) {
            dataList.add(new CommandListItem(-3, mActivity.getString(R.string.list_product_delete), "",
                    "删除产品" + mProduct.getName() + ",注意,您将会在本地删除产品分类下所有厂商和遥控器,这项操作很危险"));

            dataList.add(new CommandListItem(-2, mActivity.getString(R.string.list_product_rename), "",
                    "重新命名产品" + mProduct.getName()));
        }
    }

    @Override
    public String getPromptText() {
        return "选择品牌界面";
    }

    @Override
    public void onCmdItemClicked(final CommandItem cmdItem) {
        switch (cmdItem.cmdStrId) {
            case -3:
                ConfirmDialog.open(this, "删除产品种类将删除所有的遥控器和厂商, 确认删除吗?", new FullScreenDialog.onResultListener() {
                    @Override
                    public void onResult(boolean isPositive) {
                        if (isPositive) {
                            // The product is removed first, and back then leaves this page, which
                            // was built for that product.
                            DaoHelper.removeProduct(mProduct);
                            mActivity.back();
                        }

                    }
                });
                break;
            case -2:
                InputDialog inputDialog = new InputDialog(mActivity, "输入产品新名称");
                // The dialog opens prefilled with the current name, and on confirm the product is
                // renamed and saved with update.
                inputDialog.setInput(mProduct.getName());
                inputDialog.setValidator(InputDialog.DefaultValidator);
                inputDialog.setCancelText(getPromptText());
                inputDialog.setOnResultListener(new FullScreenDialog.onResultListener() {

                    @Override
                    public void onResult(boolean isPositive) {
                        if (isPositive) {
                            mProduct.setName(inputDialog.getInput());
                            mProduct.update();
                        }
                    }
                });
                inputDialog.show();
                break;
            case -1:
                // Same gate as on the product page: any mode above zero shows a toast and stops.
                if (RCFusion.mode > 0) {
                    RCFusion.toast(mActivity, "该红外设备不支持本地学习功能,无法创建自定义的遥控器或者厂商");
                    return;
                }

                final InputDialog dialog = new InputDialog(mActivity, "输入厂商名称");
                dialog.setValidator(InputDialog.DefaultValidator);
                dialog.setCancelText(getPromptText());
                dialog.setOnResultListener(new FullScreenDialog.onResultListener() {

                    @Override
                    public void onResult(boolean isPositive) {
                        if (isPositive) {

                            // The product id is unboxed with longValue, so this path needs a
                            // product that already has an id.
                            Vendor vendor = new Vendor(null, 0L, dialog.getInput(), mProduct.getId().longValue());
                            // Same pattern as adding a product: a negative result gives a failure
                            // toast, and the list is rebuilt either way.
                            if (DaoHelper.insertAfter(vendor, 10000L) >= 0) {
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
        // The cast holds because fillListView adds only Vendor data items.
        final Vendor vendor = (Vendor) dataItem;
        mActivity.enter(new LocalControllerListPage(mActivity, vendor));
    }

}
