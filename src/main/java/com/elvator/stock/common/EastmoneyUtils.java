/*
 * Turns a stock code into an ordered list of candidate market.code strings, with the market that
 * best fits the code's prefix placed first. Codes it cannot classify give null.
 */
package com.elvator.stock.common;

import com.elvator.support.Log;

import java.util.ArrayList;
import java.util.List;

public class EastmoneyUtils {
    
    /**
     * 获取东方财富的可能市场代码（"市场号.代码"形式）
     * 无法识别的代码返回null
     */
    public static List<String> getAllPossibleMarketCodes(String code) {
        Log.i("getAllPossibleMarketCodes", "input: " + code);

        // 参数校验
        if (code == null || code.isEmpty()) {
            return null;
        }

        // 根据代码格式确定市场代码
        List<String> list = new ArrayList<>();
        // Codes already in market.code form, and BK codes, yield a single candidate and return
        // before the output log.
        if(code.contains(".")) {
            // 已经包含"."的直接返回
            list.add(code);
            return list;
        }
        else if(code.toUpperCase().startsWith("BK")){
            // 板块的"BK"代码，市场为90
            list.add("90."+code);
            return list;
        }
        else if (code.startsWith("sh")) {
            // 上海股票，市场为1, 0, 90, 2
            list.add("1." + code.substring(2));
            list.add("0." + code.substring(2));
            list.add("90." + code.substring(2));
            list.add("2." + code.substring(2));
        } else if (code.startsWith("sz")) {
            // 深圳股票，市场为0,1,90，2
            list.add("0." + code.substring(2));
            list.add("1." + code.substring(2));
            list.add("90." + code.substring(2));
            list.add("2." + code.substring(2));
        } else if (code.startsWith("bj")) {
            // 北京股票，市场为90,1,0,2
            list.add("90." + code.substring(2));
            list.add("1." + code.substring(2));
            list.add("0." + code.substring(2));
            list.add("2." + code.substring(2));
        } else if (code.matches("\\d+")) { // 纯数字代码
            // 默认深圳股票
            list.add("0." + code);
            list.add("1." + code);
            list.add("90." + code);
            list.add("2." + code);
        }
        else 
            return null;

        Log.i("getAllPossibleMarketCodes", "output: "+list.toString());
        return list;
    }
}
