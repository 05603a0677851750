/*
 * Shows one stock's business analysis as a list: a business-scope entry plus one entry per report
 * period. Both come from two HTTP calls made in one task and keyed by a secucode such as
 * 600000.SH. fillListView starts that load while either data field is null; once they are set, it
 * shows the stored data. Clicking a period fetches that period's composition rows, groups them by
 * MAINOP_TYPE and shows them as formatted text. The command with cmdStrId -1 clears both fields
 * and reloads.
 */
package com.elvator.stock.fragment.company;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.utils.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 经营分析页面
 * 显示主营范围和主营构成详情
 */
public class BusinessAnalysisFragment extends CommonListFragment {

    private static final String TAG = "BusinessAnalysisFragment";
    private String stockName;
    private String stockCode;
    private Integer stockType;
    private Integer emMarket;
    /**
     * Null means not loaded yet. onSuccess replaces a null result with an empty container, so
     * fillListView displays instead of loading again.
     */
    private Map<String, Object> businessScopeData;
    private List<Map<String, Object>> reportDates;
    private boolean isLoading = false;

    /**
     * Labels for the composition group codes. buildCompositionText prints only codes 1, 2 and 3,
     * so rows with any other code are grouped but left out of the text.
     */
    private static final Map<String, String> MAINOP_TYPE_MAP = new HashMap<>();
    static {
        MAINOP_TYPE_MAP.put("1", "按行业分类");
        MAINOP_TYPE_MAP.put("2", "按产品分类");
        MAINOP_TYPE_MAP.put("3", "按地区分类");
    }

    public BusinessAnalysisFragment(CommonListActivity activity, String stockName,
                                    String stockCode, Integer stockType, Integer emMarket) {
        super(activity);
        this.stockName = stockName;
        this.stockCode = stockCode;
        this.stockType = stockType;
        this.emMarket = emMarket;
    }

    /**
     * Precedence is emMarket, then stockType, then the code's first digit. For example, emMarket 1
     * with code 600519 gives "600519.SH", and emMarket null with stockType 3 and code 000001 gives
     * "000001.SZ". An emMarket outside 0, 1 and 90 goes straight to the code prefix without
     * consulting stockType.
     */
    private String buildSecucode() {
        String suffix;

        // 优先使用 emMarket（东财市场标识）
        if (emMarket != null) {
            switch (emMarket) {
                case 0:  // 深圳市场
                    suffix = ".SZ";
                    break;
                case 1:  // 上海市场
                    suffix = ".SH";
                    break;
                case 90:  // 北京市场
                    suffix = ".BJ";
                    break;
                default:
                    suffix = determineMarketByCode();
                    break;
            }
        } else if (stockType != null) {
            // 使用 stockType
            suffix = determineMarketByStockType();
        } else {
            // 默认使用股票代码推断
            suffix = determineMarketByCode();
        }

        return stockCode + suffix;
    }

    /**
     * Decides by the first character only. The digit groups do not overlap, and any other first
     * character, including an empty code, gives ".SH".
     */
    private String determineMarketByCode() {
        // 根据股票代码获取交易所信息，用于构建secucode
        if (stockCode.startsWith("6") || stockCode.startsWith("5")) {
            // 上海证券交易所
            return ".SH";
        } else if (stockCode.startsWith("3") || stockCode.startsWith("0") || stockCode.startsWith("1")) {
            // 深圳证券交易所
            return ".SZ";
        } else if (stockCode.startsWith("8") || stockCode.startsWith("4") || stockCode.startsWith("9")) {
            // 北京证券交易所
            return ".BJ";
        } else {
            // 默认返回上海证券交易所
            return ".SH";
        }
    }

    /**
     * 根据股票类型(stockType)判断市场
     * stockType: 1、5=上海, 2、3=深圳, 6=北京
     */
    private String determineMarketByStockType() {
        // Reached only when stockType is non-null. Values other than 1, 2, 3, 5 and 6 fall back to
        // the code prefix.
        switch (stockType) {
            case 1:
            case 5:
                return ".SH";
            case 2:
            case 3:
                return ".SZ";
            case 6:
                return ".BJ";
            default:
                // 默认使用股票代码判断
                return determineMarketByCode();
        }
    }

