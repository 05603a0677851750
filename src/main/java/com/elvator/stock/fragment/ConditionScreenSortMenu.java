/*
 * Shows a fixed menu of sort fields for condition-based screening, chosen by the market type
 * string given at construction. The inherited list framework calls fillListView to get entries,
 * getPromptText for the heading and onDataItemClicked on selection. A tapped entry is handed to
 * the caller's listener, and the menu then closes itself.
 */
package com.elvator.stock.fragment;

import com.elvator.common.BaseItem2;
import com.elvator.stock.bean.SortOptionListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * 条件选股 - 排序字段选择菜单
 * 直接列出该市场支持的所有排序字段（正序/倒序），用户选择后回调给调用方
 */
public class ConditionScreenSortMenu extends CommonListFragment {

    /**
     * Picks which field set fillListView adds; any value other than the three type constants
     * leaves the menu empty.
     */
    private final String apiType;
    /**
     * May be null, in which case a selection only closes the menu.
     */
    private final OnSortSelectedListener listener;

    private static final String TYPE_STOCK = "stock";
    private static final String TYPE_FUND = "fund";
    private static final String TYPE_CB = "cb";

    public interface OnSortSelectedListener {
        void onSortSelected(SortOptionListItem sortOption);
    }

    public ConditionScreenSortMenu(CommonListActivity activity, String apiType, OnSortSelectedListener listener) {
        super(activity);
        this.apiType = apiType;
        this.listener = listener;
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        // Equality is tested on the constant, so a null apiType falls through every branch instead
        // of throwing.
        if (TYPE_STOCK.equals(apiType)) {
            fillStockSortFields(list);
        } else if (TYPE_FUND.equals(apiType)) {
            fillFundSortFields(list);
        } else if (TYPE_CB.equals(apiType)) {
            fillCbSortFields(list);
        }
    }

    @Override
    public String getPromptText() {
        return "请选择排序方式";
    }

    @Override
    public void onDataItemClicked(BaseItem2 listItem) {
        // Only SortOptionListItem entries are forwarded, so other item kinds the base list might
        // show are ignored here.
        if (listener != null && listItem instanceof SortOptionListItem) {
            listener.onSortSelected((SortOptionListItem) listItem);
        }
        // Runs whether or not anything was forwarded, so every tap closes the menu.
        mActivity.back();
    }

    /**
     * 沪深A股排序字段
     */
    private void fillStockSortFields(List<BaseItem2> list) {
        // Each field is added twice in a row: the boolean is false on the 正序 entry and true on the
        // 倒序 entry, giving eight entries for four fields.
        list.add(new SortOptionListItem("名称正序", "SECURITY_SHORT_NAME", false));
        list.add(new SortOptionListItem("名称倒序", "SECURITY_SHORT_NAME", true));
        list.add(new SortOptionListItem("代码正序", "SECURITY_CODE", false));
        list.add(new SortOptionListItem("代码倒序", "SECURITY_CODE", true));
        list.add(new SortOptionListItem("最新价正序", "NEWEST_PRICE", false));
        list.add(new SortOptionListItem("最新价倒序", "NEWEST_PRICE", true));
        list.add(new SortOptionListItem("涨跌幅正序", "CHG", false));
        list.add(new SortOptionListItem("涨跌幅倒序", "CHG", true));
    }

    /**
     * 场内基金排序字段
     */
    private void fillFundSortFields(List<BaseItem2> list) {
        // Funds use their own field names for the same four columns, so entries are not shared
        // with the stock list.
        list.add(new SortOptionListItem("名称正序", "FUND_INNER_NAME_APP", false));
        list.add(new SortOptionListItem("名称倒序", "FUND_INNER_NAME_APP", true));
        list.add(new SortOptionListItem("代码正序", "FUND_CODE", false));
        list.add(new SortOptionListItem("代码倒序", "FUND_CODE", true));
        list.add(new SortOptionListItem("价格正序", "FUND_NET_ASSET_VALUE", false));
        list.add(new SortOptionListItem("价格倒序", "FUND_NET_ASSET_VALUE", true));
        list.add(new SortOptionListItem("涨跌幅正序", "FUND_CHG", false));
        list.add(new SortOptionListItem("涨跌幅倒序", "FUND_CHG", true));
    }

    /**
     * 可转债排序字段
     */
    private void fillCbSortFields(List<BaseItem2> list) {
        // Reuses the stock field names but lists code before name, so the display order differs
        // from the stock menu.
        list.add(new SortOptionListItem("代码正序", "SECURITY_CODE", false));
        list.add(new SortOptionListItem("代码倒序", "SECURITY_CODE", true));
        list.add(new SortOptionListItem("名称正序", "SECURITY_SHORT_NAME", false));
        list.add(new SortOptionListItem("名称倒序", "SECURITY_SHORT_NAME", true));
        list.add(new SortOptionListItem("价格正序", "NEWEST_PRICE", false));
        list.add(new SortOptionListItem("价格倒序", "NEWEST_PRICE", true));
        list.add(new SortOptionListItem("涨跌幅正序", "CHG", false));
        list.add(new SortOptionListItem("涨跌幅倒序", "CHG", true));
    }
}
