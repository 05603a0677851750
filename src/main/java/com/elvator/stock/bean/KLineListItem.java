/*
 * Turns one KLineNode into the text of a list row, in one of two modes chosen by indicatorRowId. A
 * negative ID makes a data row: getItem walks KLineListDisplayConfig's field order, keeps the
 * visible fields and joins the non-empty texts from buildFieldText, and the description stays
 * empty. A non-negative ID makes an indicator row: getItem is the formatted date and
 * getDescription is that row's indicator text, read from the node's TechnicalIndicators.
 * getSpeakString joins these texts for speech. Prices and several indicators use a decimal count
 * derived from emMarket and classify.
 */
package com.elvator.stock.bean;

import com.elvator.common.BaseItem2;
import com.elvator.stock.R;
import com.elvator.stock.fragment.technical.TechnicalIndicatorsFragment;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.EmMarketUtils;

import java.util.List;
import java.util.Map;

public class KLineListItem extends BaseItem2 {
    private KLineNode kLineNode;
    /**
     * Holds a string resource ID such as R.string.kline_minute, which buildDateString compares to
     * choose the date layout.
     */
    private int kLineType;
    private boolean isMarketIndex;
    private int indicatorRowId = -1; // -1表示不是指标行，0-8表示各种指标
    private int emMarket; // 市场代码
    private EmClassifyEnum classify; // 股票分类

    public KLineListItem(KLineNode node, int kLineType, boolean isMarketIndex) {
        // Passes -1 as the row ID, so items built here are data rows.
        this(node, kLineType, isMarketIndex, -1);
    }

    /**
     * Writes "period日:price" pairs joined by full-width commas in the map's iteration order, e.g.
     * "20日:<price>，60日:<price>". The first flag stops a leading comma, null entries are skipped
     * without a separator, and a null or empty map gives "暂无数据".
     */
    private void appendExtremeDesc(StringBuilder builder, java.util.Map<Integer, TechnicalIndicators.ExtremeValue> extremeMap, boolean isHigh) {
        if (extremeMap == null || extremeMap.isEmpty()) {
            builder.append("暂无数据");
        } else {
            boolean first = true;
            for (java.util.Map.Entry<Integer, TechnicalIndicators.ExtremeValue> entry : extremeMap.entrySet()) {
                int period = entry.getKey();
                TechnicalIndicators.ExtremeValue extreme = entry.getValue();
                if (extreme != null) {
                    if (!first) {
                        builder.append("，");
                    }
                    builder.append(period).append("日:").append(formatPrice(extreme.getPrice()));
                    first = false;
                }
            }
        }
    }

    @Override
    public String getItem() {
        // 如果是指标行，返回日期，否则返回K线数据
        if (indicatorRowId >= 0) {
            // Indicator rows use the date as the title because their values go into the
            // description.
            return buildDateString();
        } else {
            return buildDataString();
        }
    }

    @Override
    public String getDescription() {
        // 如果是指标行，返回指标描述；如果是数据行，返回空
        if (indicatorRowId >= 0) {
            return buildIndicatorDesc();
        } else {
            return "";
        }
    }

    @Override
    public String getDescription2() {
        return "";
    }

    /**
     * Example: order [0,4,20] with all three visible and a zero close gives "最高: <price>元，<date>",
     * since the zero close yields no text.
     */
    private String buildDataString() {
        StringBuilder sb = new StringBuilder();
        
        // 按照配置的顺序构建数据字符串，只包含可见的项
        List<Integer> order = KLineListDisplayConfig.getItemOrder();
        for (Integer fieldId : order) {
            // Visibility is checked per field, so hidden fields are skipped while their place in
            // the order is kept.
            if (!KLineListDisplayConfig.isVisible(fieldId)) {
                continue;
            }
            String fieldStr = buildFieldText(fieldId);
            // Skipping null or empty texts keeps separators from doubling when a field has no
            // value.
            if (fieldStr != null && !fieldStr.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append("，");
                }
                sb.append(fieldStr);
            }
        }
        
