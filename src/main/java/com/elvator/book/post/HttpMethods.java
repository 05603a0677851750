/*
 * Builds and sends the app's backend requests and holds the server URL constants, a lazily created
 * shared OkHttpClient, and a request signer. Most async queries create a BookAsyncPostDialog and
 * put a millisecond timestamp plus each parameter both into a map and into request headers. They
 * sign that map with getSecrectKey into a secret_key header, then hand the URL and the callback
 * task to the dialog. The Legado book source queries put their parameters in the query string and
 * send no signing headers. The blocking variants use HttpRequest directly and map the
 * fastjson-parsed body into result objects, returning null when the status is not OK.
 */
package com.elvator.book.post;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.book.entity.BaseItem;
import com.elvator.book.entity.LiveUrlData;
import com.elvator.book.entity.PartItem;
import com.elvator.book.entity.SubItem;
import com.elvator.dmbook.bean.DataResponse;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.booksource.BookSourceDetail;
import app.booksource.BookSourceItem;

import okhttp3.OkHttpClient;

import app.ebook.SignatureCipher;

public class HttpMethods {
    //首页
    static final String INDEX_URL = "http://api.example:8080/live/api/index.do";
    //查询子目录
    static final String queryPartList_URL = "http://api.example:8080/live/api/queryPartList.do";
    //查询栏目列表
    static final String querySourceList_URL = "http://api.example:8080/live/api/querySourceList.do";
    //查询栏目详情
    static final String querySourceDetail_URL = "http://api.example:8080/live/api/querySourceDetail.do";
    //搜索
    static final String searchSomething_URL = "http://api.example:8080/live/api/searchSomething.do";
    //Legado书源列表
    static final String LEGADO_BOOK_SOURCE_LIST_URL = "http://api.example:8080/live/legado/queryBookSourceList.do";
    //Legado书源详情(含源JSON)
    static final String LEGADO_BOOK_SOURCE_DETAIL_URL = "http://api.example:8080/live/legado/getBookSourceDetail.do";
    //一级分类音乐
    public static final String MAIN_CATEGORY_URL = "http://api.example:8080/live/music/queryMusicMainCategory.do";
    //按id查询下级分类列表
    public static final String MAIN_CATEGORY_BY_ID_URL = "http://api.example:8080/live/music/queryMusicMainCategoryByPreId.do";
   //关键字查询
    public static final String MUSIC_KEYWORD_SEARCH_URL = "http://api.example:8080/live/music/queryMusicByKeyword.do";
    //查询歌曲播放地址
    public static final String MUSIC_PLAY_URL = "http://api.example:8080/live/music/queryMusicPlayUrl.do";
    //查询音乐排行榜
    public static final String RANK_lIST_URL = "http://api.example:8080/live/music/queryMusicByRank.do";


    //公共部分
    public static final String BASE_URL = "http://api.example:8080/live/";

