/*
 * Shows a paged, spoken list of either new-share subscriptions or convertible bonds, depending on
 * the type given at construction. fillListView starts the first load when nothing is cached;
 * otherwise it copies the cached items into the list and adds a load-more entry while more pages
 * may exist. loadData fetches one page of row maps from EastmoneyHttp inside AsyncTaskDialog, then
 * turns each row into an item with a short description and a longer speech string. The list
 * callbacks and the async callbacks share the fields items, isLoading, hasMore and currentPage.
 * Clicking an item opens its detail fragment with the raw row map, and clicking load more requests
 * the next page.
 */
package com.elvator.stock.fragment.news;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.stock.R;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.utils.StringUtils;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 新股申购和可转债列表Fragment
 */
public class NewStockBondListFragment extends CommonListFragment {
    private static final String TAG = "NewStockBondListFragment";

    /**
     * Only TYPE_IPO is tested anywhere; any other value, not just TYPE_BOND, gets the bond title,
     * endpoint and parser.
     */
    public static final int TYPE_IPO = 0;
    public static final int TYPE_BOND = 1;

    /**
     * Fixed for the fragment's life; it selects the prompt text, the HTTP call and the parser used
     * in onSuccess.
     */
    private final int type;
    /**
     * Cache of every parsed item across all loaded pages; fillListView copies from it on each
     * rebuild, so it outlives individual list refreshes.
     */
    private final List<BaseItem2> items = new ArrayList<>();
    /**
     * Set while a request is in flight; it stops fillListView and loadMoreData from starting a
     * second request, and every callback clears it.
     */
    private boolean isLoading = false;
    /**
     * Starts true so the first rebuild shows load more; each successful page recomputes it, and an
     * empty later page sets it false.
     */
    private boolean hasMore = true;
    /**
     * Page number of the most recent request, 1-based; loadMoreData asks for the page after it.
     */
    private int currentPage = 1;
    private static final int PAGE_SIZE = 50;

    public NewStockBondListFragment(CommonListActivity activity, int type) {
        super(activity);
        this.type = type;
    }

    @Override
    public String getPromptText() {
        return type == TYPE_IPO ? "新股申购列表" : "可转债列表";
    }

    @Override
    public void fillListView(List<BaseItem2> listItems) {
        // With an empty cache and no request running, this call only starts page 1 and adds
        // nothing. If a request is already running, the else branch runs with no items but may
        // still add the load-more row because hasMore starts true.
        if (items.isEmpty() && !isLoading) {
            loadData(1, false);
        } else {
            listItems.addAll(items);
            if (hasMore) {
                listItems.add(new LoadMoreItem());
            }
        }
    }

    /**
     * 加载数据
     */
    private void loadData(final int page, final boolean isLoadMore) {
        // Set before the dialog opens so that a rebuild or a load-more click during the request
        // does not start another one.
        isLoading = true;
        // currentPage moves to the requested page before the request runs; a cancel restores it.
        final int previousPage = currentPage;
        currentPage = page;

        final int pageSize = PAGE_SIZE;
        AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
            private List<Map<String, Object>> result;

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                try {
                    if (type == TYPE_IPO) {
                        result = EastmoneyHttp.getNewStockBondData(page, pageSize);
                    } else {
                        result = EastmoneyHttp.getConvertibleBondData(page, pageSize);
                    }
                    // A null list is mapped to the same -1 code as an exception, so the caller
                    // cannot tell the two apart.
                    return result != null ? 200 : -1;
                } catch (Exception e) {
                    Log.e(TAG, "加载数据异常: " + e.getMessage());
                    return -1;
                }
            }

            @Override
            public boolean onSuccess() {
                isLoading = false;
                // An empty first page announces no data and returns true; an empty later page
                // returns false, keeps items and ends paging.
                if (result == null || result.isEmpty()) {
                    if (page == 1) {
                        Fusion.syncForceTTS("暂无数据");
                    } else {
                        hasMore = false;
                        refreshFragment();
                    }
                    return page == 1;
                }

                // Page 1 replaces the cache, so reloading from the start does not duplicate rows.
                // Later pages append after what is already held.
                if (page == 1) {
                    items.clear();
                }

                if (type == TYPE_IPO) {
                    parseAndAddIpoItems(result);
                } else {
                    parseAndAddBondItems(result);
                }

                // The raw row count is compared, not the number of items kept after filtering.
                // Example: 50 rows with 3 missing a code still give size 50 >= 50, so hasMore is
                // true; 37 rows give false.
                hasMore = result.size() >= pageSize;
                // Called after items and hasMore are both updated, so the rebuilt list reflects
                // the new page and the correct load-more state.
                refreshFragment();
                Fusion.syncForceTTS("加载成功");
                return true;
            }

