/*
 * Builds a ten-row five-level order book from a quote map. fillListView reads twenty keyed values
 * through safeGetDouble and divides every price by priceRatio. formatLevelData then renders each
 * level as a price plus a volume in 手. Buy rows are added first and sell rows after them. The ids
 * run 6 to 10 for 买一 to 买五 and 5 down to 1 for 卖一 to 卖五. Clicks do nothing.
 */
package com.elvator.stock.fragment.stock;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.EmMarketUtils;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;
import java.util.Map;

public class FiveLevelQuoteDetailFragment extends CommonListFragment {
    private Map<String, Object> stockData;
    private String stockName;
    private String stockCode;
    private int emMarket;
    private EmClassifyEnum classify;
    /**
     * Fixed at construction from the market and classify. Raw prices are divided by it, and it
     * also sets the number of decimals shown; for example, a raw 1050 with a ratio of 100 becomes
     * 10.5.
     */
    private double priceRatio;
    
    public FiveLevelQuoteDetailFragment(CommonListActivity context, 
                                     Map<String, Object> stockData,
                                     String stockName,
                                     String stockCode,
                                     int emMarket,
                                     EmClassifyEnum classify) {
        super(context);
        this.stockData = stockData;
        this.stockName = stockName;
        this.stockCode = stockCode;
        this.emMarket = emMarket;
        this.classify = classify;
        this.priceRatio = EmMarketUtils.getEmMarketStockDataRatio(emMarket, classify);
    }

    @Override
    public String getPromptText() {
        return "5档报价详情";
    }

    private String formatLevelData(double price, double count) {
        // A level reads "无" only when both values are zero. If just one of them is zero, that half
        // is empty; for example, price 0 with count 300 gives "，300手".
        if (price == 0 && count == 0) {
            return "无";
        }
        return formatPrice(price) + "，" + formatVolume(count) + "手";
    }

    private String formatPrice(double price) {
        if (price == 0) {
            return "";
        }
        // The format string is assembled at run time from the decimal count, for example "%.2f元"
        // when getDecimalPlaces returns 2.
        return String.format("%." + EmMarketUtils.getDecimalPlaces(priceRatio) + "f元", price);
    }

    private String formatVolume(double volume) {
        if (volume == 0) {
            return "";
        }
        // Examples: 150000000 gives "1.50亿", 250000 gives "25.00万" and 9999 gives "9999". The last
        // branch rounds to a whole number.
        if (volume >= 100000000) {
            return String.format("%.2f亿", volume / 100000000);
        } else if (volume >= 10000) {
            return String.format("%.2f万", volume / 10000);
        } else {
            return String.format("%.0f", volume);
        }
    }

    private double safeGetDouble(String key, double defaultValue) {
        // A missing map, a missing key, the "-" placeholder and unparsable text all yield the
        // default, so a gap in the data shows as zero.
        if (stockData == null) return defaultValue;
        Object value = stockData.get(key);
        if (value == null || "-".equals(value)) return defaultValue;
        try {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            return Double.parseDouble(value.toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public void fillListView(List<BaseItem2> itemList) {
        // 卖五档
        double sellPrice5 = safeGetDouble("f31", 0) / priceRatio;
        double sellCount5 = safeGetDouble("f32", 0);
        double sellPrice4 = safeGetDouble("f33", 0) / priceRatio;
        double sellCount4 = safeGetDouble("f34", 0);
        double sellPrice3 = safeGetDouble("f35", 0) / priceRatio;
        double sellCount3 = safeGetDouble("f36", 0);
        double sellPrice2 = safeGetDouble("f37", 0) / priceRatio;
        double sellCount2 = safeGetDouble("f38", 0);
        double sellPrice1 = safeGetDouble("f39", 0) / priceRatio;
        double sellCount1 = safeGetDouble("f40", 0);
        
        // 买五档
        double buyPrice1 = safeGetDouble("f19", 0) / priceRatio;
        double buyCount1 = safeGetDouble("f20", 0);
        double buyPrice2 = safeGetDouble("f17", 0) / priceRatio;
        double buyCount2 = safeGetDouble("f18", 0);
        double buyPrice3 = safeGetDouble("f15", 0) / priceRatio;
        double buyCount3 = safeGetDouble("f16", 0);
        double buyPrice4 = safeGetDouble("f13", 0) / priceRatio;
        double buyCount4 = safeGetDouble("f14", 0);
        double buyPrice5 = safeGetDouble("f11", 0) / priceRatio;
        double buyCount5 = safeGetDouble("f12", 0);

        // 买一至买五
        itemList.add(new SimpleListItem(6, "买一", formatLevelData(buyPrice1, buyCount1)));
        itemList.add(new SimpleListItem(7, "买二", formatLevelData(buyPrice2, buyCount2)));
        itemList.add(new SimpleListItem(8, "买三", formatLevelData(buyPrice3, buyCount3)));
        itemList.add(new SimpleListItem(9, "买四", formatLevelData(buyPrice4, buyCount4)));
        itemList.add(new SimpleListItem(10, "买五", formatLevelData(buyPrice5, buyCount5)));

        // 卖一至卖五
        itemList.add(new SimpleListItem(5, "卖一", formatLevelData(sellPrice1, sellCount1)));
        itemList.add(new SimpleListItem(4, "卖二", formatLevelData(sellPrice2, sellCount2)));
        itemList.add(new SimpleListItem(3, "卖三", formatLevelData(sellPrice3, sellCount3)));
        itemList.add(new SimpleListItem(2, "卖四", formatLevelData(sellPrice4, sellCount4)));
        itemList.add(new SimpleListItem(1, "卖五", formatLevelData(sellPrice5, sellCount5)));
    }

    @Override
    public void onCmdItemClicked(CommandItem itemCmd) {
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
    }
}
