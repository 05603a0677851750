/*
 * Second-level menu that picks how one statement type is viewed, then opens
 * FinancialReportDataFragment with the statement type and the chosen view id. The constructor
 * fixes isHK once from emMarket. fillListView then builds one of three menus: a two-row menu for
 * market 128, or the full menu, which leaves out the quarter groups for the balance sheet. A click
 * speaks the prompt and the row label and forwards the row id as it is, so the data fragment must
 * understand every ID_* value listed here.
 */
package com.elvator.stock.fragment.company;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.stock.R;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * 第二层：选择查看类型（港A通用）
 * 港股（emMarket=128）：仅显示"按报告期-全部"和"按报告期-年报"
 * 非港股：显示按报告期-全部/年报/三季报/中报/一季报、报告期同比，资产负债表以外还显示单季度、单季度环比
 */
public class FinancialReportSubFragment extends CommonListFragment {

    // 按报告期
    public static final int ID_REPORT_ALL = 100;
    /**
     * In every group the last digit 0 means all periods, and digits 1 to 4 pick 12-31, 09-30,
     * 06-30 and 03-31 in that order. For example, 102 is the cumulative 09-30 report and 212 is
     * the third-quarter quarter-on-quarter change.
     */
    public static final int ID_REPORT_YEAR = 101;
    public static final int ID_REPORT_Q3 = 102;
    public static final int ID_REPORT_HALF = 103;
    public static final int ID_REPORT_Q1 = 104;
    // 报告期同比
    public static final int ID_YOY_ALL = 110;
    public static final int ID_YOY_YEAR = 111;
    public static final int ID_YOY_Q3 = 112;
    public static final int ID_YOY_HALF = 113;
    public static final int ID_YOY_Q1 = 114;
    // 按单季度
    public static final int ID_QUARTER_ALL = 200;
    public static final int ID_QUARTER_Q4 = 201;
    public static final int ID_QUARTER_Q3 = 202;
    public static final int ID_QUARTER_Q2 = 203;
    public static final int ID_QUARTER_Q1 = 204;
    // 单季度环比
    public static final int ID_QOQ_ALL = 210;
    public static final int ID_QOQ_Q4 = 211;
    public static final int ID_QOQ_Q3 = 212;
    public static final int ID_QOQ_Q2 = 213;
    public static final int ID_QOQ_Q1 = 214;

    private String stockName;
    private String stockCode;
    private Integer stockType;
    private Integer emMarket;
    /**
     * Fixed when the fragment is built, so the menu shape never changes while this fragment lives.
     */
    private boolean isHK;
    private int reportType; // 传入的报表类型：1=资产负债表, 2=利润表, 3=现金流量表

    public FinancialReportSubFragment(CommonListActivity aActivity, String stockName, String stockCode, Integer stockType, Integer emMarket, int reportType) {
        super(aActivity);
        this.stockName = stockName;
        this.stockCode = stockCode;
        this.stockType = stockType;
        this.emMarket = emMarket;
        this.reportType = reportType;
        // The null check comes first, so a null market counts as non-HK and gets the full menu.
        this.isHK = (emMarket != null && emMarket == 128);
    }

