/*
 * Loads up to 20 recent announcements for one stock, lists them, and shows a chosen one as plain
 * text. The first fillListView call finds dataLoaded false and starts requestData, whose
 * background step fetches JSON through EastmoneyHttp. Its onSuccess passes the JSON to
 * parseResponse, which fills annItems, and then sets dataLoaded, so the next fillListView builds a
 * refresh command plus one row per item. Each row's id is its index in annItems, which
 * onDataItemClicked uses to pick the item and load its body through loadAnnouncementContent.
 * Refresh clears dataLoaded and requests again, while a failed or empty load speaks a message and
 * leaves the screen.
 */
package com.elvator.stock.fragment.company;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;

/**
 * 官方公告列表Fragment
 * 展示A股/港股最近20条官方公告
 */
public class OfficialAnnouncementListFragment extends CommonListFragment {

    private static final String TAG = "OfficialAnnouncementListFragment";

    private String stockCode;
    /**
     * Market code passed in by the caller; null falls back to the non-HK path with market prefix
     * 1.
     */
    private Integer emMarket;
    private boolean isHK = false;

    private boolean dataLoaded = false;
    private boolean isRefresh = false;

    /**
     * Parsed items in response order; null until the first parse reaches the list, and replaced by
     * a new list on each later parse.
     */
    private List<AnnouncementItem> annItems;
    private int totalHits;

    public OfficialAnnouncementListFragment(CommonListActivity activity, String stockCode, Integer emMarket) {
        super(activity);
        this.stockCode = stockCode;
        this.emMarket = emMarket;
        // Null-safe test: only a non-null emMarket of exactly 128 selects the HK request in
        // requestData.
        this.isHK = (emMarket != null && emMarket == 128);
    }

    private static class AnnouncementItem {
        String title;
        String displayTime;
        String columnName;
        String artCode;
        String url;
    }

    /**
     * Builds the id used by the non-HK request as market prefix, dot, and code: emMarket 0 or 90
     * gives prefix 0, and any other value or null gives 1, so emMarket 90 with code 123456 yields
     * "0.123456".
     */
    private String getMarketStockList() {
        String market = "1";
        if (emMarket != null) {
            switch (emMarket) {
                case 0:
                case 90:
                    market = "0";
                    break;
                default:
                    market = "1";
                    break;
            }
        }
        return market + "." + stockCode;
    }

    @Override
    public void fillListView(List<BaseItem2> itemList) {
        if (!dataLoaded) {
            requestData();
        } else {
            // Command id -1 is the value onCmdItemClicked matches to start a refresh.
            itemList.add(new CommandItem(-1, "刷新"));
            if (annItems == null || annItems.isEmpty()) {
                // The placeholder row has id 0; with annItems null or empty, the checks in
                // onDataItemClicked ignore a click on it.
                itemList.add(new SimpleListItem(0, "暂无相关公告", ""));
            } else {
                for (int i = 0; i < annItems.size(); i++) {
                    AnnouncementItem item = annItems.get(i);
                    // The row id is the index i, so a click can be mapped straight back to
                    // annItems.
                    itemList.add(new SimpleListItem(i, item.title, item.displayTime));
                }
            }
        }
    }

    @Override
    public String getPromptText() {
        return "官方公告";
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        switch (item.cmdStrId) {
            case -1: // 刷新
                isRefresh = true;
                // With dataLoaded cleared, it becomes true again only if the new response parses.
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
            if (annItems != null) {
                int idx = listItem.id;
                // The range check drops ids that do not index the current annItems, such as the
                // empty-list placeholder.
                if (idx >= 0 && idx < annItems.size()) {
                    AnnouncementItem annItem = annItems.get(idx);
                    // Items whose art_code was missing or empty keep a null artCode and only
                    // produce a spoken notice.
                    if (!TextUtils.isEmpty(annItem.artCode)) {
                        loadAnnouncementContent(annItem);
                    } else {
                        Fusion.syncForceTTS("无可用内容");
                    }
                }
            }
        }
    }

    private void loadAnnouncementContent(final AnnouncementItem annItem) {
        AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
            // Set during the background step and read by onSuccess to open the editor.
            private String plainText;

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                try {
                    String jsonStr = EastmoneyHttp.getAnnouncementContent(annItem.artCode);
                    if (!TextUtils.isEmpty(jsonStr)) {
                        JSONObject json = JSON.parseObject(jsonStr);
                        if (json != null && json.getIntValue("success") == 1) {
                            JSONObject data = json.getJSONObject("data");
                            if (data != null) {
                                String htmlContent = data.getString("notice_content");
                                if (!TextUtils.isEmpty(htmlContent)) {
                                    plainText = Jsoup.parse(htmlContent).text();
                                    return 200;
                                }
                            }
                        }
                    }
                    return -1;
                } catch (Exception e) {
                    Log.e(TAG, "加载公告内容异常: " + e.getMessage());
                    e.printStackTrace();
                    return -1;
                }
            }

            @Override
            public boolean onSuccess() {
                ContentDetailEditor.startWithContent(mActivity, plainText, "");
                return true;
            }

