/*
 * Posts a session's XML body to the server on its own thread, retrying up to the session's retry
 * count and switching between proxy and direct connections from one attempt to the next. Results
 * reach the session through notifyResult, a static counter tracks failed runs, and the session's
 * busy flag is cleared last.
 */
package app.net;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 独立线程类，用于把http请求发送到服务器。
 * @see HttpRequestSession
 * @see ResponseProcessor
 */
class UploadThread extends Thread {
    final HttpRequestSession session;

    UploadThread(HttpRequestSession request) {
        session = request;
    }

    @Override
    public void run() {
        HttpEntity res;
        // The URL is reloaded and the request prepared once, before any attempt, so every retry
        // posts the same body to the same address.
        session.url = ListItem.getRequestUrl();
        session.prepareRequest();
        int maxSend = session.retryCount;
        session.onSendStarted();
        HttpPost httpPost = null;
        // The first attempt uses the proxy only on the proxy network type; with retryCount 3 on
        // that type the attempts run proxy, direct, proxy.
        boolean disguise = HttpRequestSession.networkType == ResponseProcessor.PROXY_NETWORK_TYPE;
        int statusCode = 0;
        // Only a 200 reply breaks out with maxSend still above zero; used-up tries, or a
        // retryCount of zero or less, leave it at or below zero, which counts as failure below.
        for (; maxSend > 0; maxSend--) {
            try {
                String url = session.url;
                httpPost = new HttpPost(url);

                StringEntity entity = new StringEntity(session.requestBody, "UTF-8");
                httpPost.setHeader("Content-Type", "text/xml");
                httpPost.setEntity(entity);
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, ResponseProcessor.TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParams, ResponseProcessor.TIMEOUT);
                HttpClient httpClient = HttpRequestSession.createHttpClient(httpParams);
                HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);
                if (disguise) {
                    HttpHost proxy = new HttpHost(HttpRequestSession.getProxyHost(), HttpRequestSession.proxyPort, "http");
                    httpClient.getParams().setParameter("http.route.default-proxy", proxy);
                }
                HttpResponse httpResponse;
                // 每次尝试在代理与直连之间切换
                disguise = !disguise;
                httpResponse = httpClient.execute(httpPost);
                statusCode = httpResponse.getStatusLine().getStatusCode();
                if (200 == statusCode) {
                    res = httpResponse.getEntity();
                    session.responseEntity = res;
                    session.notifyResult(true);
                    break;
                } else {
                    // Other status codes abort the request and fall through to the next attempt.
                    httpPost.abort();
                }
            } catch (Exception e) {
                if (httpPost != null) {
                    httpPost.abort();
                }
                Log.d(ResponseProcessor.TAG, "NetworkCommunicationException!");
            }
        }
        if(maxSend <= 0 ) {
            // The counter is static, so it grows across sessions until any successful run resets
            // it to zero.
            HttpRequestSession.failureCount += 1;
            session.responseEntity = null;
            session.notifyResult(false);
        } else {
            HttpRequestSession.failureCount = 0;
        }
        // Cleared after notifyResult, so the session reads as busy until its result has been
        // delivered.
        session.busy = false;
    }
}