    private void loadBusinessAnalysis() {
        isLoading = true;

        // 使用AsyncTaskDialog加载数据
        AsyncTaskDialog.open(mActivity, null, "加载",
                new IAsyncTask() {
                    private Map<String, Object> scopeResult = null;
                    private List<Map<String, Object>> datesResult = null;

                    @Override
                    public Integer doInBackground(AsyncTaskDialog asyncTaskDialog) {
                        try {
                            // 构建secucode参数：stockCode.{交易所代码}
                            String secucode = buildSecucode();

                            Log.i(TAG, "请求经营分析: " + secucode);

                            // 1. 获取主营范围
                            scopeResult = EastmoneyHttp.getBusinessScope(secucode);

                            // 2. 获取主营构成报告期
                            datesResult = EastmoneyHttp.getMainOperationReportDates(secucode);

                            // 即使主营范围为空，只要主营构成有数据就返回成功
                            if ((scopeResult == null || scopeResult.isEmpty()) &&
                                (datesResult == null || datesResult.isEmpty())) {
                                // 两个都为null才返回失败
                                if (scopeResult == null && datesResult == null) {
                                    Log.e(TAG, "获取经营分析失败");
                                    return -1;
                                }
                            }

                            return 200;
                        } catch (Exception e) {
                            // Any exception from either request counts as a failure for the whole
                            // load.
                            e.printStackTrace();
                            Log.e(TAG, "请求异常: " + e.getMessage());
                            return -1;
                        }
                    }

                    @Override
                    public void onCanceled() {
                        isLoading = false;
                    }

                    @Override
                    public boolean onFail(int code) {
                        isLoading = false;
                        Fusion.syncTTS("获取经营分析失败");
                        // A failed first load leaves this screen, because fillListView has nothing
                        // to show.
                        mActivity.back();
                        return true;
                    }

                    @Override
                    public boolean onSuccess() {
                        isLoading = false;

                        // 保存数据
                        businessScopeData = scopeResult != null ? scopeResult : new HashMap<String, Object>();
                        reportDates = datesResult != null ? datesResult : new ArrayList<Map<String, Object>>();

                        // 刷新列表
                        BusinessAnalysisFragment.this.refreshFragment();

                        // 如果主营范围和主营构成都为空，提示并返回
                        boolean hasScope = (scopeResult != null && !scopeResult.isEmpty());
                        boolean hasDates = (datesResult != null && !datesResult.isEmpty());

                        // The refresh has already shown the "暂无数据" placeholder, but with no scope
                        // and no dates the screen announces this and goes back.
                        if (!hasScope && !hasDates) {
                            Fusion.syncTTS("没有经营分析数据");
                            mActivity.back();
                        }

                        return true;
                    }
                });
    }

    /**
     * The scope item uses id 1 and each period uses 100 plus its position in reportDates. Periods
     * with an empty REPORT_DATE are skipped without shifting the others, so onDataItemClicked can
     * subtract 100 to find the right entry. An empty list adds a placeholder with id -1, which the
     * click handler ignores.
     */
    private void displayBusinessAnalysis(List<BaseItem2> items) {
        // 显示主营范围
        if (businessScopeData != null) {
            String scope = safeGetString(businessScopeData, "BUSINESS_SCOPE");
            if (!TextUtils.isEmpty(scope)) {
                SimpleListItem scopeItem = new SimpleListItem(1, "主营范围", scope);
                scopeItem.detailedIntro = scope;
                items.add(scopeItem);
            }
        }

        // 显示报告期列表
        if (reportDates != null && !reportDates.isEmpty()) {
            for (int i = 0; i < reportDates.size(); i++) {
                Map<String, Object> dateItem = reportDates.get(i);
                String reportDate = (String) dateItem.get("REPORT_DATE");
                if (!TextUtils.isEmpty(reportDate)) {
                    // 格式化日期显示
                    String displayDate = formatDate(reportDate);
                    String intro = "点击查看" + displayDate + "的主营构成详情";

                    items.add(new SimpleListItem(100 + i, displayDate, intro));
                }
            }
        } else if (reportDates != null && reportDates.isEmpty()) {
            // 数据为空
            items.add(new SimpleListItem(-1, "暂无数据", "没有可用的报告期数据"));
        }
    }

