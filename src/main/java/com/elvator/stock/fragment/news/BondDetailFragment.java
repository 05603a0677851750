/*
 * Renders one bond-issue record, held as a map keyed by upper-case column names, as a spoken or
 * visible list of rows, and lets the user jump to detail pages for the bond or for its linked
 * stock. fillListView builds the rows: up to two action rows come first, then labeled fields in a
 * fixed order. Each field value passes through a formatter that returns an empty string for
 * missing, zero or placeholder input, and addField then drops that row. A tap on an action row
 * goes through onDataItemClicked to openBondDetail or openStockDetail. Both read the same rawData
 * map, choose market and type codes from the SECUCODE suffix, and push a StockDetailFragment.
 */
package com.elvator.stock.fragment.news;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.stock.R;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.fragment.stock.StockDetailFragment;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

/**
 * 债券详情页
 */
public class BondDetailFragment extends CommonListFragment {

    private static final String TAG = "BondDetailFragment";
    /**
     * Action-row ids. fillListView creates these rows, and onDataItemClicked matches them back to
     * a navigation method.
     */
    private static final int OP_VIEW_BOND_DETAIL = 1;
    private static final int OP_VIEW_STOCK_DETAIL = 2;

    /**
     * Stores the caller's map reference. Every getter and the navigation methods read it, and this
     * class never writes to it.
     */
    private final Map<String, Object> rawData;
    private final String bondName;
    private final String bondCode;

    public BondDetailFragment(CommonListActivity activity, Map<String, Object> rawData, String bondName, String bondCode) {
        super(activity);
        this.rawData = rawData;
        this.bondName = bondName;
        this.bondCode = bondCode;
    }

