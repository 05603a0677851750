/*
 * Holds the user-adjustable parameters for the technical indicators as public mutable fields, with
 * a static default for each. Period arrays start as clones of the default arrays, so editing an
 * instance's array never changes the shared defaults. isDefault compares every field with its
 * default. resetToDefault restores them all with fresh copies. TechIndicatorConfigManager
 * serializes instances of this class to and from JSON.
 */
package com.elvator.stock.fragment.technical;

import java.util.Arrays;

/**
 * 技术指标配置数据类
 * 存储MA均线周期、KDJ、MACD、BOLL、RSI、BIAS、成交量、最高最低点统计周期等配置
 */
public class TechIndicatorConfig {

    /** 默认MA均线周期 */
    public static final int[] DEFAULT_MA_PERIODS = {5, 10, 20, 30, 60, 120, 250};
    /** 默认KDJ参数 */
    public static final int DEFAULT_KDJ_N = 9, DEFAULT_KDJ_K = 3, DEFAULT_KDJ_D = 3;
    /** 默认MACD参数 */
    public static final int DEFAULT_MACD_SHORT = 12, DEFAULT_MACD_LONG = 26, DEFAULT_MACD_DEA = 9;
    /** 默认BOLL参数 */
    public static final int DEFAULT_BOLL_N = 20;
    public static final double DEFAULT_BOLL_K = 2.0;
    /** 默认BIAS周期 */
    public static final int[] DEFAULT_BIAS_PERIODS = {6, 12, 24};
    /** 默认RSI周期 */
    public static final int[] DEFAULT_RSI_PERIODS = {6, 12, 24};
    /** 默认成交量统计周期 */
    public static final int[] DEFAULT_VOLUME_PERIODS = {5, 10};
    /** 默认最高点统计周期 */
    public static final int[] DEFAULT_HIGH_PERIODS = {5, 10, 20, 30, 60, 120, 250};
    /** 默认最低点统计周期 */
    public static final int[] DEFAULT_LOW_PERIODS = {5, 10, 20, 30, 60, 120, 250};

    /** MA均线周期 */
    public int[] maPeriods = DEFAULT_MA_PERIODS.clone();
    /** KDJ参数 N */
    public int kdjN = DEFAULT_KDJ_N;
    /**
     * The defaults are 9/3/3 for KDJ N, K and D; isDefault compares each of the three values on
     * its own.
     */
    public int kdjK = DEFAULT_KDJ_K;
    public int kdjD = DEFAULT_KDJ_D;
    /** MACD参数 */
    public int macdShort = DEFAULT_MACD_SHORT;
    public int macdLong = DEFAULT_MACD_LONG;
    public int macdDea = DEFAULT_MACD_DEA;
    /** BOLL参数 */
    public int bollN = DEFAULT_BOLL_N;
    /**
     * Being a double, this is compared with a tolerance in isDefault rather than by exact
     * equality.
     */
    public double bollK = DEFAULT_BOLL_K;
    /** BIAS周期 */
    public int[] biasPeriods = DEFAULT_BIAS_PERIODS.clone();
    /** RSI周期 */
    public int[] rsiPeriods = DEFAULT_RSI_PERIODS.clone();
    /** 成交量统计周期 */
    public int[] volumePeriods = DEFAULT_VOLUME_PERIODS.clone();
    /** 最高点统计周期（最高点明细） */
    public int[] highPeriods = DEFAULT_HIGH_PERIODS.clone();
    /** 最低点统计周期（最低点明细） */
    public int[] lowPeriods = DEFAULT_LOW_PERIODS.clone();

    /** 判断是否所有配置均为默认值 */
    public boolean isDefault() {
        // Arrays.equals is sensitive to order and length, so MA periods {10, 5, 20, 30, 60, 120,
        // 250} do not count as default. For bollK, any value within 0.01 of 2.0, such as 2.005,
        // still counts as default.
        return Arrays.equals(maPeriods, DEFAULT_MA_PERIODS)
                && kdjN == DEFAULT_KDJ_N && kdjK == DEFAULT_KDJ_K && kdjD == DEFAULT_KDJ_D
                && macdShort == DEFAULT_MACD_SHORT && macdLong == DEFAULT_MACD_LONG && macdDea == DEFAULT_MACD_DEA
                && bollN == DEFAULT_BOLL_N && Math.abs(bollK - DEFAULT_BOLL_K) < 0.01
                && Arrays.equals(biasPeriods, DEFAULT_BIAS_PERIODS)
                && Arrays.equals(rsiPeriods, DEFAULT_RSI_PERIODS)
                && Arrays.equals(volumePeriods, DEFAULT_VOLUME_PERIODS)
                && Arrays.equals(highPeriods, DEFAULT_HIGH_PERIODS)
                && Arrays.equals(lowPeriods, DEFAULT_LOW_PERIODS);
    }

    /** 重置所有配置为默认值 */
    public void resetToDefault() {
        // Each array gets a new clone, so arrays that callers still hold from before the reset
        // keep their old contents and stay separate from this instance.
        maPeriods = DEFAULT_MA_PERIODS.clone();
        kdjN = DEFAULT_KDJ_N; kdjK = DEFAULT_KDJ_K; kdjD = DEFAULT_KDJ_D;
        macdShort = DEFAULT_MACD_SHORT; macdLong = DEFAULT_MACD_LONG; macdDea = DEFAULT_MACD_DEA;
        bollN = DEFAULT_BOLL_N; bollK = DEFAULT_BOLL_K;
        biasPeriods = DEFAULT_BIAS_PERIODS.clone();
        rsiPeriods = DEFAULT_RSI_PERIODS.clone();
        volumePeriods = DEFAULT_VOLUME_PERIODS.clone();
        highPeriods = DEFAULT_HIGH_PERIODS.clone();
        lowPeriods = DEFAULT_LOW_PERIODS.clone();
    }
}