    @Override
    public void fillListView(List<BaseItem2> aListItem) {
        // Row counts are 2 for market 128, 10 for a non-HK balance sheet and 20 for a non-HK
        // income or cash-flow statement.
        if (isHK) {
            aListItem.add(new SimpleListItem(ID_REPORT_ALL, "按报告期-全部", "所有报告期的累计数据"));
            aListItem.add(new SimpleListItem(ID_REPORT_YEAR, "按报告期-年报", "年度累计数据(12-31)"));
        } else {
            aListItem.add(new SimpleListItem(ID_REPORT_ALL, "按报告期-全部", "所有报告期的累计数据"));
            aListItem.add(new SimpleListItem(ID_REPORT_YEAR, "按报告期-年报", "年度累计数据(12-31)"));
            aListItem.add(new SimpleListItem(ID_REPORT_Q3, "按报告期-三季报", "前三季度累计数据(09-30)"));
            aListItem.add(new SimpleListItem(ID_REPORT_HALF, "按报告期-中报", "半年累计数据(06-30)"));
            aListItem.add(new SimpleListItem(ID_REPORT_Q1, "按报告期-一季报", "一季度累计数据(03-31)"));
            aListItem.add(new SimpleListItem(ID_YOY_ALL, "报告期同比-全部", "所有报告期同比变化"));
            aListItem.add(new SimpleListItem(ID_YOY_YEAR, "报告期同比-年报", "年报同比变化(12-31)"));
            aListItem.add(new SimpleListItem(ID_YOY_Q3, "报告期同比-三季报", "三季报同比变化(09-30)"));
            aListItem.add(new SimpleListItem(ID_YOY_HALF, "报告期同比-中报", "中报同比变化(06-30)"));
            aListItem.add(new SimpleListItem(ID_YOY_Q1, "报告期同比-一季报", "一季报同比变化(03-31)"));
            // 资产负债表不显示单季度选项
            if (reportType != FinancialReportFragment.TYPE_BALANCE) {
                aListItem.add(new SimpleListItem(ID_QUARTER_ALL, "按单季度-全部", "各季度单独数据"));
                aListItem.add(new SimpleListItem(ID_QUARTER_Q4, "按单季度-四季度", "第四季度数据(12-31)"));
                aListItem.add(new SimpleListItem(ID_QUARTER_Q3, "按单季度-三季度", "第三季度数据(09-30)"));
                aListItem.add(new SimpleListItem(ID_QUARTER_Q2, "按单季度-二季度", "第二季度数据(06-30)"));
                aListItem.add(new SimpleListItem(ID_QUARTER_Q1, "按单季度-一季度", "第一季度数据(03-31)"));
                aListItem.add(new SimpleListItem(ID_QOQ_ALL, "单季度环比-全部", "各季度环比变化"));
                aListItem.add(new SimpleListItem(ID_QOQ_Q4, "单季度环比-四季度", "四季度环比变化(12-31)"));
                aListItem.add(new SimpleListItem(ID_QOQ_Q3, "单季度环比-三季度", "三季度环比变化(09-30)"));
                aListItem.add(new SimpleListItem(ID_QOQ_Q2, "单季度环比-二季度", "二季度环比变化(06-30)"));
                aListItem.add(new SimpleListItem(ID_QOQ_Q1, "单季度环比-一季度", "一季度环比变化(03-31)"));
            }
        }
    }

    @Override
    public String getPromptText() {
        // The title depends only on reportType, unlike the parent menu's title, which includes the
        // stock name.
        switch (reportType) {
            case FinancialReportFragment.TYPE_BALANCE:
                return "资产负债表";
            case FinancialReportFragment.TYPE_INCOME:
                return "利润表";
            case FinancialReportFragment.TYPE_CASHFLOW:
                return "现金流量表";
            default:
                // Reached for any reportType outside 1–3.
                return "财务报表";
        }
    }

    @Override
    public void onCmdItemClicked(CommandItem aItem) {
    }

    @Override
    public void onDataItemClicked(BaseItem2 aItem) {
        if (aItem instanceof SimpleListItem) {
            SimpleListItem item = (SimpleListItem) aItem;
            int id = item.id;
            // No id check is made: any row, including a quarter row, speaks the enter prompt and
            // then its own label before opening the data fragment.
            Fusion.syncForceTTS(mActivity.getString(R.string.enter));
            Fusion.syncForceTTS(item.item);
            FinancialReportDataFragment dataFragment = new FinancialReportDataFragment(mActivity, stockName, stockCode, stockType, emMarket, reportType, id);
            mActivity.enter(dataFragment);
        }
    }
}
