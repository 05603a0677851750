/*
 * Wraps the HTTP calls behind the online novel reader: listing alternative sources for a book,
 * fetching a book's chapter list, and fetching one chapter's text. The two calls to the service
 * host put the book id and a millisecond timestamp in a map, sign it with signParams, add the
 * result as "secret_key" and send the map as a form. The chapter-text call is unsigned. Each fetch
 * returns null when the response is not HTTP 200.
 */
package com.elvator.book.zssqbook;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.book.AppSettings;
import com.elvator.book.zssqbook.entity.BookSourceBean;
import com.elvator.book.zssqbook.entity.ChapterBean;
import com.elvator.book.zssqbook.entity.ChapterInfoBean;
import com.elvator.book.zssqbook.entity.NovelBean;
import com.elvator.dmbook.bean.QueryResponse;
import com.github.kevinsawicki.http.HttpRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookApi {

    public static List<BookSourceBean> getAllSourceList(NovelBean novelBean) {
        String url = "http://life.service.example:8080/live/book/getAllSourceList.do";
        HttpRequest request = HttpRequest.get(url);
        Map<String, String> params = new HashMap<>();
        params.put("book_id", novelBean.getId());
        // The timestamp changes on every call, so the signature differs even when the same book is
        // asked for twice.
        params.put("temp", String.valueOf(System.currentTimeMillis()));
        // The signature is taken before "secret_key" is added, so the key itself is never part of
        // the signed string.
        String signature = signParams(AppSettings.getInstance().getContext(), params);
        params.put("secret_key", signature);
        request.connectTimeout(5000);
        request.readTimeout(5000);
        request.form(params);

        if (request.ok() && request.code() == 200) {
            String js = request.body();
            return JSON.parseObject(js, new TypeReference<QueryResponse<BookSourceBean>>() {
            }).getItems();
        }

        return null;
    }

    public static ChapterInfoBean fetchChapterInfo(ChapterBean chapter) throws Exception {
        String link = chapter.getLink();
        String format = "http://chapter2.zhuishushenqi.com/chapter/%s";
        // The whole link is URL-encoded into one path segment, so any slashes or query characters
        // inside it stay part of the segment.
        String url = String.format(format, URLEncoder.encode(link, "utf-8"));
        HttpRequest request = HttpRequest.get(url);
        request.connectTimeout(5000);
        request.readTimeout(10000);

        if (request.ok() && request.code() == 200) {
            String js = request.body();
            JSONObject jsonObject = JSON.parseObject(js);
            // The body is a JSON object whose "chapter" field is parsed a second time into
            // ChapterInfoBean.
            String chapterInfoString = jsonObject.getString("chapter");
            return JSON.parseObject(chapterInfoString, ChapterInfoBean.class);
        }

        return null;
    }

    public static QueryResponse<ChapterBean> fetchChapterList(NovelBean novelBean) {
        String url = "http://life.service.example:8080/live/book/getBookChapterPackage.do";
        HttpRequest request = HttpRequest.get(url);
        Map<String, String> params = new HashMap<>();
        params.put("book_id", novelBean.getId());
        // Sent as "true" or "false". ChapterListFragment sets it to true and swaps in a source id
        // when it retries through alternative sources.
        params.put("moreSource", String.valueOf(novelBean.isMoreSource()));
        params.put("temp", String.valueOf(System.currentTimeMillis()));
        String signature = signParams(AppSettings.getInstance().getContext(), params);
        params.put("secret_key", signature);
        request.connectTimeout(5000);
        request.readTimeout(5000);
        request.form(params);

        if (request.ok() && request.code() == 200) {
            String js = request.body();
            return JSON.parseObject(js, new TypeReference<QueryResponse<ChapterBean>>() {});
        }

        return null;
    }

    /**
     * Builds the signed text from the entries sorted by key, each written as key=value followed by
     * "&". For example, {temp=5, book_id=a} becomes "book_id=a&temp=5&", whatever order the map
     * iterates in. The text is then passed to SignatureUtil.sign.
     */
    public static String signParams(Context context, Map<String, String> params) {
        List<String> paramNameList = new ArrayList<>();

        for (Map.Entry<String, String> paramEntry : params.entrySet()) {

            String value = paramEntry.getValue();
            // Entries whose value is null or the literal text "null" are left out of the signed
            // text, but they stay in the map and are still sent.
            if (paramEntry.getValue() == null || "null".equals(value)) {
                continue;
            }

            paramNameList.add(paramEntry.getKey());
        }

        // 按照升序排序
        Collections.sort(paramNameList);

        StringBuilder sb = new StringBuilder();
        for (String paramName : paramNameList) {
            sb.append(paramName).append("=").append(params.get(paramName)).append("&");
        }

        String signedString = SignatureUtil.sign(context, sb.toString());
        return signedString;
    }

}
