/*
 * Loads, lists and speaks articles for one channel from the cls.cn depth API, one page at a time.
 * While no articles are held, the first fillListView call starts a background load of the
 * assembled endpoint. That load then keeps requesting list pages until at least twenty articles
 * are held or the server stops yielding new ones. Later fill passes copy the held articles into
 * the list and add a trailing load-more row while hasMore is set; picking that row fetches the
 * next page from the lastTime cursor. The articles list and the isLoading, hasMore and lastTime
 * flags are shared between the UI callbacks and the background task bodies.
 */
package com.elvator.stock.fragment.news;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.BaseItem2;
import com.elvator.stock.R;
import com.elvator.stock.common.ClsSignUtil;
import com.elvator.stock.net.OkHttpClientHelper;
import com.elvator.stock.utils.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClsNewsListFragment extends CommonListFragment {
    private static final String CLS_ASSEMBLED_URL = "https://www.cls.cn/v3/depth/home/assembled/";
    private static final String CLS_LIST_URL = "https://www.cls.cn/v3/depth/list/";
    private static final String CLS_BASE_URL = "https://www.cls.cn";
    private static final String OS = "web";
    private static final String SV = "8.7.9";
    private static final String APP = "CailianpressWeb";
    private static final int PAGE_SIZE = 20;
    private static final int MIN_DISPLAY_COUNT = 20;

    private static final String TAG = "ClsNewsListFragment";

    /**
     * Appended to both endpoint URLs and also sent as the id parameter on list-page requests.
     */
    private final int channelId;
    /**
     * Grows across every load and is never cleared here, so repeated loads append rather than
     * replace; fillListView exposes its whole contents.
     */
    private final List<ClsArticleItem> articles = new ArrayList<>();
    /**
     * Set before a dialog task opens and reset in each of its callbacks, so loadMoreData cannot
     * start a second request while one runs.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a page comes back empty or the cursor stops moving; once false, the load-more
     * row is no longer added and loadMoreData returns at once.
     */
    private boolean hasMore = true;
    /**
     * Paging cursor: the ctime of the last accepted item from article_list or a list page; it
     * starts at 0, and top_article entries never move it.
     */
    private int lastTime = 0;

    public ClsNewsListFragment(CommonListActivity activity, int channelId) {
        super(activity);
        this.channelId = channelId;
    }

    @Override
    public void fillListView(List<BaseItem2> dataList) {
        // On this pass the list stays empty, and the load's onSuccess calls refreshFragment once
        // articles are held. If this is called again while that load is still running, the else
        // branch adds only the load-more row.
        if (articles.isEmpty() && !isLoading) {
            loadAssembledData();
        } else {
            dataList.addAll(articles);
            if (hasMore) {
                dataList.add(new LoadMoreItem());
            }
        }
    }

    private void loadAssembledData() {
        isLoading = true;
        AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
            private boolean success = false;

            @Override
            public Integer doInBackground(AsyncTaskDialog taskDialog) {
                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("os", OS);
                    params.put("sv", SV);
                    params.put("app", APP);
                    // The sign is computed before it is put into the map, so it covers only os, sv
                    // and app; adding parameters after this line would leave them unsigned.
                    params.put("sign", ClsSignUtil.calcSign(params));

                    Map<String, String> headers = new HashMap<>();
                    headers.put("User-Agent",
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36");
                    headers.put("Referer", "https://www.cls.cn/");

                    String url = CLS_ASSEMBLED_URL + channelId;
                    String response = OkHttpClientHelper.getInstance().get(url, params, headers);
                    Log.i(TAG, "组装接口响应: " + response);

                    // An empty response, a non-zero errno or a missing data object all leave
                    // success false, so the task returns -1.
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject json = JSON.parseObject(response);
                        int errno = json.getIntValue("errno");
                        if (errno == 0) {
                            JSONObject data = json.getJSONObject("data");
                            if (data != null) {
                                parseAssembledData(data);
                                success = true;
                            }
                        } else {
                            Log.e(TAG, "API错误: " + json.getString("msg"));
                        }
                    }

                    // Keep fetching list pages until enough articles are available to display
                    if (success && !articles.isEmpty()) {
                        // Runs only when the assembled call gave at least one article. For
                        // example, 8 assembled articles plus one page of 20 accepted items makes
                        // 28, which ends the loop after a single page.
                        while (articles.size() < MIN_DISPLAY_COUNT && hasMore) {
                            JSONArray listItems = fetchListPage(lastTime);
                            if (listItems != null && !listItems.isEmpty()) {
                                int previousLastTime = lastTime;
                                parseListData(listItems);
                                // An unchanged cursor means no item on the page was accepted, or
                                // the last accepted one shared the old ctime; without this break,
                                // the same page would be requested forever.
                                if (lastTime == previousLastTime) {
                                    hasMore = false;
                                    break;
                                }
                                Log.i(TAG, "自动加载下一页成功，当前文章数: " + articles.size());
                            } else {
                                hasMore = false;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure inside the paging loop still returns 200 if the assembled data
                    // already parsed, so the articles gathered so far are shown.
                    Log.e(TAG, "加载首页数据异常" + e.getMessage());
                }
                return success ? 200 : -1;
            }

            @Override
            public boolean onFail(int httpcode) {
                isLoading = false;
                Fusion.syncForceTTS("加载财联社资讯失败");
                // A failed first load leaves the screen instead of showing an empty list.
                mActivity.back();
                return false;
            }

            @Override
            public boolean onSuccess() {
                isLoading = false;
                // The assembled call succeeded but yielded no valid article, so a notice is spoken
                // and no refresh is made.
                if (articles.isEmpty()) {
                    Fusion.syncForceTTS("暂无财联社资讯");
                    return true;
                }
                refreshFragment();
                return false;
            }

            @Override
            public void onCanceled() {
                isLoading = false;
            }
        });
    }

    private void loadMoreData() {
        if (isLoading || !hasMore) {
            return;
        }

        isLoading = true;
        AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
            private boolean success = false;

            @Override
            public Integer doInBackground(AsyncTaskDialog taskDialog) {
                try {
                    // An empty page also counts as success; with hasMore cleared, the refresh
                    // drops the load-more row.
                    JSONArray resultArray = fetchListPage(lastTime);
                    if (resultArray != null && !resultArray.isEmpty()) {
                        parseListData(resultArray);
                        success = true;
                    } else {
                        hasMore = false;
                        success = true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "加载更多数据异常" + e.getMessage());
                }
                return success ? 200 : -1;
            }

            @Override
            public boolean onFail(int httpcode) {
                isLoading = false;
                Fusion.syncForceTTS("加载更多失败");
                mActivity.back();
                return false;
            }

            @Override
            public boolean onSuccess() {
                isLoading = false;
                Fusion.syncForceTTS("加载成功");
                refreshFragment();
                return true;
            }

            @Override
            public void onCanceled() {
                isLoading = false;
            }
        });
    }

    /**
     * The parameter shadows the field. Returns null on an empty response, an API error or an empty
     * data array; network and parse exceptions propagate to the caller's catch.
     */
    private JSONArray fetchListPage(int lastTime) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("os", OS);
        params.put("sv", SV);
        params.put("app", APP);
        params.put("id", channelId);
        // last_time is the cursor taken from the previous page, and rn asks for PAGE_SIZE items.
        params.put("last_time", lastTime);
        params.put("rn", PAGE_SIZE);
        params.put("sign", ClsSignUtil.calcSign(params));

        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36");
        headers.put("Referer", "https://www.cls.cn/");

        String url = CLS_LIST_URL + channelId;
        String response = OkHttpClientHelper.getInstance().get(url, params, headers);
        Log.i(TAG, "列表接口响应: " + response);

        if (!TextUtils.isEmpty(response)) {
            JSONObject json = JSON.parseObject(response);
            int errno = json.getIntValue("errno");
            if (errno == 0) {
                JSONArray data = json.getJSONArray("data");
                if (data != null && !data.isEmpty()) {
                    return data;
                }
            } else {
                Log.e(TAG, "API错误: " + json.getString("msg"));
            }
        }
        return null;
    }

    /**
     * Adds top_article entries first, then article_list, keeping server order. Only article_list
     * items advance lastTime, so pinned entries do not shift paging. Duplicates between the two
     * arrays are not filtered.
     */
    private void parseAssembledData(JSONObject data) {
        JSONArray topArticles = data.getJSONArray("top_article");
        if (topArticles != null) {
            for (int i = 0; i < topArticles.size(); i++) {
                JSONObject item = topArticles.getJSONObject(i);
                ClsArticleItem article = parseArticle(item);
                if (article != null) {
                    articles.add(article);
                }
            }
        }

        JSONArray articleList = data.getJSONArray("article_list");
        if (articleList != null) {
            for (int i = 0; i < articleList.size(); i++) {
                JSONObject item = articleList.getJSONObject(i);
                ClsArticleItem article = parseArticle(item);
                if (article != null) {
                    articles.add(article);
                    lastTime = item.getIntValue("ctime");
                }
            }
        }
    }

    private void parseListData(JSONArray data) {
        for (int i = 0; i < data.size(); i++) {
            JSONObject item = data.getJSONObject(i);
            ClsArticleItem article = parseArticle(item);
            if (article != null) {
                articles.add(article);
                // Each accepted item overwrites the cursor, so after the loop it holds the ctime
                // of the last valid item on the page.
                lastTime = item.getIntValue("ctime");
            }
        }
    }

    /**
     * Returns null when id is 0, which getIntValue also gives for a missing field, or when the
     * title is empty. The description joins a source label and a reading count, with the separator
     * added only when both are present.
     */
    private ClsArticleItem parseArticle(JSONObject item) {
        int id = item.getIntValue("id");
        String title = item.getString("title");

        if (id == 0 || TextUtils.isEmpty(title)) {
            return null;
        }

        String brief = item.getString("brief");
        String source = item.getString("source");
        int readingNum = item.getIntValue("reading_num");
        String externalLink = item.getString("external_link");

        StringBuilder descBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(source)) {
            descBuilder.append("\u6765\u6e90:").append(source);
        }
        // Example: a source of X with reading_num 25300 gives the source label with X, the
        // separator, then the reading label with 2.5 plus the suffix.
        if (readingNum > 0) {
            if (descBuilder.length() > 0) {
                descBuilder.append("\uff0c");
            }
            descBuilder.append("阅读:").append(formatReadingNum(readingNum));
        }

        return new ClsArticleItem(id, title, brief, descBuilder.toString(), externalLink);
    }

    /**
     * Immutable row. articleId and externalLink are used only to build the URL when the row is
     * opened.
     */
    private static class ClsArticleItem extends BaseItem2 {
        final int articleId;
        final String title;
        final String brief;
        final String desc;
        final String externalLink;

        ClsArticleItem(int articleId, String title, String brief, String desc, String externalLink) {
            this.articleId = articleId;
            this.title = title;
            this.brief = brief;
            this.desc = desc;
            this.externalLink = externalLink;
        }

        @Override
        protected String getDescription() {
            return desc;
        }

        @Override
        protected String getItem() {
            return title;
        }

        @Override
        protected String getSpeakString() {
            // The title is always spoken. The brief and the description follow only when
            // non-empty, each preceded by the separator.
            StringBuilder sb = new StringBuilder();
            sb.append(title);
            if (!TextUtils.isEmpty(brief)) {
                sb.append("\uff0c").append(brief);
            }
            if (!TextUtils.isEmpty(desc)) {
                sb.append("\uff0c").append(desc);
            }
            return sb.toString();
        }
    }

    /**
     * Sentinel row appended after the articles; onDataItemClicked tells it apart by type and
     * starts the next page load.
     */
    private static class LoadMoreItem extends BaseItem2 {
        @Override
        protected String getItem() {
            return "加载更多";
        }

        @Override
        protected String getDescription() {
            return "";
        }

        @Override
        protected String getSpeakString() {
            return "加载更多";
        }
    }

    /**
     * Counts of 10000 or more are scaled to units of ten thousand with one decimal: 25300 becomes
     * 2.53, printed as 2.5 with the suffix, while 9999 stays 9999. String.format here uses the
     * default locale, so the decimal mark can differ by device.
     */
    private String formatReadingNum(int num) {
        if (num >= 10000) {
            return String.format("%.1f万", num / 10000.0);
        }
        return String.valueOf(num);
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.cls_news_list_w);
    }

    @Override
    public void onDataItemClicked(BaseItem2 baseItem) {
        // Article rows open in the reader; any other row type falls through and does nothing.
        if (baseItem instanceof ClsArticleItem) {
            ClsArticleItem item = (ClsArticleItem) baseItem;
            openArticleInBrowser(item);
        } else if (baseItem instanceof LoadMoreItem) {
            loadMoreData();
        }
    }

    private void openArticleInBrowser(ClsArticleItem item) {
        String articleUrl;
        // Prefers the item's external_link and otherwise builds the site detail URL from the
        // article id.
        if (!TextUtils.isEmpty(item.externalLink)) {
            articleUrl = item.externalLink;
        } else {
            articleUrl = "https://www.cls.cn/detail/" + item.articleId;
        }
        // XPath selecting the div whose class contains detail-content, passed so the reader
        // extracts only the article body.
        String contentXpath = "//div[contains(@class, \"detail-content\")]";
        Utils.readForUrl(mActivity, articleUrl, "新闻详情", contentXpath);
    }
}
