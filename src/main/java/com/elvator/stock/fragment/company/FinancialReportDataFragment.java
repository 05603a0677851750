/*
 * Shows one financial statement of a stock (balance sheet, income or cash flow) as a spoken list
 * with one row per report period. On its first call, fillListView starts loadFinancialData. That
 * background task builds a market-suffixed code, picks a Hong Kong or mainland request and stores
 * the returned rows in allData, which later fillListView calls turn into list items through
 * displayFinancialData. The three-digit modeId is split into digits that choose the quarterly
 * endpoints, the year-on-year or quarter-on-quarter suffix fields, and a report-date filter.
 * isLoading and allData together decide whether a call loads, waits or renders.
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 个股资料-财务数据Fragment
 * 显示资产负债表、利润表、现金流量表
 *
 * mode格式: 3位数字
 * - 百位：1=报告期模式, 其他(2)=单季度模式
 * - 十位：报告期模式下 0=按报告期, 1=报告期同比；单季度模式下 0=按单季度, 1=单季度环比
 * - 个位：0=全部, 1=年报, 2=三季报, 3=中报, 4=一季报
 *
 * 例如：
 * - 100: 按报告期-全部
 * - 101: 按报告期-年报
 * - 110: 报告期同比-全部
 * - 200: 按单季度-全部
 * - 210: 单季度环比-全部
 */
public class FinancialReportDataFragment extends CommonListFragment {
    
    private static final String TAG = "FinancialReportDataFragment";
    
    private String stockCode;
    private String stockName;
    /**
     * Both may be null; when building the request code, emMarket is tried first and stockType is
     * used only when emMarket is absent.
     */
    private Integer stockType;
    private Integer emMarket;
    /** 是否为港股 */
    private boolean isHK;
    /** 报表类型: 1=资产负债表(BALANCE), 2=利润表(INCOME), 3=现金流量表(CASHFLOW) */
    private int reportType;
    /** 复合模式ID，如 100, 101, 110, 200, 210 等 */
    private int modeId;
    /**
     * Holds the rows from the last successful load, one map per report period keyed by response
     * field names; null means not loaded or cleared for reload, and that is what makes
     * fillListView start a request.
     */
    private List<Map<String, Object>> allData;
    /**
     * Set while a request is in flight so fillListView does not start a second one; onCanceled,
     * onFail and onSuccess each reset it.
     */
    private boolean isLoading = false;
    
    public FinancialReportDataFragment(CommonListActivity act, String stockName, String stockCode,
                                       Integer stockType, Integer emMarket, int reportType, int modeId) {
        super(act);
        this.stockName = stockName;
        this.stockCode = stockCode;
        this.stockType = stockType;
        this.emMarket = emMarket;
        this.reportType = reportType;
        this.modeId = modeId;
        // Fixed once here from emMarket equal to 128, so the .HK suffix in buildSecucode and the
        // Hong Kong request branch in loadFinancialData agree for the fragment's whole life.
        this.isHK = emMarket != null && emMarket == 128;
    }
    
    /**
     * 获取模式组：1=报告期模式, 其他=单季度模式
     */
    private int getModeGroup() {
        // Integer division keeps the hundreds digit: 101 gives 1 and 210 gives 2.
        return modeId / 100;
    }
    
    /**
     * 获取显示模式：0=按报告期/按单季度, 1=同比/环比
     */
    private int getDisplayMode() {
        // Takes the tens digit: 210 % 100 is 10 and 10 / 10 is 1, so 210 is the comparison
        // display.
        return (modeId % 100) / 10;
    }
    
    /**
     * 获取季度筛选：0=全部, 1=年报, 2=三季报, 3=中报, 4=一季报
     */
    private int getQuarterFilter() {
        // Takes the units digit: 101 gives 1 (annual reports) and 100 gives 0 (all periods).
        return modeId % 10;
    }
    
    /**
     * 是否为单季度模式
     */
    private boolean isSingleQuarterMode() {
        return getModeGroup() == 2;
    }
    
    /**
     * 是否为报告期同比模式
     */
    private boolean isYoyMode() {
        // True for modeId 110 to 114; displayFinancialData then appends each field's _YOY value as
        // a percentage.
        return getModeGroup() == 1 && getDisplayMode() == 1;
    }
    
