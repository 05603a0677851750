/*
 * Fetches intraday kline data for two index symbols, adds their amounts per time slot and
 * accumulates them through each day. It then compares today's running total with the newest
 * earlier day at the same slots. calculateAllTurnoverData drives the flow: two requests,
 * buildDateAmountMap on each, mergeAndCumulate, findYesterdayDate, then a per-slot difference and
 * percentage. calculateLatestTurnoverData takes the last entry of that list. Failures along the
 * way give null rather than an exception, so callers must handle null.
 */
package com.elvator.stock.utils;

import com.elvator.stock.bean.KLineNode;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.net.response.EastmoneyKlineResponse;
import com.elvator.support.Log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 成交数据计算器
 * 功能：计算两市成交额与昨日的变化数据
 * 
 */
public class TurnoverDataCalculator {
    
    /**
     * 计算单个数据点的结果
     */
    public static class TimePointData {
        /**
         * time is the HH:mm key. The amounts are running totals since the day's first matched
         * slot, not per-slot figures.
         */
        final String time;           // 时间点 HH:mm
        public final double todayAmount;    // 今日成交额
        public final double changeAmount;   // 与昨日差额
        /**
         * A value of 25.0 means 25%. It is 0 when the earlier day lacks the slot or has a negative
         * total, and 100 when the earlier total is zero.
         */
        final double changePercent;  // 增长百分比
        
        TimePointData(String time, double todayAmount, double changeAmount, double changePercent) {
            this.time = time;
            this.todayAmount = todayAmount;
            this.changeAmount = changeAmount;
            this.changePercent = changePercent;
        }
    }
    
    /**
     * 获取最新一个数据点的数据
     * 
     * @return 最新数据点的成交额及涨幅，如果失败返回 null
     */
    public static LatestTurnoverData calculateLatestTurnoverData() {
        // Each call repeats both network requests and the full calculation; nothing is cached.
        List<TimePointData> allData = calculateAllTurnoverData();
        
        if (allData == null || allData.isEmpty()) {
            return null;
        }
        
        // 返回最后一个数据点
        TimePointData latestData = allData.get(allData.size() - 1);
        // The results follow today's TreeMap order by HH:mm, so the last entry is the latest slot.
        return new LatestTurnoverData(latestData.todayAmount, latestData.changeAmount, latestData.changePercent);
    }
    
    /**
     * 最新数据点的成交额数据
     */
    public static class LatestTurnoverData {
        public final double todayAmount;   // 当前时点成交额
        public final double changeAmount;  // 与昨日差额
        public final double changePercent; // 增长百分比
        
        public LatestTurnoverData(double todayAmount, double changeAmount, double changePercent) {
            this.todayAmount = todayAmount;
            this.changeAmount = changeAmount;
            this.changePercent = changePercent;
        }
    }
    
