/*
 * Computes a set of technical indicators for an ordered list of K-line bars and stores them on
 * each bar. calculateAll and calculateAllCustom both hand off to calculateAllInternal. That method
 * copies closes, highs and lows into arrays, gets parallel Double rows indexed by bar from the
 * private per-indicator methods, and then builds one TechnicalIndicators per bar from those rows
 * plus backward window scans for period highs, lows and volume averages. Index 0 is read as the
 * oldest bar, so every window ends at the current bar and looks back. The public calculateHighs,
 * calculateLows and calculateVolumeMA methods compute values for the newest bar only.
 */
package com.elvator.stock;

import com.elvator.stock.bean.KLineNode;
import com.elvator.stock.bean.TechnicalIndicators;
import com.elvator.stock.fragment.technical.TechIndicatorConfig;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.EmMarketUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 技术指标计算引擎
 * 计算 MA、KDJ、MACD、BOLL、BIAS、RSI、HIGH/LOW、VOLUME
 * 计算结果写入每根K线的 TechnicalIndicators 对象
 *
 * Debug 模式：计算过程与结果输出到控制台，方便与东方财富核对
 *
 * 默认参数（可通过自定义参数修改）：
 *   KDJ: N=9, K=3, D=3
 *   MACD: SHORT=12, LONG=26, DEA=9
 *   BOLL: N=20, K=2
 *   MA、BIAS、RSI、HIGH、LOW、VOLUME 周期取自 TechIndicatorConfig
 */
public class TechnicalIndicatorCalculator {

    /**
     * Switch for all console tracing: when true, calculateAllInternal prints input and result
     * tails, calculateKDJCustom prints its last ten steps, and calculateMACDCustom prints its last
     * ten rows.
     */
    private static final boolean DEBUG = true;

    // ==================== 默认计算参数 ====================
    private static final int[] MA_PERIODS = TechIndicatorConfig.DEFAULT_MA_PERIODS;
    /**
     * KDJ defaults are a 9-bar window for the highest high and lowest low, and smoothing divisors
     * of 3, so each new K keeps 2/3 of the previous K and adds 1/3 of the new RSV.
     */
    private static final int KDJ_N = 9;
    private static final int KDJ_K = 3;
    private static final int KDJ_D = 3;
    /**
     * MACD spans become EMA smoothing factors of 2/(span+1), e.g. 2/13 ≈ 0.1538 for 12, 2/27 ≈
     * 0.0741 for 26 and 2/10 = 0.2 for the DEA span of 9.
     */
    private static final int MACD_SHORT = 12;
    private static final int MACD_LONG = 26;
    private static final int MACD_DEA = 9;
    /**
     * Bollinger window length, and the multiple of the window's population standard deviation that
     * is added to and subtracted from the mid line.
     */
    private static final int BOLL_N = 20;
    private static final double BOLL_K = 2.0;
    private static final int[] BIAS_PERIODS = TechIndicatorConfig.DEFAULT_BIAS_PERIODS;
    /**
     * HIGH_PERIODS and LOW_PERIODS are used when highPeriods or lowPeriods is null, and by the
     * overloads of calculateHighs and calculateLows that take no period array.
     */
    private static final int[] HIGH_PERIODS = TechIndicatorConfig.DEFAULT_HIGH_PERIODS;
    private static final int[] LOW_PERIODS = TechIndicatorConfig.DEFAULT_LOW_PERIODS;
    private static final int[] DEFAULT_VOLUME_PERIODS = TechIndicatorConfig.DEFAULT_VOLUME_PERIODS;
    private static final int[] RSI_PERIODS = TechIndicatorConfig.DEFAULT_RSI_PERIODS;

    /**
     * 计算所有技术指标，使用默认参数
     *
     * @param dataList K线数据列表（按日期升序排列）
     */
    public static void calculateAll(List<KLineNode> dataList) {
        // Passes every default constant; results are written into each node of dataList and
        // nothing is returned.
        calculateAllInternal(dataList, MA_PERIODS, KDJ_N, KDJ_K, KDJ_D, MACD_SHORT, MACD_LONG, MACD_DEA, BOLL_N, BOLL_K, BIAS_PERIODS, RSI_PERIODS, DEFAULT_VOLUME_PERIODS, HIGH_PERIODS, LOW_PERIODS);
    }

