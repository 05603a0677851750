/*
 * Searches securities by keyword through a remote suggest service and shows matching rows that
 * open a detail screen when tapped. The first fillListView call starts doSearch instead of filling
 * the list; later calls copy dataList. doSearch runs the request in AsyncTaskDialog's background
 * step, filters and converts each JSON row into a DMStockItem via determineStockType and
 * parseMktNum, and fills dataList. The onSuccess and onFail callbacks then refresh the list, speak
 * a count, or leave the screen. isLoading and hasSearched are the shared flags that keep the first
 * fill from starting more than one search.
 */
package com.elvator.stock.fragment;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.BaseItem2;
import com.elvator.stock.DMStockItem;
import com.elvator.stock.R;
import com.elvator.stock.fragment.stock.StockDetailFragment;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.MarketUtils;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 东方财富股票搜索Fragment
 * 支持根据代码、名称、拼音搜索，支持连续搜索
 * 搜索结果转化为DMStockItem数据，支持进入股票详情
 */
public class EastmoneySuggestSearchFragment extends CommonListFragment {

    private static final String TAG = "EastmoneySuggestSearch";
    /**
     * Queried with the input, type, count and token parameters built in doSearch.
     */
    private static final String SUGGEST_API_URL = "https://searchadapter.eastmoney.com/api/suggest/get";
    /** 搜索返回最大条数 */
    private static final int SEARCH_COUNT = 20;

    /** 搜索接口 token */
    private static final String SUGGEST_TOKEN = "YOUR_SUGGEST_TOKEN";

    //当前搜索关键词
    private String keyword;

    //列表数据，存储DMStockItem以支持进入详情
    private List<BaseItem2> dataList = new ArrayList<>();

    //是否正在加载中
    private boolean isLoading = false;

    //是否已搜索过（连续搜索时用于区分初始空列表与新搜索结果）
    private boolean hasSearched = false;

    /**
     * The keyword is searched on the first fill; it is also shown in the prompt and offered as the
     * default text in the input dialog.
     */
    public EastmoneySuggestSearchFragment(CommonListActivity activity, String keyword) {
        super(activity);
        this.keyword = keyword;
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        // hasSearched is set before doSearch starts, so a second fill while the first request is
        // pending copies the still-empty dataList instead of sending another request.
        if (!hasSearched && !isLoading) {
            //首次进入且未加载过，执行搜索
            hasSearched = true;
            doSearch(keyword);
        } else {
            //列表数据已准备好，填充显示
            //如果是连续搜索，dataList已经被新数据清除并填入
            list.addAll(dataList);
        }
    }

    @Override
    public String getPromptText() {
        // Falls back to a fixed title when the keyword is null or empty.
        if (!TextUtils.isEmpty(keyword)) {
            return "搜索 " + keyword + " 的结果";
        }
        return "东方财富股票搜索";
    }

    /**
     * 点击某个股票条目，进入股票详情页
     */
    @Override
    public void onDataItemClicked(BaseItem2 listItem) {
        // Rows other than DMStockItem are ignored, so a tap on them does nothing.
        if (listItem instanceof DMStockItem) {
            DMStockItem stockItem = (DMStockItem) listItem;
            //classify为空时默认按A股处理
            EmClassifyEnum classify = stockItem.classify;
            if (classify == null) {
                classify = EmClassifyEnum.AStock;
            }
            int marketId;
            // Rows typed 100 by determineStockType take their market id straight from the parsed
            // MktNum, or -1 when MktNum was missing or not a number.
            if (stockItem.mStockType == 100) {
                marketId = stockItem.emMarketCode != null ? stockItem.emMarketCode : -1;
            } else {
                // Every other type derives the market from the type and code through MarketUtils.
                marketId = MarketUtils.whichMarketForQQ(stockItem.mStockType, stockItem.mStockCode);
            }
            //跳转打开股票详情
            StockDetailFragment stockDetailFragment = new StockDetailFragment(mActivity, marketId, stockItem.mStockCode,
                stockItem.mStockName, stockItem.mStockType, stockItem.emMarketCode, classify);
            // The spoken cue is forced before the detail screen is entered.
            Fusion.syncForceTTS(mActivity.getString(R.string.enter));
            mActivity.enter(stockDetailFragment);
        }
    }

