/*
 * Shows a paged list of items found for a stock name under one STDataType, and opens the detail of
 * a tapped item. enter packs the name and the enum constant's name into the Intent, and onCreate
 * reads both back and installs an anonymous CommonListFragment. That fragment keeps the loaded
 * items and the paging state. Its syncData task fetches an auth token once into the shared token
 * field, then requests the next page and appends the parsed items. Tapping an item goes to
 * enterDetailFragment, which either shows the item's own detail text or fetches the detail with
 * the same token.
 */
package com.elvator.stock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.stock.bean.IDetail;
import com.elvator.stock.bean.IInfo;
import com.elvator.stock.bean.STDataType;
import com.elvator.stock.bean.STResponse;
import com.elvator.stock.common.DelMenuCommonListActivity;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.github.kevinsawicki.http.HttpRequest;
import com.elvator.support.ui.CommonListFragment;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 实时信息列表界面
 */
public class RealtimeInfoListActivity extends DelMenuCommonListActivity {

    /**
     * Intent extra keys written by enter and read back by onCreate, so both sides must use the
     * same strings.
     */
    private static final String EXTRA_STOCKNAME = "stockName";
    private static final String EXTRA_STDATATYPE = "stDataType";
    /**
     * One formatter shared by every instance of this activity, used only to build the starttime
     * parameter of list requests.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Authorization header value. It is empty until the first list load fetches it, and is then
     * reused for every later list and detail request made by this activity.
     */
    private String token;


    public static void enter(Context context, String name, STDataType stDataType) {
        Intent intent = new Intent(context, RealtimeInfoListActivity.class);
        intent.putExtra(EXTRA_STOCKNAME, name);
        intent.putExtra(EXTRA_STDATATYPE, stDataType.name());
        context.startActivity(intent);
    }