    /**
     * 计算所有技术指标，使用自定义参数
     *
     * @param dataList      K线数据列表（按日期升序排列）
     * @param maPeriods     MA周期数组
     * @param kdjN          KDJ N参数
     * @param kdjK          KDJ K参数
     * @param kdjD          KDJ D参数
     * @param macdShort     MACD 短期EMA周期
     * @param macdLong      MACD 长期EMA周期
     * @param macdDea       MACD DEA周期
     * @param bollN         BOLL N参数
     * @param bollK         BOLL K参数
     * @param biasPeriods   BIAS周期数组
     * @param rsiPeriods    RSI周期数组，null 使用默认值
     * @param volumePeriods VOLUME周期数组，null 使用默认值
     * @param highPeriods   最高价周期数组，null 使用默认值
     * @param lowPeriods    最低价周期数组，null 使用默认值
     */
    public static void calculateAllCustom(List<KLineNode> dataList,
                                         int[] maPeriods, int kdjN, int kdjK, int kdjD,
                                         int macdShort, int macdLong, int macdDea,
                                         int bollN, double bollK,
                                         int[] biasPeriods, int[] rsiPeriods,
                                         int[] volumePeriods, int[] highPeriods, int[] lowPeriods) {
        // Only rsiPeriods, volumePeriods, highPeriods and lowPeriods fall back to defaults when
        // null; the other arguments are used as given. Period values need to be positive, since a
        // zero period leaves a window with zero bars and its sum gets divided by a zero count.
        calculateAllInternal(dataList, maPeriods, kdjN, kdjK, kdjD,
                macdShort, macdLong, macdDea, bollN, bollK,
                biasPeriods, rsiPeriods, volumePeriods, highPeriods, lowPeriods);
    }

