/*
 * Lists the three statement types for one stock and forwards the chosen one to a second menu. Each
 * row id is one of the TYPE_* constants. A click speaks the enter prompt and then the statement
 * name, and opens FinancialReportSubFragment with the stock fields and that type. The stock fields
 * are kept only to be passed on, and stockName also appears in the prompt.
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
 * 财务报表类型选择：资产负债表/利润表/现金流量表
 */
public class FinancialReportFragment extends CommonListFragment {

    /**
     * These values are the row ids, the switch cases in onDataItemClicked and the reportType
     * handed on; FinancialReportSubFragment compares against them, so changing one changes which
     * menu and title it shows.
     */
    public static final int TYPE_BALANCE = 1;  // 资产负债表
    public static final int TYPE_INCOME = 2;   // 利润表
    public static final int TYPE_CASHFLOW = 3; // 现金流量表

    private String stockName;
    private String stockCode;
    private Integer stockType;
    private Integer emMarket;

    public FinancialReportFragment(CommonListActivity aActivity, String stockName, String stockCode, Integer stockType, Integer emMarket) {
        super(aActivity);
        this.stockName = stockName;
        this.stockCode = stockCode;
        this.stockType = stockType;
        this.emMarket = emMarket;
    }

    @Override
    public void fillListView(List<BaseItem2> aListItem) {
        aListItem.add(new SimpleListItem(TYPE_BALANCE, "资产负债表", "资产、负债、所有者权益"));
        aListItem.add(new SimpleListItem(TYPE_INCOME, "利润表", "收入、成本、利润等损益数据"));
        aListItem.add(new SimpleListItem(TYPE_CASHFLOW, "现金流量表", "经营、投资、筹资现金流"));
    }

    @Override
    public String getPromptText() {
        return "财务报表 - " + stockName;
    }

    @Override
    public void onCmdItemClicked(CommandItem aItem) {
    }

    @Override
    public void onDataItemClicked(BaseItem2 aItem) {
        if (aItem instanceof SimpleListItem) {
            int reportType = ((SimpleListItem) aItem).id;
            // The enter prompt is spoken before the id is checked, so an unknown id still hears it
            // before the default case returns without navigating.
            Fusion.syncForceTTS(mActivity.getString(R.string.enter));
            // Spoken name comes from this switch, not from the clicked row's text.
            String typeName = "";
            switch (reportType) {
                case TYPE_BALANCE:
                    typeName = "资产负债表";
                    break;
                case TYPE_INCOME:
                    typeName = "利润表";
                    break;
                case TYPE_CASHFLOW:
                    typeName = "现金流量表";
                    break;
                default:
                    return;
            }
            Fusion.syncForceTTS(typeName);
            // 进入第二层：按报告期/按单季度 选择
            FinancialReportSubFragment subFragment = new FinancialReportSubFragment(mActivity, stockName, stockCode, stockType, emMarket, reportType);
            mActivity.enter(subFragment);
        }
    }
}
