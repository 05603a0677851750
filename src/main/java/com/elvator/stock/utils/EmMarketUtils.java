/*
 * Converts an emMarket code and a classification into a per-lot data ratio, and converts that
 * ratio into the number of decimal places to show.
 */
package com.elvator.stock.utils;

import com.elvator.support.Log;

public class EmMarketUtils {
    private static final String TAG = "EmMarketUtils";

    /**
     * @param eastmoneyStockDataRatio 东财一手数据比例
     * @return 小数位数
     */
    public static int getDecimalPlaces(double eastmoneyStockDataRatio) {
        // Only the exact ratios 10000 and 1000 get extra places, so 1000 gives 3. The 100 default
        // and any other value give 2.
        if (eastmoneyStockDataRatio == 10000D) {
            return 4;
        } else if (eastmoneyStockDataRatio == 1000D) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * @param emMarket emMarket|classify 转化为 东财一手数据比例
     * @return rate
     */
    public static double getEmMarketStockDataRatio(int emMarket, EmClassifyEnum classify) {
        Log.d(TAG, "getEmMarketStockDataRatio emMarket = " + emMarket + " classify = " + classify);
        // The emMarket checks run before the classify checks. So emMarket 116 with OTCFUND returns
        // 1000, and emMarket 150 returns 10000 for any classify.
        if (128 == emMarket || 116 == emMarket) {
            return 1000D;
        } else if (EmClassifyEnum.OTCFUND.equals(classify) || 150 == emMarket) {
            return 10000D;
        } else if(EmClassifyEnum.HK.equals(classify) || EmClassifyEnum.Fund.equals(classify) || EmClassifyEnum.Bond.equals(classify)) {
            return 1000D;
        } else {
            return 100D;
        }
    }

    /**
     * @param classify emMarket|classify 转化为 东财一手数据比例
     * @return rate
     */
    public static double getEmMarketStockDataRatio(EmClassifyEnum classify) {
        Log.d(TAG, "getEmMarketStockDataRatio classify = " + classify);
        // Unlike the two-argument overload, only HK gets 1000 here. Fund and Bond fall back to
        // 100, and so does a null classify.
        if (EmClassifyEnum.HK.equals(classify)) {
            return 1000D;
        } else {
            return 100D;
        }
    }
}
