/*
 * Builds the top-level menu of international market categories and routes each choice to a quote
 * list. fillListView lists the CATEGORIES names in order. A click maps the clicked text back to
 * its index with findCategoryIndex. That index either opens an inline futures sub-menu or is
 * looked up in getMarketCodes to open an InternationalCategoryFragment with one or more market
 * codes, so the order of CATEGORIES has to match the case numbers in getMarketCodes.
 */
package com.elvator.stock.fragment.international;

import com.elvator.common.BaseItem2;
import com.elvator.stock.R;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * 国际市场一级目录界面。
 * <p>
 * 展示六个一级固定项：全球指数、国债利率、期货、外汇、港股、美股。
 * 点击后进入对应品种列表页（期货需先进入二级子目录选择具体品种）。
 */
public class InternationalMarketFragment extends CommonListFragment {

    /** 一级目录定义：资源ID + 是否为期货（需要二级菜单） */
    private static final CategoryInfo[] CATEGORIES = {
            new CategoryInfo(R.string.international_category_global_indices, false),
            new CategoryInfo(R.string.international_category_bond_yield, false),
            new CategoryInfo(R.string.international_category_futures, true),
            new CategoryInfo(R.string.international_category_fx, false),
            new CategoryInfo(R.string.international_category_hk, false),
            new CategoryInfo(R.string.international_category_us, false),
    };

    /** 期货二级目录定义 */
    private static final SubCategoryInfo[] FUTURES_SUB_CATEGORIES = {
            new SubCategoryInfo(R.string.international_futures_precious, "101"),
            new SubCategoryInfo(R.string.international_futures_energy, "102"),
            new SubCategoryInfo(R.string.international_futures_lme, "109"),
            new SubCategoryInfo(R.string.international_futures_brent, "112"),
    };

    public InternationalMarketFragment(CommonListActivity act) {
        super(act);
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        for (CategoryInfo info : CATEGORIES) {
            // Rows carry only the resolved display text, so clicks are matched back by text rather
            // than by position.
            list.add(new SimpleListItem(0, mActivity.getString(info.nameResId)));
        }
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.international_market_w);
    }

    @Override
    public void onDataItemClicked(BaseItem2 baseItem2) {
        // Clicks on other item types, or on text that matches no category, are ignored.
        if (baseItem2 instanceof SimpleListItem) {
            String name = ((SimpleListItem) baseItem2).item;
            int index = findCategoryIndex(name);
            if (index < 0) {
                return;
            }
            Fusion.syncForceTTS("进入" + name);
            CategoryInfo info = CATEGORIES[index];
            // Futures has no case in getMarketCodes and would get an empty array, so it is routed
            // to the sub-menu before any code lookup.
            if (info.hasSubCategories) {
                showFuturesSubCategories();
            } else {
                String[] marketCodes = getMarketCodes(index);
                // An empty code array opens nothing, so an index without a case does nothing
                // beyond the entry announcement already spoken.
                if (marketCodes.length > 0) {
                    Fusion.syncForceTTS(mActivity.getString(R.string.enter));
                    mActivity.enter(new InternationalCategoryFragment(mActivity,
                            marketCodes, getCategoryName(mActivity, index)));
                }
            }
        }
    }

    /**
     * Linear scan comparing resolved strings. If two categories share a display text the first one
     * wins, and -1 means no match.
     */
    private int findCategoryIndex(String name) {
        for (int i = 0; i < CATEGORIES.length; i++) {
            if (mActivity.getString(CATEGORIES[i].nameResId).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static class CategoryInfo {
        final int nameResId;
        final boolean hasSubCategories;

        CategoryInfo(int nameResId, boolean hasSubCategories) {
            this.nameResId = nameResId;
            this.hasSubCategories = hasSubCategories;
        }
    }

    /** 根据一级菜单索引返回对应的东财市场编码数组（可以一次查询多个市场） */
    static final String[] getMarketCodes(int categoryIndex) {
        // Cases are CATEGORIES indices. Index 2 (futures) has no entry because its codes live in
        // FUTURES_SUB_CATEGORIES. Index 4 returns two codes, which InternationalCategoryFragment
        // queries one after the other and merges into a single list.
        switch (categoryIndex) {
            case 0: // 全球指数
                return new String[]{"100"};
            case 1: // 国债利率
                return new String[]{"171"};
            case 3: // 外汇
                return new String[]{"133"};
            case 4: // 港股 116+124
                return new String[]{"116", "124"};
            case 5: // 美股
                return new String[]{"105"};
            default:
                return new String[0];
        }
    }

    /** 获取一级分类名称 */
    static final String getCategoryName(CommonListActivity act, int categoryIndex) {
        // categoryIndex must lie within CATEGORIES, otherwise the array access throws.
        return act.getString(CATEGORIES[categoryIndex].nameResId);
    }

    private void showFuturesSubCategories() {
        // Read once here so the anonymous fragment reuses the same title.
        final String futuresTitle = mActivity.getString(R.string.international_category_futures);
        Fusion.syncForceTTS(mActivity.getString(R.string.enter));
        // The sub-menu is an anonymous fragment built on each visit, listing
        // FUTURES_SUB_CATEGORIES in order.
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<BaseItem2> list) {
                for (SubCategoryInfo sub : FUTURES_SUB_CATEGORIES) {
                    list.add(new SimpleListItem(0, mActivity.getString(sub.nameResId)));
                }
            }

            @Override
            public String getPromptText() {
                return futuresTitle;
            }

            @Override
            public void onDataItemClicked(BaseItem2 baseItem2) {
                // The cast relies on this fill adding only SimpleListItem rows. The name is
                // matched to find the single market code to open, and no match does nothing.
                String subName = ((SimpleListItem) baseItem2).item;
                for (SubCategoryInfo sub : FUTURES_SUB_CATEGORIES) {
                    if (mActivity.getString(sub.nameResId).equals(subName)) {
                        Fusion.syncForceTTS("进入" + subName);
                        mActivity.enter(new InternationalCategoryFragment(mActivity,
                                new String[]{sub.marketCode}, subName));
                        break;
                    }
                }
            }
        });
    }

    /**
     * Pairs a displayed name with the single market code opened for it.
     */
    static class SubCategoryInfo {
        final int nameResId;
        final String marketCode;

        SubCategoryInfo(int nameResId, String marketCode) {
            this.nameResId = nameResId;
            this.marketCode = marketCode;
        }
    }
}
