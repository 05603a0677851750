package com.elvator.stock.net;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.stock.R;
import com.elvator.stock.common.RawJsonReader;
import com.elvator.stock.net.response.EastmoneyHolderNumResponse;
import com.elvator.stock.net.response.EastmoneyKlineResponse;
import com.elvator.stock.net.response.EastmoneyResponse;
import com.elvator.stock.net.response.EastmoneySectorResponse;
import com.elvator.stock.net.response.EastmoneyUlistResponse;
import com.elvator.support.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 东方财富行情、数据中心、资讯接口。所有方法出错时返回 null，不抛出受检异常。
 */
public class EastmoneyHttp {
    private static final String TAG = "EastmoneyHttp";

    private static final String CLIST_URL = "https://push2.eastmoney.com/api/qt/clist/get";
    private static final String ULIST_URL = "https://push2.eastmoney.com/api/qt/ulist.np/get";
    private static final String STOCK_URL = "https://push2.eastmoney.com/api/qt/stock/get";
    private static final String KLINE_URL = "https://push2his.eastmoney.com/api/qt/stock/kline/get";
    private static final String TOPIC_URL = "https://push2ex.eastmoney.com/";
    private static final String SEARCH_CODE_URL = "https://np-tjxg-g.eastmoney.com/api/smart-tag/search-code";
    private static final String FUND_HOLDINGS_URL = "https://fundf10.eastmoney.com/api/holdings";
    private static final String NEWS_URL = "https://np-listapi.eastmoney.com/api/security/news";
    private static final String REPORT_URL = "https://reportapi.eastmoney.com/report/list";
    private static final String ANN_URL = "https://np-anotice-stock.eastmoney.com/api/security/ann";
    private static final String ANN_CONTENT_URL = "https://np-cnotice-stock.eastmoney.com/api/content/ann";
    private static final String DATACENTER_URL = "https://datacenter.eastmoney.com/securities/api/data/v1/get";

    private static final String ULIST_FIELDS = "f2,f3,f4,f5,f6,f8,f12,f13,f14,f352";
    private static final String STOCK_FIELDS = "f11,f12,f13,f14,f15,f16,f17,f18,f19,f20,f31,f32,f33,f34,f35,f36,f37,f38,f39,f40,"
            + "f43,f44,f45,f46,f47,f48,f49,f50,f51,f52,f57,f58,f59,f60,f71,f92,f116,f117,f126,f161,f162,f163,f168,f292";
    private static final String INDEX_STATS_FIELDS = "f48,f86,f113,f114,f115,f116,f117,f174";

    /** 板块类型（沪深京板块菜单的 id）到 clist fs 参数的对照表 */
    private static Map<String, String> boardTypes;

    public static void init(Context context) {
        loadBoardTypes(context);
    }

    private static synchronized Map<String, String> loadBoardTypes(Context context) {
        if (boardTypes == null && context != null) {
            Map<String, String> table = RawJsonReader.readJsonToBean(context, R.raw.eastmoneyhashtable, Map.class);
            if (table != null) {
                boardTypes = table;
            }
        }
        return boardTypes;
    }

    public static String get(String url, Map<String, Object> params, Map<String, String> headers) {
        try {
            return OkHttpClientHelper.getInstance().get(url, params, headers);
        } catch (Exception e) {
            Log.e(TAG, "请求失败 " + url + ": " + e.getMessage());
            return null;
        }
    }

    private static JSONObject getJson(String url, Map<String, Object> params) {
        String body = get(url, params, null);
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        try {
            return JSON.parseObject(body);
        } catch (Exception e) {
            Log.e(TAG, "解析失败 " + url + ": " + e.getMessage());
            return null;
        }
    }

    // ===================== 行情 =====================

    public static EastmoneySectorResponse getClistData(int pn, int pz, String fid, String po, Map<String, Object> extra) {
        Map<String, Object> params = new HashMap<>();
        params.put("pn", pn);
        params.put("pz", pz);
        params.put("po", po);
        params.put("np", 1);
        params.put("fltt", 1);
        params.put("fid", fid);
        if (extra != null) {
            params.putAll(extra);
        }
        JSONObject json = getJson(CLIST_URL, params);
        if (json == null) {
            return null;
        }
        JSONObject data = json.getJSONObject("data");
        if (data == null) {
            return new EastmoneySectorResponse();
        }
        return data.toJavaObject(EastmoneySectorResponse.class);
    }

    public static EastmoneySectorResponse getGridList(Context context, int pn, int pz, String fid, String po,
            String boardType, String fields) {
        Map<String, String> types = loadBoardTypes(context);
        String fs = types != null && types.containsKey(boardType) ? types.get(boardType) : boardType;
        Map<String, Object> extra = new HashMap<>();
        extra.put("fs", fs);
        extra.put("fields", fields);
        return getClistData(pn, pz, fid, po, extra);
    }

