/*
 * Lists the stocks in the auto-report list below a fixed settings row, reading them from ARManager
 * on each fill. Clicking a stock opens its detail screen, and the settings row opens
 * AutoReportSettingsFragment. A right fling on a selected stock opens AutoReportStockMenuFragment
 * with this fragment as its parent, so the menu can refresh this list after a change.
 */
package com.elvator.stock.fragment.ar;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeakManager;
import com.elvator.stock.ARManager;
import com.elvator.stock.DMStockItem;
import com.elvator.stock.fragment.stock.StockDetailFragment;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.MarketUtils;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class AutoReportStockFragment extends CommonListFragment {
    private static final int CMD_SETTINGS = 0;

    public AutoReportStockFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        list.clear();
        // The settings row always sits at position 0, so stocks start at position 1.
        list.add(new CommandItem(CMD_SETTINGS, "播报设置"));

        List<DMStockItem> items = ARManager.getInstance().getItems();
        // An empty list is announced and the screen is left once this fill is done: the caller
        // (enter, back or refresh) binds this screen's click handler after the fill.
        if (items.isEmpty()) {
            SpeakManager.getInstance().speakPriorityDefault("播报股票列表为空");
            mActivity.getListView().post(mActivity::back);
        }

        // 添加播报列表项
        if (!items.isEmpty()) {
            list.addAll(items);
        }
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        int cmdStrId = item.cmdStrId;
        if (cmdStrId == CMD_SETTINGS) {
            SpeakManager.getInstance().speakPriorityDefault("进入");
            mActivity.enter(new AutoReportSettingsFragment(mActivity));
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        if (item instanceof DMStockItem) {
            DMStockItem dmStockItem = (DMStockItem) item;
            // The market passed to the detail screen is derived from type and code by MarketUtils,
            // and a null classify is passed as EmClassifyEnum.AStock.
            SpeakManager.getInstance().speakPriorityDefault("进入");

            //进入股票详情页
            mActivity.enter(new StockDetailFragment(mActivity,
                    MarketUtils.whichMarketForQQ(dmStockItem.mStockType, dmStockItem.mStockCode),
                    dmStockItem.mStockCode, dmStockItem.mStockName, dmStockItem.mStockType, dmStockItem.emMarketCode, dmStockItem.classify==null ? EmClassifyEnum.AStock : dmStockItem.classify));
        }
    }

    @Override
    public void refreshListView() {
        refreshFragment();
    }

    @Override
    public void onRightFling() {
        int selectPos = mActivity.getListView().getSelectedPosition();
        // Position 0 is the settings row and a negative position means nothing is selected, so
        // both are refused with a spoken hint.
        if (selectPos <= 0) {
            Fusion.syncForceTTS("请先选择一个股票");
            return;
        }

        // Any position above 0 holds a DMStockItem added by fillListView.
        DMStockItem dmStockItem = (DMStockItem) mActivity.getListView().getItemAtPosition(selectPos);
        if (dmStockItem != null) {
            mActivity.enter(new AutoReportStockMenuFragment(mActivity, this, dmStockItem));
        } else {
            Fusion.syncForceTTS("请先选择一个股票");
        }
    }

    @Override
    public String getPromptText() {
        // 首次显示时添加滑动提示
        SharedPreferences prefs = mActivity.getSharedPreferences("swipe_prompt_prefs", Context.MODE_PRIVATE);
        // The flag lives in private shared preferences, so the swipe hint is returned only the
        // first time this prompt is built while the flag is unset; later prompts use the short
        // text.
        boolean hasShown = prefs.getBoolean("ar_stock_prompt_shown", false);
        
        if (!hasShown) {
            // 标记为已显示
            prefs.edit().putBoolean("ar_stock_prompt_shown", true).apply();
            return "播报列表界面，右滑打开菜单";
        } else {
            return "播报列表界面";
        }
    }
}
