/*
 * Lists the K-line periods for one stock and opens DMStockKLineActivity for the period the user
 * picks. In the normal case a leading command item toggles between list and chart mode. The mode
 * is remembered per stock code in shared preferences and sent as the "plan" extra. When an
 * indicator row id is given, the toggle and the minute period are left out and the row id is
 * passed on to the activity.
 */
package com.elvator.stock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeechManager;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class DMStockKLineSelectFragment extends CommonListFragment {
    private String stockcode;
    private int indicatorRowId;
    private EmClassifyEnum classify;
    private int emMarket;

    /**
     * The mode key is this prefix plus the stock code, so each stock keeps its own list or chart
     * choice in this preferences file.
     */
    private static final String PREFS_NAME = "kline_select_config";
    private static final String KEY_VIEW_MODE_PREFIX = "view_mode_";
    private static final int CMD_TOGGLE_MODE = 0;
    
    private boolean isViewMode = false;

    public DMStockKLineSelectFragment(CommonListActivity ac, String stockcode, EmClassifyEnum classify, int emMarket) {
        this(ac, stockcode, -1, classify, emMarket);
    }

    public DMStockKLineSelectFragment(CommonListActivity ac, String stockcode, int indicatorRowId, EmClassifyEnum classify, int emMarket) {
        super(ac);
        this.stockcode = stockcode;
        this.indicatorRowId = indicatorRowId;
        this.classify = classify;
        this.emMarket = emMarket;
        // Must run after super(ac) and the stockcode assignment, because it reads preferences
        // through mActivity using the stock-specific key.
        loadViewMode();
    }

    private void loadViewMode() {
        SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        isViewMode = prefs.getBoolean(KEY_VIEW_MODE_PREFIX + stockcode, false);
    }

    private void saveViewMode() {
        SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_VIEW_MODE_PREFIX + stockcode, isViewMode).apply();
    }

    @Override
    public void fillListView(List<BaseItem2> listItems) {
        // Indicator rows get no toggle and no minute period; the saved mode still decides the plan
        // in onDataItemClicked.
        if (indicatorRowId >= 0) {
            listItems.add(new DMStockKLineSelectListItem(R.string.kline_day));
            listItems.add(new DMStockKLineSelectListItem(R.string.kline_week));
            listItems.add(new DMStockKLineSelectListItem(R.string.kline_month));
            listItems.add(new DMStockKLineSelectListItem(R.string.kline_year));
            listItems.add(new DMStockKLineSelectListItem(R.string.kline_5min));
            listItems.add(new DMStockKLineSelectListItem(R.string.kline_15min));
            listItems.add(new DMStockKLineSelectListItem(R.string.kline_30min));
            listItems.add(new DMStockKLineSelectListItem(R.string.kline_60min));
            return;
        }
        String modeText = isViewMode ? "K线图" : "列表";
        listItems.add(new CommandItem(CMD_TOGGLE_MODE, "显示模式", modeText));
        
        listItems.add(new DMStockKLineSelectListItem(R.string.kline_minute));
        listItems.add(new DMStockKLineSelectListItem(R.string.kline_day));
        listItems.add(new DMStockKLineSelectListItem(R.string.kline_week));
        listItems.add(new DMStockKLineSelectListItem(R.string.kline_month));
        listItems.add(new DMStockKLineSelectListItem(R.string.kline_year));
        listItems.add(new DMStockKLineSelectListItem(R.string.kline_5min));
        listItems.add(new DMStockKLineSelectListItem(R.string.kline_15min));
        listItems.add(new DMStockKLineSelectListItem(R.string.kline_30min));
        listItems.add(new DMStockKLineSelectListItem(R.string.kline_60min));
    }

    @Override
    public String getPromptText() {
        return "K线周期选择";
    }

    @Override
    public void onDataItemClicked(BaseItem2 baseItem2) {
        DMStockKLineSelectListItem selectItem = (DMStockKLineSelectListItem) baseItem2;
        Intent intent = new Intent(mActivity, DMStockKLineActivity.class);
        Bundle bundle = new Bundle();
        // resid is the period's string resource id, which the activity maps to a numeric period
        // code.
        bundle.putInt("klineselect", selectItem.resid);
        bundle.putString("stockcode", stockcode);
        // The activity checks only for "list"; any other value, here "view", gives the chart
        // display.
        bundle.putString("plan", isViewMode ? "view" : "list");
        bundle.putString("classify", classify.name());
        bundle.putInt("emMarket", emMarket);
        if (indicatorRowId >= 0) {
            bundle.putInt(DMStockKLineActivity.EXTRA_INDICATOR_ROW, indicatorRowId);
        }
        intent.putExtras(bundle);
        mActivity.startActivity(intent);
    }

    @Override
    public void onCmdItemClicked(CommandItem cmdItem) {
        switch (cmdItem.cmdStrId) {
            case CMD_TOGGLE_MODE:
                // Flips and saves the mode, then refreshFragment rebuilds the list so the toggle's
                // value text matches before it is spoken.
                isViewMode = !isViewMode;
                saveViewMode();
                refreshFragment();
                SpeechManager.getInstance().speakDefault("切换为" + (isViewMode ? "K线图" : "列表"));
                break;
        }
    }

    /**
     * A period entry whose shown and spoken text is the label from its string resource id.
     */
    class DMStockKLineSelectListItem extends BaseItem2 {
        int resid;
        
        DMStockKLineSelectListItem(int rid) {
            resid = rid;
        }

        @Override
        protected String getSpeakString() {
            return getItem();
        }

        @Override
        protected String getItem() {
            return mActivity.getString(resid);
        }
    }
}