    /**
     * The prompt uses the bondName passed to the constructor, not SECURITY_NAME_ABBR from rawData,
     * so the two can differ.
     */
    @Override
    public String getPromptText() {
        return "新债发行信息：" + bondName;
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        // The null and empty guard matters because getStringValue dereferences rawData without
        // checking. The placeholder row has no action id, so tapping it does nothing.
        if (rawData == null || rawData.isEmpty()) {
            list.add(new SimpleListItem("无数据", ""));
            return;
        }

        String bondCode = getStringValue("SECURITY_CODE");
        String listDate = getStringValue("LISTING_DATE");

        // 查看债券信息 (仅在有上市日期时显示)
        if (!TextUtils.isEmpty(bondCode) && !TextUtils.isEmpty(listDate) && !"null".equals(listDate) && !"-".equals(listDate)) {
            // Without a usable listing date there is no "view bond" row, so openBondDetail can
            // only be reached for listed bonds. Values of "null" or "-" count as absent here, in
            // the same way addField treats them.
            list.add(new SimpleListItem(OP_VIEW_BOND_DETAIL, "查看债券信息"));
        }

        // 查看正股信息
        String stockCode = getStringValue("CONVERT_STOCK_CODE");
        if (!TextUtils.isEmpty(stockCode)) {
            list.add(new SimpleListItem(OP_VIEW_STOCK_DETAIL, "查看正股信息"));
        }

        // 债券代码
        addCodeField(list, "债券代码", getStringValue("SECURITY_CODE"));

        // 债券简称
        addField(list, "债券简称", getStringValue("SECURITY_NAME_ABBR"));

        // 申购代码 (CORRECODE)
        addCodeField(list, "申购代码", getStringValue("CORRECODE"));

        // 申购日期 (PUBLIC_START_DATE)
        addField(list, "申购日期", formatDate(getStringValue("PUBLIC_START_DATE")));

        // 申购上限 (ONLINE_GENERAL_AAU 转换单位)
        addField(list, "申购上限", formatWithUnit(getObjectValue("ONLINE_GENERAL_AAU"), "万元", "亿元"));

        // 正股代码 (CONVERT_STOCK_CODE)
        addCodeField(list, "正股代码", getStringValue("CONVERT_STOCK_CODE"));

        // 正股简称 (SECURITY_SHORT_NAME)
        addField(list, "正股简称", getStringValue("SECURITY_SHORT_NAME"));

        // 正股价 (CONVERT_STOCK_PRICE)
        addField(list, "正股价", formatPrice(getObjectValue("CONVERT_STOCK_PRICE")));

        // 转股价 (TRANSFER_PRICE)
        addField(list, "转股价", formatPrice(getObjectValue("TRANSFER_PRICE")));

        // 转股价值 (TRANSFER_VALUE)
        addField(list, "转股价值", formatPrice(getObjectValue("TRANSFER_VALUE")));

        // 债现价 (CURRENT_BOND_PRICE)
        addField(list, "债现价", formatPrice(getObjectValue("CURRENT_BOND_PRICE")));

        // 转股溢价率 (TRANSFER_PREMIUM_RATIO)
        addField(list, "转股溢价率", formatPercent(getObjectValue("TRANSFER_PREMIUM_RATIO")));

        // 发行规模 (ACTUAL_ISSUE_SCALE)
        addField(list, "发行规模", formatYi(getObjectValue("ACTUAL_ISSUE_SCALE"), "亿元"));

        // 中签号发布日 (BOND_START_DATE)
        addField(list, "中签号发布日", formatDate(getStringValue("BOND_START_DATE")));

        // 中签率 (ONLINE_GENERAL_LWR)
        addField(list, "中签率", formatLotteryRate(getObjectValue("ONLINE_GENERAL_LWR")));

        // 每中一签获利 (FIRST_PROFIT)
        addField(list, "每中一签获利", formatYuan(getObjectValue("FIRST_PROFIT")));

        // 上市日期 (LISTING_DATE)
        addField(list, "上市日期", formatDate(getStringValue("LISTING_DATE")));

        // 信用评级 (RATING)
        addField(list, "信用评级", getStringValue("RATING"));

        // 股权登记日 (SECURITY_START_DATE)
        addField(list, "股权登记日", formatDate(getStringValue("SECURITY_START_DATE")));

        // 每股配售额 (FIRST_PER_PREPLACING)
        addField(list, "每股配售额", formatPrice(getObjectValue("FIRST_PER_PREPLACING")));

        // 债券期限 (BOND_EXPIRE)
        String bondExpire = getStringValue("BOND_EXPIRE");
        // The raw value gets a year suffix, so "6" becomes "6年". The empty check happens before
        // the suffix is added, because afterwards addField could not tell the value was missing.
        addField(list, "债券期限", TextUtils.isEmpty(bondExpire) ? "" : bondExpire + "年");

        // 发行面值 (PAR_VALUE)
        addField(list, "发行面值", formatPrice(getObjectValue("PAR_VALUE")));

        // 到期日期 (EXPIRE_DATE)
        addField(list, "到期日期", formatDate(getStringValue("EXPIRE_DATE")));

        // 利率说明 (INTEREST_RATE_EXPLAIN)
        addField(list, "利率说明", getStringValue("INTEREST_RATE_EXPLAIN"));

        // 发行对象 (ISSUE_OBJECT)
        addField(list, "发行对象", getStringValue("ISSUE_OBJECT"));

        // 备注 (REMARK)
        addField(list, "备注", getStringValue("REMARK"));

        // 赎回条款 (REDEEM_CLAUSE)
        addField(list, "赎回条款", getStringValue("REDEEM_CLAUSE"));

        // 回售条款 (RESALE_CLAUSE)
        addField(list, "回售条款", getStringValue("RESALE_CLAUSE"));
    }

    @Override
    public void onDataItemClicked(BaseItem2 dataItem) {
        // Only the two action ids trigger navigation. Field rows and the "no data" row are
        // ignored.
        if (dataItem instanceof SimpleListItem) {
            SimpleListItem item = (SimpleListItem) dataItem;
            if (item.id == OP_VIEW_BOND_DETAIL) {
                openBondDetail();
            } else if (item.id == OP_VIEW_STOCK_DETAIL) {
                openStockDetail();
            }
        }
    }