    /**
     * 格式化日期
     * 2024-12-31 -> 2024年12月31日
     */
    private String formatDate(String dateStr) {
        // For example, "2024-06-30 00:00:00" splits into 2024, 06 and "30 00:00:00". The day is
        // cut at the space and parseInt drops the leading zero, giving "2024年6月30日". Text without
        // a dash, with fewer than three parts, or with non-numeric month or day is returned
        // unchanged.
        if (TextUtils.isEmpty(dateStr) || "-".equals(dateStr)) {
            return "";
        }

        try {
            // 只处理带"-"的日期，其他格式原样返回
            if (dateStr.contains("-")) {
                String[] parts = dateStr.split("-");
                if (parts.length >= 3) {
                    String year = parts[0];
                    String month = parts[1];
                    String day = parts[2].split(" ")[0]; // 去除可能的时间部分
                    return year + "年" + Integer.parseInt(month) + "月" + Integer.parseInt(day) + "日";
                }
            }
        } catch (Exception e) {
            // 解析失败，返回原字符串
        }

        return dateStr;
    }

    private void showMainCompositionDetail(int index) {
        // Only the upper bound is checked, because callers pass id minus 100 taken from ids of at
        // least 100.
        if (reportDates == null || index >= reportDates.size()) {
            return;
        }

        Map<String, Object> dateItem = reportDates.get(index);
        String reportDate = (String) dateItem.get("REPORT_DATE");

        // 播报提示
        Fusion.syncTTS("查看" + formatDate(reportDate) + "的主营构成");

        // 加载主营构成详情
        final String secucode = buildSecucode();
        // The detail request gets just the date, for example "2019-12-31" from "2019-12-31
        // 00:00:00".
        final String datePart = extractDatePart(reportDate);

        AsyncTaskDialog.open(mActivity, null, "加载",
                new IAsyncTask() {
                    private List<Map<String, Object>> data;

                    @Override
                    public Integer doInBackground(AsyncTaskDialog asyncTaskDialog) {
                        try {
                            Log.i(TAG, "请求主营构成: " + secucode + ", 报告期: " + datePart);

                            // 获取主营构成详情
                            data = EastmoneyHttp.getMainOperationDetail(secucode, datePart);

                            // Unlike the first load, an empty detail result counts as a failure
                            // here.
                            if (data == null || data.isEmpty()) {
                                Log.e(TAG, "获取主营构成失败");
                                return -1;
                            }

                            return 200;
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "请求异常: " + e.getMessage());
                            return -1;
                        }
                    }

                    @Override
                    public void onCanceled() {
                    }

                    @Override
                    public boolean onFail(int code) {
                        // A failed detail load only speaks the error and stays on the period list.
                        Fusion.syncTTS("获取主营构成失败");
                        return false;
                    }

                    @Override
                    public boolean onSuccess() {
                        // 构建主营构成详情文本
                        String detailText = buildCompositionText(data);
                        Utils.showContentDetail(mActivity, detailText);
                        return true;
                    }
                });
    }

    /**
     * 从复杂日期字符串中提取日期部分
     * 例如: "2019-12-31 00:00:00" -> "2019-12-31"
     */
    private String extractDatePart(String reportDate) {
        // Null or empty input is returned as it is, and text without a space passes through
        // untouched.
        if (TextUtils.isEmpty(reportDate)) {
            return reportDate;
        }

        // 如果包含空格，取空格前的部分
        if (reportDate.contains(" ")) {
            return reportDate.split(" ")[0];
        }

        return reportDate;
    }

    private String buildCompositionText(List<Map<String, Object>> compositionList) {
        if (compositionList == null || compositionList.isEmpty()) {
            return "暂无数据";
        }

        // 按MAINOP_TYPE分组
        Map<String, List<Map<String, Object>>> groupedData = new HashMap<>();
        for (Map<String, Object> item : compositionList) {
            String type = safeGetString(item, "MAINOP_TYPE");
            if (!groupedData.containsKey(type)) {
                groupedData.put(type, new ArrayList<Map<String, Object>>());
            }
            groupedData.get(type).add(item);
        }

        StringBuilder sb = new StringBuilder();
        // Fixed order, so industry, then product, then region groups appear regardless of row
        // order in the response.
        String[] types = {"1", "2", "3"};

        for (String type : types) {
            List<Map<String, Object>> items = groupedData.get(type);
            if (items == null || items.isEmpty()) {
                continue;
            }

            // A blank line separates groups, and within a group the extra newline after each block
            // separates items.
            if (sb.length() > 0) {
                sb.append("\n");
            }

            sb.append(MAINOP_TYPE_MAP.get(type)).append("：\n");

            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    sb.append("\n");
                }
                Map<String, Object> item = items.get(i);

                String itemName = safeGetString(item, "ITEM_NAME");
                // Keys must match the response field names exactly as written. A missing or
                // unparseable value prints as zero.
                Double mainRevenue = safeGetDouble(item, "MAIN_BUSINESS_INCOME", 0.0);
                Double revenueRatio = safeGetDouble(item, "MBI_RATIO", 0.0);
                Double mainCost = safeGetDouble(item, "MAIN_BUSINESS_COST", 0.0);
                Double costRatio = safeGetDouble(item, "MBC_RATIO", 0.0);
                Double mainProfit = safeGetDouble(item, "MAIN_BUSINESS_RPOFIT", 0.0);
                Double profitRatio = safeGetDouble(item, "MBR_RATIO", 0.0);
                Double grossProfitRatio = safeGetDouble(item, "GROSS_RPOFIT_RATIO", 0.0);

                sb.append(itemName).append("\n");
                sb.append("主营收入: ").append(formatMoney(mainRevenue)).append("\n");
                sb.append("收入比例: ").append(formatPercent(revenueRatio)).append("\n");
                sb.append("主营成本: ").append(formatMoney(mainCost)).append("\n");
                sb.append("成本比例: ").append(formatPercent(costRatio)).append("\n");
                sb.append("主营利润: ").append(formatMoney(mainProfit)).append("\n");
                sb.append("利润比例: ").append(formatPercent(profitRatio)).append("\n");
                sb.append("毛利率: ").append(formatPercent(grossProfitRatio)).append("\n");
            }
        }

        return sb.toString();
    }

    private String formatMoney(double value) {
        // Thresholds are 1e8 and 1e4. For example, 1.5e9 gives "15.000亿", 25000 gives "2.5万" and
        // 1234.5 gives "1,234.50元". Negative values always take the last branch, so -5e8 gives
        // "-500,000,000.00元".
        if (value >= 100000000) {
            return String.format("%.3f亿", value / 100000000);
        } else if (value >= 10000) {
            return String.format("%.1f万", value / 10000);
        } else {
            DecimalFormat df = new DecimalFormat("#,##0.00");
            return df.format(value) + "元";
        }
    }

    private String formatPercent(double value) {
        // Expects a fraction; for example 0.1234 gives "12.34%".
        return String.format("%.2f%%", value * 100);
    }

    private String safeGetString(Map<String, Object> map, String key) {
        if (map == null) {
            return "";
        }
        Object value = map.get(key);
        // A stored literal "null" text is treated the same as a missing value.
        if (value == null || "null".equals(String.valueOf(value))) {
            return "";
        }
        return value.toString();
    }

    private double safeGetDouble(Map<String, Object> map, String key, double defaultValue) {
        if (map == null) {
            return defaultValue;
        }
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Numeric objects are converted directly and anything else is parsed from its text.
            // Parse errors return the default instead of throwing.
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            return Double.parseDouble(value.toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public String getPromptText() {
        return "经营分析 - " + stockName;
    }

    @Override
    public void fillListView(List<BaseItem2> displayList) {
        // While a load runs, isLoading routes here to display, which adds nothing until the data
        // fields are set.
        if (!isLoading && (businessScopeData == null || reportDates == null)) {
            loadBusinessAnalysis();
        } else {
            displayBusinessAnalysis(displayList);
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        if (item instanceof SimpleListItem) {
            SimpleListItem simpleItem = (SimpleListItem) item;

            // Id 1 opens the full scope text and ids of 100 or more open a period's composition;
            // the -1 placeholder matches neither.
            if (simpleItem.id == 1) {
                // 主营范围，显示详细介绍
                if (!TextUtils.isEmpty(simpleItem.detailedIntro)) {
                    Utils.showContentDetail(mActivity, simpleItem.detailedIntro);
                }
            } else if (simpleItem.id >= 100) {
                // 报告期项，显示主营构成详情
                int index = simpleItem.id - 100;
                if (reportDates != null && index < reportDates.size()) {
                    showMainCompositionDetail(index);
                }
            }
        }
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        // 刷新数据
        if (item.cmdStrId == -1) {
            businessScopeData = null;
            reportDates = null;
            loadBusinessAnalysis();
        }
    }
}
