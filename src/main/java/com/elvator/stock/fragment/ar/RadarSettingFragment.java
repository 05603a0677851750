/*
 * Shows the radar price-alert setting for one stock as two rows: a clear command, and an update
 * command whose detail text lists the stored high and low limits. Limits come from StockDao, where
 * -1 means unset. Update launches DMStockRadarSetting for a result under REQUEST_UPDATE_RADAR, and
 * onActivityResult re-fills this list when it returns. Clear writes -1 to both limit columns after
 * confirmation and then leaves the screen.
 */
package com.elvator.stock.fragment.ar;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeakManager;
import com.elvator.stock.DMStockDbHelper;
import com.elvator.stock.DMStockRadarSetting;
import com.elvator.stock.R;
import com.elvator.stock.dao.StockDao;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class RadarSettingFragment extends CommonListFragment {
    private static final int CMD_CLEAR_RADAR = 1;
    private static final int CMD_UPDATE_RADAR = 2;
    private static final int REQUEST_UPDATE_RADAR = 100;

    private final String stockCode;
    private final String stockName;
    private final int stockType;
    private final Integer emMarketCode;

    public RadarSettingFragment(CommonListActivity activity, String stockCode, String stockName,
                                int stockType, Integer emMarketCode) {
        super(activity);
        this.stockCode = stockCode;
        this.stockName = stockName;
        this.stockType = stockType;
        this.emMarketCode = emMarketCode;
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        list.clear();
        list.add(new CommandItem(CMD_CLEAR_RADAR, mActivity.getString(R.string.clear_radar_setting)));

        float[] groupArray = new StockDao().queryRadarSettingByCode(mActivity, stockCode, stockType, emMarketCode);
        StringBuilder sb = new StringBuilder();
        // Example: a high of 12 with a low of -1 shows only the high part. When both are set they
        // are joined with a full-width comma, and when neither is set the text reads "未设置".
        if (groupArray[0] != -1) {
            sb.append(mActivity.getString(R.string.ar_high)).append(":").append(formatPrice(groupArray[0]));
            if (groupArray[1] != -1) {
                sb.append("，");
            }
        }
        if (groupArray[1] != -1) {
            sb.append(mActivity.getString(R.string.ar_low)).append(":").append(formatPrice(groupArray[1]));
        }
        if (sb.length() == 0) {
            sb.append("未设置");
        }

        list.add(new CommandItem(CMD_UPDATE_RADAR, mActivity.getString(R.string.update_radar_setting), sb.toString()));
    }

    @Override
    public String getPromptText() {
        return stockName + "股价雷达设置";
    }

    /**
     * 格式化价格，如果是整数则显示为整数形式
     * @param price 价格
     * @return 格式化后的价格字符串
     */
    private String formatPrice(float price) {
        // Whole values drop the fraction, so 12.0 shows as "12" while 12.5 stays "12.5".
        if (price == Math.round(price)) {
            return String.valueOf((long) price);
        } else {
            return String.valueOf(price);
        }
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        int cmdStrId = item.cmdStrId;
        if (cmdStrId == CMD_CLEAR_RADAR) {
            // The screen is left only after a confirmed clear; cancelling keeps it open.
            ConfirmDialog.open(mActivity, "您确定要清除股价雷达设置吗？", ok -> {
                if (ok) {
                    clearRadarSetting();
                    SpeakManager.getInstance().speakPriorityDefault("清除股价雷达设置成功");
                    mActivity.back();
                } else {
                    SpeakManager.getInstance().speakDefault("已取消清除");
                }
            });
        } else if (cmdStrId == CMD_UPDATE_RADAR) {
            Fusion.syncForceTTS(mActivity.getString(R.string.enter));
            Intent intent = new Intent(mActivity, DMStockRadarSetting.class);
            Bundle extras = new Bundle();
            extras.putString("stockcode", stockCode);
            extras.putString("stockname", stockName);
            intent.putExtras(extras);
            // The result code is not checked, so returning from the activity by any path triggers
            // a refresh.
            mActivity.startActivityForResult(intent, REQUEST_UPDATE_RADAR);
        }
    }

    /**
     * 清除股价雷达设置
     */
    private void clearRadarSetting() {
        // Updates every stocktable row whose stockcode matches, regardless of stock type or market
        // code, and closes the database after this single update.
        SQLiteDatabase rdb = DMStockDbHelper.getInstance(mActivity).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("upperlimit", -1);
        cv.put("lowerlimit", -1);
        rdb.update("stocktable", cv, "stockcode=?", new String[]{stockCode});
        rdb.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored.
        if (requestCode == REQUEST_UPDATE_RADAR) {
            refreshListView();
        }
    }
}