    private void addField(List<BaseItem2> list, String title, String value) {
        // Filters out empty strings and the literal placeholders "null" and "-". Every formatter
        // signals "hide this row" by returning "", so this check is the single place where rows
        // get dropped.
        if (!TextUtils.isEmpty(value) && !"null".equals(value) && !"-".equals(value)) {
            list.add(new SimpleListItem(title, value));
        }
    }

    private void addCodeField(List<BaseItem2> list, String title, String value) {
        if (!TextUtils.isEmpty(value) && !"null".equals(value) && !"-".equals(value)) {
            SimpleListItem item = new SimpleListItem(title, value);
            // Code rows carry this fixed marker in descNum, and plain field rows do not. Otherwise
            // the filtering matches addField.
            item.descNum = "[n1]";
            list.add(item);
        }
    }

    private String getStringValue(String key) {
        Object val = rawData.get(key);
        // A missing key or a null value becomes "", but a value whose toString is "null" passes
        // through as the text "null". For that reason callers also compare against "null".
        return val != null ? val.toString() : "";
    }

    private Object getObjectValue(String key) {
        return rawData.get(key);
    }

    private String formatDate(String dateStr) {
        // Blank, "null" and values starting with the all-nines prefix are hidden. Anything at
        // least ten characters long keeps only characters 5 to 9, which is the month-day part of a
        // yyyy-MM-dd prefix. Shorter strings are returned unchanged.
        if (TextUtils.isEmpty(dateStr) || "null".equals(dateStr) || dateStr.startsWith("9999-12-31")) {
            return "";
        }
        try {
            if (dateStr.length() >= 10) {
                return dateStr.substring(5, 10);
            }
        } catch (Exception ignored) {}
        return dateStr;
    }

    private String formatNum(Object val, String pattern) {
        if (val == null) return "";
        try {
            if (val instanceof Number) {
                double d = ((Number) val).doubleValue();
                if (d <= 0) return "";
                DecimalFormat df = new DecimalFormat(pattern);
                return df.format(d);
            }
            String s = val.toString();
            if (TextUtils.isEmpty(s) || "null".equals(s) || "0".equals(s)) return "";
            return s;
        } catch (Exception e) {
            return "";
        }
    }

