/*
 * Sends HTTP GET and POST requests through one lazily created, process-wide OkHttpClient and
 * returns the response body as a string. The public entry points build a Request and hand it to
 * execute. execute rejects any final status of 300 or above, reads the whole body as bytes and
 * decodes it with the charset chosen by detectCharset. fetchWithReplacements picks POST or GET
 * from a RequestConfig and fills placeholders only in the POST data. Connect, read and write
 * timeouts come from whichever call first creates the client.
 */
package com.elvator.news.crawler;

import com.elvator.news.entity.CrawlRule;

import util.Logger2;
import util.StringUtils2;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP获取器 — 单例OkHttpClient+多级编码检测，支持GET/POST。
 * 
 * 编码检测优先级：
 * 1. OkHttp Content-Type charset
 * 2. HTTP响应头 Content-Type
 * 3. 正则匹配 charset=
 * 4. 默认UTF-8
 */
public class HttpFetcher {

    /**
     * volatile, so the double-checked creation in getOrCreateClient publishes a fully built client
     * to other threads.
     */
    private static volatile OkHttpClient client;
    private static final MediaType formUrlEncodedType = MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8");
    private static final MediaType jsonType = MediaType.parse("application/json; charset=UTF-8");

    /**
     * 从Response中提取编码
     * 优先级：Content-Type charset → 响应头 → 正则 → 默认UTF-8
     */
    private static String detectCharset(Response response) {
        // 1. OkHttp Content-Type charset
        if (response.body() != null && response.body().contentType() != null) {
            // Charset taken from the body's parsed Content-Type media type, when that carries a
            // charset parameter.
            Charset charset = response.body().contentType().charset();
            if (charset != null) {
                return charset.name();
            }
        }

        // 2. HTTP响应头 Content-Type
        String contentType = response.header("Content-Type");
        if (contentType != null) {
            // Reads the raw header: the match runs from charset= up to the next whitespace, then
            // the prefix and quotes are removed. For example, text/html; charset="gbk" yields gbk.
            Matcher matcher = Pattern.compile("charset=\\S*", Pattern.CASE_INSENSITIVE).matcher(contentType);
            if (matcher.find()) {
                String charsetStr = matcher.group().replace("charset=", "").replace("\"", "").trim();
                if (!charsetStr.isEmpty()) {
                    return charsetStr;
                }
            }
        }

        // 3. 默认UTF-8
        return "UTF-8";
    }