    public static EastmoneySectorResponse getBoardData(int pn, int pz, String fid, String po, String bk) {
        Map<String, Object> extra = new HashMap<>();
        extra.put("fs", "b:" + bk + "+f:!50");
        extra.put("fields", "f2,f3,f4,f5,f6,f8,f10,f12,f13,f14,f22");
        return getClistData(pn, pz, fid, po, extra);
    }

    public static EastmoneySectorResponse getInternationalMarketList(String marketNum, String fields) {
        Map<String, Object> extra = new HashMap<>();
        extra.put("fs", "m:" + marketNum);
        extra.put("fields", fields);
        return getClistData(1, 100, "f3", "1", extra);
    }

    public static EastmoneyUlistResponse getUlistData(List<String> secids) {
        return getUlistData(secids, ULIST_FIELDS);
    }

    public static EastmoneyUlistResponse getUlistData(List<String> secids, String fields) {
        Map<String, Object> params = new HashMap<>();
        params.put("secids", TextUtils.join(",", secids));
        params.put("fields", fields);
        params.put("fltt", 1);
        JSONObject json = getJson(ULIST_URL, params);
        return json == null ? null : json.toJavaObject(EastmoneyUlistResponse.class);
    }

    @SuppressWarnings("unchecked")
    public static EastmoneyResponse<Map<String, Object>> getStockDetail(String secid, String fields) {
        Map<String, Object> params = new HashMap<>();
        params.put("secid", secid);
        params.put("fields", fields == null ? STOCK_FIELDS : fields);
        JSONObject json = getJson(STOCK_URL, params);
        if (json == null) {
            return null;
        }
        EastmoneyResponse<Map<String, Object>> response = new EastmoneyResponse<>();
        response.setRc(json.getIntValue("rc"));
        response.setData(json.getJSONObject("data"));
        return response;
    }

    /** 指数的成交额、市值、涨跌家数等统计（f113/f114/f115 上涨/下跌/平盘家数） */
    public static Map<String, Object> getMarketIndexStats(String secid) {
        EastmoneyResponse<Map<String, Object>> response = getStockDetail(secid, INDEX_STATS_FIELDS);
        return response == null ? null : response.getData();
    }

    private static JSONObject getTopicData(String topic, Map<String, Object> params) {
        JSONObject json = getJson(TOPIC_URL + topic, params);
        return json == null ? null : json.getJSONObject("data");
    }

    /** 涨停家数 ztc、跌停家数 dtc（Integer） */
    public static Map<String, Object> getTopicZDTCount() {
        JSONObject data = getTopicData("getTopicZDTCount", new HashMap<>());
        if (data == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("ztc", data.getInteger("ztc"));
        result.put("dtc", data.getInteger("dtc"));
        return result;
    }

    /** 涨跌幅分布：键为 "-11" 到 "11" 的区间，值为家数（Integer） */
    public static Map<String, Object> getTopicZDFenBu() {
        JSONObject data = getTopicData("getTopicZDFenBu", new HashMap<>());
        if (data == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        JSONArray fenbu = data.getJSONArray("fenbu");
        if (fenbu != null) {
            for (int i = 0; i < fenbu.size(); i++) {
                JSONObject range = fenbu.getJSONObject(i);
                for (String key : range.keySet()) {
                    result.put(key, range.getInteger(key));
                }
            }
        }
        return result;
    }

    public static List<Map<String, Object>> getTopicZTPool(int pageIndex, int size, String sort, String date) {
        return getTopicPool("getTopicZTPool", pageIndex, size, sort, date);
    }

    public static List<Map<String, Object>> getTopicDTPool(int pageIndex, int size, String sort, String date) {
        return getTopicPool("getTopicDTPool", pageIndex, size, sort, date);
    }

    private static List<Map<String, Object>> getTopicPool(String topic, int pageIndex, int size, String sort, String date) {
        Map<String, Object> params = new HashMap<>();
        params.put("Pageindex", pageIndex);
        params.put("pagesize", size);
        params.put("sort", sort);
        if (date != null) {
            params.put("date", date);
        }
        JSONObject json = getJson(TOPIC_URL + topic, params);
        if (json == null) {
            return null;
        }
        JSONObject data = json.getJSONObject("data");
        return data == null || data.getJSONArray("pool") == null ? new ArrayList<>() : toMapList(data.getJSONArray("pool"));
    }

    /**
     * @param klt 1 分时，5/15/30/60 分钟，101 日，102 周，103 月，106 年
     * @param end 截止日期 yyyyMMdd，null 为最新
     */
    public static EastmoneyKlineResponse getKlineData(String secid, int klt, int fqt, int lmt, String end) {
        Map<String, Object> params = new HashMap<>();
        params.put("secid", secid);
        params.put("klt", klt);
        params.put("fqt", fqt);
        params.put("lmt", lmt);
        params.put("end", end == null ? "20500101" : end);
        params.put("fields1", "f1,f2,f3,f4,f5,f6");
        params.put("fields2", "f51,f52,f53,f54,f55,f56,f57,f58,f59,f60,f61");
        JSONObject json = getJson(KLINE_URL, params);
        if (json == null) {
            return null;
        }
        JSONObject data = json.getJSONObject("data");
        return data == null ? new EastmoneyKlineResponse() : data.toJavaObject(EastmoneyKlineResponse.class);
    }

    // ===================== 条件选股 =====================

    /**
     * @param type stock、fund 或 cb
     * @param sortWay asc、desc 或 null
     */
    public static String searchCode(String type, String keyword, int pageNo, int pageSize, String sortField, String sortWay) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("keyWord", keyword);
        params.put("pageNo", pageNo);
        params.put("pageSize", pageSize);
        if (sortField != null) {
            params.put("sortField", sortField);
            params.put("sortWay", sortWay == null ? "desc" : sortWay);
        }
        return get(SEARCH_CODE_URL, params, null);
    }

    // ===================== 资讯 =====================

    /** 基金持仓：stock_code、stock_name、net_value_ratio、market_value、change_percent、rank、report_date */
    public static List<Map<String, Object>> getFundHoldings(String fundCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", fundCode);
        JSONObject json = getJson(FUND_HOLDINGS_URL, params);
        if (json == null) {
            return null;
        }
        JSONArray data = json.getJSONArray("data");
        return data == null ? new ArrayList<>() : toMapList(data);
    }

    public static String getSecurityNews(String code, String market, int pageIndex, int pageSize) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("market", market);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        return get(NEWS_URL, params, null);
    }