    /**
     * 核心计算逻辑（内部方法）
     */
    private static void calculateAllInternal(List<KLineNode> dataList,
                                             int[] maPeriods, int kdjN, int kdjK, int kdjD,
                                             int macdShort, int macdLong, int macdDea,
                                             int bollN, double bollK,
                                             int[] biasPeriods, int[] rsiPeriods,
                                             int[] volumePeriods, int[] highPeriods, int[] lowPeriods) {
        // null 安全处理
        if (volumePeriods == null) volumePeriods = DEFAULT_VOLUME_PERIODS;
        if (rsiPeriods == null) rsiPeriods = RSI_PERIODS;
        if (highPeriods == null) highPeriods = HIGH_PERIODS;
        if (lowPeriods == null) lowPeriods = LOW_PERIODS;

        // A null or empty list ends the call before anything is written; from here on n ≥ 1, which
        // the later reads of index 0 and n − 1 rely on.
        if (dataList == null || dataList.isEmpty()) {
            if (DEBUG) System.out.println("[DMStock-DEBUG] dataList 为空，跳过计算");
            return;
        }

        int n = dataList.size();

        if (DEBUG) {
            System.out.println("═══════════════════════════════════════════");
            System.out.println("[DMStock-DEBUG] 输入数据概览");
            System.out.println("[DMStock-DEBUG] 数据总量: " + n + " 根K线");
            System.out.println("[DMStock-DEBUG] 数据范围: " + dataList.get(0).getDate()
                    + " ~ " + dataList.get(n - 1).getDate());
            System.out.println("[DMStock-DEBUG] 最后10条K线数据：");
            System.out.println("[DMStock-DEBUG] 日期        | 开盘    | 收盘    | 最高    | 最低    | 成交量");
            // The tail start is clamped at 0, so lists shorter than ten bars print every bar.
            int tailStart = Math.max(0, n - 10);
            for (int i = tailStart; i < n; i++) {
                KLineNode n2 = dataList.get(i);
                System.out.println("[DMStock-DEBUG] " + n2.getDate()
                        + " | " + String.format("%8.3f", n2.getOpen())
                        + " | " + String.format("%8.3f", n2.getClose())
                        + " | " + String.format("%8.3f", n2.getHigh())
                        + " | " + String.format("%8.3f", n2.getLow())
                        + " | " + n2.getVolumeValue());
            }
            System.out.println("───────────────────────────────────────────");
        }

        // 提取 close, high, low 数组
        double[] closes = new double[n];
        double[] highs = new double[n];
        double[] lows = new double[n];
        // Position i in each of these arrays, and in every result row built from them, refers to
        // dataList.get(i).
        for (int i = 0; i < n; i++) {
            KLineNode node = dataList.get(i);
            closes[i] = node.getClose();
            highs[i] = node.getHigh();
            lows[i] = node.getLow();
        }

        // 计算各指标
        Double[][] maValues = calculateMACustom(closes, maPeriods);
        // Each call returns rows of length n: KDJ as {K, D, J}, MACD as {DIF, DEA, MACD} and BOLL
        // as {upper, mid, lower}. MA, BIAS and RSI return one row per requested period, in the
        // order of the period array.
        Double[][] kdjValues = calculateKDJCustom(closes, highs, lows, kdjN, kdjK, kdjD);
        Double[][] macdValues = calculateMACDCustom(closes, macdShort, macdLong, macdDea);
        Double[][] bollValues = calculateBOLLCustom(closes, bollN, bollK);
        Double[][] biasValues = calculateBIASCustom(closes, biasPeriods);
        Double[][] rsiValues = calculateRSICustom(closes, rsiPeriods);

        // 写入每个节点
        for (int i = 0; i < n; i++) {
            KLineNode node = dataList.get(i);
            // Each node gets a fresh TechnicalIndicators, replacing what it held before, so a
            // rerun recomputes everything rather than merging with old values.
            TechnicalIndicators indicators = new TechnicalIndicators();

            // MA
            Map<Integer, Double> ma = new TreeMap<>();
            // Rows and periods share an index, and the bound on both lengths covers the zero-row
            // array returned for an empty period list. TreeMap keeps the keys ascending, and a
            // repeated period just overwrites its own identical value. MA rows never hold null, so
            // every period appears at every bar.
            for (int mi = 0; mi < maPeriods.length && mi < maValues.length; mi++) {
                if (maValues[mi][i] != null) {
                    ma.put(maPeriods[mi], maValues[mi][i]);
                }
            }
            indicators.setMaValues(ma);

            // KDJ
            indicators.setK(kdjValues[0][i]);
            indicators.setD(kdjValues[1][i]);
            indicators.setJ(kdjValues[2][i]);

            // MACD
            indicators.setDif(macdValues[0][i]);
            indicators.setDea(macdValues[1][i]);
            indicators.setMacd(macdValues[2][i]);

            // BOLL
            indicators.setBollUpper(bollValues[0][i]);
            indicators.setBollMid(bollValues[1][i]);
            indicators.setBollLower(bollValues[2][i]);

            // BIAS（自定义周期，有序 Map）
            Map<Integer, Double> biasMap = new TreeMap<>();
            for (int bi = 0; bi < biasPeriods.length && bi < biasValues.length; bi++) {
                if (biasValues[bi][i] != null) {
                    biasMap.put(biasPeriods[bi], biasValues[bi][i]);
                }
            }
            indicators.setBiasValues(biasMap);

            // RSI（自定义周期，有序 Map）
            Map<Integer, Double> rsiMap = new TreeMap<>();
            // RSI rows hold null until each period has warmed up, so that key is absent from the
            // map at early bars; e.g. with period 6, key 6 first appears at index 6.
            for (int ri = 0; ri < rsiPeriods.length && ri < rsiValues.length; ri++) {
                if (rsiValues[ri][i] != null) {
                    rsiMap.put(rsiPeriods[ri], rsiValues[ri][i]);
                }
            }
            indicators.setRsiValues(rsiMap);

            // 最高价/最低价（自定义周期）
            Map<Integer, TechnicalIndicators.ExtremeValue> periodHighs = new TreeMap<>();
            // Scans backwards from bar i over min(period, i + 1) bars, so early bars use a shorter
            // window. The strict greater-than keeps the most recent date on ties; e.g. highs 10,
            // 12, 12 at indices 0 to 2 with period 3 give 12 dated at index 2. Cost is O(period)
            // per bar and period.
            for (int period : highPeriods) {
                int actualPeriod = Math.min(period, i + 1);
                double maxVal = -1;
                String maxDate = null;
                for (int j = i; j > i - actualPeriod; j--) {
                    if (dataList.get(j).getHigh() > maxVal) {
                        maxVal = dataList.get(j).getHigh();
                        maxDate = dataList.get(j).getDate();
                    }
                }
                // maxDate stays null only when no high in the window exceeds the −1 seed, and then
                // the period is left out of the map.
                if (maxDate != null) {
                    periodHighs.put(period, new TechnicalIndicators.ExtremeValue(maxVal, maxDate));
                }
            }
            Map<Integer, TechnicalIndicators.ExtremeValue> periodLows = new TreeMap<>();
            // Mirrors the high scan with a Double.MAX_VALUE seed and a strict less-than, so ties
            // also keep the latest date.
            for (int period : lowPeriods) {
                int actualPeriod = Math.min(period, i + 1);
                double minVal = Double.MAX_VALUE;
                String minDate = null;
                for (int j = i; j > i - actualPeriod; j--) {
                    if (dataList.get(j).getLow() < minVal) {
                        minVal = dataList.get(j).getLow();
                        minDate = dataList.get(j).getDate();
                    }
                }
                if (minDate != null) {
                    periodLows.put(period, new TechnicalIndicators.ExtremeValue(minVal, minDate));
                }
            }
            indicators.setPeriodHighs(periodHighs);
            indicators.setPeriodLows(periodLows);

            // 成交量
            indicators.setVolumeToday(dataList.get(i).getVolumeValue());

            // 成交量均线（自定义周期，-1 = 今日，有序 Map）
            Map<Integer, Double> volMA = new TreeMap<>();
            // Key −1 stores the bar's own volume in the same ordered map, and it sorts before
            // every positive period.
            volMA.put(-1, dataList.get(i).getVolumeValue());
            // Each average divides by the number of bars actually summed; e.g. at index 2 with
            // period 5, volumes 100, 200 and 300 give 600 / 3 = 200, not 600 / 5.
            for (int period : volumePeriods) {
                int actualPeriod = Math.min(period, i + 1);
                double volSum = 0;
                for (int j = i; j > i - actualPeriod; j--) {
                    volSum += dataList.get(j).getVolumeValue();
                }
                volMA.put(period, round2(volSum / actualPeriod));
            }
            indicators.setVolumeMAs(volMA);

            node.setIndicators(indicators);
        }

        // ==================== 调试输出：最后10根K线的指标结果 ====================
        if (DEBUG) {
            System.out.println("═══════════════════════════════════════════");
            System.out.println("[DMStock-DEBUG] 最后10根K线的指标计算结果：");
            int tailStart = Math.max(0, n - 10);
            for (int i = tailStart; i < n; i++) {
                KLineNode node = dataList.get(i);
                TechnicalIndicators ti = node.getIndicators();
                StringBuilder sb = new StringBuilder();
                sb.append("[DMStock-DEBUG] ").append(node.getDate());
                // MA
                if (ti.getMaValues() != null) {
                    for (int mi : ti.getMaValues().keySet()) {
                        sb.append(" MA").append(mi).append(":").append(val(ti.getMAValue(mi)));
                    }
                }
                // KDJ
                sb.append("  K:").append(val(ti.getK()))
                  .append(" D:").append(val(ti.getD()))
                  .append(" J:").append(val(ti.getJ()));
                // MACD
                sb.append("  DIF:").append(val(ti.getDif()))
                  .append(" DEA:").append(val(ti.getDea()))
                  .append(" MACD:").append(val(ti.getMacd()));
                // BOLL
                sb.append("  BOLL:").append(val(ti.getBollMid()))
                  .append(" UPPER:").append(val(ti.getBollUpper()))
                  .append(" LOWER:").append(val(ti.getBollLower()));
                // RSI
                if (ti.getRsiValues() != null) {
                    for (int ri : ti.getRsiValues().keySet()) {
                        sb.append(" RSI").append(ri).append(":").append(val(ti.getRsiValue(ri)));
                    }
                }
                System.out.println(sb);
            }
            System.out.println("───────────────────────────────────────────");

            // 最后一根K线的完整指标摘要
            KLineNode last = dataList.get(n - 1);
            TechnicalIndicators ti = last.getIndicators();
            System.out.println("═══════════════════════════════════════════");
            System.out.println("[DMStock-DEBUG] ★ 最新 K 线指标摘要 (" + last.getDate() + ") ★");
            System.out.println("[DMStock-DEBUG] 收盘价: " + last.getClose());
            StringBuilder maStr = new StringBuilder("[DMStock-DEBUG] ");
            if (ti.getMaValues() != null) {
                for (int mi : ti.getMaValues().keySet()) {
                    maStr.append(" MA").append(mi).append("=").append(val(ti.getMAValue(mi)));
                }
            }
            System.out.println(maStr);
            System.out.println("[DMStock-DEBUG] K=" + val(ti.getK()) + "  D=" + val(ti.getD()) + "  J=" + val(ti.getJ()));
            System.out.println("[DMStock-DEBUG] DIF=" + val(ti.getDif()) + "  DEA=" + val(ti.getDea()) + "  MACD=" + val(ti.getMacd()));
            System.out.println("[DMStock-DEBUG] BOLL_MID=" + val(ti.getBollMid()) + "  UPPER=" + val(ti.getBollUpper()) + "  LOWER=" + val(ti.getBollLower()));
            StringBuilder rsiStr = new StringBuilder("[DMStock-DEBUG] ");
            if (ti.getRsiValues() != null) {
                for (int ri : ti.getRsiValues().keySet()) {
                    rsiStr.append(" RSI").append(ri).append("=").append(val(ti.getRsiValue(ri)));
                }
            }
            System.out.println(rsiStr);
            StringBuilder biasStr = new StringBuilder("[DMStock-DEBUG] ");
            if (ti.getBiasValues() != null) {
                for (int bi : ti.getBiasValues().keySet()) {
                    biasStr.append(" BIAS").append(bi).append("=").append(val(ti.getBiasValue(bi)));
                }
            }
            System.out.println(biasStr);
            System.out.println("[DMStock-DEBUG] 成交量=" + last.getVolumeValue());
            System.out.println("═══════════════════════════════════════════");

            // 提示用户对比东方财富
            System.out.println("[DMStock-DEBUG] 请将以上日志与东方财富网页上同一天的数据对比：");
            System.out.println("[DMStock-DEBUG] https://quote.eastmoney.com/concept/sz300978.html");
            System.out.println("═══════════════════════════════════════════");
        }
    }