    /**
     * 执行搜索，调用东方财富Suggest接口
     */
    private void doSearch(final String keyword) {
        // Cleared again in each of onCanceled, onFail and onSuccess, so fillListView can copy
        // results once the dialog finishes.
        isLoading = true;
        AsyncTaskDialog.open(mActivity, null, "搜索 " + keyword,
            new IAsyncTask() {
                @Override
                public Integer doInBackground(AsyncTaskDialog dialog) {
                    try {
                        //构造请求参数
                        Map<String, Object> params = new HashMap<>();
                        // SEARCH_COUNT caps the number of rows requested, so at most 20 rows reach
                        // the filter below.
                        params.put("input", keyword);
                        params.put("type", "14");
                        params.put("count", SEARCH_COUNT);
                        params.put("token", SUGGEST_TOKEN);

                        //发起GET请求到东方财富搜索接口
                        String response = EastmoneyHttp.get(SUGGEST_API_URL, params, null);

                        // This and the later early returns all happen before dataList is cleared,
                        // so results from a previous search survive an empty or malformed
                        // response.
                        if (TextUtils.isEmpty(response)) {
                            Log.e(TAG, "搜索接口返回空");
                            return 200;
                        }

                        //解析JSON响应
                        JSONObject jsonObject = JSON.parseObject(response);
                        if (jsonObject == null) {
                            return 200;
                        }

                        JSONObject quotationCodeTable = jsonObject.getJSONObject("QuotationCodeTable");
                        if (quotationCodeTable == null) {
                            Log.e(TAG, "响应中缺少 QuotationCodeTable");
                            return 200;
                        }

                        // getIntValue gives 0 when Status is absent, so a table without Status
                        // passes this check.
                        int status = quotationCodeTable.getIntValue("Status");
                        if (status != 0) {
                            Log.i(TAG, "搜索无结果, status=" + status);
                            return 200;
                        }

                        // Only the Data array inside QuotationCodeTable is read; other tables in
                        // the response are ignored.
                        JSONArray dataArray = quotationCodeTable.getJSONArray("Data");
                        if (dataArray == null || dataArray.isEmpty()) {
                            Log.i(TAG, "搜索无数据");
                            return 200;
                        }

                        //清空旧数据，准备填入搜索结果
                        dataList.clear();

                        //解析为DMStockItem
                        for (int i = 0; i < dataArray.size(); i++) {
                            // dataList is filled from the background step and read by the
                            // callbacks and fillListView afterwards.
                            JSONObject item = dataArray.getJSONObject(i);
                            String classify = item.getString("Classify");
                            String marketType = item.getString("MarketType");
                            //过滤：仅保留支持的分类
                            if (!"AStock".equals(classify)
                                && !"BStock".equals(classify) && !"HK".equals(classify)
                                && !"Index".equals(classify)
                                && !"Fund".equals(classify) && !"OTCFUND".equals(classify)
                                && !"Bond".equals(classify) && !"NEEQ".equals(classify) && !"BK".equals(classify)
                                && !"1".equals(marketType)) {
                                // A row is dropped only when its Classify is outside the nine
                                // listed and its MarketType is not "1"; a MarketType of "1" keeps
                                // the row whatever its Classify.
                                continue;
                            }

                            String code = item.getString("Code");
                            String name = item.getString("Name");
                            String jys = item.getString("JYS");
                            String securityType = item.getString("SecurityType");
                            String securityTypeName = item.getString("SecurityTypeName");
                            String mktNum = item.getString("MktNum");

                            // Rows without a code or a name are skipped, since both are needed to
                            // show the row and to open its detail screen.
                            if (TextUtils.isEmpty(code) || TextUtils.isEmpty(name)) {
                                continue;
                            }

                            //根据代码规则确定stockType
                            int stockType = determineStockType(code, securityType, jys, mktNum);

                            //解析市场编号
                            Integer emMarketCode = parseMktNum(mktNum);

                            //创建DMStockItem对象
                            DMStockItem dmStockItem = new DMStockItem();
                            dmStockItem.mStockName = name;
                            dmStockItem.mStockCode = code;
                            dmStockItem.mStockType = stockType;
                            //设置emMarketCode
                            dmStockItem.emMarketCode = emMarketCode;
                            // The Classify and SecurityTypeName pair is mapped by
                            // EmClassifyEnum.valueOf3; a null result is treated as A-share when
                            // the row is clicked.
                            dmStockItem.classify = EmClassifyEnum.valueOf3(classify, securityTypeName);

                            dataList.add(dmStockItem);
                        }

                        // Reached when every row was filtered out; dataList was cleared above, so
                        // older results are gone.
                        if (dataList.isEmpty()) {
                            Log.i(TAG, "过滤后无匹配的A股或港股");
                            return 200;
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "搜索异常: " + e.getMessage());
                        // Any exception, including a JSON parse failure, returns -1 instead of
                        // 200.
                        return -1;
                    }
                    return 200;
                }

                @Override
                public void onCanceled() {
                    isLoading = false;
                }

                @Override
                public boolean onFail(int errorCode) {
                    // When an earlier search left rows, the failure keeps the screen open on those
                    // rows.
                    isLoading = false;
                    if (!dataList.isEmpty()) {
                        return true; //有数据时不退出
                    }
                    // With nothing to show, the user hears the failure and the screen is closed.
                    Fusion.syncForceTTS("搜索失败，请检查网络连接或更换关键词");
                    mActivity.back(); //异常时退出
                    return false;
                }

                @Override
                public boolean onSuccess() {
                    isLoading = false;
                    // An empty list on success means nothing matched, so the screen closes after a
                    // spoken notice.
                    if (dataList.isEmpty()) {
                        Fusion.syncForceTTS("查询不到相关结果");
                        mActivity.back(); //无结果时退出
                        return true;
                    }
                    //刷新列表显示
                    refreshListView();
                    //语音提示：搜到N条结果
                    Fusion.syncForceTTS("搜索到" + dataList.size() + "条结果");
                    return true;
                }
            });
    }

