/*
 * Shows a window of K-line nodes centred on one target date, taken from a full K-line list. The
 * constructor finds the target by exact date string match and copies up to ten nodes on each side
 * into displayList. fillListView turns those nodes into list items. A click hands the clicked item
 * to DMStockKLineListFragment for a content detail view. An optional callback runs whenever the
 * framework asks this fragment to confirm a back action.
 */
package com.elvator.stock.fragment.technical;

import com.elvator.common.BaseItem2;
import com.elvator.stock.bean.KLineListItem;
import com.elvator.stock.bean.KLineNode;
import com.elvator.stock.fragment.stock.DMStockKLineListFragment;
import com.elvator.support.Log;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * K线数据列表弹窗Fragment
 * 显示指定日期前后各10个交易日的K线数据
 */
public class KLineListPopupFragment extends CommonListFragment {

    private static final String TAG = "KLineListPopup";

    /** 所有K线数据列表 */
    private List<KLineNode> allKLineData;
    /** 目标日期（YYYYMMDD格式） */
    private String targetDateYyyyMmDd;
    /** 弹窗标题 */
    private String title;
    /** 显示范围起始索引 */
    private int rangeStart;
    /** 显示范围结束索引 */
    private int rangeEnd;
    /** 显示列表数据 */
    private List<KLineNode> displayList = new ArrayList<>();
    /** 父Fragment */
    private TechnicalIndicatorsFragment parentFragment;
    /** 返回时执行的回调 */
    private Runnable onBack;

    public KLineListPopupFragment(CommonListActivity mActivity, List<KLineNode> allKLineData,
                                   String targetDateYyyyMmDd, String title,
                                   TechnicalIndicatorsFragment parentFragment) {
        this(mActivity, allKLineData, targetDateYyyyMmDd, title, parentFragment, null);
    }

    public KLineListPopupFragment(CommonListActivity mActivity, List<KLineNode> allKLineData,
                                   String targetDateYyyyMmDd, String title,
                                   TechnicalIndicatorsFragment parentFragment, Runnable onBack) {
        super(mActivity);
        this.allKLineData = allKLineData;
        this.targetDateYyyyMmDd = targetDateYyyyMmDd;
        this.title = title;
        this.parentFragment = parentFragment;
        this.onBack = onBack;
        buildDisplayRange();
    }

    /**
     * 构建显示范围：目标日期前后各10个交易日
     */
    private void buildDisplayRange() {
        displayList.clear();
        // With no source data the window stays empty, and the prompt reports 0 entries.
        if (allKLineData == null || allKLineData.isEmpty()) return;

        // 找到目标日期的索引
        int targetIndex = -1;
        // The linear scan stops at the first node whose date string equals the target exactly, so
        // the target must use the same format as the node dates.
        for (int i = 0; i < allKLineData.size(); i++) {
            if (allKLineData.get(i).getDate().equals(targetDateYyyyMmDd)) {
                targetIndex = i;
                break;
            }
        }

        // When no date matches, the error is logged and displayList stays empty; rangeStart and
        // rangeEnd are then left unchanged.
        if (targetIndex < 0) {
            Log.e(TAG, "未找到目标日期: " + targetDateYyyyMmDd);
            return;
        }

        // 计算前后各10个交易日的索引范围
        rangeStart = Math.max(0, targetIndex - 10);
        // The window is clamped at both ends. With 100 nodes and a target at index 3, it covers
        // indices 0 to 13 (14 nodes); a target at index 50 covers 40 to 60 (21 nodes).
        rangeEnd = Math.min(allKLineData.size() - 1, targetIndex + 10);

        for (int i = rangeStart; i <= rangeEnd; i++) {
            displayList.add(allKLineData.get(i));
        }
    }

    private String formatDate(String dateStr) {
        if (dateStr == null || dateStr.length() < 8) return dateStr;
        return dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, 8);
    }

    @Override
    public void fillListView(List<BaseItem2> listItems) {
        // If the window is empty, the search runs again on every fill, so it can pick up data that
        // appears in the same list later.
        if (displayList.isEmpty()) {
            buildDisplayRange();
        }
        for (KLineNode node : displayList) {
            KLineListItem item = new KLineListItem(node, 0, false);
            listItems.add(item);
        }
    }

    @Override
    public String getPromptText() {
        String targetDateFormatted = formatDate(targetDateYyyyMmDd);
        // The count is the real window size, which can be fewer than 21 near either end of the
        // data.
        return title + " - " + targetDateFormatted + " 前后各10个交易日，共" + displayList.size() + "条";
    }

    @Override
    public boolean isBackConfirm() {
        // The callback runs every time isBackConfirm is called and before the base class decides;
        // its return value does not affect the result.
        if (onBack != null) {
            onBack.run();
        }
        return super.isBackConfirm();
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        if (item instanceof KLineListItem) {
            KLineListItem klineItem = (KLineListItem) item;
            // Items whose node is null are ignored and open no detail.
            if (klineItem.getKLineNode() == null) return;
            // 显示内容明细
            DMStockKLineListFragment.showContentDetail(mActivity, klineItem);
        }
    }
}