    /**
     * 是否为单季度环比模式
     */
    private boolean isQoqMode() {
        // True for modeId 210 to 214; displayFinancialData then appends each field's _QOQ value as
        // a percentage.
        return getModeGroup() == 2 && getDisplayMode() == 1;
    }
    
    /**
     * 构建secucode（用于API请求）
     * 优先使用emMarket字段确定市场，其次使用stockType
     */
    private String buildSecucode() {
        // The result is stockCode plus a dot suffix, so emMarket 0 turns the code into code.SZ;
        // stockCode must be non-null.
        String suffix;
        
        // 优先使用emMarket确定市场
        if (emMarket != null) {
            // Known market numbers map directly, and the default case goes to the code-prefix
            // rules without looking at stockType, even when stockType is set.
            switch (emMarket) {
                case 0: // 深圳
                    suffix = ".SZ";
                    break;
                case 1: // 上海
                    suffix = ".SH";
                    break;
                case 90: // 北交所
                    suffix = ".BJ";
                    break;
                case 128: // 香港
                    suffix = ".HK";
                    break;
                default:
                    // 未知市场代码，根据代码判断
                    suffix = determineMarketByCode();
                    break;
            }
        } else if (stockType != null) {
            // 后备方案：使用stockType
            suffix = determineMarketByStockType();
        } else {
            // 最后备选：根据代码判断
            suffix = determineMarketByCode();
        }
        
        return stockCode + suffix;
    }
    
    /**
     * 根据股票代码前缀判断市场
     */
    private String determineMarketByCode() {
        // Tests the first character in order; codes starting with 3, 0 or 1 all get .SZ, while
        // codes starting with 2 or 7, or with a non-digit, reach the final .SH default.
        if (stockCode.startsWith("6") || stockCode.startsWith("5")) {
            return ".SH";  // 上海
        } else if (stockCode.startsWith("3")) {
            return ".SZ";  // 创业板
        } else if (stockCode.startsWith("0") || stockCode.startsWith("1")) {
            return ".SZ";  // 深圳
        } else if (stockCode.startsWith("8") || stockCode.startsWith("4") || stockCode.startsWith("9")) {
            return ".BJ";  // 北交所
        }
        return ".SH";  // 默认
    }
    
