/*
 * Per-stock action menu opened from the auto-report list. It toggles the stock in the user's own
 * list, removes it from the auto-report list, opens the radar price alerts, and offers reorder
 * commands supplied by ARManager. Each change is written through StockDao or ARManager, and
 * refreshList then asks the parent list fragment to re-fill so the list behind the menu matches.
 * Command ids are plain numbers shared between fillListView and onCmdItemClicked: 2, 20, 4 and 10
 * to 13.
 */
package com.elvator.stock.fragment.ar;

import android.content.Intent;
import android.os.Bundle;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeakManager;
import com.elvator.stock.ARManager;
import com.elvator.stock.DMStockItem;
import com.elvator.stock.DMStockRadarSetting;
import com.elvator.stock.dao.StockDao;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class AutoReportStockMenuFragment extends CommonListFragment {
    /**
     * The list screen that opened this menu; it is refreshed after each change made here.
     */
    private CommonListFragment parentFragment;
    private DMStockItem selectedStock;

    public AutoReportStockMenuFragment(CommonListActivity activity,
                                       CommonListFragment parentFragment,
                                       DMStockItem selectedStock) {
        super(activity);
        this.parentFragment = parentFragment;
        this.selectedStock = selectedStock;
    }

    private void refreshList() {
        parentFragment.refreshListView();
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        // The label of row 2 depends on current membership, which is read fresh on each fill.
        StockDao stockDao = new StockDao();

        // 添加/移除自选命令
        if (stockDao.isInMyStock(getActivity(), selectedStock.mStockCode,
                selectedStock.mStockType, selectedStock.emMarketCode)) {
            list.add(new CommandItem(2, "移出我的股票"));
        } else {
            list.add(new CommandItem(2, "添加到我的股票"));
        }

        list.add(new CommandItem(20, "移出播报列表"));
        // Id 4 routes to radar settings, and the sort rows appended after it carry the ids checked
        // as 10 to 13 in onCmdItemClicked.
        list.add(new CommandItem(4, "股价雷达设置"));

        // 添加排序命令
        list.addAll(ARManager.getInstance().getSortOpItems(
                selectedStock.mStockCode, selectedStock.mStockType, selectedStock.emMarketCode));
    }

    @Override
    public String getPromptText() {
        return selectedStock.mStockName + "操作菜单";
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        int cmdStrId = item.cmdStrId;
        // A single StockDao serves both the membership check and the write, including inside the
        // confirmation callbacks.
        final StockDao stockDao = new StockDao();

        if (cmdStrId == 2) {
            // Removal asks for confirmation and leaves the menu only when confirmed; adding
            // happens at once and falls through to the back call at the end.
            if (stockDao.isInMyStock(getActivity(), selectedStock.mStockCode,
                    selectedStock.mStockType, selectedStock.emMarketCode)) {
                ConfirmDialog.open(getActivity(), "是否将" + selectedStock.mStockName + "从我的股票中删除？", ok -> {
                    if (ok) {
                        stockDao.setMyStock(getActivity(), selectedStock.mStockCode,
                                selectedStock.mStockName, selectedStock.mStockType,
                                false, selectedStock.emMarketCode);
                        Fusion.syncForceTTS("移出我的股票成功");
                        refreshList();
                        mActivity.back();
                    }
                });
                // Returns so the menu stays open while the dialog is pending.
                return;
            } else {
                stockDao.setMyStock(getActivity(), selectedStock.mStockCode,
                        selectedStock.mStockName, selectedStock.mStockType,
                        true, selectedStock.emMarketCode);
                Fusion.syncForceTTS("添加到我的股票成功");
                refreshList();
            }
        } else if (cmdStrId == 20) {
            ConfirmDialog.open(getActivity(), "是否将" + selectedStock.mStockName + "从播报列表中删除？", ok -> {
                if (ok) {
                    stockDao.setArStock(getActivity(), selectedStock.mStockCode,
                            selectedStock.mStockName, selectedStock.mStockType,
                            false, selectedStock.emMarketCode);
                    Fusion.syncForceTTS("已移出播报列表");
                    refreshList();
                    mActivity.back();
                }
            });
            return;
        } else if (cmdStrId == 4) {
            SpeakManager.getInstance().speakPriorityDefault("进入");

            float[] groupArray = stockDao.queryRadarSettingByCode(getActivity(),
                    selectedStock.mStockCode, selectedStock.mStockType, selectedStock.emMarketCode);

            // A value of -1 in both slots means no radar limits are stored. In that case the
            // editing activity opens directly; otherwise the screen with clear and update rows is
            // entered.
            if (groupArray[0]==-1 && groupArray[1]==-1) {
                Intent intentRadarSetting = new Intent(getActivity(), DMStockRadarSetting.class);

                Bundle extras = new Bundle();
                extras.putString("stockcode" , selectedStock.mStockCode);
                extras.putString("stockname" , selectedStock.mStockName);
                intentRadarSetting.putExtras(extras);
                getActivity().startActivity(intentRadarSetting);
            } else {
                mActivity.enter(new RadarSettingFragment(mActivity, selectedStock.mStockCode,
                        selectedStock.mStockName, selectedStock.mStockType, selectedStock.emMarketCode));
            }
            return;
        } else if (cmdStrId == 10 || cmdStrId == 11 ||
                cmdStrId == 12 || cmdStrId == 13) {
            // 处理排序命令
            ARManager.getInstance().handleSortOp(cmdStrId,
                    selectedStock.mStockCode, selectedStock.mStockType, selectedStock.emMarketCode);
            // The menu stays open after a move, and both the parent list and this menu are
            // re-filled so the reorder rows are rebuilt from ARManager.
            Fusion.syncForceTTS("移动成功");
            refreshList();
            refreshFragment();
            return;
        }

        // Reached after adding to the user's list and for any unmatched id; both cases leave the
        // menu.
        this.mActivity.back();
    }
}