    // ==================== MA 移动平均线 ====================
    private static Double[][] calculateMACustom(double[] closes, int[] maPeriods) {
        // The zero-row result lets the caller's bounded loop skip MA when no periods are given.
        if (maPeriods == null || maPeriods.length == 0) {
            return new Double[0][0];
        }
        int n = closes.length;
        Double[][] result = new Double[maPeriods.length][n];
        for (int mi = 0; mi < maPeriods.length; mi++) {
            int period = maPeriods[mi];
            for (int i = 0; i < n; i++) {
                // The window is clamped at the first bar, so before a full period exists the value
                // is the mean of the bars so far; e.g. period 5 at index 1 with closes 10 and 12
                // gives 11.0. The sum is recomputed for each bar, which makes the cost
                // O(n·period).
                int start = Math.max(0, i - period + 1);
                int count = i - start + 1;
                double sum = 0;
                for (int j = start; j <= i; j++) {
                    sum += closes[j];
                }
                // round2 multiplies by 1000, so the stored mean keeps three decimals; e.g.
                // 12.34567 becomes 12.346.
                result[mi][i] = round2(sum / count);
            }
        }
        return result;
    }

    // ==================== KDJ 随机指标 ====================
    private static Double[][] calculateKDJCustom(double[] closes, double[] highs, double[] lows,
                                                 int kdjN, int kdjK, int kdjD) {
        int n = closes.length;
        Double[] kArr = new Double[n];
        Double[] dArr = new Double[n];
        Double[] jArr = new Double[n];

        // K and D are seeded at 50 before the first bar, so the first K is 50·(kdjK−1)/kdjK +
        // RSV/kdjK rather than the RSV itself.
        double k = 50, d = 50;

        for (int i = 0; i < n; i++) {
            int start = Math.max(0, i - kdjN + 1);
            // The window covers up to kdjN bars ending at i, and its first bar seeds the extremes.
            double highestHigh = highs[start];
            double lowestLow = lows[start];
            for (int j = start + 1; j <= i; j++) {
                if (highs[j] > highestHigh) highestHigh = highs[j];
                if (lows[j] < lowestLow) lowestLow = lows[j];
            }

            double rsv;
            // A flat window, such as a single bar with high equal to low, would divide by zero, so
            // RSV takes the neutral value 50.
            if (highestHigh == lowestLow) {
                rsv = 50;
            } else {
                rsv = (closes[i] - lowestLow) / (highestHigh - lowestLow) * 100;
            }

            // Worked step with kdjK = kdjD = 3, K = D = 50 and RSV = 80: K = 50·2/3 + 80/3 = 60, D
            // = 50·2/3 + 60/3 ≈ 53.333, and J = 3·60 − 2·53.333 ≈ 73.333. The unrounded k and d
            // carry into the next bar; only the stored copies are rounded.
            k = k * (kdjK - 1) / kdjK + rsv * 1 / kdjK;
            d = d * (kdjD - 1) / kdjD + k * 1 / kdjD;

            kArr[i] = round3(k);
            dArr[i] = round3(d);
            double jv = 3 * k - 2 * d;
            jArr[i] = round3(jv);

            // Traces only the last ten bars, using the same unrounded values that feed the next
            // step.
            if (DEBUG && i >= n - 10) {
                System.out.println("[DMStock-DEBUG] KDJ[" + i + "] RSV=" + String.format("%.4f", rsv)
                        + " K=" + String.format("%.4f", k)
                        + " D=" + String.format("%.4f", d)
                        + " J=" + String.format("%.4f", jv));
            }
        }

        return new Double[][]{kArr, dArr, jArr};
    }