    private String stockName;
    private STDataType stDataType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stockName = getIntent().getStringExtra(EXTRA_STOCKNAME);
        // valueOf needs the exact constant name that enter stored through name(), so a missing or
        // different extra makes it throw.
        stDataType = STDataType.valueOf(getIntent().getStringExtra(EXTRA_STDATATYPE));
        enterMainFragment();
    }

    private void enterDetailFragment(IInfo realtimeInfo) {
        stDataType.onCountEvent(this, false);
        // With no detail URL, the tapped item must itself implement IDetail, and its text is shown
        // without any network call.
        if (TextUtils.isEmpty(stDataType.getDetailUrl())) {
            ContentDetailEditor.startWithContent(this, ((IDetail) realtimeInfo).getDetail(), "");
        } else {
            AsyncTaskDialog.open(this, null, "加载", new IAsyncTask() {

                private IDetail realtimeDetail;

                public Integer doInBackground(AsyncTaskDialog dialog) {
                    try {
                        // The detail URL is joined directly to the parameter, so it must already
                        // end in '?' or '&'.
                        HttpRequest request = HttpRequest.post(new StringBuilder(stDataType.getDetailUrl())
                                .append("article_public_id=").append(realtimeInfo.getArticle_public_id()).toString());
                        request.header("Authorization", token);
                        if (request.ok()) {
                            // The body is parsed into the class given by getDetailsItem. 200 marks
                            // success, while a non-OK response or any exception yields -1.
                            realtimeDetail = JSON.parseObject(request.body(), stDataType.getDetailsItem());
                            return 200;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return -1;
                }

                public void onCanceled() {
                }

                public boolean onFail(int resultCode) {
                    return false;
                }

                public boolean onSuccess() {
                    ContentDetailEditor.startWithContent(RealtimeInfoListActivity.this, realtimeDetail.getDetail(), "");
                    return true;
                }
            });
        }
    }

    private void enterMainFragment() {
        CommonListFragment fragment = new CommonListFragment(this) {

            private List<BaseItem2> realtimeInfos = new ArrayList<BaseItem2>();
            // page is the last page number the server reported (0 before any load), and page_count
            // is the total it reported. For example, page 1 of 3 keeps the load-more row, while
            // page 3 of 3 drops it.
            private int page_count = 1, page;

            public String getPromptText() {
                return stDataType.getTypeName() + "列表界面";
            }

            public void fillListView(List<BaseItem2> baseItems2) {
                // An empty cache means nothing has loaded yet, so a load starts and the list stays
                // empty until onSuccess refreshes the fragment.
                if (realtimeInfos.isEmpty()) {
                    syncData();
                } else {
                    baseItems2.addAll(realtimeInfos);
                    if (page_count > page) {
                        baseItems2.add(new CommandItem(0, "加载更多"));
                    }
                }
            }

            public void onDataItemClicked(BaseItem2 baseItem2) {
                enterDetailFragment((IInfo) baseItem2);
            }

            // The only command item added here is the load-more row, so any command click loads
            // the next page.
            @Override
            public void onCmdItemClicked(CommandItem item) {
                syncData();
            }

            private void syncData() {
                stDataType.onCountEvent(mActivity, true);
                AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {

                    public Integer doInBackground(AsyncTaskDialog dialog) {
                        try {
                            // The token is fetched only while it is empty, and its value is the
                            // 'message' field of the token response. If that request fails, token
                            // stays empty and the list request is still sent.
                            if (TextUtils.isEmpty(token)) {
                                HttpRequest request = HttpRequest.get("http://dx1.stonedt.com:3199/auth/token?appid=YOUR_APP_ID&appsecret=YOUR_APP_SECRET");
                                if (request.ok()) {
                                    JSONObject tokenInfo = JSON.parseObject(request.body());
                                    token = tokenInfo.getString("message");
                                }
                            }

                            // The info URL is followed directly by keyword=, so it must end in '?'
                            // or '&'. The stock name is URL-encoded as UTF-8.
                            StringBuilder urlBuilder = new StringBuilder(stDataType.getInfoUrl())
                                    .append("keyword=").append(URLEncoder.encode(stockName, "UTF-8"));
                            // starttime is exactly one year before now, so results are asked for
                            // from the past year only.
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.YEAR, -1);
                            Date date = calendar.getTime();
                            // Requests page + 1: page 1 on the first load, then one past the last
                            // page the server reported.
                            HttpRequest request = HttpRequest.post(urlBuilder.append("&starttime=")
                                    .append(TIME_FORMAT.format(date))
                                    .append("&searchtype=1&page=").append(page + 1).toString());
                            request.header("Authorization", token);
                            if (request.ok()) {
                                String body = request.body();
                                Class infoItem = stDataType.getInfoItem();
                                // data arrives as a list of JSON strings. Each string is parsed
                                // again into the getInfoItem class and cast to BaseItem2, so that
                                // class must extend BaseItem2.
                                STResponse stResponse = JSON.parseObject(body, new TypeReference<STResponse<String>>() {
                                });
                                // Paging state changes only when the server code is 200, and items
                                // are appended rather than replaced, so each load-more grows the
                                // same list.
                                if (stResponse.getCode() == 200) {
                                    page = stResponse.getPage();
                                    page_count = stResponse.getPage_count();
                                    for (String data : (List<String>) stResponse.getData()) {
                                        BaseItem2 info = (BaseItem2) JSON.parseObject(data, infoItem);
                                        realtimeInfos.add(info);
                                    }
                                }
                                // The server's own code, not the HTTP status, becomes the task
                                // result. -1 covers a non-OK HTTP response or any exception.
                                return stResponse.getCode();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return -1;
                    }

                    public void onCanceled() {
                    }

                    public boolean onFail(int resultCode) {
                        // If earlier pages are already listed, a failed load-more keeps the user
                        // on the list; only a failed first load leaves the screen.
                        if (realtimeInfos.isEmpty()) {
                            mActivity.back();
                        }
                        return false;
                    }

                    public boolean onSuccess() {
                        // Reaching here with nothing loaded means the search returned no items, so
                        // the absence is spoken and the screen is closed.
                        if (realtimeInfos.isEmpty()) {
                            Fusion.syncForceTTS("没有找到相关" + stDataType.getTypeName());
                            mActivity.back();
                            return true;
                        } else {
                            refreshFragment();
                        }
                        return false;
                    }
                });
            }

        };
        enter(fragment);
    }
}