    /**
     * 根据stockType判断市场
     */
    private String determineMarketByStockType() {
        // Reached only when stockType is non-null, so unboxing is safe here; values other than 1,
        // 2, 3, 5 and 6 defer to the code prefix.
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
                return determineMarketByCode();
        }
    }
    
    /**
     * 加载财务数据
     */
    private void loadFinancialData() {
        // Set before the dialog opens, so a fillListView call during the request adds nothing and
        // starts nothing.
        isLoading = true;
        // The dialog's title names the statement being loaded; doInBackground fetches the rows and
        // one of the callbacks below then handles the outcome.
        AsyncTaskDialog.open(mActivity, null, "加载" + getReportTypeName(),
            new IAsyncTask() {
                // Passes the rows from doInBackground to onSuccess; it stays null after an
                // exception or an unknown Hong Kong report type.
                private List<Map<String, Object>> result;
                
                @Override
                public Integer doInBackground(AsyncTaskDialog t) {
                    try {
                        String secucode = buildSecucode();
                        
                        // Hong Kong requests send only the code and a statement name, so modeId
                        // does not change what is fetched for them.
                        if (isHK) {
                            // 港股使用独立的API
                            String reportName = getHKReportName();
                            // A reportType outside the three constants has no Hong Kong name and
                            // fails early with -1.
                            if (reportName == null) {
                                Log.e(TAG, "港股报表名称未知: reportType=" + reportType);
                                return -1;
                            }
                            Log.i(TAG, "请求港股财务数据: " + secucode + ", reportName=" + reportName);
                            result = EastmoneyHttp.getHKFinancialReportData(secucode, reportName);
                        } else {
                            // A股使用原有的API
                            String reportName, sortTypes;
                            
                            // On the mainland, the balance sheet uses one endpoint for both mode
                            // groups, while income and cash flow switch to the QC endpoints
                            // whenever the hundreds digit is not 1. Any reportType that is neither
                            // balance nor income falls to the cash-flow endpoints.
                            if (reportType == FinancialReportFragment.TYPE_BALANCE) {
                                // 资产负债表
                                reportName = "RPT_F10_FINANCE_GBALANCE";
                                sortTypes = "F10_FINANCE_GBALANCE";
                            } else if (reportType == FinancialReportFragment.TYPE_INCOME) {
                                // 利润表 - 根据模式选择接口
                                if (getModeGroup() == 1) {
                                    // 报告期模式
                                    reportName = "RPT_F10_FINANCE_GINCOME";
                                    sortTypes = "APP_F10_GINCOME";
                                } else {
                                    // 单季度模式
                                    reportName = "RPT_F10_FINANCE_GINCOMEQC";
                                    sortTypes = "PC_F10_GINCOMEQC";
                                }
                            } else if (getModeGroup() == 1) {
                                // 现金流量表 - 报告期模式
                                reportName = "RPT_F10_FINANCE_GCASHFLOW";
                                sortTypes = "APP_F10_GCASHFLOW";
                            } else {
                                // 现金流量表 - 单季度模式
                                reportName = "RPT_F10_FINANCE_GCASHFLOWQC";
                                sortTypes = "PC_F10_GCASHFLOWQC";
                            }
                            
                            Log.i(TAG, "请求财务数据: " + secucode + ", type=" + reportName + ", sty=" + sortTypes);
                            // The quarter filter is not part of the request; displayFinancialData
                            // applies it to whatever rows come back.
                            result = EastmoneyHttp.getFinancialReportData(secucode, reportName, sortTypes, 50);
                        }
                        
                        // An empty but non-null list returns the same 200 as real data, leaving
                        // onSuccess to tell the two apart; only a null result or an exception
                        // yields -1.
                        if (result != null && !result.isEmpty()) {
                            return 200;
                        } else if (result != null) {
                            return 200; // 空数据
                        } else {
                            Log.e(TAG, "获取财务数据失败");
                            return -1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "请求异常: " + e.getMessage());
                        return -1;
                    }
                }
                
                @Override
                public void onCanceled() {
                    // Cancelling leaves allData null, so the next fillListView starts a fresh
                    // request.
                    isLoading = false;
                }
                
                @Override
                public boolean onFail(int statusCode) {
                    isLoading = false;
                    // On failure it speaks a message and leaves the screen instead of showing an
                    // empty list.
                    Fusion.syncTTS("获取" + getReportTypeName() + "数据失败");
                    mActivity.back();
                    return true;
                }
                
                @Override
                public boolean onSuccess() {
                    isLoading = false;
                    // Assigned before the emptiness check, so a non-null empty list also stops
                    // fillListView from loading again while the screen is being left.
                    allData = result;
                    
                    if (allData != null && !allData.isEmpty()) {
                        // Rows are present, so the list is refreshed to render them through
                        // fillListView's display branch.
                        refreshFragment();
                        Fusion.syncTTS("加载成功");
                    } else {
                        Fusion.syncTTS("没有" + getReportTypeName() + "数据");
                        mActivity.back();
                    }
                    return true;
                }
            });
    }
    
    /**
     * 显示财务数据列表
     */
    private void displayFinancialData(List<BaseItem2> data) {
        // fillListView calls this only with non-null allData, but an empty list still gets a
        // placeholder row here.
        if (allData == null || allData.isEmpty()) {
            data.add(new SimpleListItem(-1, "暂无数据", "未能获取到财务数据"));
            return;
        }
        
        // Null for quarter digit 0; otherwise a month-day suffix such as -06-30 that REPORT_DATE
        // must contain.
        String quarterFilter = getDateSuffix();
        boolean showYoy = isYoyMode();
        boolean showQoq = isQoqMode();
        
        LinkedHashMap<String, String> fields = buildFieldMapping();
        
        // 遍历每期数据
        for (Map<String, Object> report : allData) {
            // 过滤季度
            String reportDate = safeGetString(report, "REPORT_DATE", "");
            // A row without REPORT_DATE gets an empty string, which contains no suffix, so such
            // rows are dropped whenever a filter is active.
            if (quarterFilter != null && !reportDate.contains(quarterFilter)) {
                continue;
            }
            
            // formatDate returns empty for an empty or "-" date, so undated rows are skipped even
            // with no filter set.
            String date = formatDate(reportDate);
            if (TextUtils.isEmpty(date) || "-".equals(date)) {
                continue;
            }
            
            // 将字段分成两列，每列收集到StringBuilder
            StringBuilder col1 = new StringBuilder();
            StringBuilder col2 = new StringBuilder();
            
            // idx counts every mapped field, including those with no value, so the columns
            // alternate by field position: fields 0, 2 and 4 go to col1, and fields 1, 3 and 5 go
            // to col2.
            int idx = 0;
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                String key = entry.getKey();
                String label = entry.getValue();
                // A key missing from the row gives null, which formatValue turns into empty text,
                // so the label still appears with nothing after it.
                Object val = report.get(key);
                String makeUp = formatValue(val);
                
                // 根据筛选模式添加附加信息
                if (showYoy && !isHK) {
                    // 报告期同比模式（港股不显示同比字段）
                    String yoyKey = key + "_YOY";
                    String yoyVal = formatPercentValue(report.get(yoyKey));
                    if (!TextUtils.isEmpty(yoyVal)) {
                        makeUp += "(同比" + yoyVal + ")";
                    }
                }
                // Same pattern as above with the _QOQ key, only in the single-quarter comparison
                // mode.
                if (showQoq && !isHK) {
                    // 单季度环比模式（港股不显示环比字段）
                    String qoqKey = key + "_QOQ";
                    String qoqVal = formatPercentValue(report.get(qoqKey));
                    if (!TextUtils.isEmpty(qoqVal)) {
                        makeUp += "(环比" + qoqVal + ")";
                    }
                }
                
                // Entries are joined with full-width commas, which onDataItemClicked later turns
                // back into line breaks.
                String itemText = label + "：" + makeUp;
                
                if (idx % 2 == 0) {
                    if (col1.length() > 0) col1.append("，");
                    col1.append(itemText);
                } else {
                    if (col2.length() > 0) col2.append("，");
                    col2.append(itemText);
                }
                idx++;
            }
            
            // 两列拼接为一条
            String combinedText = (col1.length() > 0 ? col1.toString() : "")
                    + (col2.length() > 0 ? (col1.length() > 0 ? "，" : "") + col2.toString() : "");
            // 替换+号为"正"，-号为"负"，便于朗读
            combinedText = combinedText.replace("+", "正").replace("-", "负");
            // The sign replacement above affects only this spoken text: -25.00万 is read as
            // 负25.00万, while col1 and col2 keep their + and - signs. Empty text is passed on as
            // null.
            if (combinedText.length() <= 0) {
                combinedText = null;
            }
            
            // The id is 1000 plus the field count, so every data row of one statement shares the
            // same id; onDataItemClicked tests only id >= 1000 to tell data rows from the -1
            // placeholders.
            data.add(new SimpleListItem(1000 + idx, date, 
                    col1.length() > 0 ? col1.toString() : "",
                    col2.length() > 0 ? col2.toString() : "",
                    combinedText));
        }
        
        // When no row was added, for example with filter 1 and no REPORT_DATE containing -12-31,
        // this placeholder says the filter left nothing to show.
        if (data.isEmpty()) {
            data.add(new SimpleListItem(-1, "暂无数据", "该筛选条件下没有可用的财务数据"));
        }
    }
    
    /**
     * 构建字段显示顺序映射
     * 使用LinkedHashMap确保顺序
     */
    private LinkedHashMap<String, String> buildFieldMapping() {
        // Insertion order is both the reading order and the column assignment; Hong Kong
        // statements return their own map before this one is filled.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        
        // 港股字段映射
        if (isHK) {
            return buildHKFieldMapping();
        }
        
        // Keys are looked up in each row exactly as written. A reportType outside the three
        // constants leaves the map empty, so each row carries only its date.
        if (reportType == FinancialReportFragment.TYPE_BALANCE) {
            // 资产负债表
            map.put("TOTAL_ASSETS", "资产总计");
            map.put("TOTAL_CURRENT_ASSETS", "流动资产合计");
            map.put("MONETARYFUNDS", "货币资金");
            map.put("ACCOUNTS_RECE", "应收账款");
            map.put("INVENTORY", "存货");
            map.put("TOTAL_NONCURRENT_ASSETS", "非流动资产合计");
            map.put("FIXED_ASSET", "固定资产");
            map.put("CIP", "在建工程");
            map.put("GOODWILL", "商誉");
            map.put("TOTAL_LIABILITIES", "负债合计");
            map.put("TOTAL_CURRENT_LIAB", "流动负债合计");
            map.put("SHORT_LOAN", "短期借款");
            map.put("ACCOUNTS_PAYABLE", "应付账款");
            map.put("TOTAL_NONCURRENT_LIAB", "非流动负债合计");
            map.put("TOTAL_EQUITY", "股东权益合计");
            map.put("SHARE_CAPITAL", "实收资本");
            map.put("UNASSIGN_RPOFIT", "未分配利润");
            map.put("TOTAL_PARENT_EQUITY", "归母股东权益");
            map.put("TOTAL_LIAB_EQUITY", "负债和股东权益总计");
        } else if (reportType == FinancialReportFragment.TYPE_INCOME) {
            // 利润表
            map.put("TOTAL_OPERATE_INCOME", "营业总收入");
            map.put("OPERATE_INCOME", "营业收入");
            map.put("TOTAL_OPERATE_COST", "营业总成本");
            map.put("OPERATE_COST", "营业成本");
            map.put("SALE_EXPENSE", "销售费用");
            map.put("MANAGE_EXPENSE", "管理费用");
            map.put("RESEARCH_EXPENSE", "研发费用");
            map.put("FINANCE_EXPENSE", "财务费用");
            map.put("OPERATE_PROFIT", "营业利润");
            map.put("TOTAL_PROFIT", "利润总额");
            map.put("INCOME_TAX", "所得税");
            map.put("NETPROFIT", "净利润");
            map.put("PARENT_NETPROFIT", "归母净利润");
            map.put("DEDUCT_PARENT_NETPROFIT", "扣非归母净利润");
            map.put("BASIC_EPS", "基本每股收益");
            map.put("INVEST_INCOME", "投资收益");
            map.put("FAIRVALUE_CHANGE_INCOME", "公允价值变动收益");
            map.put("OTHER_INCOME", "其他收益");
        } else if (reportType == FinancialReportFragment.TYPE_CASHFLOW) {
            // 现金流量表
            // 经营活动
            map.put("NETCASH_OPERATE", "经营现金流量净额");
            map.put("SALES_SERVICES", "销售商品收到现金");
            map.put("TOTAL_OPERATE_INFLOW", "经营现金流入");
            map.put("TOTAL_OPERATE_OUTFLOW", "经营现金流出");
            map.put("BUY_SERVICES", "购买商品支付现金");
            // 投资活动
            map.put("NETCASH_INVEST", "投资现金流量净额");
            map.put("CONSTRUCT_LONG_ASSET", "购建固定资产支付现金");
            map.put("TOTAL_INVEST_INFLOW", "投资现金流入");
            map.put("TOTAL_INVEST_OUTFLOW", "投资现金流出");
            // 筹资活动
            map.put("NETCASH_FINANCE", "筹资现金流量净额");
            map.put("ACCEPT_INVEST_CASH", "吸收投资收到现金");
            map.put("RECEIVE_LOAN_CASH", "取得借款收到现金");
            // 现金净增加
            map.put("CCE_ADD", "现金净增加额");
            map.put("BEGIN_CCE", "期初现金余额");
            map.put("END_CCE", "期末现金余额");
        }
        
        return map;
    }
    
    /**
     * 构建港股字段显示顺序映射
     */
    private LinkedHashMap<String, String> buildHKFieldMapping() {
        // Hong Kong statements use numeric codes as keys, and the same code can stand for
        // different items in different statements: 004001999 is 营运收入 in the income map but 非流动资产合计
        // in the balance map, so the map must follow reportType.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        
        if (reportType == FinancialReportFragment.TYPE_CASHFLOW) {
            // 现金流量表
            map.put("001001", "除税前溢利");
            map.put("001003", "利息支出");
            map.put("001006", "减值及拨备");
            map.put("001007", "重估盈余");
            map.put("001009", "折旧及摊销");
            map.put("001010", "汇兑收益");
            map.put("001997", "经营调整其他项目");
            map.put("001999", "营运资金变动前经营溢利");
            
            map.put("002002", "应收账款变动");
            map.put("002004", "应付账款变动");
            map.put("002006", "营运资本变动其他项目");
            map.put("002008", "预收款及其他应付款变动");
            map.put("002014", "存款变动");
            map.put("002999", "经营产生现金");
            
            map.put("003003", "已付税项");
            map.put("003999", "经营活动现金流量净额");
            
            map.put("005004", "处置固定资产");
            map.put("005005", "购建固定资产");
            map.put("005007", "购建无形资产及其他资产");
            map.put("005008", "出售附属公司");
            map.put("005011", "投资支付现金");
            map.put("005999", "投资活动现金流量净额");
            
            map.put("006999", "融资前现金净额");
            
            map.put("007001", "新增借款");
            map.put("007002", "偿还借款");
            map.put("007003", "已付利息(融资)");
            map.put("007007", "发行相关费用");
            map.put("007011", "偿还租赁负债");
            map.put("007997", "融资业务其他项目");
            map.put("007999", "筹资活动现金流量净额");
            
            map.put("010999", "现金净增加额");
            map.put("011001", "期初现金余额");
            map.put("011999", "期末现金余额");
            // Put after 011999, so it is read out after the closing balance rather than in code
            // order.
            map.put("011997", "汇率等影响");
            
        } else if (reportType == FinancialReportFragment.TYPE_INCOME) {
            // 利润表 - 字段代码不同于A股
            map.put("004001001", "营业额");
            map.put("004001999", "营运收入");
            
            map.put("004005002", "销售成本");
            map.put("004007999", "毛利");
            
            map.put("004010002", "其他收益");
            map.put("004010003", "销售及分销费用");
            map.put("004010004", "行政开支");
            map.put("004010005", "减值及拨备");
            map.put("004010010", "研发费用");
            map.put("004010999", "经营溢利");
            
            map.put("004011201", "融资成本");
            map.put("004011997", "溢利其他项目");
            map.put("004011999", "除税前溢利");
            
            map.put("004012001", "税项");
            map.put("004012002", "持续经营业务税后利润");
            map.put("004012999", "除税后溢利");
            
            map.put("004025002", "股东应占溢利");
            
            map.put("004027002", "每股基本盈利");
            map.put("004027003", "每股摊薄盈利");
            
            map.put("004030999", "其他全面收益");
            map.put("004039999", "全面收益总额");
            map.put("004040002", "本公司拥有人应占全面收益总额");
            
        } else if (reportType == FinancialReportFragment.TYPE_BALANCE) {
            // 资产负债表
            // 非流动资产
            map.put("004001999", "非流动资产合计");
            map.put("004001002", "物业厂房及设备");
            map.put("004001004", "无形资产");
            map.put("004001009", "递延税项资产");
            map.put("004001997", "非流动资产其他项目");
            
            // 流动资产
            map.put("004002999", "流动资产合计");
            map.put("004002003", "应收账款");
            map.put("004002005", "预付款按金及其他应收款");
            map.put("004002009", "受限制存款及现金");
            map.put("004002010", "现金及等价物");
            map.put("004002013", "以公允价值计量金融资产");
            
            // 总资产
            map.put("004009999", "总资产");
            
            // 流动负债
            map.put("004011999", "流动负债合计");
            map.put("004011001", "应付账款");
            map.put("004011003", "应付税项");
            map.put("004011006", "租赁负债(流动)");
            map.put("004011008", "其他应付款及应计费用");
            map.put("004011010", "短期贷款");
            map.put("004011024", "合同负债");
            map.put("004011997", "流动负债其他项目");
            
            // 非流动负债
            map.put("004020999", "非流动负债合计");
            map.put("004020001", "长期贷款");
            map.put("004020005", "租赁负债(非流动)");
            
            // 总负债
            map.put("004025999", "总负债");
            
            // 净资产
            map.put("004028999", "净资产");
            
            // 权益
            map.put("004030001", "股本");
            map.put("004030002", "储备");
            map.put("004030999", "股东权益");
            
            // 总权益与负债
            map.put("004036999", "总权益");
            map.put("004039999", "总权益及总负债");
        }
        
        return map;
    }
    
    /**
     * 获取东方财富接口的报表类型(港股)
     * @return 报表类型字符串，如 RPT_HKF10_FN_BALANCE_PC
     */
    private String getHKReportName() {
        // A null here makes doInBackground log the type and return -1.
        switch (reportType) {
            case FinancialReportFragment.TYPE_BALANCE: return "RPT_HKF10_FN_BALANCE_PC";  // 资产负债表
            case FinancialReportFragment.TYPE_INCOME: return "RPT_HKF10_FN_INCOME_PC";   // 利润表
            case FinancialReportFragment.TYPE_CASHFLOW: return "RPT_HKF10_FN_CASHFLOW_PC"; // 现金流量表
            default: return null; // 无效的报表类型
        }
    }
    
    /**
     * 获取安全的字符串值
     */
    private String safeGetString(Map<String, Object> map, String key, String defaultValue) {
        // The literal text "null" in a response is treated like a missing value and gives the
        // default.
        if (map == null) return defaultValue;
        Object val = map.get(key);
        if (val == null || "null".equals(String.valueOf(val))) return defaultValue;
        return val.toString();
    }
    
    /**
     * 格式化日期
     */
    private String formatDate(String date) {
        // Splitting on "-" expects year, month and day, optionally followed by a space and a time;
        // month and day are parsed as integers, so leading zeros drop and 06 becomes 6.
        if (TextUtils.isEmpty(date) || "-".equals(date)) {
            return "";
        }
        try {
            // 尝试解析日期并格式化
            if (date.contains("-")) {
                String[] parts = date.split("-");
                // With no "-" or fewer than three parts, the input is returned unchanged; a
                // non-numeric month or day throws and also returns it unchanged.
                if (parts.length >= 3) {
                    String year = parts[0];
                    String month = parts[1];
                    String day = parts[2].split(" ")[0]; // 去掉可能的时间部分
                    return year + "年" + Integer.parseInt(month) + "月" + Integer.parseInt(day) + "日";
                }
            }
        } catch (Exception e) {
            // 解析失败，返回原始值
        }
        return date;
    }
    
    /**
     * 格式化数值
     */
    private String formatValue(Object val) {
        // Takes numbers directly and parses strings; null, "null", empty text and "-" all give
        // empty text.
        if (val == null || "null".equals(String.valueOf(val))) {
            return "";
        }
        
        try {
            double num;
            if (val instanceof Number) {
                num = ((Number) val).doubleValue();
            } else {
                String strVal = val.toString().trim();
                if (TextUtils.isEmpty(strVal) || "-".equals(strVal)) {
                    return "";
                }
                num = Double.parseDouble(strVal);
            }
            
            // Zero returns plain 0 with no decimals or unit.
            if (num == 0) {
                return "0";
            }
            
            // 按数量级格式化
            double absNum = Math.abs(num);
            // Scales by magnitude: 123456789 becomes 1.235亿, 56789 becomes 5.68万 and 1234.5 stays
            // 1234.50; negatives keep their sign, so -250000 gives -25.00万.
            if (absNum >= 100000000) {
                // 亿（1亿 = 100000000）
                return String.format("%.3f亿", num / 100000000);
            } else if (absNum >= 10000) {
                // 万（1万 = 10000）
                return String.format("%.2f万", num / 10000);
            } else {
                // 原始数值
                return String.format("%.2f", num);
            }
        } catch (Exception e) {
            // Text that does not parse as a number is shown as it came.
            return val.toString();
        }
    }
    
    /**
     * 格式化百分比值
     */
    private String formatPercentValue(Object val) {
        // Unlike formatValue, unparseable input gives empty text here, so no comparison suffix is
        // appended for it.
        if (val == null || "null".equals(String.valueOf(val))) {
            return "";
        }
        
        try {
            double num;
            if (val instanceof Number) {
                num = ((Number) val).doubleValue();
            } else {
                String strVal = val.toString().trim();
                if (TextUtils.isEmpty(strVal) || "-".equals(strVal)) {
                    return "";
                }
                num = Double.parseDouble(strVal);
            }
            
            if (num == 0) {
                return "0%";
            }
            
            // 小数形式乘以100转为百分比
            double percentNum = num * 100;
            // Treats the value as a fraction: 0.1234 gives 12.34% and -0.05 gives -5.00%.
            return String.format("%.2f%%", percentNum);
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * 获取日期后缀过滤
     */
    private String getDateSuffix() {
        // Each suffix is tested with contains against REPORT_DATE; in single-quarter mode the same
        // digits pick quarter-end dates, with digit 1 standing for the fourth quarter.
        switch (getQuarterFilter()) {
            case 1: return "-12-31"; // 年报
            case 2: return "-09-30"; // 三季报
            case 3: return "-06-30"; // 中报
            case 4: return "-03-31"; // 一季报
            default: return null;    // 全部
        }
    }
    
    /**
     * 获取报表类型名称
     */
    private String getReportTypeName() {
        switch (reportType) {
            case FinancialReportFragment.TYPE_BALANCE: return "资产负债表";
            case FinancialReportFragment.TYPE_INCOME: return "利润表";
            case FinancialReportFragment.TYPE_CASHFLOW: return "现金流量表";
            default: return "财务报表";
        }
    }
    
    /**
     * 获取模式显示名称
     */
    private String getModeDisplayName() {
        // For 210 this gives 单季度环比-全部; a quarter digit above 4 leaves the quarter name empty,
        // giving for example 按报告期-.
        int group = getModeGroup();
        int display = getDisplayMode();
        int quarter = getQuarterFilter();
        
        String modeName = "";
        String quarterName = "";
        
        // Any group other than 1 is named as single-quarter, the same split loadFinancialData uses
        // to choose the QC endpoints.
        if (group == 1) {
            // 报告期模式
            modeName = (display == 0) ? "按报告期" : "报告期同比";
            
            switch (quarter) {
                case 0: quarterName = "全部"; break;
                case 1: quarterName = "年报"; break;
                case 2: quarterName = "三季报"; break;
                case 3: quarterName = "中报"; break;
                case 4: quarterName = "一季报"; break;
            }
        } else {
            // 单季度模式
            modeName = (display == 0) ? "按单季度" : "单季度环比";
            
            switch (quarter) {
                case 0: quarterName = "全部"; break;
                case 1: quarterName = "四季度"; break;
                case 2: quarterName = "三季度"; break;
                case 3: quarterName = "二季度"; break;
                case 4: quarterName = "一季度"; break;
            }
        }
        
        return modeName + "-" + quarterName;
    }
    
    @Override
    public String getPromptText() {
        // Reads as statement, mode and stock name, for example 利润表 - 按报告期-年报 followed by the stock
        // name.
        return getReportTypeName() + " - " + getModeDisplayName() + " - " + stockName;
    }
    
    @Override
    public void fillListView(List<BaseItem2> data) {
        // There are three cases: no data and not loading starts a request and adds nothing;
        // loading with no data adds nothing; loaded data is rendered.
        if (!isLoading && allData == null) {
            loadFinancialData();
        } else if (allData != null) {
            displayFinancialData(data);
        }
    }
    
    @Override
    public void onCmdItemClicked(CommandItem item) {
        // Command id -1 forces a reload by clearing allData before starting a new request.
        if (item.cmdStrId == -1) {
            // 刷新数据
            allData = null;
            loadFinancialData();
        }
    }
    
    @Override
    public void onDataItemClicked(BaseItem2 item) {
        if (item instanceof SimpleListItem) {
            SimpleListItem si = (SimpleListItem) item;
            // Only data rows with id >= 1000 open the detail view; the -1 placeholders are
            // ignored.
            if (si.id >= 1000) {
                StringBuilder detailBuf = new StringBuilder();
                detailBuf.append(si.item);
                detailBuf.append("；\n");
                if (!TextUtils.isEmpty(si.desc)) {
                    // Each full-width comma becomes a line break, so every field sits on its own
                    // line under the date; the signs stay as + and - because desc and desc2 never
                    // went through the spoken replacement.
                    String str = si.desc.replace("，", "\n");
                    detailBuf.append(str);
                    detailBuf.append("\n");
                }
                if (!TextUtils.isEmpty(si.desc2)) {
                    String str = si.desc2.replace("，", "\n");
                    detailBuf.append(str);
                    detailBuf.append("\n");
                }
                Utils.showContentDetail(mActivity, detailBuf.toString());
            }
        }
    }
}