    // ==================== MACD 指数平滑异同移动平均线 ====================
    private static Double[][] calculateMACDCustom(double[] closes, int macdShort, int macdLong, int macdDea) {
        int n = closes.length;
        Double[] difArr = new Double[n];
        Double[] deaArr = new Double[n];
        Double[] macdArr = new Double[n];

        // These are the EMA weights given to each new value; the old EMA keeps 1 minus the weight.
        double short_ = 2.0 / (macdShort + 1);
        double long_ = 2.0 / (macdLong + 1);
        double dea_ = 2.0 / (macdDea + 1);

        double emaShort = 0, emaLong = 0, dea = 0;

        for (int i = 0; i < n; i++) {
            // Both EMAs start at the first close, so DIF, DEA and the histogram are all 0 on bar 0
            // and build up from there.
            if (i == 0) {
                emaShort = closes[i];
                emaLong = closes[i];
            } else {
                emaShort = closes[i] * short_ + emaShort * (1 - short_);
                emaLong = closes[i] * long_ + emaLong * (1 - long_);
            }

            double dif = emaShort - emaLong;
            if (i == 0) {
                dea = dif;
            } else {
                // DEA is the EMA of DIF, and the histogram is twice DIF minus DEA; e.g. DIF 0.5
                // and DEA 0.3 give 0.4.
                dea = dif * dea_ + dea * (1 - dea_);
            }
            double macdVal = (dif - dea) * 2;

            // Only the stored values are rounded; the running EMAs and DEA keep full precision
            // across bars.
            difArr[i] = round3(dif);
            deaArr[i] = round3(dea);
            macdArr[i] = round3(macdVal);
        }

        if (DEBUG) {
            System.out.println("[DMStock-DEBUG] MACD参数: SHORT=" + macdShort + " LONG=" + macdLong + " DEA=" + macdDea);
            System.out.println("[DMStock-DEBUG] MACD最后10条：");
            System.out.println("[DMStock-DEBUG] 日期        | EMA12      | EMA26      | DIF        | DEA        | MACD");
            int tailStart = Math.max(0, n - 10);
            for (int i = tailStart; i < n; i++) {
                // Each row prints the stored DIF, DEA and histogram values, with 0.0 in place of
                // null.
                System.out.println("[DMStock-DEBUG] " + (i < 0 ? "?" : "") + " | "
                        + String.format("%10.4f", difArr[i] != null ? difArr[i] : 0.0) + " | "
                        + String.format("%10.4f", deaArr[i] != null ? deaArr[i] : 0.0) + " | "
                        + String.format("%10.4f", macdArr[i] != null ? macdArr[i] : 0.0));
            }
        }

        return new Double[][]{difArr, deaArr, macdArr};
    }

