/*
 * Lists the market classifications used across the app and turns stored strings back into them.
 * Where a plain enum name lookup fails, the raw value "23" is rescued.
 */
package com.elvator.stock.utils;

/**
 * @description 支持市场 <br/>
 */
public enum EmClassifyEnum {
    AStock,//A股
    BStock,//B股
    HK,//港股
    UsStock,//美股
    Index,//行业指数
    Fund,//A股基金
    OTCFUND,//场外基金
    BK,//板块
    Bond,//债券
    NEEQ,//新三板
    LSE,//伦敦
    OTCBB,//OTCBB交易所
    UniversalIndex;//公版指数

    /**
     * Looks up a constant by its exact name. An unknown name throws from valueOf, and only the
     * string "23" is rescued, as Bond. A null argument also rethrows, since "23".equals(null) is
     * false.
     */
    public static EmClassifyEnum valueOf2(String classify) {
        try {
            return valueOf(classify);
        } catch (Exception e) {
            if ("23".equals(classify)) {
                return Bond;
            }
            throw e;
        }
    }

    /**
     * 在历史数据中type可能存在异常情况
     */
    public static EmClassifyEnum valueOf3(String classify, String name) {
        try {
            return valueOf(classify);
        } catch (Exception e) {
            // For "23", the display name picks the constant: 债券 gives Bond, 基金 gives Fund, and the
            // five board names give AStock. Any other name rethrows the original exception.
            if ("23".equals(classify)) {
                if ("债券".equals(name)) {
                    return Bond;
                } else if ("基金".equals(name)) {
                    return Fund;
                } else if ("科创板".equals(name) || "创业板".equals(name) || "沪A".equals(name) || "深A".equals(name)|| "京A".equals(name)) {
                    return AStock;
                }
            }
            throw e;
        }
    }
}
