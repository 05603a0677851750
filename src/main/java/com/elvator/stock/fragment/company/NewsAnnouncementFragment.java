/*
 * Menu screen for a stock's news section. fillListView adds rows with ids 1 to 4, and
 * onDataItemClicked maps each id to a child list fragment built from stockCode and emMarket. Each
 * click announces entry by TTS before mActivity.enter.
 */
package com.elvator.stock.fragment.company;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.stock.R;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;
import java.util.Map;

/**
 * 新闻公告界面
 */
public class NewsAnnouncementFragment extends CommonListFragment {
	private String stockCode;
	private String stockName;
	private Integer emMarket;
	private Map<String, Object> stockData;
	private EmClassifyEnum classify;

	public NewsAnnouncementFragment(CommonListActivity activity, Map<String, Object> stockData, String stockName, String stockCode, Integer emMarket) {
		// Without a classify argument, the stock is treated as EmClassifyEnum.AStock, so the
		// holdings row is hidden.
		this(activity, stockData, stockName, stockCode, emMarket, EmClassifyEnum.AStock);
	}

	public NewsAnnouncementFragment(CommonListActivity activity, Map<String, Object> stockData, String stockName, String stockCode, Integer emMarket, EmClassifyEnum classify) {
		super(activity);
		this.stockData = stockData;
		this.stockName = stockName;
		this.stockCode = stockCode;
		this.emMarket = emMarket;
		this.classify = classify;
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		items.add(new SimpleListItem(1, "官方公告", ""));
		items.add(new SimpleListItem(2, "新闻资讯", ""));
		// The research-report row is left out when emMarket is 128, the value NewsInfoListFragment
		// treats as Hong Kong.
		if (emMarket != 128) items.add(new SimpleListItem(3, "市场研报", ""));
		// The holdings row appears only for EmClassifyEnum.Fund.
		if (classify == EmClassifyEnum.Fund) {
			items.add(new SimpleListItem(4, "持仓明细", ""));
		}
	}

	@Override
	public String getPromptText() {
		return "新闻公告";
	}

	@Override
	public void onDataItemClicked(BaseItem2 item) {
		if (item instanceof SimpleListItem) {
			int id = ((SimpleListItem) item).id;
			if (id == 1) {
				Fusion.syncForceTTS(mActivity.getString(R.string.enter));
				OfficialAnnouncementListFragment fragment = new OfficialAnnouncementListFragment(mActivity, stockCode, emMarket);
				mActivity.enter(fragment);
			} else if (id == 2) {
				Fusion.syncForceTTS(mActivity.getString(R.string.enter));
				NewsInfoListFragment fragment = new NewsInfoListFragment(mActivity, stockCode, emMarket);
				mActivity.enter(fragment);
			} else if (id == 3) {
				Fusion.syncForceTTS(mActivity.getString(R.string.enter));
				ResearchReportListFragment fragment = new ResearchReportListFragment(mActivity, stockCode, emMarket);
				mActivity.enter(fragment);
			} else if (id == 4) {
				// 持仓明细
				Fusion.syncForceTTS(mActivity.getString(R.string.enter));
				// FundHoldingsFragment takes the code before the name, the reverse of this class's
				// constructors.
				FundHoldingsFragment fragment = new FundHoldingsFragment(mActivity, stockCode, stockName, emMarket);
				mActivity.enter(fragment);
			}
		}
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {}
}