        return sb.toString();
    }
    
    /**
     * 构建单个字段的文本表示
     */
    private String buildFieldText(int fieldId) {
        // A null return drops the field. That happens for zero prices and change amount, a null or
        // "0" volume, a non-positive amount, percentages of exactly zero, a date that cannot be
        // formatted, and any unknown ID.
        switch (fieldId) {
            case KLineListDisplayConfig.FIELD_CLOSE:
                return buildPriceField("收盘", kLineNode.getClose());
            case KLineListDisplayConfig.FIELD_OPEN:
                return buildPriceField("开盘", kLineNode.getOpen());
            case KLineListDisplayConfig.FIELD_HIGH:
                return buildPriceField("最高", kLineNode.getHigh());
            case KLineListDisplayConfig.FIELD_LOW:
                return buildPriceField("最低", kLineNode.getLow());
            case KLineListDisplayConfig.FIELD_VOLUME:
                // Volume is compared as text, so only the literal "0" is skipped, not forms such
                // as "0.0".
                if (kLineNode.getVolume() == null || kLineNode.getVolume().equals("0")) {
                    return null;
                }
                return "成交量: " + formatVolume(kLineNode.getVolume()) + "手";
            case KLineListDisplayConfig.FIELD_AMOUNT:
                if (kLineNode.getAmount() <= 0) {
                    return null;
                }
                return "成交额: " + formatAmount(kLineNode.getAmount());
            case KLineListDisplayConfig.FIELD_AMPLITUDE:
                if (kLineNode.getAmplitude() == 0) {
                    return null;
                }
                return "振幅: " + formatPercentValue(kLineNode.getAmplitude());
            case KLineListDisplayConfig.FIELD_CHANGE_PERCENT:
                if (kLineNode.getChangePercent() == 0) {
                    return null;
                }
                // Positive values get a "+" prefix, e.g. 1.5 shows "+1.50%" and -0.3 shows
                // "-0.30%".
                return "涨跌幅: " + formatPercentValue(kLineNode.getChangePercent());
            case KLineListDisplayConfig.FIELD_CHANGE_AMOUNT:
                return buildPriceField("涨跌额", kLineNode.getChangeAmount());
            case KLineListDisplayConfig.FIELD_TURNOVER_RATE:
                if (kLineNode.getTurnoverRate() == 0) {
                    return null;
                }
                // Turnover is printed as an absolute value with two decimals and no sign.
                return "换手率: " + formatPercentValueNoSign(kLineNode.getTurnoverRate());
            case KLineListDisplayConfig.FIELD_TIME:
                // buildDateString can return a short raw date unchanged or null; null and empty
                // results drop the time field.
                String dateStr = buildDateString();
                if (dateStr == null || dateStr.isEmpty()) {
                    return null;
                }
                return dateStr;
            default:
                return null;
        }
    }
    

    @Override
    protected String getSpeakString() {
        // The "-"/"+" to 负/正 substitution is applied only to the two description texts; getItem is
        // appended as it is. Example: an indicator description "DIF:-0.123" is spoken as
        // "DIF:负0.123".
        StringBuilder sb = new StringBuilder();
        sb.append(getItem());
        String desc = getDescription();
        if (desc != null && !desc.isEmpty()) {
            sb.append("，").append(desc.replace("-", "负").replace("+", "正"));
        }
        String desc2 = getDescription2();
        if (desc2 != null && !desc2.isEmpty()) {
            sb.append("，").append(desc2.replace("-", "负").replace("+", "正"));
        }
        return sb.toString();
    }
    
    // 取值为0时不显示该字段
    private String buildPriceField(String label, double value) {
        // A zero value yields null so the caller drops the field; otherwise the text reads like
        // "收盘: <price>元", or with 点 for a market index.
        if (value == 0) {
            return null;
        } else {
            return label + ": " + formatPrice(value) + getUnit();
        }
    }

    private String buildIndicatorDesc() {
        // indicators is transient on KLineNode, so it is null after deserialization or before
        // calculation, and the description is then empty.
        TechnicalIndicators indicators = kLineNode.getIndicators();
        if (indicators == null) {
            return ""; // 暂无指标数据
        }

        StringBuilder sb = new StringBuilder();

        // 根据当前行ID标志位解析对应指标数据
        switch (indicatorRowId) {
            // Row IDs come from TechnicalIndicatorsFragment. An ID that matches no case leaves the
            // text empty.
            case TechnicalIndicatorsFragment.ROW_MA:
                // MA 指标展示：均线名称: 数值，均线名称: 数值...
                java.util.Map<Integer, Double> maValues = indicators.getMaValues();
                if (maValues != null && !maValues.isEmpty()) {
                    // Periods follow the map's key iteration order. Each value is fetched through
                    // getMAValue and skipped when null, giving text like "MA5:<v>，MA10:<v>".
                    for (int period : maValues.keySet()) {
                        Double value = indicators.getMAValue(period);
                        if (value != null) {
                            if (sb.length() > 0) {
                                sb.append("，");
                            }
                            sb.append("MA").append(period).append(":").append(formatPrice(value));
                        }
                    }
                }
                break;

            case TechnicalIndicatorsFragment.ROW_HIGH:
                // 前高
                appendExtremeDesc(sb, indicators.getPeriodHighs(), true);
                break;

            case TechnicalIndicatorsFragment.ROW_LOW:
                // 前低
                appendExtremeDesc(sb, indicators.getPeriodLows(), false);
                break;

            case TechnicalIndicatorsFragment.ROW_VOLUME:
                // 成交量
                sb.append("当日: ");
                // Today's volume is cut to a whole number by longValue before formatting, e.g.
                // 12345.6 becomes "1.23万". A missing value shows "–".
                if (indicators.getVolumeToday() != null) {
                    sb.append(formatVolume(String.valueOf(indicators.getVolumeToday().longValue())));
                } else {
                    sb.append("–");
                }
                java.util.Map<Integer, Double> volumeMAs = indicators.getVolumeMAs();
                if (volumeMAs != null && !volumeMAs.isEmpty()) {
                    for (java.util.Map.Entry<Integer, Double> entry : volumeMAs.entrySet()) {
                        int days = entry.getKey();
                        // Day counts of zero or less are skipped. Each average is truncated and
                        // formatted like "，5日: 1.23万".
                        if (days <= 0) {
                            continue;
                        }
                        Double avg = entry.getValue();
                        if (avg != null) {
                            sb.append("，").append(days).append("日: ").append(formatVolume(String.valueOf(avg.longValue())));
                        }
                    }
                }
                break;

            case TechnicalIndicatorsFragment.ROW_KDJ:
                // KDJ 指标
                if (indicators.getK() != null) {
                    // KDJ values use a fixed three decimals regardless of market, and each part is
                    // added only when present.
                    sb.append("K:" + String.format("%.3f", indicators.getK()));
                }
                if (indicators.getD() != null) {
                    sb.append("，D:" + String.format("%.3f", indicators.getD()));
                }
                if (indicators.getJ() != null) {
                    sb.append("，J:" + String.format("%.3f", indicators.getJ()));
                }
                break;

            case TechnicalIndicatorsFragment.ROW_MACD:
                // MACD 指标
                if (indicators.getDif() != null) {
                    // MACD values use the same fixed three-decimal format, with each part added
                    // only when present.
                    sb.append("DIF:" + String.format("%.3f", indicators.getDif()));
                }
                if (indicators.getDea() != null) {
                    sb.append("，DEA:" + String.format("%.3f", indicators.getDea()));
                }
                if (indicators.getMacd() != null) {
                    sb.append("，MACD柱:" + String.format("%.3f", indicators.getMacd()));
                }
                break;

            case TechnicalIndicatorsFragment.ROW_BOLL:
                // BOLL 指标
                if (indicators.getBollUpper() != null) {
                    // BOLL band values also use three fixed decimals, and each part is added only
                    // when present.
                    sb.append("上轨:" + String.format("%.3f", indicators.getBollUpper()));
                }
                if (indicators.getBollMid() != null) {
                    sb.append("，中轨:" + String.format("%.3f", indicators.getBollMid()));
                }
                if (indicators.getBollLower() != null) {
                    sb.append("，下轨:" + String.format("%.3f", indicators.getBollLower()));
                }
                break;

            case TechnicalIndicatorsFragment.ROW_BIAS:
                // BIAS 乖离率指标
                java.util.Map<Integer, Double> biasValues = indicators.getBiasValues();
                if (biasValues != null && !biasValues.isEmpty()) {
                    for (int period : biasValues.keySet()) {
                        Double value = indicators.getBiasValue(period);
                        if (value != null) {
                            if (sb.length() > 0) {
                                sb.append("，");
                            }
                            // BIAS values use the market-derived decimal count followed by a
                            // percent sign.
                            sb.append("BIAS").append(period).append(":").append(formatPercent(value));
                        }
                    }
                }
                break;

            case TechnicalIndicatorsFragment.ROW_RSI:
                // RSI 相对强弱指标
                java.util.Map<Integer, Double> rsiValues = indicators.getRsiValues();
                if (rsiValues != null && !rsiValues.isEmpty()) {
                    for (int period : rsiValues.keySet()) {
                        Double value = indicators.getRsiValue(period);
                        if (value != null) {
                            if (sb.length() > 0) {
                                sb.append("，");
                            }
                            // RSI values use the market-derived decimal count without a percent
                            // sign.
                            sb.append("RSI").append(period).append(":").append(formatIndicator(value));
                        }
                    }
                }
                break;
        }

        return sb.toString();
    }
    
    /**
     * 根据K线类型格式化时间
     */
    private String buildDateString() {
        // A null date, or one shorter than 8 characters, is returned unchanged, because the
        // substring getters need at least yyyyMMdd.
        if (kLineNode.getDate() == null || kLineNode.getDate().length() < 8) {
            return kLineNode.getDate();
        }
        
        // The minute-chart row shows only the last four date digits as hour and minute, keeping
        // zero padding, e.g. a date ending "0905" gives "09点05分".
        if (kLineType == R.string.kline_minute) {
            // 分时图：只显示时分
            return kLineNode.getHour() + "点" + kLineNode.getMinute() + "分";
            
        } else if (kLineType == R.string.kline_5min 
                || kLineType == R.string.kline_15min 
                || kLineType == R.string.kline_30min 
                || kLineType == R.string.kline_60min) {
            // 分钟级别K线：显示月日时分
            return kLineNode.getMonth() + "月" + kLineNode.getDay() + "日 " + 
                   kLineNode.getHour() + "点" + kLineNode.getMinute() + "分";
            
        } else {
            // 日/周/月K线：显示年月日
            return kLineNode.getYear() + "年" + kLineNode.getMonth() + "月" + 
                   kLineNode.getDay() + "日";
        }
    }

    private String formatPrice(double price) {
        if (price == 0)
            return ""; // 价格为0时不显示
        // The format pattern is built at run time as "%.<n>f", where n comes from EmMarketUtils
        // for this item's market and classify. A zero price gives an empty string rather than a
        // formatted zero.
        return String.format("%." + EmMarketUtils.getDecimalPlaces(EmMarketUtils.getEmMarketStockDataRatio(emMarket, classify)) + "f", price);

    }

    private String formatVolume(String volume) {
        try {
            long vol = Long.parseLong(volume);
            // Example: "123456" gives "12.35万". Values below 10000 print as plain integers, and
            // non-numeric text is returned unchanged.
            if (vol >= 10000) {
                return String.format("%.2f万", vol / 10000.0);
            }
            return String.valueOf(vol);
        } catch (Exception e) {
            return volume;
        }
    }

    private String formatAmount(double amount) {
        // Example: 250000000 gives "2.50亿", 56789 gives "5.68万", and smaller amounts print with no
        // decimals.
        if (amount >= 100000000) {
            return String.format("%.2f亿", amount / 100000000);
        } else if (amount >= 10000) {
            return String.format("%.2f万", amount / 10000);
        }
        return String.format("%.0f", amount);
    }

    private String formatIndicator(double value) {
        return String.format("%." + EmMarketUtils.getDecimalPlaces(EmMarketUtils.getEmMarketStockDataRatio(emMarket, classify)) + "f", value);
    }

    private String formatIndicator3(double value) {
        return String.format("%." + EmMarketUtils.getDecimalPlaces(EmMarketUtils.getEmMarketStockDataRatio(emMarket, classify)) + "f", value);
    }

    private String formatPercent(double value) {
        // "%%" in the pattern emits a literal percent sign after the number.
        return String.format("%." + EmMarketUtils.getDecimalPlaces(EmMarketUtils.getEmMarketStockDataRatio(emMarket, classify)) + "f%%", value);
    }

    private String formatPercentValue(double value) {
        String sign = value > 0 ? "+" : "";
        return sign + String.format("%.2f", value) + "%";
    }

    /**
     * 格式化百分比值，不带正负号（用于换手率等不需要显示方向的指标）
     */
    private String formatPercentValueNoSign(double value) {
        // Math.abs drops the sign, so -1.234 shows "1.23%".
        return String.format("%.2f", Math.abs(value)) + "%";
    }

    private String getUnit() {
        // Index prices are labelled in points and stock prices in yuan.
        return isMarketIndex ? "点" : "元";
    }

    public KLineListItem(KLineNode kLineNode, int kLineType, boolean isMarketIndex, int indicatorRowId) {
        // Fills emMarket with 1 and classify with null, and both are passed on to EmMarketUtils
        // when decimals are chosen.
        this(kLineNode, kLineType, isMarketIndex, indicatorRowId, 1, null);
    }

    public KLineListItem(KLineNode kLineNode, int kLineType, boolean isMarketIndex, int indicatorRowId, int emMarket, EmClassifyEnum classify) {
        this.kLineNode = kLineNode;
        this.kLineType = kLineType;
        this.isMarketIndex = isMarketIndex;
        this.indicatorRowId = indicatorRowId;
        this.emMarket = emMarket;
        this.classify = classify;
    }

    public KLineNode getKLineNode() {
        return kLineNode;
    }
}
