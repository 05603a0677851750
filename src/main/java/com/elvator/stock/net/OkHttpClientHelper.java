package com.elvator.stock.net;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 共用的 OkHttp 客户端，GET 请求返回响应文本
 */
public class OkHttpClientHelper {
    /**
     * 设置后（如 http://127.0.0.1:8765），https://主机/路径 的请求改发到 该地址/主机/路径
     */
    public static final String API_BASE_PROPERTY = "stock.api.base";

    private static final OkHttpClientHelper INSTANCE = new OkHttpClientHelper();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    public static OkHttpClientHelper getInstance() {
        return INSTANCE;
    }

    public static String rewrite(String url) {
        String base = System.getProperty(API_BASE_PROPERTY);
        if (base == null || base.isEmpty() || url == null || !url.startsWith("https://")) {
            return url;
        }
        return base + "/" + url.substring("https://".length());
    }

    /**
     * @param params 查询参数，可为 null
     * @param headers 请求头，可为 null
     */
    public String get(String url, Map<String, Object> params, Map<String, String> headers) throws IOException {
        HttpUrl.Builder urlBuilder = HttpUrl.get(rewrite(url)).newBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    urlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.header(entry.getKey(), entry.getValue());
            }
        }
        try (Response response = client.newCall(requestBuilder.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().string();
        }
    }
}
