/*
 * Offers five A-share markets as a fixed spoken menu and opens a MarketStockListFragment filtered
 * by the chosen market's fs string. The constructor builds the menu once, and each fill copies
 * those same items. A click passes the item's fs and title on to the list page.
 */
package com.elvator.stock.fragment.market;

import com.elvator.common.BaseItem2;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A股导航页
 * 展示各A股市场入口：沪市、深市、创业板、科创板、北交所
 */
public class MarketSelectFragment extends CommonListFragment {

    private static final String TAG = "MarketSelectFragment";

    /**
     * 市场选项：标题 + fs参数
     */
    private static class MarketOptionItem extends BaseItem2 {
        String title;
        String fs;

        MarketOptionItem(String fs, String title) {
            this.fs = fs;
            this.title = title;
        }

        @Override
        protected String getItem() {
            return title;
        }

        @Override
        protected String getSpeakString() {
            return title;
        }
    }

    private List<BaseItem2> menuItems = new ArrayList<>();

    public MarketSelectFragment(CommonListActivity activity) {
        super(activity);
        // The menu is built in the constructor so the items exist before the first fillListView
        // call.
        buildMenuItems();
    }

    private void buildMenuItems() {
        menuItems.add(new MarketOptionItem(
                MarketStockListFragment.FS_SHANGHAI, "沪市"));
        menuItems.add(new MarketOptionItem(
                MarketStockListFragment.FS_SHENZHEN, "深市"));
        menuItems.add(new MarketOptionItem(
                MarketStockListFragment.FS_GEM, "创业板"));
        menuItems.add(new MarketOptionItem(
                MarketStockListFragment.FS_KCB, "科创板"));
        menuItems.add(new MarketOptionItem(
                MarketStockListFragment.FS_BSE, "北交所"));
    }

    @Override
    public String getPromptText() {
        return "A股市场选择";
    }

    @Override
    public void fillListView(List<BaseItem2> baseItems) {
        baseItems.addAll(menuItems);
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        // Only MarketOptionItem entries are ever added, so the cast holds. The three-argument
        // constructor gives the list page the AStock classify.
        MarketOptionItem opt = (MarketOptionItem) item;
        Fusion.syncForceTTS("进入" + opt.title);
        mActivity.enter(new MarketStockListFragment(mActivity, opt.fs, opt.title));
    }
}