    /**
     * Shared client, built on the first getOkHttpClient call; volatile so the double-checked lock
     * below hands other threads a fully constructed instance.
     */
    private static volatile OkHttpClient okHttpClient;
    /**
     * Connect, read and write timeouts are each set to 30 seconds.
     */
    private static OkHttpClient createOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30,TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);

        return builder.build();
    }
    public static OkHttpClient getOkHttpClient() {
        // The outer check skips locking once the client exists; the inner check, made under the
        // class lock, stops two threads that both saw null from each building a client.
        if (okHttpClient == null) {
            synchronized (HttpMethods.class) {
                if (okHttpClient == null) {
                    okHttpClient = createOkHttpClient();
                }
            }
        }
        return okHttpClient;
    }


    /**
     * Turns the parameter map into the signature text and returns what SignatureCipher.encrypt
     * makes of it; callers must sign exactly the values they also send, or the secret_key will not
     * match them.
     */
    public static String getSecrectKey(Map<String,String> maps) {
        List<String> keyArray = new ArrayList<>();
        for (Map.Entry<String, String> entry : maps.entrySet()) {
            String value = entry.getValue();
            // A value that is null, or the literal text "null", is left out of the signed string,
            // so an absent optional parameter signs the same as one never put in the map.
            if(entry.getValue() != null && !"null".equals(value)){
                keyArray.add(entry.getKey());
            }
        }

        // Keys are sorted so the result does not depend on HashMap iteration order; for example
        // {temp=123, mid=5} becomes "mid=5&temp=123&", trailing ampersand included.
        Collections.sort(keyArray);

        StringBuilder strBuilder=new StringBuilder();
        for(String key : keyArray){
            strBuilder.append(key).append("=").append(maps.get(key)).append("&");
        }
        return SignatureCipher.encrypt(strBuilder.toString());
    }

    /**
     * Signs only the timestamp; the same currentTimeMillis value goes into the map and the temp
     * header so both agree.
     */
    public static void queryIndex(Activity activity, final QueryResponseIAsyncPostTask<SubItem> queryResponseTask) {
        BookAsyncPostDialog asyncPostDialog = new BookAsyncPostDialog(activity, "", "加载中...");
        long currentTimeMillis = System.currentTimeMillis();
        Map<String,String> stringMap = new HashMap<>();
        stringMap.put("temp",String.valueOf(currentTimeMillis));
        asyncPostDialog.setHeader("secret_key", HttpMethods.getSecrectKey(stringMap));
        asyncPostDialog.setHeader("temp",String.valueOf(currentTimeMillis));
        asyncPostDialog.request(INDEX_URL, queryResponseTask);
    }

    /**
     * 查询Legado书源详情(含源JSON片段)
     */
    public static void queryLegadoBookSourceDetail(Activity activity, String id, final AsyncPostDialog.IAsyncPostTask iAsyncPostTask){
        BookAsyncPostDialog asyncPostDialog = new BookAsyncPostDialog(activity, "", "加载中...");
        // The id goes into the query string as given; this request carries no secret_key or temp
        // header.
        String url = LEGADO_BOOK_SOURCE_DETAIL_URL + "?id=" + id;
        Log.e("handleResponse: ",url);
        asyncPostDialog.request(url, iAsyncPostTask);
    }

    /**
     * Blocking call that must run off the UI thread; it returns null on a non-200 status or on any
     * exception during the request or parsing.
     */
    public static DataResponse<BookSourceDetail> queryLegadoBookSourceDetailSync(Context context, String id){
        //1.查询详情
        String url = LEGADO_BOOK_SOURCE_DETAIL_URL + "?id=" + id;
        try {
            HttpRequest httpRequest = HttpRequest.get(url);
            httpRequest.connectTimeout(30000);
            httpRequest.readTimeout(30000);
            // Requires both ok() and an explicit 200, so other 2xx codes also fall through to
            // null.
            if(httpRequest.ok() && httpRequest.code()==200){
                String body = httpRequest.body();
                JSONObject resultJson = JSON.parseObject(body);
                // The detail fields sit under "object"; if that key is missing, jsonObject1 is
                // null, the next call throws, and the catch turns it into a null return.
                JSONObject jsonObject1 = resultJson.getJSONObject("object");
                BookSourceDetail bookSourceDetail = new BookSourceDetail();
                bookSourceDetail.setId(jsonObject1.getIntValue("id"));
                bookSourceDetail.setName(jsonObject1.getString("name"));
                bookSourceDetail.setRemark(jsonObject1.getString("remark"));
                bookSourceDetail.setSortOrder(jsonObject1.getIntValue("sortOrder"));
                bookSourceDetail.setOfficialUrl(jsonObject1.getString("officialUrl"));
                bookSourceDetail.setEnabled(jsonObject1.getBooleanValue("enabled"));
                bookSourceDetail.setSourceJson(jsonObject1.getString("sourceJson"));
                bookSourceDetail.setCdate(jsonObject1.getLongValue("cdate"));
                bookSourceDetail.setVs(jsonObject1.getIntValue("vs"));
                // Code and result come from the top level of the reply, while the payload is the
                // BookSourceDetail built above.
                return new DataResponse<BookSourceDetail>(resultJson.getIntValue("code"), resultJson.getString("result"),bookSourceDetail);
            }
        } catch (Exception e) {
            Log.e("HttpMethods", "queryLegadoBookSourceDetailSync failed: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 查询Legado书源列表（分页，可选nameKeyword搜索）
     */
    public static void queryLegadoBookSourceList(Activity activity, int page, String nameKeyword, final AsyncPostDialog.IAsyncPostTask iAsyncPostTask) {
        BookAsyncPostDialog asyncPostDialog = new BookAsyncPostDialog(activity, "", "加载中...");
        Map<String, String> params = new HashMap<>();
        String url = LEGADO_BOOK_SOURCE_LIST_URL + "?page=" + page;
        // A keyword that is null or only whitespace is left out; otherwise it is trimmed, every %
        // and _ is removed, and the rest is URI-encoded, e.g. " a_b% " is sent as "ab".
        if (nameKeyword != null && !nameKeyword.trim().isEmpty()) {
            url += "&nameKeyword=" + Uri.encode(nameKeyword.trim().replaceAll("[%_]", ""));
        }
        asyncPostDialog.request(url, iAsyncPostTask);
    }

    /**
     * 查询Legado书源列表（同步阻塞）
     */
    public static com.elvator.dmbook.bean.QueryResponse<BookSourceItem> queryLegadoBookSourceListSync(Context context, int page, String nameKeyword) {
        // Builds the same URL as queryLegadoBookSourceList, keyword filtering included, but blocks
        // and parses the reply itself.
        String url = LEGADO_BOOK_SOURCE_LIST_URL + "?page=" + page;
        if (nameKeyword != null && !nameKeyword.trim().isEmpty()) {
            url += "&nameKeyword=" + Uri.encode(nameKeyword.trim().replaceAll("[%_]", ""));
        }
        try {
            HttpRequest httpRequest = HttpRequest.get(url);
            httpRequest.connectTimeout(30000);
            httpRequest.readTimeout(30000);
            if(httpRequest.ok() && httpRequest.code()==200){
                String body = httpRequest.body();
                JSONObject resultJson = JSON.parseObject(body);
                com.elvator.dmbook.bean.QueryResponse<BookSourceItem> result = new com.elvator.dmbook.bean.QueryResponse<BookSourceItem>(resultJson.getIntValue("code"), resultJson.getString("result"));
                //解析items列表
                JSONArray jsonArray = resultJson.getJSONArray("items");
                ArrayList<BookSourceItem> list = new ArrayList<>();
                for(int i = 0;i < jsonArray.size();i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    BookSourceItem bookSourceItem = new BookSourceItem();
                    bookSourceItem.setId(jsonObject.getIntValue("id"));
                    bookSourceItem.setName(jsonObject.getString("name"));
                    bookSourceItem.setRemark(jsonObject.getString("remark"));
                    list.add(bookSourceItem);
                }
                result.setItems(list);
                //解析page分页
                com.elvator.news.entity.Pagination page1 = resultJson.getObject("page", com.elvator.news.entity.Pagination.class);
                result.setPage(page1);
                return result;
            }
        } catch (Exception e) {
            Log.e("HttpMethods", "queryLegadoBookSourceListSync failed: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Signs temp and mid and sends both as headers; mid is turned into text once for the map and
     * once for the header, so the two always match.
     */
    public static void queryPartList(Activity activity, int mid, final QueryResponseIAsyncPostTask<PartItem> queryResponseTask) {
        BookAsyncPostDialog asyncPostDialog = new BookAsyncPostDialog(activity, "", "加载中...");
        long currentTimeMillis = System.currentTimeMillis();
        Map<String,String> stringMap = new HashMap<>();
        stringMap.put("temp",String.valueOf(currentTimeMillis));
        stringMap.put("mid",String.valueOf(mid));
        asyncPostDialog.setHeader("secret_key", HttpMethods.getSecrectKey(stringMap));
        asyncPostDialog.setHeader("temp",String.valueOf(currentTimeMillis));
        asyncPostDialog.setHeader("mid",String.valueOf(mid));
        asyncPostDialog.request(queryPartList_URL, queryResponseTask);
    }

    public static void querySourceDetail(Activity activity, BaseItem item, final QueryResponseIAsyncPostTask<LiveUrlData> queryResponseTask) {
        BookAsyncPostDialog asyncPostDialog = new BookAsyncPostDialog(activity, "", "加载中...");
        long currentTimeMillis = System.currentTimeMillis();
        Map<String,String> stringMap = new HashMap<>();
        stringMap.put("temp",String.valueOf(currentTimeMillis));
        stringMap.put("id",item.getId());
        // requestUrl is added only when present, in the map and in the headers alike, so the
        // signature covers exactly the headers that are sent.
        if(item.getRequestUrl()!=null) {
            stringMap.put("requestUrl", item.getRequestUrl());
        }
        stringMap.put("method", item.getMethod());
        asyncPostDialog.setHeader("secret_key", HttpMethods.getSecrectKey(stringMap));
        asyncPostDialog.setHeader("temp",String.valueOf(currentTimeMillis));
        asyncPostDialog.setHeader("id",item.getId());
        if(item.getRequestUrl()!=null) {
            asyncPostDialog.setHeader("requestUrl", item.getRequestUrl());
        }
        asyncPostDialog.setHeader("method", item.getMethod());
        asyncPostDialog.request(querySourceDetail_URL, queryResponseTask);
    }

    public static void querySourceList(Activity activity, String id, int page, Integer layer, String method, final QueryResponseIAsyncPostTask<BaseItem> queryResponseTask) {
        BookAsyncPostDialog asyncPostDialog = new BookAsyncPostDialog(activity, "", "加载中...");
        long currentTimeMillis = System.currentTimeMillis();
        Map<String,String> stringMap = new HashMap<>();
        stringMap.put("temp",String.valueOf(currentTimeMillis));
        stringMap.put("id",id);
        stringMap.put("page",String.valueOf(page));
        // layer is optional in the same way: a null layer is neither signed nor sent.
        if(layer!=null) {
            stringMap.put("layer", String.valueOf(layer));
        }
        stringMap.put("method", method);
        asyncPostDialog.setHeader("secret_key", HttpMethods.getSecrectKey(stringMap));
        asyncPostDialog.setHeader("temp",String.valueOf(currentTimeMillis));
        asyncPostDialog.setHeader("id",id);
        asyncPostDialog.setHeader("page",String.valueOf(page));
        if(layer!=null) {
            asyncPostDialog.setHeader("layer", String.valueOf(layer));
        }
        asyncPostDialog.setHeader("method", method);
        asyncPostDialog.request(querySourceList_URL, queryResponseTask);
    }

    /**
     * Blocking variant that sends every parameter as a POST form rather than as headers. It first
     * tries to resolve a playable link through the first item's embedded request, then falls back
     * to the server's item list.
     */
    public static List<LiveUrlData> querySourceDetail(BaseItem item) throws Exception {
        long currentTimeMillis = System.currentTimeMillis();
        Map<String,String> stringMap = new HashMap<>();
        stringMap.put("temp",String.valueOf(currentTimeMillis));
        stringMap.put("id",item.getId());
        if(item.getRequestUrl()!=null) {
            stringMap.put("requestUrl", item.getRequestUrl());
        }
        stringMap.put("method", item.getMethod());
        // secret_key is computed before it is put into the map, so it signs only the other fields
        // and then travels with them in the form.
        stringMap.put("secret_key", HttpMethods.getSecrectKey(stringMap));

        HttpRequest httpRequest = HttpRequest.post(querySourceDetail_URL);
        // Uses 5-second timeouts, shorter than the 30 seconds used elsewhere in this class.
        httpRequest.connectTimeout(5000);
        httpRequest.readTimeout(5000);
        httpRequest.form(stringMap);
        if (httpRequest.ok()){
            String body = httpRequest.body();
            try {
                QueryResponse<LiveUrlData> liveUrlDataQueryResponse = JSON.parseObject(body, new TypeReference<QueryResponse<LiveUrlData>>(){});
                // The first item's url field is expected to hold a JSON RequestBean; an empty
                // list, a non-JSON url or a failed follow-up request is caught below and leads to
                // the fallback.
                LiveUrlData data = liveUrlDataQueryResponse.getItems().get(0);
                RequestBean requestBean = JSON.parseObject(data.getUrl(), RequestBean.class);
                LiveUrlData liveUrlData = requestBean.requestLiveUrlDatas();
                // A non-null result is wrapped as a one-element list; null falls through to the
                // fallback parse.
                if (liveUrlData != null) {
                    List<LiveUrlData> liveUrlDatas = new ArrayList<>();
                    liveUrlDatas.add(liveUrlData);
                    return liveUrlDatas;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Parses the same body again and returns its items unchanged; an exception here is not
            // caught and reaches the caller.
            QueryResponse<LiveUrlData> liveUrlDatas = JSON.parseObject(body, new TypeReference<QueryResponse<LiveUrlData>>(){});
            return liveUrlDatas.getItems();
        }
        // A non-OK status returns null, unlike a parse failure in the fallback, which throws.
        return null;
    }
}