    // 亿元
    private String formatYi(Object val, String unit) {
        if (val == null) return "";
        try {
            if (val instanceof Number) {
                double d = ((Number) val).doubleValue();
                if (d <= 0) return "";
                DecimalFormat df = new DecimalFormat("#.##");
                return df.format(d) + unit;
            }
            String s = val.toString();
            if (TextUtils.isEmpty(s) || "null".equals(s) || "0".equals(s)) return "";
            return s + unit;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Moves up one unit at 10000. For example, 15000 becomes 15000/10000 = 1.5 with nextUnit,
     * while 500 becomes "500" with currentUnit. Strings never get this scaling and always take
     * currentUnit.
     */
    private String formatWithUnit(Object val, String currentUnit, String nextUnit) {
        if (val == null) return "";
        try {
            if (val instanceof Number) {
                double d = ((Number) val).doubleValue();
                if (d <= 0) return "";
                if (d >= 10000) {
                    DecimalFormat df = new DecimalFormat("#.##");
                    return df.format(d / 10000) + nextUnit;
                }
                DecimalFormat df = new DecimalFormat("#.##");
                return df.format(d) + currentUnit;
            }
            String s = val.toString();
            if (TextUtils.isEmpty(s) || "null".equals(s) || "0".equals(s)) return "";
            return s + currentUnit;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Unlike the other numeric formatters, only exactly zero is hidden, so negative ratios still
     * show. For example, 5.5 gives "5.50%". The value is taken as already in percent, so no ×100
     * is applied.
     */
    private String formatPercent(Object val) {
        if (val == null) return "";
        try {
            if (val instanceof Number) {
                double d = ((Number) val).doubleValue();
                if (d == 0) return "";
                return String.format("%.2f%%", d);
            }
            String s = val.toString();
            if (TextUtils.isEmpty(s) || "null".equals(s)) return "";
            return s + "%";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Positive numbers are fixed to two decimals, so 3 gives "3.00". String values are shown
     * unchanged unless they are blank, "null", "0" or "-".
     */
    private String formatPrice(Object val) {
        if (val == null) return "";
        try {
            if (val instanceof Number) {
                double d = ((Number) val).doubleValue();
                if (d <= 0) return "";
                return String.format("%.2f", d);
            }
            String s = val.toString();
            if (TextUtils.isEmpty(s) || "null".equals(s) || "0".equals(s) || "-".equals(s)) return "";
            return s;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A numeric rate is treated as a fraction and scaled by 100 with four decimals, so 0.0123
     * gives "1.2300%". A string rate is not scaled; it only gets "%" appended.
     */
    private String formatLotteryRate(Object val) {
        if (val == null) return "";
        try {
            if (val instanceof Number) {
                double d = ((Number) val).doubleValue();
                if (d <= 0) return "";
                return String.format("%.4f%%", d * 100);
            }
            String s = val.toString();
            if (TextUtils.isEmpty(s) || "null".equals(s)) return "";
            return s + "%";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Rounds to a whole number with the DecimalFormat default half-even mode, so 123.6 gives
     * "124元". Zero, negative and "0" values are hidden.
     */
    private String formatYuan(Object val) {
        if (val == null) return "";
        try {
            if (val instanceof Number) {
                double d = ((Number) val).doubleValue();
                if (d <= 0) return "";
                return new DecimalFormat("#").format(d) + "元";
            }
            String s = val.toString();
            if (TextUtils.isEmpty(s) || "null".equals(s) || "0".equals(s)) return "";
            return s + "元";
        } catch (Exception e) {
            return "";
        }
    }

    private void openBondDetail() {
        // The code field here is the one whose presence fillListView required before adding this
        // action row.
        String code = getStringValue("SECURITY_CODE");
        String name = getStringValue("SECURITY_NAME_ABBR");
        if (TextUtils.isEmpty(code)) return;

        String secuCode = getStringValue("SECUCODE");
        int market;
        int type;
        int subType;

        // Only the SECUCODE suffix decides the market, type and subType passed to
        // StockDetailFragment. A missing suffix, or any suffix other than .SH or .SZ, falls
        // through to the last branch.
        if (!TextUtils.isEmpty(secuCode) && secuCode.endsWith(".SH")) {
            market = 1; // SH
            subType = 1;
            type = 1;
        } else if (!TextUtils.isEmpty(secuCode) && secuCode.endsWith(".SZ")) {
            market = 2; // SZ
            subType = 0;
            type = 2;
        } else {
            market = 5;
            subType = 0;
            type = 6;
        }

        // Speaks the localized enter string before switching pages, then hands the fragment to the
        // hosting activity.
        Fusion.syncForceTTS(mActivity.getString(R.string.enter));
        StockDetailFragment fragment = new StockDetailFragment(mActivity, market, code, name, type, subType, EmClassifyEnum.Bond);
        mActivity.enter(fragment);
    }

    private void openStockDetail() {
        // Both the code and the name come from the linked-stock columns, while the market is still
        // chosen from the record's own SECUCODE in the same way as openBondDetail.
        String code = getStringValue("CONVERT_STOCK_CODE");
        String name = getStringValue("SECURITY_SHORT_NAME");
        if (TextUtils.isEmpty(code)) return;

        String secuCode = getStringValue("SECUCODE");
        int market;
        int type;
        int subType;

        if (!TextUtils.isEmpty(secuCode) && secuCode.endsWith(".SH")) {
            market = 1; // SH
            subType = 1;
            type = 1;
        } else if (!TextUtils.isEmpty(secuCode) && secuCode.endsWith(".SZ")) {
            market = 2; // SZ
            subType = 0;
            type = 2;
        } else {
            market = 5;
            subType = 0;
            type = 6;
        }

        Fusion.syncForceTTS(mActivity.getString(R.string.enter));
        // The only difference from openBondDetail is the classification passed here, which is
        // AStock instead of Bond.
        StockDetailFragment fragment = new StockDetailFragment(mActivity, market, code, name, type, subType, EmClassifyEnum.AStock);
        mActivity.enter(fragment);
    }
}