    public static String getResearchReportList(String code, int pageNo, int pageSize) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("pageNo", pageNo);
        params.put("pageSize", pageSize);
        params.put("qType", 0);
        return get(REPORT_URL, params, null);
    }

    public static String getSecurityAnnouncements(String stockList, int pageIndex, int pageSize) {
        return getSecurityAnnouncements(stockList, pageIndex, pageSize, "A");
    }

    /** @param stockList 如 "1.600000"、"116.00700" */
    public static String getSecurityAnnouncements(String stockList, int pageIndex, int pageSize, String annType) {
        Map<String, Object> params = new HashMap<>();
        params.put("stock_list", stockList);
        params.put("page_index", pageIndex);
        params.put("page_size", pageSize);
        params.put("ann_type", annType);
        params.put("sr", -1);
        return get(ANN_URL, params, null);
    }

    public static String getAnnouncementContent(String artCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("art_code", artCode);
        return get(ANN_CONTENT_URL, params, null);
    }

    // ===================== 数据中心 =====================

    /**
     * 数据中心报表查询，返回 result（pages、count、data），无数据时 data 为空，出错时返回 null
     */
    private static JSONObject getDatacenter(String reportName, String filter, int pageNumber, int pageSize,
            String sortColumns, String sortTypes) {
        Map<String, Object> params = new HashMap<>();
        params.put("reportName", reportName);
        params.put("columns", "ALL");
        params.put("filter", filter);
        params.put("pageNumber", pageNumber);
        params.put("pageSize", pageSize);
        if (sortColumns != null) {
            params.put("sortColumns", sortColumns);
            params.put("sortTypes", sortTypes);
        }
        params.put("source", "HSF10");
        params.put("client", "APP");
        JSONObject json = getJson(DATACENTER_URL, params);
        if (json == null) {
            return null;
        }
        JSONObject result = json.getJSONObject("result");
        return result == null ? new JSONObject() : result;
    }

    private static List<Map<String, Object>> getDatacenterList(String reportName, String filter, int pageNumber,
            int pageSize, String sortColumns, String sortTypes) {
        JSONObject result = getDatacenter(reportName, filter, pageNumber, pageSize, sortColumns, sortTypes);
        if (result == null) {
            return null;
        }
        JSONArray data = result.getJSONArray("data");
        return data == null ? new ArrayList<>() : toMapList(data);
    }

    private static Map<String, Object> getDatacenterFirst(String reportName, String secucode) {
        List<Map<String, Object>> list = getDatacenterList(reportName, secucodeFilter(secucode), 1, 1, null, null);
        if (list == null) {
            return null;
        }
        return list.isEmpty() ? new HashMap<>() : list.get(0);
    }

    private static String secucodeFilter(String secucode) {
        return "(SECUCODE=\"" + secucode + "\")";
    }

    /** @param secucode 如 600000.SH */
    public static Map<String, Object> getCompanyInfo(String secucode) {
        return getDatacenterFirst("RPT_F10_BASIC_ORGINFO", secucode);
    }

    /** @param secucode 如 00700.HK */
    public static Map<String, Object> getHKCompanyInfo(String secucode) {
        return getDatacenterFirst("RPT_HKF10_INFO_ORGPROFILE", secucode);
    }

    public static Map<String, Object> getBusinessScope(String secucode) {
        return getDatacenterFirst("RPT_HSF9_BASIC_ORGINFO", secucode);
    }

    public static List<Map<String, Object>> getMainOperationReportDates(String secucode) {
        return getDatacenterList("RPT_F10_FN_MAINOP_DATE", secucodeFilter(secucode), 1, 20, "REPORT_DATE", "-1");
    }

    /** @param reportDate yyyy-MM-dd */
    public static List<Map<String, Object>> getMainOperationDetail(String secucode, String reportDate) {
        return getDatacenterList("RPT_F10_FN_MAINOP", secucodeFilter(secucode) + "(REPORT_DATE='" + reportDate + "')",
                1, 200, "MAINOP_TYPE,RANK", "1,1");
    }

    public static EastmoneyHolderNumResponse getHolderNumData(String secucode, int pageNumber, int pageSize) {
        Map<String, Object> params = new HashMap<>();
        params.put("reportName", "RPT_F10_EH_HOLDERNUM");
        params.put("columns", "ALL");
        params.put("filter", secucodeFilter(secucode));
        params.put("pageNumber", pageNumber);
        params.put("pageSize", pageSize);
        params.put("sortColumns", "END_DATE");
        params.put("sortTypes", "-1");
        params.put("source", "HSF10");
        params.put("client", "APP");
        JSONObject json = getJson(DATACENTER_URL, params);
        return json == null ? null : json.toJavaObject(EastmoneyHolderNumResponse.class);
    }

    /**
     * @param reportName RPT_F10_FINANCE_GBALANCE、GINCOME、GINCOMEQC、GCASHFLOWQC
     * @param sty 报表字段集
     */
    public static List<Map<String, Object>> getFinancialReportData(String secucode, String reportName, String sty, int size) {
        return getDatacenterList(reportName, secucodeFilter(secucode), 1, size, "REPORT_DATE", "-1");
    }

    /**
     * 港股财务报表：每行一个科目（REPORT_DATE、STD_ITEM_CODE、AMOUNT），按报告期合并成一行，
     * 以科目代码为键，按报告期由新到旧
     */
    public static List<Map<String, Object>> getHKFinancialReportData(String secucode, String reportName) {
        List<Map<String, Object>> rows = getDatacenterList(reportName, secucodeFilter(secucode), 1, 500, "REPORT_DATE", "-1");
        if (rows == null) {
            return null;
        }
        Map<String, Map<String, Object>> byDate = new TreeMap<>(java.util.Collections.reverseOrder());
        for (Map<String, Object> row : rows) {
            String date = String.valueOf(row.get("REPORT_DATE"));
            Map<String, Object> report = byDate.get(date);
            if (report == null) {
                report = new LinkedHashMap<>();
                report.put("REPORT_DATE", date);
                byDate.put(date, report);
            }
            report.put(String.valueOf(row.get("STD_ITEM_CODE")), row.get("AMOUNT"));
        }
        return new ArrayList<>(byDate.values());
    }

    public static List<Map<String, Object>> getNewStockBondData(int pageNumber, int pageSize) {
        return getDatacenterList("RPTA_APP_IPOAPPLY", null, pageNumber, pageSize, "APPLY_DATE,SECURITY_CODE", "-1,-1");
    }

    public static List<Map<String, Object>> getConvertibleBondData(int pageNumber, int pageSize) {
        return getDatacenterList("RPT_BOND_CB_LIST", null, pageNumber, pageSize, "PUBLIC_START_DATE,SECURITY_CODE", "-1,-1");
    }

    /** @param filter 如 (END_DATE>='2024-01-01')(START_DATE<'2024-01-08') */
    public static List<Map<String, Object>> getFinancialCalendarData(int pageNumber, int pageSize, String filter) {
        return getDatacenterList("RPT_CPH_FECALENDAR", filter, pageNumber, pageSize, "START_DATE", "1");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> toMapList(JSONArray array) {
        List<Map<String, Object>> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            list.add((Map<String, Object>) array.getJSONObject(i));
        }
        return list;
    }
}