    // ==================== BOLL 布林带 ====================
    private static Double[][] calculateBOLLCustom(double[] closes, int bollN, double bollK) {
        int n = closes.length;
        Double[] upper = new Double[n];
        Double[] mid = new Double[n];
        Double[] lower = new Double[n];

        for (int i = 0; i < n; i++) {
            // The window is clamped at the first bar, in the same way as MA.
            int start = Math.max(0, i - bollN + 1);
            int count = i - start + 1;

            double sum = 0;
            for (int j = start; j <= i; j++) {
                sum += closes[j];
            }
            double ma = sum / count;
            // The mid line is rounded for storage, but the band offsets below use the unrounded
            // mean.
            mid[i] = round2(ma);

            double variance = 0;
            for (int j = start; j <= i; j++) {
                double diff = closes[j] - ma;
                variance += diff * diff;
            }
            // Variance is divided by count, not count − 1, which gives the population deviation.
            // E.g. closes 10, 12 and 14 with bollK 2 give mid 12, std √(8/3) ≈ 1.633, upper ≈
            // 15.266 and lower ≈ 8.734. On the first bar std is 0, so all three lines equal the
            // close.
            double std = Math.sqrt(variance / count);

            upper[i] = round2(ma + bollK * std);
            lower[i] = round2(ma - bollK * std);
        }

        return new Double[][]{upper, mid, lower};
    }

