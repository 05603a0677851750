/*
 * Builds the company-profile menu for one stock and opens the matching detail screen for the
 * chosen row. The constructor settles the market code and a derived stock type. It takes the
 * passed-in market only when it is 128; otherwise it reads the market from the "f59" entry of
 * stockData. fillListView offers ids 1–4 and drops ids 2 and 3 for market 128. onDataItemClicked
 * passes name, code, type and market unchanged to the chosen fragment.
 */
package com.elvator.stock.fragment.company;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeakManager;
import com.elvator.stock.R;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;
import java.util.Map;

public class CompanyProfileFragment extends CommonListFragment {

    private Map<String, Object> stockData;
    private String stockCode;
    private String stockName;
    private Integer emMarket;
    /**
     * Set only by the switch below, so it stays null for market 128, when stockData or its "f59"
     * entry is null, when parsing fails, or for any market other than 0, 1 or 90.
     */
    private Integer stockType;


    public CompanyProfileFragment(CommonListActivity activity, Map<String, Object> stockData, String stockName, String stockCode, Integer emMarket) {
        super(activity);
        this.stockData = stockData;
        this.stockName = stockName;
        this.stockCode = stockCode;
        // A passed-in 128 is kept and stockData is never read; any other passed-in value is
        // dropped and replaced by the parsed "f59" value.
        if (emMarket == 128) {
            this.emMarket = emMarket;
        } else if (stockData != null) {
            Object val = stockData.get("f59");
            if (val != null ) {
                try {
                    this.emMarket = Integer.parseInt(val.toString());
                    // Maps the parsed market to a stock type: 0 gives 2, 1 gives 1, 90 gives 6.
                    // For example, "1" yields emMarket 1 and stockType 1, while "5" yields
                    // emMarket 5 with stockType left null.
                    switch (this.emMarket) {
                        case 0:
                            stockType = 2;
                            break;
                        case 1:
                            stockType = 1;
                            break;
                        case 90:
                            stockType = 6;
                            break;
                    }
                } catch (Exception e) {
                    // A non-numeric "f59" value throws before the assignment, so emMarket stays
                    // null.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void fillListView(List<BaseItem2> aListItem) {
        aListItem.add(new SimpleListItem(1, "公司简介", ""));
        // Only market 128 loses rows 2 and 3; a null market, as after a failed parse, still shows
        // all four rows.
        if (emMarket == null || emMarket != 128) {
            aListItem.add(new SimpleListItem(2, "经营分析", ""));
            aListItem.add(new SimpleListItem(3, "股东人数", ""));
        }
        aListItem.add(new SimpleListItem(4, "财务报表", ""));
    }

    @Override
    public String getPromptText() {
        return "公司概况";
    }

    @Override
    public void onCmdItemClicked(CommandItem aItem) {
    }

    @Override
    public void onDataItemClicked(BaseItem2 aItem) {
        // Every branch speaks the enter prompt before entering its fragment; an id outside 1–4
        // does nothing.
        if (aItem instanceof SimpleListItem) {
            int id = ((SimpleListItem) aItem).id;
            switch (id) {
                case 1:
                    SpeakManager.getInstance().speakPriorityDefault(mActivity.getString(R.string.enter));
                    CompanyDetailFragment detailFragment = new CompanyDetailFragment(mActivity, stockName, stockCode, stockType, emMarket);
                    mActivity.enter(detailFragment);
                    break;
                case 2:
                    SpeakManager.getInstance().speakPriorityDefault(mActivity.getString(R.string.enter));
                    BusinessAnalysisFragment analysisFragment = new BusinessAnalysisFragment(mActivity, stockName, stockCode, stockType, emMarket);
                    mActivity.enter(analysisFragment);
                    break;
                case 3:
                    SpeakManager.getInstance().speakPriorityDefault(mActivity.getString(R.string.enter));
                    HolderNumFragment holderNumFragment = new HolderNumFragment(mActivity, stockName, stockCode, stockType, emMarket);
                    mActivity.enter(holderNumFragment);
                    break;
                case 4:
                    SpeakManager.getInstance().speakPriorityDefault(mActivity.getString(R.string.enter));
                    FinancialReportFragment financialReportFragment = new FinancialReportFragment(mActivity, stockName, stockCode, stockType, emMarket);
                    mActivity.enter(financialReportFragment);
                    break;
            }
        }
    }
}
