package com.huawei.rasr;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpHelper {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * POST body with the given headers; the Content-Type header sets the body's media type.
     */
    public static Response post(String url, Map<String, String> headers, String body) throws IOException {
        Request.Builder builder = new Request.Builder().url(url)
                .post(RequestBody.create(body, MediaType.parse(headers.containsKey("Content-Type") ? headers.get("Content-Type") : "application/json")));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return client.newCall(builder.build()).execute();
    }
}
