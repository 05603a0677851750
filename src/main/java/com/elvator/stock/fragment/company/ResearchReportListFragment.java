/*
 * Loads up to 50 research reports for one stock, lists them, and opens a chosen report's page for
 * reading. fillListView starts requestData while dataLoaded is false. The background step fetches
 * JSON, and onSuccess passes it to parseResponse to fill reportItems, then sets dataLoaded so the
 * next fillListView builds a refresh command and one row per report. A row's id is its index in
 * reportItems, which onDataItemClicked uses to reach openReportDetail. Refresh clears dataLoaded
 * and requests again, while a failed or empty load speaks a message and leaves the screen.
 */
package com.elvator.stock.fragment.company;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.utils.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Eastmoney research report list fragment.
 */
public class ResearchReportListFragment extends CommonListFragment {

    private static final String TAG = "ResearchReportListFragment";

    private String stockCode;
    private Integer emMarket;

    private boolean dataLoaded = false;
    private boolean isRefresh = false;

    /**
     * Parsed reports in response order; null until the first parse reaches the data array.
     */
    private List<ReportItem> reportItems;

    public ResearchReportListFragment(CommonListActivity activity, String stockCode, Integer emMarket) {
        super(activity);
        this.stockCode = stockCode;
        this.emMarket = emMarket;
    }

    /**
     * publishDate holds the raw value and formattedDate the short form shown in rows; both stay
     * null when the response has no publishDate.
     */
    private static class ReportItem {
        String title;
        String orgSName;
        String emRatingName;
        String infoCode;
        String formattedDate;
        String publishDate;
    }

    @Override
    public void fillListView(List<BaseItem2> itemList) {
        if (!dataLoaded) {
            requestData();
            return;
        }

        itemList.add(new CommandItem(-1, "刷新"));
        if (reportItems == null || reportItems.isEmpty()) {
            itemList.add(new SimpleListItem(0, "暂无市场研报", ""));
            return;
        }

        for (int i = 0; i < reportItems.size(); i++) {
            ReportItem item = reportItems.get(i);
            // The subtitle joins the organisation name and the short date with a full-width comma
            // only when both are present. Either one alone appears without a separator, and
            // neither gives an empty subtitle.
            StringBuilder subTitle = new StringBuilder();
            if (!TextUtils.isEmpty(item.orgSName)) {
                subTitle.append(item.orgSName);
            }
            if (!TextUtils.isEmpty(item.formattedDate)) {
                if (subTitle.length() > 0) {
                    subTitle.append("，");
                }
                subTitle.append(item.formattedDate);
            }
            // The rating line stays empty when the report has no rating name.
            String title2 = "";
            if (!TextUtils.isEmpty(item.emRatingName)) {
                title2 = "评级: " + item.emRatingName;
            }
            // Row id i is the index that onDataItemClicked uses to look the report up again.
            itemList.add(new SimpleListItem(i, item.title, subTitle.toString(), title2));
        }
    }

    @Override
    public String getPromptText() {
        return "市场研报";
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        switch (item.cmdStrId) {
            case -1:
                isRefresh = true;
                dataLoaded = false;
                requestData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDataItemClicked(final BaseItem2 item) {
        if (item instanceof SimpleListItem) {
            SimpleListItem listItem = (SimpleListItem) item;
            if (reportItems != null) {
                int idx = listItem.id;
                // The range check ignores the placeholder row (id 0) when the list is empty, and
                // any id beyond the current list.
                if (idx >= 0 && idx < reportItems.size()) {
                    ReportItem reportItem = reportItems.get(idx);
                    openReportDetail(reportItem);
                }
            }
        }
    }

    private void openReportDetail(ReportItem item) {
        // Without infoCode no detail page address can be built, so the user only hears a notice.
        if (TextUtils.isEmpty(item.infoCode)) {
            Fusion.syncForceTTS("无法获取研报详情");
            return;
        }

        String url = "https://data.eastmoney.com/report/info/" + item.infoCode + ".html";
        // Passes the page address, a title, and an XPath that selects the div whose class is
        // ctx-content.
        Utils.readForUrl(mActivity, url, "研报详情", "//div[@class='ctx-content']");
    }

    private void requestData() {
        AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
            private String jsonStr;

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                try {
                    // Asks for page 1 with 50 reports using the stock code alone; an empty body
                    // counts as a failure.
                    jsonStr = EastmoneyHttp.getResearchReportList(stockCode, 1, 50);
                    if (TextUtils.isEmpty(jsonStr)) {
                        Log.e(TAG, "获取市场研报失败");
                        return -1;
                    }
                    return 200;
                } catch (Exception e) {
                    Log.e(TAG, "请求市场研报异常: " + e.getMessage());
                    e.printStackTrace();
                    return -1;
                }
            }

            @Override
            public boolean onSuccess() {
                // An empty parsed list is handled like a failed parse, with a spoken notice and a
                // return to the previous screen. dataLoaded is set before refreshFragment so the
                // next fillListView builds rows.
                if (parseResponse(jsonStr)) {
                    dataLoaded = true;
                    if (reportItems == null || reportItems.isEmpty()) {
                        Fusion.syncForceTTS("没有市场研报数据");
                        mActivity.back();
                        return true;
                    }
                    refreshFragment();
                    Fusion.syncForceTTS("加载成功");
                    isRefresh = false;
                } else {
                    Fusion.syncForceTTS("没有市场研报数据");
                    mActivity.back();
                }
                return true;
            }

            @Override
            public boolean onFail(int errorCode) {
                Fusion.syncForceTTS("获取市场研报失败");
                mActivity.back();
                return true;
            }

            @Override
            public void onCanceled() {
            }
        });
    }

    private boolean parseResponse(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return false;
        }

        try {
            JSONObject root = JSON.parseObject(jsonStr);
            if (root == null) {
                Log.e(TAG, "研报API返回为空");
                return false;
            }

            // Reports sit directly in the root's data array; a missing or empty array is a
            // successful parse with no reports.
            JSONArray list = root.getJSONArray("data");
            if (list == null || list.isEmpty()) {
                reportItems = new ArrayList<ReportItem>();
                return true;
            }

            reportItems = new ArrayList<ReportItem>(list.size());
            for (int i = 0; i < list.size(); i++) {
                JSONObject obj = list.getJSONObject(i);
                ReportItem item = new ReportItem();
                item.title = obj.getString("title");
                item.orgSName = obj.getString("orgSName");
                item.emRatingName = obj.getString("emRatingName");
                item.infoCode = obj.getString("infoCode");

                String publishDate = obj.getString("publishDate");
                if (!TextUtils.isEmpty(publishDate)) {
                    item.publishDate = publishDate;
                    try {
                        // Characters 5 to 9 are taken, so a value shaped like yyyy-MM-dd... yields
                        // MM-dd. A string shorter than 10 characters throws, and the whole value
                        // is shown instead.
                        item.formattedDate = publishDate.substring(5, 10);
                    } catch (Exception e) {
                        item.formattedDate = publishDate;
                    }
                }

                reportItems.add(item);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "解析市场研报数据失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
}