            @Override
            public boolean onFail(int errorCode) {
                // A failed load speaks the error and keeps the list.
                Fusion.syncForceTTS("加载公告内容失败");
                return false;
            }

            @Override
            public void onCanceled() {
            }
        });
    }

    private static class Util {
        static boolean isAppInstalled(Context context, String packageName) {
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * 港股 code 补零到 5 位
     */
    private String padHKStockCode(String code) {
        // A null or empty code is returned unchanged.
        if (TextUtils.isEmpty(code)) return code;
        // Only codes longer than 5 characters lose their non-digits: HK0700 becomes 0700 and then
        // 00700, while 700 is only padded to 00700. An all-digit code longer than 5 characters is
        // kept as it is.
        if (code.length() > 5) {
            code = code.replaceAll("[^0-9]", "");
        }
        while (code.length() < 5) {
            code = "0" + code;
        }
        return code;
    }

    private void requestData() {
        AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
            private String jsonStr;

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                try {
                    // HK requests use the padded code with a 116 prefix plus an extra H argument;
                    // the others use getMarketStockList. Both ask for page 1 with 20 items.
                    if (isHK) {
                        jsonStr = EastmoneyHttp.getSecurityAnnouncements(
                                "116." + padHKStockCode(stockCode), 1, 20, "H");
                    } else {
                        jsonStr = EastmoneyHttp.getSecurityAnnouncements(
                                getMarketStockList(), 1, 20);
                    }
                    // An empty body counts as a failure here, so onSuccess only ever parses a
                    // non-empty string.
                    if (TextUtils.isEmpty(jsonStr)) {
                        Log.e(TAG, "获取官方公告失败");
                        return -1;
                    }
                    return 200;
                } catch (Exception e) {
                    Log.e(TAG, "请求官方公告异常: " + e.getMessage());
                    e.printStackTrace();
                    return -1;
                }
            }

            @Override
            public boolean onSuccess() {
                // dataLoaded is set before refreshFragment so that the following fillListView
                // builds rows instead of requesting again.
                if (parseResponse(jsonStr)) {
                    dataLoaded = true;
                    if (annItems == null || annItems.isEmpty()) {
                        // A parsed but empty list is handled like a failed parse: the user hears
                        // that there is no data and the screen is left.
                        Fusion.syncForceTTS("没有官方公告数据");
                        mActivity.back();
                        return true;
                    }
                    refreshFragment();
                    Fusion.syncForceTTS("加载成功");
                    isRefresh = false;
                } else {
                    Fusion.syncForceTTS("没有官方公告数据");
                    mActivity.back();
                }
                return true;
            }

            @Override
            public boolean onFail(int errorCode) {
                Fusion.syncForceTTS("获取官方公告失败");
                // A network error or exception also leaves the screen instead of showing an empty
                // list.
                mActivity.back();
                return true;
            }

            @Override
            public void onCanceled() {
            }
        });
    }

    private boolean parseResponse(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) return false;
        try {
            JSONObject json = JSON.parseObject(jsonStr);
            // Any success value other than 1 rejects the response, including a missing field,
            // which reads as 0.
            if (json == null || json.getIntValue("success") != 1) {
                Log.e(TAG, "官方公告API返回错误: " + jsonStr);
                return false;
            }

            JSONObject data = json.getJSONObject("data");
            if (data == null) return false;

            totalHits = data.getIntValue("total_hits");
            JSONArray list = data.getJSONArray("list");
            // A missing or empty list still counts as parsed, and annItems becomes empty rather
            // than null.
            if (list == null || list.isEmpty()) {
                annItems = new ArrayList<AnnouncementItem>();
                return true;
            }

            annItems = new ArrayList<AnnouncementItem>(list.size());
            for (int i = 0; i < list.size(); i++) {
                JSONObject obj = list.getJSONObject(i);
                AnnouncementItem item = new AnnouncementItem();

                // 优先用中文标题
                item.title = obj.getString("title_ch");
                if (TextUtils.isEmpty(item.title)) {
                    item.title = obj.getString("title");
                }

                // 时间截取前19个字符
                item.displayTime = obj.getString("display_time");
                // A longer display_time keeps only its first 19 characters, so 23 characters
                // become 19; shorter or empty values are kept as they are.
                if (!TextUtils.isEmpty(item.displayTime) && item.displayTime.length() > 19) {
                    item.displayTime = item.displayTime.substring(0, 19);
                }

                // 获取公告类型
                JSONArray columns = obj.getJSONArray("columns");
                if (columns != null && !columns.isEmpty()) {
                    // Only the first column's name is kept.
                    item.columnName = columns.getJSONObject(0).getString("column_name");
                }

                // 获取 art_code 用于加载公告内容
                String artCode = obj.getString("art_code");
                // artCode stays null when the field is absent or empty, which onDataItemClicked
                // treats as having no content.
                if (!TextUtils.isEmpty(artCode)) {
                    item.artCode = artCode;
                }

                annItems.add(item);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "解析官方公告数据失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
}