    /**
     * 获取全天所有数据点的成交额
     * 算法：
     * 1. 分别请求上证指数和深证成指的历史数据
     * 2. 按日期和时间戳将两市数据合并（逐点相加）
     * 3. 累计计算当日成交额
     * 4. 计算与昨日的差额和百分比
     * 
     * @return 所有数据点的成交额列表，如果失败返回 null
     */
    public static List<TimePointData> calculateAllTurnoverData() {
        // Every exception, including request and parsing failures, is caught below and turned into
        // null.
        try {
            // 1. 分别获取两市的历史数据（最近200条）
            // 上证指数: 1.000001
            EastmoneyKlineResponse sh_response = EastmoneyHttp.getKlineData("1.000001", 5, 1, 200, null);
            // 深证成指: 0.399001
            EastmoneyKlineResponse sz_response = EastmoneyHttp.getKlineData("0.399001", 5, 1, 200, null);
            
            if (sh_response == null || sz_response == null) {
                return null;
            }
            
            List<KLineNode> sh_nodes = sh_response.getKlines();
            List<KLineNode> sz_nodes = sz_response.getKlines();
            
            // If either source is empty there is nothing to pair, so the whole result is null.
            if (sh_nodes == null || sz_nodes == null || sh_nodes.isEmpty() || sz_nodes.isEmpty()) {
                return null;
            }
            
            // 2. 按日期和时间分组成交额数据
            Map<String, Map<String, BigDecimal>> sh_data = buildDateAmountMap(sh_nodes);
            Map<String, Map<String, BigDecimal>> sz_data = buildDateAmountMap(sz_nodes);
            
            // 3. 按日期和时间分组相加两市数据，并累计计算
            Map<String, Map<String, BigDecimal>> combined_data = mergeAndCumulate(sh_data, sz_data);
            
            // 4. 获取今日和昨日的完整数据
            String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
            
            // 查找昨日日期：优先选择今天之前的最新一天
            String yesterday = findYesterdayDate(combined_data, today);
            
            // today comes from the device clock in yyyyMMdd form, the same format as the date keys
            // cut from the kline timestamps. findYesterdayDate returns null when today has no
            // merged slots or no earlier day shares a slot with it.
            if (yesterday == null) {
                Log.e("TurnoverDataCalculator", "无法找到昨日数据，当前日期: " + today + ", 可用日期: " + combined_data.keySet());
                return null;
            }
            
            Map<String, BigDecimal> today_data = combined_data.get(today);
            Log.d("TurnoverDataCalculator", "所有可用日期: " + combined_data.keySet());
            Log.d("TurnoverDataCalculator", "今日日期: " + today + ", 今日时间段: " + (today_data != null ? today_data.keySet() : "null"));
            
            yesterday = findYesterdayDate(combined_data, today);
            
            if (yesterday == null) {
                Log.e("TurnoverDataCalculator", "无法找到昨日数据，当前日期: " + today + ", 可用日期: " + combined_data.keySet());
                return null;
            }
            
            Map<String, BigDecimal> yesterday_data = combined_data.get(yesterday);
            Log.d("TurnoverDataCalculator", "选定的昨日日期: " + yesterday + ", 昨日时间段: " + (yesterday_data != null ? yesterday_data.keySet() : "null"));
            Log.d("TurnoverDataCalculator", "今日数据点数量: " + (today_data != null ? today_data.size() : 0));
            Log.d("TurnoverDataCalculator", "昨日数据点数量: " + (yesterday_data != null ? yesterday_data.size() : 0));
            
            if (today_data == null || yesterday_data == null || today_data.isEmpty() || yesterday_data.isEmpty()) {
                Log.e("TurnoverDataCalculator", "今日或昨日数据为空，今日数据: " + (today_data != null) + ", 昨日数据: " + (yesterday_data != null));
                return null;
            }
            
            // 5. 计算每个数据点的结果
            List<TimePointData> results = new ArrayList<>();
            
            // Today's slots are walked in HH:mm order, and each is matched with the earlier day's
            // running total at the same key. A slot the earlier day lacks uses today's full amount
            // as the change. For example, 5000 today against 4000 at 10:30 gives a change of 1000
            // and 1000 / 4000 × 100 = 25.0 percent.
            for (Map.Entry<String, BigDecimal> entry : today_data.entrySet()) {
                String time = entry.getKey();
                BigDecimal today_amount = entry.getValue();
                BigDecimal yesterday_amount = yesterday_data.get(time);
                
                Log.d("TurnoverDataCalculator", "时间: " + time + ", 今日成交额: " + today_amount + ", 昨日成交额: " + yesterday_amount);
                
                BigDecimal change_amount = yesterday_amount != null ? 
                    today_amount.subtract(yesterday_amount) : 
                    today_amount;
                
                double change_percent = 0;
                // The division keeps ten decimals with half-up rounding before the scaling by 100.
                // So a ratio of 1/3 gives 33.33333333 instead of throwing on a non-terminating
                // quotient.
                if (yesterday_amount != null && yesterday_amount.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal percent = change_amount
                        .divide(yesterday_amount, 10, BigDecimal.ROUND_HALF_UP)
                        .multiply(new BigDecimal(100));
                    change_percent = percent.doubleValue();
                } else if (yesterday_amount != null && yesterday_amount.compareTo(BigDecimal.ZERO) == 0) {
                    change_percent = 100;
                }
                
                results.add(new TimePointData(
                    time,
                    today_amount.doubleValue(),
                    change_amount.doubleValue(),
                    change_percent
                ));
            }
            
            if (results.isEmpty()) {
                return null;
            }
            
            return results;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 构建日期-时间-成交额的映射表
     * 将 K 线数据按日期分组，同一天内的不同时间点分别保存成交额
     * 
     * @param nodes K 线节点列表
     * @return Map<日期字符串, Map<时间戳, 成交额>>，例如：{"yyyyMMdd": {"HH:mm": 成交额, ...}, ...}
     */
    private static Map<String, Map<String, BigDecimal>> buildDateAmountMap(List<KLineNode> nodes) {
        // The outer map is a HashMap, so day order is not kept. The inner maps are TreeMaps, so
        // zero-padded HH:mm keys sort in time order.
        Map<String, Map<String, BigDecimal>> result = new HashMap<>();
        
        for (KLineNode node : nodes) {
            // The first eight characters of the date become the day key and characters 8 to 11
            // become HH:mm; for example, characters "1030" give "10:30". A null node, a null date
            // or a date shorter than twelve characters is skipped.
            if (node == null || node.getDate() == null || node.getDate().length() < 12) {
                continue;
            }
            
            String dateStr = node.getDate().substring(0, 8);  // 提取日期部分 yyyyMMdd
            String timeStr = node.getDate().substring(8, 10) + ":" + node.getDate().substring(10, 12); // 提取时间部分 HH:mm
            
            Map<String, BigDecimal> dateMap = result.get(dateStr);
            if (dateMap == null) {
                dateMap = new java.util.TreeMap<>();  // 使用 TreeMap 保证时间顺序
                result.put(dateStr, dateMap);
            }
            
            // If two nodes share a day and time key, the later node's amount replaces the earlier
            // one.
            dateMap.put(timeStr, new BigDecimal(node.getAmount()));
        }
        
        return result;
    }
    
    /**
     * 合并两市数据并累计计算当日成交额
     * 算法：逐时间点累计，同一时间点上证和深证成交额相加，然后累计到上一个时间点
     * 
     * @param sh 上证指数数据 Map<日期, Map<时间, 成交额>>
     * @param sz 深证成指数据 Map<日期, Map<时间, 成交额>>
     * @return 合并后的数据 Map<日期, Map<时间, 成交额>> （已累计）
     */
    private static Map<String, Map<String, BigDecimal>> mergeAndCumulate(
            Map<String, Map<String, BigDecimal>> sh,
            Map<String, Map<String, BigDecimal>> sz) {
        
        // Only days present in both sources are kept, and within a day only times present in both.
        // The running total grows in HH:mm order. For example, sh {09:35: 10, 09:40: 20} with sz
        // {09:35: 5, 09:40: 7} gives {09:35: 15, 09:40: 42}.
        Map<String, Map<String, BigDecimal>> result = new HashMap<>();
        
        // 遍历上证数据中的每一天
        for (String date : sh.keySet()) {
            Map<String, BigDecimal> sh_date = sh.get(date);
            Map<String, BigDecimal> sz_date = sz.get(date);
            
            if (sz_date == null) {
                continue;
            }
            
            // 合并 sorted 时间序列并累计计算成交额
            Map<String, BigDecimal> merged_date = new java.util.TreeMap<>();
            BigDecimal cumulative = BigDecimal.ZERO;
            
            // 遍历时间点，逐个累加（只处理两个数据源都有的时间点）
            for (Map.Entry<String, BigDecimal> entry : sh_date.entrySet()) {
                String time = entry.getKey();
                BigDecimal sh_amount = entry.getValue();
                BigDecimal sz_amount = sz_date.get(time);
                
                // 只计算两个数据源都有的时间点
                if (sz_amount == null) {
                    // A skipped time adds nothing, so its sh amount is left out of every later
                    // running total for that day.
                    continue;
                }
                
                // 累计计算：当前时间点的两市成交额相加，再加上之前的累计值
                cumulative = cumulative.add(sh_amount).add(sz_amount);
                merged_date.put(time, cumulative);
            }
            
            // A day whose times never match is still stored, with an empty map. findYesterdayDate
            // then treats that day as having no data.
            result.put(date, merged_date);
        }
        
        return result;
    }
    
    /**
     * 查找昨日日期
     * 优先策略：选择今天之前的最新一天（包含今天的部分时间点数据）
     * 这样可以确保有两天的对比数据
     * 
     * @param data 所有日期的数据
     * @param today 今日日期
     * @return 昨日日期（今天之前的最新日期），如果找不到返回 null
     */
    private static String findYesterdayDate(Map<String, Map<String, BigDecimal>> data, String today) {
        // 首先检查今日数据是否存在
        Map<String, BigDecimal> today_data = data.get(today);
        // Returns null at once when today has no merged slots, since there would be nothing to
        // compare against.
        if (today_data == null || today_data.isEmpty()) {
            Log.e("TurnoverDataCalculator", "今天数据为空: " + today);
            return null;
        }
        
        Log.d("TurnoverDataCalculator", "今天的时间段: " + today_data.keySet());
        
        Log.d("TurnoverDataCalculator", "所有可用日期: " + data.keySet());
        
        // 将日期列表转换为列表并升序排序
        java.util.List<String> dates = new java.util.ArrayList<>(data.keySet());
        // yyyyMMdd strings sort in date order, so the scan from the end visits the newest dates
        // first.
        java.util.Collections.sort(dates);
        
        Log.d("TurnoverDataCalculator", "排序后的日期列表: " + dates);
        
        // 从后往前查找第一个不是今天的日期
        // （排序后，最后的日期最新，要找昨日数据就选除了今天之外的最新日期）
        for (int i = dates.size() - 1; i >= 0; i--) {
            String date = dates.get(i);
            
            Log.d("TurnoverDataCalculator", "检查日期: " + date + " (是否为今天: " + date.equals(today) + ")");
            
            // 跳过今日
            if (date.equals(today)) {
                continue;
            }
            
            // 这是一个最新的非今日日期，检查是否有数据
            Map<String, BigDecimal> date_data = data.get(date);
            // A candidate day is accepted only if it shares at least one HH:mm key with today;
            // otherwise the scan moves to an older day. Only an exact match with today is skipped,
            // so a key later than today would be tried before older days.
            if (date_data != null && !date_data.isEmpty()) {
                Log.d("TurnoverDataCalculator", "日期 " + date + " 的时间段: " + date_data.keySet());
                
                // 检查这一天和今天是否有重叠的时间点
                boolean hasOverlap = false;
                for (String time : today_data.keySet()) {
                    if (date_data.containsKey(time)) {
                        Log.d("TurnoverDataCalculator", "找到匹配时间段: " + time + " 在日期 " + date);
                        hasOverlap = true;
                        break;
                    }
                }
                
                if (hasOverlap) {
                    Log.d("TurnoverDataCalculator", "返回匹配的日期: " + date);
                    return date;
                }
                
                Log.d("TurnoverDataCalculator", "日期 " + date + " 没有匹配的时间段");
            } else {
                Log.d("TurnoverDataCalculator", "日期 " + date + " 数据为空");
            }
        }
        
        Log.e("TurnoverDataCalculator", "没有找到匹配的日期");
        // With no earlier day sharing a slot with today, there is no basis for comparison.
        return null;
    }
   
}