    /**
     * 用OkHttp执行请求并读取响应body
     */
    private static String execute(Request request, int connectTimeout, int readTimeout) throws Exception {
        OkHttpClient httpClient = getOrCreateClient(connectTimeout, readTimeout);
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            int code = response.code();
            // Redirects are followed by the client, so the code checked here is the final one. Any
            // 3xx still arriving here, and every 4xx or 5xx, becomes an IOException that
            // propagates to the caller.
            if (code >= 300) {
                throw new IOException("HTTP request failed, response code: " + code + " for URL: " + request.url());
            }

            // The body is read in full before decoding so the charset can be chosen afterwards; a
            // missing body becomes an empty string.
            byte[] data = response.body() != null ? response.body().bytes() : new byte[0];
            String charsetName = detectCharset(response);
            // An unrecognized charset name makes this constructor throw
            // UnsupportedEncodingException, which propagates like any other request failure.
            return new String(data, charsetName);
        } finally {
            if (response != null) {
                // Closing in finally releases the response both on success and after the
                // status-code exception.
                response.close();
            }
        }
    }

    /**
     * 按RequestConfig发起请求
     */
    public static String fetchByConfig(String url, CrawlRule.RequestConfig requestConfig, int connectTimeout, int readTimeout) throws Exception {
        return fetchWithReplacements(url, requestConfig, null, connectTimeout, readTimeout);
    }

    /**
     * 带动态参数替换的请求
     * @param url 请求URL
     * @param requestConfig 请求配置
     * @param replacements 动态参数替换Map（如key→{$keywords}, value→实际关键词）
     *                     替换范围：POST Data
     * @return 响应内容
     */
    public static String fetchWithReplacements(String url, CrawlRule.RequestConfig requestConfig, 
            Map<String, String> replacements, int connectTimeout, int readTimeout) throws Exception {
        // Only the POST branch uses requestConfig. A GET, or a null config, ignores its headers,
        // content type and the replacements.
        if (requestConfig != null && requestConfig.isPost()) {
            // POST请求：应用动态参数替换
            String postData = requestConfig.getPostData();
            if (postData != null && replacements != null) {
                for (Map.Entry<String, String> entry : replacements.entrySet()) {
                    String placeholder = entry.getKey();
                    String value = entry.getValue();
                    // Each placeholder is replaced literally (not as a regex) everywhere it
                    // occurs, and null values become empty. Values are inserted without URL
                    // encoding; for example, q={$keywords}&p=1 with {$keywords}→news gives
                    // q=news&p=1.
                    postData = postData.replace(placeholder, value != null ? value : "");
                }
            }
            Logger2.info("HttpFetcher", "POST Data After Replacements: " + postData);
            
            Logger2.info("HttpFetcher", "Using POST method for URL: " + url);
            Logger2.info("HttpFetcher", "POST Headers: " + requestConfig.getHeaders());
            
            return fetchPost(url, postData, requestConfig.getContentType(), requestConfig.getHeaders(), connectTimeout, readTimeout);
        } else {
            // GET请求
            return fetchGet(url, connectTimeout, readTimeout);
        }
    }

    /**
     * HTTP GET请求
     */
    public static String fetchGet(String url, int connectTimeout, int readTimeout) throws Exception {
        // An empty URL yields null instead of an exception.
        if (StringUtils2.isEmpty(url)) {
            return null;
        }
        // 修正协议相对URL
        if (url.startsWith("//")) {
            // Protocol-relative URLs always get http here, whereas UrlResolver reuses the base
            // URL's protocol.
            url = "http:" + url;
        }
        // Only spaces are percent-encoded. Other characters go to OkHttp as given, and an
        // unparsable URL makes Request.Builder.url throw.
        url = url.replace(" ", "%20").trim();

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36 Edg/149.0.0.0")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
                .get()
                .build();

        return execute(request, connectTimeout, readTimeout);
    }

    /**
     * HTTP POST请求
     */
    public static String fetchPost(String url, String data, String contentType,
                                    Map<String, String> headers, int connectTimeout, int readTimeout) throws Exception {
        if (StringUtils2.isEmpty(url)) {
            return null;
        }
        url = url.replace(" ", "%20").trim();

        // Without an explicit content type, the body is sent as UTF-8 form data.
        MediaType mediaType = contentType != null ? MediaType.parse(contentType) : formUrlEncodedType;
        RequestBody body = RequestBody.create(mediaType, data != null ? data : "");

        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36 Edg/149.0.0.0")
                .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
                .post(body);

        // 添加额外headers
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (!StringUtils2.isEmpty(entry.getKey()) && entry.getValue() != null) {
                    // header() replaces any earlier value, so configured headers can override the
                    // default User-Agent and Accept-Language. Entries with an empty name or a null
                    // value are dropped.
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }

        return execute(builder.build(), connectTimeout, readTimeout);
    }

    /** 获取或创建OkHttpClient单例（超时取首次创建时的参数） */
    private static OkHttpClient getOrCreateClient(int connectTimeout, int readTimeout) {
        // Double-checked locking: the fast path skips the lock once the client exists, and the
        // inner check stops two threads that both saw null from each building a client.
        if (client == null) {
            synchronized (HttpFetcher.class) {
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                            .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                            .writeTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                            .followRedirects(true)
                            .followSslRedirects(true)
                            .build();
                }
            }
        }
        return client;
    }
}