    // ==================== BIAS 乖离率 ====================
    private static Double[][] calculateBIASCustom(double[] closes, int[] biasPeriods) {
        if (biasPeriods == null || biasPeriods.length == 0) {
            return new Double[0][0];
        }
        int n = closes.length;
        Double[][] result = new Double[biasPeriods.length][n];
        for (int bi = 0; bi < biasPeriods.length; bi++) {
            int period = biasPeriods[bi];
            for (int i = 0; i < n; i++) {
                int start = Math.max(0, i - period + 1);
                int count = i - start + 1;
                double sum = 0;
                for (int j = start; j <= i; j++) {
                    sum += closes[j];
                }
                double avg = sum / count;
                // BIAS is the close's percentage distance from its window mean; e.g. close 11 over
                // a mean of 10 gives 10.0. A zero mean returns 0.0 instead of dividing by zero.
                result[bi][i] = avg == 0 ? 0.0 : round3((closes[i] - avg) / avg * 100);
            }
        }
        return result;
    }

    // ==================== RSI 相对强弱 ====================
    /**
     * RSI 计算（Wilder 平滑法）
     * 公式：RSI = 100 × 上涨幅度均值 / (上涨幅度均值 + 下跌幅度均值)
     * 上涨幅度 = max(收盘价 - 前日收盘价, 0)
     * 下跌幅度 = max(前日收盘价 - 收盘价, 0)
     */
    private static Double[][] calculateRSICustom(double[] closes, int[] rsiPeriods) {
        if (rsiPeriods == null || rsiPeriods.length == 0) {
            return new Double[0][0];
        }
        int n = closes.length;
        Double[][] result = new Double[rsiPeriods.length][n];

        for (int ri = 0; ri < rsiPeriods.length; ri++) {
            int period = rsiPeriods[ri];
            // The running averages and counter are reset for each period, so rows do not share
            // state.
            double avgUp = 0, avgDown = 0;
            int calcCount = 0; // 已计算的周期数

            for (int i = 0; i < n; i++) {
                // Bar 0 has no previous close, so it has no change and no RSI. calcCount counts
                // changes starting at bar 1, so the first value lands at index period.
                if (i == 0) {
                    result[ri][i] = null;
                    continue;
                }
                double change = closes[i] - closes[i - 1];
                double up = change > 0 ? change : 0;
                // down is the size of a fall; an unchanged close adds nothing to either side.
                double down = change > 0 ? 0 : -change;

                if (calcCount < period) {
                    // 积累阶段
                    avgUp += up;
                    avgDown += down;
                    calcCount++;
                    if (calcCount == period) {
                        // 积累满一个周期，计算第一个 RSI
                        avgUp = avgUp / period;
                        avgDown = avgDown / period;
                        double total = avgUp + avgDown;
                        // A window with no movement at all has total 0, and the RSI is set to the
                        // neutral 50 instead of dividing by zero.
                        result[ri][i] = round3(total == 0 ? 50.0 : avgUp / total * 100.0);
                    } else {
                        result[ri][i] = null; // 还不够计算
                    }
                } else {
                    // Wilder 平滑阶段
                    avgUp = (avgUp * (period - 1) + up) / period;
                    avgDown = (avgDown * (period - 1) + down) / period;
                    double total = avgUp + avgDown;
                    result[ri][i] = round3(total == 0 ? 50.0 : avgUp / total * 100.0);
                }
            }
        }

        return result;
    }

    // ==================== HIGH/LOW 最高最低 ====================
    /**
     * 计算最近 N 根K线的最高价
     */
    public static Map<Integer, TechnicalIndicators.ExtremeValue> calculateHighs(double[] closes, double[] highs, List<KLineNode> dataList) {
        // Delegates with the default high periods.
        return calculateHighs(closes, highs, dataList, HIGH_PERIODS);
    }

    public static Map<Integer, TechnicalIndicators.ExtremeValue> calculateHighs(double[] closes, double[] highs, List<KLineNode> dataList, int[] periods) {
        // This HashMap has no key order, unlike the TreeMaps built per bar in
        // calculateAllInternal, and it covers only the newest bar at index n − 1.
        Map<Integer, TechnicalIndicators.ExtremeValue> result = new HashMap<>();
        int n = dataList.size();
        int idx = n - 1;

        for (int period : periods) {
            // Clamping to n keeps the backward scan inside the list. An empty list gives idx −1
            // and actualPeriod 0, so the loop condition −1 ≥ 0 fails at once and the result is
            // empty.
            int actualPeriod = Math.min(period, n);
            double maxVal = -1;
            String maxDate = null;

            for (int j = idx; j >= idx - actualPeriod + 1; j--) {
                if (dataList.get(j).getHigh() > maxVal) {
                    maxVal = dataList.get(j).getHigh();
                    maxDate = dataList.get(j).getDate();
                }
            }
            if (maxDate != null) {
                result.put(period, new TechnicalIndicators.ExtremeValue(maxVal, maxDate));
            }
        }
        return result;
    }