    /**
     * 根据股票代码和证券类型确定 stockType
     * stockType定义：
     *   1=上海A股, 2=深圳A股, 3=创业板(300/301开头), 5=科创板(688开头)
     *   6=美股, 100=港股
     */
    private int determineStockType(String code, String securityType, String jys, String mktNum) {
        //港股
        if ("HK".equals(jys) || "19".equals(securityType)) {
            // HK is tested first, so an HK row with an A-share-looking code still gets 100.
            return 100;
        }

        //美股：JYS=81 或 SecurityType=27
        if ("81".equals(jys) || "27".equals(securityType)) {
            // US rows are caught before the prefix rules, since their codes are not checked by
            // prefix.
            return 6;
        }

        //A股：按代码前缀判断
        if (code != null) {
            // 688 must be tested before the broader "6" prefix, otherwise "688981" would return 1
            // instead of 5.
            if (code.startsWith("688")) {
                return 5; //科创板
            } else if (code.startsWith("300") || code.startsWith("301")) {
                // "300750" returns 3; a code such as "399001" matches no prefix here and falls to
                // the SecurityType fallback.
                return 3; //创业板
            } else if (code.startsWith("6")) {
                return 1; //上海主板
            } else if (code.startsWith("0") || code.startsWith("2")) {
                // Shanghai indices such as 000001 also start with "0"; MktNum 1 marks them as
                // Shanghai.
                return "1".equals(mktNum) ? 1 : 2; //深圳主板
            }
        }

        //根据证券类型兜底判断
        if ("1".equals(securityType)) {
            return 1; //上海
        } else if ("2".equals(securityType)) {
            return 2; //深圳
        }

        // Anything unmatched, including a null code with an unknown SecurityType, is treated as 2.
        return 2; //默认深圳A股
    }

    /**
     * 解析MktNum为Integer，为空或格式错误时返回null
     */
    private Integer parseMktNum(String mktNumStr) {
        // Null or empty input gives null, which the click handler turns into -1 for type-100 rows.
        if (TextUtils.isEmpty(mktNumStr)) {
            return null;
        }
        try {
            // Non-numeric text is logged with its raw value and also yields null instead of
            // failing the row.
            return Integer.parseInt(mktNumStr);
        } catch (NumberFormatException e) {
            Log.w("\u89e3\u6790MktNum\u5931\u8d25: " + mktNumStr);
            return null;
        }
    }

    /**
     * 弹出搜索输入框
     */
    private void showSearchInputDialog() {
        // Opens with the current keyword prefilled.
        InputDialog.openInput(mActivity,
            "请输入要查找的股票代码、名称或拼音",
            keyword, null,
            1, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                @Override
                public void onInput(String str) {
                    // Blank input leaves the keyword unchanged and starts no search.
                    if (!TextUtils.isEmpty(str)) {
                        keyword = str.trim();
                        // Starts a new request directly; dataList keeps the old rows until the new
                        // response has data, and onSuccess then refreshes the list.
                        doSearch(keyword);
                    }
                }
            });
    }
}
