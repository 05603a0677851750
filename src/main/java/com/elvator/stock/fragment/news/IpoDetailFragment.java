/*
 * Turns one IPO record, held as a key-to-value map, into the rows of a list screen. fillListView
 * reads fields through getStringValue and getObjectValue, formats each with a format* helper, and
 * adds it with addField or addCodeField. Any value that ends up empty, "null", "-" or zero is
 * dropped, so rows appear in a fixed order with no gaps. onDataItemClicked handles the two action
 * rows: it opens a stock detail screen, or it opens the prospectus PDF in a browser. rawData is
 * set once in the constructor and is only read after that.
 */
package com.elvator.stock.fragment.news;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.stock.R;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.fragment.stock.StockDetailFragment;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class IpoDetailFragment extends CommonListFragment {

    private static final String TAG = "IpoDetailFragment";
    private static final int OP_VIEW_STOCK_DETAIL = 1;

    /**
     * Read by every getter and formatter, and never modified here.
     */
    private final Map<String, Object> rawData;
    private final String securityName;
    private final String securityCode;

    public IpoDetailFragment(CommonListActivity activity, Map<String, Object> data,
                             String securityName, String securityCode) {
        super(activity);
        this.rawData = data;
        this.securityName = securityName;
        this.securityCode = securityCode;
    }

    @Override
    public void fillListView(List<BaseItem2> items) {
        // An empty or null map produces a single placeholder row, and neither of the clickable
        // action rows is added.
        if (rawData == null || rawData.isEmpty()) {
            items.add(new SimpleListItem("无数据", ""));
            return;
        }

        // Added whether or not any of the fields below are present. It is recognised later by its
        // id, not by its label.
        SimpleListItem detailItem = new SimpleListItem(OP_VIEW_STOCK_DETAIL, "查看股票信息");
        items.add(detailItem);

        addCodeField(items, "股票代码", getStringValue("SECURITY_CODE"));
        addField(items, "股票简称", getStringValue("SECURITY_NAME"));
        addCodeField(items, "申购代码", getStringValue("APPLY_CODE"));
        addField(items, "交易市场", getStringValue("TRADE_MARKET"));
        addField(items, "市场类型", getStringValue("MARKET_TYPE"));
        addField(items, "组织类型", getStringValue("ORG_TYPE"));
        // The numbers in these three fields are in 万 units, so formatWithUnit switches to 亿 from
        // 10000 upward.
        addField(items, "发行总数", formatWithUnit(getObjectValue("ISSUE_NUM"), "万股", "亿股"));
        addField(items, "网上发行", formatWithUnit(getObjectValue("ONLINE_ISSUE_NUM"), "万股", "亿股"));
        addField(items, "网下配售", formatWithUnit(getObjectValue("OFFLINE_PLACING_NUM"), "万股", "亿股"));
        addField(items, "顶格申购需配市值", formatWithUnit(getObjectValue("TOP_APPLY_MARKETCAP"), "万元", "亿元"));
        addField(items, "申购上限", formatWithUnit(getObjectValue("ONLINE_APPLY_UPPER"), "万股", "亿股"));
        addField(items, "发行价格", formatPrice(getObjectValue("ISSUE_PRICE")));
        addField(items, "最新价", formatPrice(getObjectValue("LATELY_PRICE")));
        addField(items, "首日收盘价", formatPrice(getObjectValue("CLOSE_PRICE")));
        addField(items, "申购日期", formatDate(getStringValue("APPLY_DATE")));
        addField(items, "中签号公布日", formatDate(getStringValue("BALLOT_NUM_DATE")));
        addField(items, "中签缴款日期", formatDate(getStringValue("BALLOT_PAY_DATE")));
        addField(items, "上市日期", formatDate(getStringValue("LISTING_DATE")));
        addField(items, "发行市盈率", formatNum(getObjectValue("AFTER_ISSUE_PE"), "#.##"));
        addField(items, "行业市盈率", formatNum(getObjectValue("INDUSTRY_PE_NEW"), "#.##"));
        addField(items, "中签率", formatPercent(getObjectValue("ONLINE_ISSUE_LWR")));
        addField(items, "询价累计报价倍数", formatNum(getObjectValue("INITIAL_MULTIPLE"), "#.##"));
        addField(items, "配售对象报价家数", formatNum(getObjectValue("OFFLINE_EP_OBJECT"), "#"));
        addField(items, "涨幅", formatPercent(getObjectValue("TOTAL_CHANGE")));
        addField(items, "每中一签获利", formatYuan(getObjectValue("PROFIT")));
        addField(items, "预测发行市盈率(三)", formatNum(getObjectValue("PREDICT_PE_THREE"), "#.##"));
        addField(items, "预测发行价", formatPrice(getObjectValue("PREDICT_ISSUE_PRICE")));
        addField(items, "状态", getStringValue("CONTINUOUS_1WORD_NUM"));
        addField(items, "主营业务", getStringValue("MAIN_BUSINESS"));
        // The prospectus row is only shown when a code exists to build its PDF URL. It has no id,
        // so the click handler matches it by its label text.
        if (!TextUtils.isEmpty(getStringValue("INFO_CODE"))) {
            items.add(new SimpleListItem("招股说明书/意向书", "点击查看PDF", ""));
        }
    }

    /**
     * 格式化日期 - 格式：月-日
     */
    private String formatDate(String dateStr) {
        // A literal "null" can arrive because getStringValue uses toString; a value starting with
        // "9999-12-31" is blanked like a missing date.
        if (TextUtils.isEmpty(dateStr) || "null".equals(dateStr) || dateStr.startsWith("9999-12-31")) return "";
        // Characters 5 to 9 are the month-day part of a yyyy-MM-dd prefix. Strings shorter than 10
        // characters are returned unchanged.
        try {
            if (dateStr.length() >= 10) {
                return dateStr.substring(5, 10);
            }
        } catch (Exception e) {
        }
        return dateStr;
    }

    /**
     * 格式化数字 - 不要单位
     */
    private String formatNum(Object value, String format) {
        if (value == null) return "";
        try {
            if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                // Zero and negative values count as missing. The pattern decides the decimals:
                // "#.##" turns 12.345 into "12.35", and "#" rounds to a whole number.
                if (d <= 0) return "";
                return new DecimalFormat(format).format(d);
            } else {
                String s = value.toString();
                // Non-numeric values are passed through as text, without applying the pattern.
                if (TextUtils.isEmpty(s) || "null".equals(s) || "0".equals(s)) return "";
                return s;
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 格式化百分比
     */
    private String formatPercent(Object value) {
        if (value == null) return "";
        try {
            if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                // Only exact zero is blanked, so negative values are kept, unlike in the other
                // formatters. The value is taken to be a percentage already: 12.5 becomes
                // "12.50%".
                if (d == 0) return "";
                return String.format("%.2f%%", d);
            } else {
                String s = value.toString();
                if (TextUtils.isEmpty(s) || "null".equals(s)) return "";
                return s + "%";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 格式化价格
     */
    private String formatPrice(Object value) {
        if (value == null) return "";
        try {
            if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                if (d <= 0) return "";
                return String.format("%.2f", d);
            } else {
                String s = value.toString();
                // Besides the empty markers, a "-" string is treated as missing, because some
                // prices arrive as text.
                if (TextUtils.isEmpty(s) || "null".equals(s) || "0".equals(s) || "-".equals(s)) return "";
                return s;
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 格式化带单位
     */
    private String formatWithUnit(Object value, String smallUnit, String bigUnit) {
        if (value == null) return "";
        try {
            if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                if (d <= 0) return "";
                // Example: 25000 with 万股 becomes "2.5亿股", and 3500.456 becomes "3500.46万股". String
                // values get only the small unit, with no conversion.
                if (d >= 10000) {
                    return new DecimalFormat("#.##").format(d / 10000) + bigUnit;
                }
                return new DecimalFormat("#.##").format(d) + smallUnit;
            } else {
                String s = value.toString();
                if (TextUtils.isEmpty(s) || "null".equals(s) || "0".equals(s)) return "";
                return s + smallUnit;
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 格式化元
     */
    private String formatYuan(Object value) {
        if (value == null) return "";
        try {
            if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                if (d <= 0) return "";
                // The "#" pattern drops the decimals: 1234.6 becomes "1235元".
                return new DecimalFormat("#").format(d) + "元";
            } else {
                String s = value.toString();
                if (TextUtils.isEmpty(s) || "null".equals(s) || "0".equals(s)) return "";
                return s + "元";
            }
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getPromptText() {
        return "新股发行信息：" + securityName;
    }

    private Object getObjectValue(String key) {
        return rawData.get(key);
    }

    /**
     * A missing key and a stored null both give "", but a value whose toString is "null" is passed
     * on. That is why every caller also checks for "null".
     */
    private String getStringValue(String key) {
        Object value = rawData.get(key);
        return value != null ? value.toString() : "";
    }

    /**
     * 添加代码字段，使用数字阅读代码之间不空格
     */
    private void addCodeField(List<BaseItem2> items, String item, String content) {
        if (TextUtils.isEmpty(content) || "null".equals(content) || "-".equals(content)) return;
        SimpleListItem i = new SimpleListItem(item, content);
        // This is the only difference from addField: it sets descNum so the code digits are read
        // together.
        i.descNum = "[n1]";
        items.add(i);
    }

    private void addField(List<BaseItem2> items, String item, String content) {
        if (TextUtils.isEmpty(content) || "null".equals(content) || "-".equals(content)) return;
        items.add(new SimpleListItem(item, content));
    }

    @Override
    public void onDataItemClicked(BaseItem2 i) {
        if (i instanceof SimpleListItem) {
            SimpleListItem item = (SimpleListItem) i;
            // The id check comes first, because the detail row is created with an id while the
            // prospectus row is found by its label.
            if (item.id == OP_VIEW_STOCK_DETAIL) {
                openStockDetail();
            } else if ("招股说明书/意向书".equals(item.item)) {
                String infolCode = getStringValue("INFO_CODE");
                if (!TextUtils.isEmpty(infolCode)) {
                    // Re-reads INFO_CODE at click time instead of storing it, so the URL always
                    // reflects rawData.
                    String url = "https://pdf.dfcfw.com/pdf/H2_" + infolCode + "_1.pdf";
                    Fusion.syncForceTTS("打开招股说明书");
                    Utils.openBrowser(mActivity, url);
                }
            }
        }
    }

    /**
     * 打开股票详情
     */
    private void openStockDetail() {
        String tradeMarket = getStringValue("TRADE_MARKET");
        String marketType = getStringValue("MARKET_TYPE");
        String isBeiJing = getStringValue("IS_BEIJING");

        // brand stays 0 unless the record is a Shanghai listing.
        int market, equityType, brand = 0;

        // Beijing is checked first, so IS_BEIJING = "1" wins over any TRADE_MARKET text.
        if ("北京证券交易所".equals(tradeMarket) || "1".equals(isBeiJing)) {
            market = 5;
            equityType = 6;
        } else if ("上海证券交易所".equals(tradeMarket)) {
            market = 1;
            brand = 1;
            if ("科创板".equals(marketType)) {
                equityType = 5;
            } else {
                equityType = 1;
            }
        } else {
            market = 2;
            if (securityCode.startsWith("300") || securityCode.startsWith("301")) {
                equityType = 3;
            } else {
                equityType = 2;
            }
        }

        // The spoken prompt is issued before the detail fragment is built and entered.
        Fusion.syncForceTTS(mActivity.getString(R.string.enter));

        StockDetailFragment detailFragment = new StockDetailFragment(mActivity, market, securityCode, securityName,
                equityType, brand, EmClassifyEnum.AStock);

        mActivity.enter(detailFragment);
    }
}