    // ==================== LOW 最低 ====================
    public static Map<Integer, TechnicalIndicators.ExtremeValue> calculateLows(double[] closes, double[] highs, List<KLineNode> dataList) {
        // Delegates with the default low periods.
        return calculateLows(closes, highs, dataList, LOW_PERIODS);
    }

    public static Map<Integer, TechnicalIndicators.ExtremeValue> calculateLows(double[] closes, double[] highs, List<KLineNode> dataList, int[] periods) {
        Map<Integer, TechnicalIndicators.ExtremeValue> result = new HashMap<>();
        int n = dataList.size();
        int idx = n - 1;

        for (int period : periods) {
            // Same clamping and empty-list behaviour as calculateHighs, with a Double.MAX_VALUE
            // seed and a strict less-than, so ties keep the latest date.
            int actualPeriod = Math.min(period, n);
            double minVal = Double.MAX_VALUE;
            String minDate = null;

            for (int j = idx; j >= idx - actualPeriod + 1; j--) {
                if (dataList.get(j).getLow() < minVal) {
                    minVal = dataList.get(j).getLow();
                    minDate = dataList.get(j).getDate();
                }
            }
            if (minDate != null) {
                result.put(period, new TechnicalIndicators.ExtremeValue(minVal, minDate));
            }
        }
        return result;
    }

    // ==================== VOLUME 成交量 ====================
    /**
     * 计算 5 日和 10 日成交量均线
     */
    public static Map<Integer, Double> calculateVolumeMA(List<KLineNode> dataList) {
        Map<Integer, Double> result = new HashMap<>();
        int n = dataList.size();
        // An empty list returns an empty map before the index n − 1 is read.
        if (n == 0) return result;
        int idx = n - 1;

        KLineNode currentNode = dataList.get(idx);
        // Key −1 holds the newest bar's own volume, the same convention that calculateAllInternal
        // uses.
        result.put(-1, currentNode.getVolumeValue());

        // Periods 5 and 10 are fixed here rather than taken from a period array, and both are
        // clamped to the list size; e.g. with three bars both keys average the same three volumes.
        int period5 = Math.min(5, n);
        double sum5 = 0;
        for (int j = idx; j >= idx - period5 + 1; j--) {
            sum5 += dataList.get(j).getVolumeValue();
        }
        result.put(5, round2(sum5 / period5));

        int period10 = Math.min(10, n);
        double sum10 = 0;
        for (int j = idx; j >= idx - period10 + 1; j--) {
            sum10 += dataList.get(j).getVolumeValue();
        }
        result.put(10, round2(sum10 / period10));

        return result;
    }

    // ==================== 工具方法 ====================
    private static Double round2(double val) {
        // Multiplies by 1000 and rounds half up, which keeps three decimals; e.g. 2.34567 becomes
        // 2.346.
        return Math.round(val * 1000.0) / 1000.0;
    }

    private static Double round3(double val) {
        // Keeps three decimals; e.g. 73.33333 becomes 73.333, and 0.0005 rounds up to 0.001.
        return Math.round(val * 1000.0) / 1000.0;
    }

    /**
     * 根据市场类型和分类，按东方财富精度规则四舍五入
     */
    private static Double roundByMarket(double val, int marketType, EmClassifyEnum emClassify) {
        // Turns the market scale from EmMarketUtils into a number of decimal places, then rounds
        // half up to that many; e.g. 2 places gives a multiplier of 100, and 3.14159 becomes 3.14.
        int maxScale = (int) EmMarketUtils.getEmMarketStockDataRatio(marketType, emClassify);
        int decimalPlaces = EmMarketUtils.getDecimalPlaces(maxScale);
        double multiplier = Math.pow(10, decimalPlaces);
        return Math.round(val * multiplier) / multiplier;
    }

    private static String val(Double d) {
        // Null prints as "-", and other values print with three decimals, so debug lines stay
        // aligned even when a value is missing.
        return d == null ? "-" : String.format("%.3f", d);
    }
}
