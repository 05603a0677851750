/*
 * Maps a stock symbol and an exchange type code to the integer stock-type and market codes used by
 * the quote requests, and to an EmClassifyEnum. Each method decides by the first rule that
 * matches, so the order of the length, type and prefix tests sets the result.
 */
package com.elvator.stock.utils;

import android.text.TextUtils;

/**
 * @description markettype doc <br/>
 */
public class MarketUtils {
	/**
	 * Classifies by the symbol alone. Empty input or fewer than three characters gives 2, and
	 * exactly five characters gives 100 before any prefix is tested. Prefix order matters:
	 * "688001" returns 5, not the 1 the later "6" rule would give, and "430001" returns 6.
	 */
	public static int determineStockType(String symbol) {

        if (TextUtils.isEmpty(symbol) || symbol.length() < 3) {
            return 2;
        }

        if (symbol.length() == 5) {
            return 100; //港股
        }

        if (symbol.startsWith("688")) {
            return 5; //科创板
        } else if (symbol.startsWith("300") || symbol.startsWith("301")) {
            return 3; //创业板
        } else if (symbol.startsWith("8") || symbol.startsWith("4")) {
            return 6; //新三板
        } else if (symbol.startsWith("6")) {
            return 1;//沪A
        } else if (symbol.startsWith("0")) {
            return 2;//深A
        } else if (symbol.startsWith("2")) {
            return 2;//深A
        } else {
            return 2;//默认深A
        }
    }

    /**
     * Exchange types 1 and 5 give 1, types 2 and 3 give 2, and type 6 gives 5. Any other type
     * falls back to the symbol prefix, where 6, 5 or 000 gives 1. So type 4 with "000001" returns
     * 1, and with "399001" returns 2. That fallback needs a non-null symbol.
     */
    public static int whichMarketForQQ(int exchangeType, String symbol) {
        if (exchangeType == 1 || exchangeType == 5) {
            return 1;
        } else if (exchangeType == 2 || exchangeType == 3) {
            return 2;
        } else if (exchangeType == 6) {
            return 5;//新三板
        }

        // 其余按代码前缀区分沪深
        if (symbol.startsWith("6") ||
                symbol.startsWith("5") ||
                symbol.startsWith("000")) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * The five-character check comes first, so such a symbol returns 128 whatever its type. Then
     * types 1 and 5 give 1, types 2, 3 and 6 give 0, and type 4 uses the same prefix rule as
     * whichMarketForQQ. Any other type is returned unchanged, so 7 gives 7. The symbol must be
     * non-null.
     */
    public static int whichMarketForEastMoney(int exchangeType, String symbol) {
        if (symbol.length() == 5) {
            return 128;//港股
        }
        if (exchangeType == 1 || exchangeType == 5) {
            return 1;
        } else if (exchangeType == 2 || exchangeType == 3) {
            return 0;
        } else if (exchangeType == 6) {
            return 0;//新三板
        } else if (exchangeType == 4) {
            //指数部分
            if (symbol.startsWith("6") ||
                    symbol.startsWith("5") ||
                    symbol.startsWith("000")) {
                return 1;
            } else {
                return 0;
            }
        }

        return exchangeType;
    }

    /**
     * For stocktype 100, emMarket decides: 105 gives LSE, 128 gives HK, other values of 100 or
     * more give UsStock, and null or a smaller value gives HK. Types 4 and 6 map straight to Index
     * and NEEQ. Every other type is decided by the symbol below.
     */
    public static EmClassifyEnum determineClassify(int stocktype, String symbol, Integer emMarket) {
        if (stocktype == 100 || stocktype == 100) {
            if (emMarket != null) {
                if (emMarket == 105) {//105
                    return EmClassifyEnum.LSE;
                } else if (emMarket == 128) {//128
                    return EmClassifyEnum.HK;
                } else if (emMarket >= 100) {
                    return EmClassifyEnum.UsStock;
                }
            }
            return EmClassifyEnum.HK;
        }

        if (stocktype == 4) {
            return EmClassifyEnum.Index;
        }

        if (stocktype == 6) {
            return EmClassifyEnum.NEEQ;
        }

        // The Fund and Bond prefixes are tested before the broad B-share rule. So "204001" is Bond
        // even though it starts with "2", while any other symbol starting with "2" or "9" becomes
        // BStock.
        if(symbol == null) return EmClassifyEnum.AStock;
        if (symbol.startsWith("51") || symbol.startsWith("56") ||
                symbol.startsWith("588") || symbol.startsWith("506") ||
                symbol.startsWith("508") ||
                symbol.startsWith("159") || symbol.startsWith("16")) {//场内交易基金
            return EmClassifyEnum.Fund;
        }

        if (symbol.startsWith("204") || symbol.startsWith("131")) {
            return EmClassifyEnum.Bond;
        }
        //B股
        if (symbol.startsWith("9") || symbol.startsWith("2")) {
            return EmClassifyEnum.BStock;
        }

        // Only symbols no earlier rule caught reach this check. Five digits give HK, so "00700" is
        // HK, while "A1234" falls through to AStock.
        if (symbol.length() == 5 && symbol.matches("\\d{5}")) {
            return EmClassifyEnum.HK;
        }

        return EmClassifyEnum.AStock;
    }
}