            @Override
            public boolean onFail(int error) {
                isLoading = false;
                Fusion.syncForceTTS("加载失败");
                // Announces the failure and leaves the list screen. currentPage keeps the
                // requested page and the cache is not touched.
                mActivity.back();
                return false;
            }

            @Override
            public void onCanceled() {
                // Cancelling clears the loading flag and restores the page counter; the cached items stay.
                isLoading = false;
                // previousPage was captured before currentPage moved, so a cancelled load-more
                // from page 2 to 3 leaves currentPage at 2 and the next click asks for 3 again.
                currentPage = previousPage;
            }
        });
    }

    /**
     * 加载更多
     */
    private void loadMoreData() {
        // Both guards are needed: isLoading blocks repeated clicks during a request, and hasMore
        // stops requests after a short or empty page.
        if (!isLoading && hasMore) {
            // Example: after pages 1 and 2 have loaded, currentPage is 2, so this requests page 3
            // with 50 rows.
            loadData(currentPage + 1, true);
        }
    }

    /**
     * 解析新股申购数据
     */
    private void parseAndAddIpoItems(List<Map<String, Object>> data) {
        for (Map<String, Object> item : data) {
            String securityCode = getStringValue(item, "SECURITY_CODE");
            String securityName = getStringValue(item, "SECURITY_NAME");
            // 过滤掉代码或名称为空的新股
            if (TextUtils.isEmpty(securityCode) || TextUtils.isEmpty(securityName)) {
                // Skipped rows still count toward the page size check in onSuccess.
                continue;
            }
            String applyDate = formatDate(getStringValue(item, "APPLY_DATE"));
            String issuePrice = formatPrice(getObjectValue(item, "ISSUE_PRICE"));
            String marketType = getStringValue(item, "MARKET_TYPE");
            String dayWord = getStringValue(item, "CONTINUOUS_1WORD_NUM");
            // PROFIT is rounded to whole units by formatProfit. Example: 1234.5 becomes "1235".
            String profit = formatProfit(getObjectValue(item, "PROFIT"));
            String totalChange = formatPercent(getObjectValue(item, "TOTAL_CHANGE"));
            // Used raw, with a percent sign appended later and no number formatting.
            String lotteryRate = getStringValue(item, "ONLINE_ISSUE_LWR");

            // 标题
            String title = securityName + "，" + securityCode;

            // 构建描述（简洁）
            StringBuilder descSb = new StringBuilder();
            // Each later part adds a full-width comma only when something is already present, so
            // there is never a leading separator.
            if (!TextUtils.isEmpty(marketType)) {
                descSb.append(marketType);
            }
            if (!TextUtils.isEmpty(dayWord)) {
                if (descSb.length() > 0) descSb.append("，");
                descSb.append("状态:").append(dayWord);
            }
            if (!TextUtils.isEmpty(applyDate)) {
                if (descSb.length() > 0) descSb.append("，");
                descSb.append("申购:").append(applyDate);
            }
            if (!TextUtils.isEmpty(issuePrice) && !"-".equals(issuePrice)) {
                if (descSb.length() > 0) descSb.append("，");
                descSb.append("发行价:").append(issuePrice).append("元");
            }

            // 构建语音文本（详细）
            StringBuilder speakSb = new StringBuilder();
            // The title sits between the [n1] and [n0] markers. The lottery rate, gain and profit
            // below appear only in the speech text, not in the description.
            speakSb.append("[n1]").append(title).append("[n0]");
            if (!TextUtils.isEmpty(marketType)) {
                speakSb.append("，").append(marketType);
            }
            if (!TextUtils.isEmpty(dayWord)) {
                speakSb.append("，").append(dayWord);
            }
            if (!TextUtils.isEmpty(applyDate)) {
                speakSb.append("，申购日期").append(applyDate);
            }
            if (!TextUtils.isEmpty(issuePrice) && !"-".equals(issuePrice)) {
                speakSb.append("，发行价").append(issuePrice).append("元");
            }
            // 中签率
            if (!TextUtils.isEmpty(lotteryRate)) {
                speakSb.append("，中签率").append(lotteryRate).append("%");
            }
            // 上市后涨幅
            if (!TextUtils.isEmpty(totalChange)) {
                // totalChange has already passed through formatPercent, so spekPercent receives a
                // string that ends in "%".
                speakSb.append("，涨幅").append(StringUtils.spekPercent(totalChange));
            }
            // 每签获利
            if (!TextUtils.isEmpty(profit)) {
                speakSb.append("，每签获利").append(profit).append("元");
            }

            items.add(new IpoItem(securityCode, securityName, title, descSb.toString(), speakSb.toString(), item));
        }
    }

    /**
     * 解析可转债数据
     */
    private void parseAndAddBondItems(List<Map<String, Object>> data) {
        for (Map<String, Object> item : data) {
            String bondCode = getStringValue(item, "SECURITY_CODE");
            // Bonds read the name from SECURITY_NAME_ABBR, whereas new shares use SECURITY_NAME.
            String bondName = getStringValue(item, "SECURITY_NAME_ABBR");
            // 过滤掉代码或名称为空的可转债
            if (TextUtils.isEmpty(bondCode) || TextUtils.isEmpty(bondName)) {
                continue;
            }
            String applyDate = formatDate(getStringValue(item, "PUBLIC_START_DATE"));
            String issueScale = formatScale(getObjectValue(item, "ACTUAL_ISSUE_SCALE"));
            String rating = getStringValue(item, "RATING");
            // The 正股 field is taken from SECURITY_SHORT_NAME.
            String stockCode = getStringValue(item, "SECURITY_SHORT_NAME");
            String transferPrice = formatPrice(getObjectValue(item, "INITIAL_TRANSFER_PRICE"));
            // Numeric rates are multiplied by 100. Example: 0.0123 becomes "1.2300%".
            String lotteryRate = formatLotteryRate(getObjectValue(item, "ONLINE_GENERAL_LWR"));
            String convertStockPrice = formatPrice(getObjectValue(item, "CONVERT_STOCK_PRICE"));
            String premiumRatio = formatPercent(getObjectValue(item, "TRANSFER_PREMIUM_RATIO"));

            // 标题
            String title = bondName + "，" + bondCode;

            // 构建描述（简洁）
            StringBuilder descSb = new StringBuilder();
            // Rating comes first in the description, but the speech text below puts the
            // subscription date before it.
            if (!TextUtils.isEmpty(rating)) {
                descSb.append("评级:").append(rating);
            }
            if (!TextUtils.isEmpty(applyDate)) {
                if (descSb.length() > 0) descSb.append("，");
                descSb.append("申购:").append(applyDate);
            }
            if (!TextUtils.isEmpty(issueScale) && !"-".equals(issueScale)) {
                if (descSb.length() > 0) descSb.append("，");
                descSb.append("规模:").append(issueScale).append("亿");
            }
            if (!TextUtils.isEmpty(stockCode)) {
                if (descSb.length() > 0) descSb.append("，");
                descSb.append("正股:").append(stockCode);
            }
            if (!TextUtils.isEmpty(transferPrice) && !"-".equals(transferPrice)) {
                if (descSb.length() > 0) descSb.append("，");
                descSb.append("转股价:").append(transferPrice).append("元");
            }
            if (!TextUtils.isEmpty(convertStockPrice) && !"-".equals(convertStockPrice)) {
                if (descSb.length() > 0) descSb.append("，");
                descSb.append("正股价:").append(convertStockPrice).append("元");
            }
            if (!TextUtils.isEmpty(premiumRatio) && !"-".equals(premiumRatio)) {
                if (descSb.length() > 0) descSb.append("，");
                descSb.append("溢价率:").append(premiumRatio);
            }

            // 构建语音文本（详细）
            StringBuilder speakSb = new StringBuilder();
            // The description carries no lottery rate; it is added only to this speech text, at
            // the end.
            speakSb.append("[n1]").append(title).append("[n0]");
            if (!TextUtils.isEmpty(applyDate)) {
                speakSb.append("，申购日期").append(applyDate);
            }
            if (!TextUtils.isEmpty(rating)) {
                speakSb.append("，评级").append(rating);
            }
            if (!TextUtils.isEmpty(issueScale) && !"-".equals(issueScale)) {
                speakSb.append("，发行规模").append(issueScale).append("亿元");
            }
            if (!TextUtils.isEmpty(stockCode)) {
                speakSb.append("，正股").append(stockCode);
            }
            if (!TextUtils.isEmpty(transferPrice) && !"-".equals(transferPrice)) {
                speakSb.append("，初始转股价").append(transferPrice).append("元");
            }
            if (!TextUtils.isEmpty(convertStockPrice) && !"-".equals(convertStockPrice)) {
                speakSb.append("，正股价").append(convertStockPrice).append("元");
            }
            if (!TextUtils.isEmpty(premiumRatio) && !"-".equals(premiumRatio)) {
                speakSb.append("，转股溢价率").append(StringUtils.spekPercent(premiumRatio));
            }
            // 中签率
            if (!TextUtils.isEmpty(lotteryRate)) {
                speakSb.append("，中签率").append(lotteryRate);
            }

            // The row map is kept by reference so the detail fragment can read fields that are not
            // shown in the list.
            items.add(new BondItem(bondCode, bondName, title, descSb.toString(), speakSb.toString(), item));
        }
    }

    /**
     * 格式化日期（显示月日）
     */
    private static String formatDate(String date) {
        // Empty input, the literal text "null" and values starting with the checked prefix all
        // yield "", so no date part is shown or spoken.
        if (TextUtils.isEmpty(date) || "null".equals(date) || date.startsWith("9999-12-31")) {
            return "";
        }
        try {
            // 取出月日部分
            if (date.length() >= 10) {
                // Keeps characters 5 to 9, the month and day of a value shaped YYYY-MM-DD.
                // Example: "YYYY-MM-DD hh:mm" gives "MM-DD". Shorter strings are returned
                // unchanged.
                return date.substring(5, 10);
            }
        } catch (Exception e) {
            // ignore
        }
        return date;
    }

    /**
     * 格式化价格
     */
    private static String formatPrice(Object value) {
        if (value == null) return "";
        try {
            if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                // Zero and negative numbers give "", which callers treat as missing. Example:
                // 12.3456 becomes "12.35" because String.format rounds.
                if (d <= 0) return "";
                return String.format("%.2f", d);
            }
            String str = value.toString();
            if (TextUtils.isEmpty(str) || "null".equals(str) || "0".equals(str) || "-".equals(str)) {
                return "";
            }
            // Non-numeric values pass through unrounded. Example: the string "12.3456" stays
            // "12.3456"; only "", "null", "0" and "-" are rejected.
            return str;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 格式化百分比
     */
    private static String formatPercent(Object value) {
        if (value == null) return "";
        try {
            if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                // Only exactly zero is dropped, so negative changes remain. Example: -3.5 becomes
                // "-3.50%".
                if (d == 0) return "";
                return String.format("%.2f%%", d);
            }
            String str = value.toString();
            if (TextUtils.isEmpty(str) || "null".equals(str) || "-".equals(str) || "\u2013".equals(str)) return "";
            // String input gets a percent sign appended. Example: "12.5" becomes "12.5%". A hyphen
            // or an en dash alone gives "".
            return str + "%";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 格式化中签率
     */
    private static String formatLotteryRate(Object value) {
        if (value == null) return "";
        try {
            if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                if (d <= 0) return "";
                // 转换为百分比
                return String.format("%.4f%%", d * 100);
            }
            String str = value.toString();
            // Unlike the numeric branch, string rates are not scaled by 100; "0" is kept and
            // becomes "0%".
            if (TextUtils.isEmpty(str) || "null".equals(str)) return "";
            return str + "%";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 格式化发行规模
     */
    private static String formatScale(Object value) {
        if (value == null) return "";
        try {
            if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                if (d <= 0) return "";
                // The same rule as formatPrice, except that a lone en dash string is also
                // rejected. The caller appends "亿".
                return String.format("%.2f", d);
            }
            String str = value.toString();
            if (TextUtils.isEmpty(str) || "null".equals(str) || "0".equals(str) || "-".equals(str) || "\u2013".equals(str)) return "";
            return str;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 格式化盈亏
     */
    private static String formatProfit(Object value) {
        if (value == null) return "";
        try {
            if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                // Zero or negative profit gives "", so the speech omits the phrase. "%.0f" rounds
                // to the nearest whole unit.
                if (d <= 0) return "";
                return String.format("%.0f", d);
            }
            String str = value.toString();
            if (TextUtils.isEmpty(str) || "null".equals(str)) return "";
            // String input is not checked for "0" or "-", so those are returned as they are.
            return str;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null for an absent key; every format method maps null to "".
     */
    private static Object getObjectValue(Map<String, Object> map, String key) {
        return map.get(key);
    }

    private static String getStringValue(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // Absent or null values become "", which the TextUtils.isEmpty checks treat as missing.
        // Numbers become their toString form.
        return value != null ? value.toString() : "";
    }

    /**
     * 打开新股详情
     */
    private void openIpoDetail(IpoItem item) {
        String securityCode = item.securityCode;
        String securityName = item.securityName;

        // The enter prompt is spoken before the detail fragment is pushed.
        Fusion.syncForceTTS(mActivity.getString(R.string.enter));
        // The detail fragment takes the name before the code, the reverse of how the item stores
        // them.
        IpoDetailFragment fragment = new IpoDetailFragment(mActivity, item.rawData, securityName, securityCode);
        mActivity.enter(fragment);
    }

    /**
     * 打开可转债详情
     */
    private void openBondDetail(BondItem item) {
        String bondCode = item.bondCode;
        String bondName = item.bondName;

        Fusion.syncForceTTS(mActivity.getString(R.string.enter));
        // Same order as the new-share case: the raw row map, then the name, then the code.
        BondDetailFragment fragment = new BondDetailFragment(mActivity, item.rawData, bondName, bondCode);
        mActivity.enter(fragment);
    }

    @Override
    public void onDataItemClicked(BaseItem2 di) {
        // Dispatch is by runtime item class. A clicked item of any other class is ignored.
        if (di instanceof IpoItem) {
            openIpoDetail((IpoItem) di);
        } else if (di instanceof BondItem) {
            openBondDetail((BondItem) di);
        } else if (di instanceof LoadMoreItem) {
            // This path is guarded, so clicks during a request or after the last page do nothing.
            loadMoreData();
        }
    }

    // ============== 数据项类 ==============

    private static class IpoItem extends BaseItem2 {
        final String securityCode;
        final String securityName;
        final String title;
        final String description;
        final String speakString;
        final Map<String, Object> rawData;

        IpoItem(String securityCode, String securityName, String title, String description,
                String speakString, Map<String, Object> rawData) {
            this.securityCode = securityCode;
            this.securityName = securityName;
            this.title = title;
            this.description = description;
            this.speakString = speakString;
            this.rawData = rawData;
        }

        @Override
        protected String getItem() {
            // Serves as the list label: name and code joined by a full-width comma.
            return title;
        }

        @Override
        protected String getDescription() {
            return description;
        }

        @Override
        protected String getSpeakString() {
            return speakString;
        }
    }

    /**
     * Same shape as IpoItem, but keyed by bond code and name. It is routed to BondDetailFragment
     * on click.
     */
    private static class BondItem extends BaseItem2 {
        final String bondCode;
        final String bondName;
        final String title;
        final String description;
        final String speakString;
        final Map<String, Object> rawData;

        BondItem(String bondCode, String bondName, String title, String description,
                 String speakString, Map<String, Object> rawData) {
            this.bondCode = bondCode;
            this.bondName = bondName;
            this.title = title;
            this.description = description;
            this.speakString = speakString;
            this.rawData = rawData;
        }

        @Override
        protected String getItem() {
            return title;
        }

        @Override
        protected String getDescription() {
            return description;
        }

        @Override
        protected String getSpeakString() {
            return speakString;
        }
    }

    /**
     * A synthetic row added by fillListView only while hasMore is true; clicking it calls
     * loadMoreData.
     */
    private static class LoadMoreItem extends BaseItem2 {
        @Override
        protected String getItem() {
            return "加载更多";
        }

        @Override
        protected String getDescription() {
            // Empty, so this row has a label and speech but no secondary line.
            return "";
        }

        @Override
        protected String getSpeakString() {
            return "加载更多";
        }
    }
}
