/*
 * Sends a form-encoded HTTP POST on a background thread and reports the outcome to a listener.
 * Parameters gathered with addParam become the form body of every request this instance sends.
 * postAsync stores the listener, builds the request and starts a PostTask. The task applies the
 * timeouts, posts the form and checks the status. It then passes the body to the listener's
 * handleResponse, and on the main thread calls onSuccess only when the final code equals 200.
 */
package com.elvator.music;

import android.os.AsyncTask;

import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.github.kevinsawicki.http.HttpRequest;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * 通过Post 方式网络请求方法封装，简单网络请求使用
 */

public class AsyncHttpPoster {

    /**
     * Shared by every request from this instance, and nothing here clears it, so parameters added
     * earlier are still sent by later posts.
     */
    final Map<String, String> params = new HashMap<>();

    // 超时时间
    protected int timeoutMillis = 10 * 1000;

    /**
     * Replaced on each postAsync call and read once by each new PostTask.
     */
    private AsyncPostDialog.IAsyncPostTask listener;

    @SuppressWarnings("WeakerAccess")
    public class PostTask extends AsyncTask<String, Integer, Integer> {
        private final HttpRequest request;
        private final AsyncPostDialog.IAsyncPostTask listener = AsyncHttpPoster.this.listener;

        public PostTask(HttpRequest request) {
            this.request = request;
        }

        /**
         * Result codes: a non-200 HTTP status is returned as is, 1002 when the body is null, 1001
         * when anything throws, and otherwise whatever handleResponse returns.
         */
        @Override
        protected Integer doInBackground(String... urlStringArray) {
            try {
                request.connectTimeout(timeoutMillis);
                request.readTimeout(timeoutMillis);

                // The form has to be written before performRequest reads the status, because
                // reading the response code finishes the request body.
                request.form(params);

                int postResultCode = performRequest(request);
                if (postResultCode != HttpURLConnection.HTTP_OK) {
                    return postResultCode;
                }

                String responseContent = request.body();
                if (responseContent == null) {
                    return 1002;
                }

                // The listener decides the final code; onPostExecute reports success only when it
                // returns 200.
                return listener.handleResponse(responseContent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 1001;
        }

        /**
         * Runs on the main thread, so the listener's onSuccess and onFail callbacks may touch the
         * UI.
         */
        @Override
        protected void onPostExecute(Integer resultCode) {
            if (listener == null) {
                return;
            }

            if (resultCode == HttpURLConnection.HTTP_OK) {
                listener.onSuccess();
            } else {
                listener.onFail();
            }
        }
    }

    /**
     * Returns the real status when it is not 200, and HTTP_OK otherwise. Response headers are
     * logged only for a 200 reply. Subclasses may override this to change how the request is sent.
     */
    protected int performRequest(HttpRequest request) throws HttpRequest.HttpRequestException {
        Log.d("[网络]请求URL  " + request.getConnection().getURL().toString());

        // Logs the form parameters under the same HEAD label that is used for response headers.
        logRequestHeaders(params);

        if (!request.ok()) {
            return request.code();
        }

        logResponseHeaders(request);

        return HttpURLConnection.HTTP_OK;
    }

    void logRequestHeaders(Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            Log.d("[网络]HEAD  " + entry.getKey() + ":" + entry.getValue());
        }
    }

    void logResponseHeaders(HttpRequest request) {
        // A header can have several values, and each value is logged on its own line.
        for (Map.Entry<String, List<String>> entry : request.headers().entrySet()) {
            String key = entry.getKey();
            for (String value : entry.getValue()) {
                Log.d("[网络]HEAD  " + key + ":" + value);
            }
        }
    }

    public void postAsync(String url, AsyncPostDialog.IAsyncPostTask listener) {
        // Each PostTask keeps the listener that was current when it was created.
        this.listener = listener;
        final HttpRequest request = HttpRequest.post(url);
        // The url argument is handed to doInBackground as well, but the request already carries
        // the URL.
        new PostTask(request).executeOnExecutor(Executors.newCachedThreadPool(), url);
    }


    /**
     * A repeated key replaces the earlier value.
     */
    public void addParam(String key, String value) {
        params.put(key, value);
    }
}
