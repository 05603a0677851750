/*
 * Posts a signed form request on a background thread and reshapes the reply before the callback
 * sees it. Callers fill the map with putHeader and then call post, which stores the task and
 * starts a RequestTask. The RequestTask sends the map as form fields and tries RequestBean
 * resolution, then "explain" resolution through MusicApi.parseLiveUrl. It hands the resulting JSON
 * text to task.handleResponse. That return code, or an error code, reaches onPostExecute, which
 * calls onSuccess for 200 and onFail otherwise. The map and task field are shared with the running
 * task, so they should not change after post.
 */
package com.elvator.music;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.music.bean.LiveUrlItem;
import com.elvator.music.bean.RequestBean;
import com.elvator.book.entity.LiveUrlData;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MusicAsyncPostHelper {

    /**
     * Set by post and read on both the background and the main thread. If it is null,
     * handleResponse throws inside the catch (result 1001) and onPostExecute returns without a
     * callback.
     */
    private QueryResponseIAsyncPostTask<LiveUrlData> task;
    /**
     * Sent as the form body, not as HTTP headers, and logged before sending.
     */
    final Map<String, String> headers = new HashMap<String, String>();//请求参数
    /**
     * Applied to both the connect timeout and the read timeout.
     */
    protected int timeoutMs = 10000;

    /**
     * 对response发出请求
     *
     * @param request {@link HttpRequest}
     * @return response code
     * @throws HttpRequest.HttpRequestException
     */
    protected int sendRequest(HttpRequest request) throws HttpRequest.HttpRequestException {
        // ok() carries out the request. Any status other than 200 is returned as is, and response
        // headers are logged only on success.
        Log.d("[网络]请求URL  " + request.getConnection().getURL().toString());
        logRequestHeaders(headers);
        if (!request.ok()) {
            return request.code();
        }
        logResponseHeaders(request);
        return 200;
    }

    /**
     * 输出请求参数
     *
     * @param headers 待输出的请求参数
     */
    void logRequestHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> headerSet : headers.entrySet()) {
            Log.d("[网络]HEAD  " + headerSet.getKey() + ":" + headerSet.getValue());
        }
    }

    /**
     * 输出应答头
     *
     * @param request response的请求
     */
    void logResponseHeaders(HttpRequest request) {
        for (Map.Entry<String, List<String>> headerSet : request.headers().entrySet()) {
            String headerKey = headerSet.getKey();
            for (String headerValue : headerSet.getValue()) {
                Log.d("[网络]HEAD  " + headerKey + ":" + headerValue);
            }
        }
    }

    /**
     * 异步请求
     *
     * @param getUrl {@link String}
     * @param task {@link QueryResponseIAsyncPostTask}
     */
    public void post(String getUrl, QueryResponseIAsyncPostTask<LiveUrlData> task) {
        this.task = task;
        //创建一个HttpRequest
        HttpRequest request = HttpRequest.post(getUrl);

        //利用执行器并发执行任务（可以并发执行多个任务）
        ExecutorService fixedThreadPool = Executors.newCachedThreadPool();
        RequestTask requestTask = new RequestTask(request);
        // getUrl is passed along but doInBackground ignores its arguments, because the URL is
        // already fixed in request.
        requestTask.executeOnExecutor(fixedThreadPool, getUrl);
    }

    /**
     * 利用异步线程请求网络并解析回包
     */
    public class RequestTask extends AsyncTask<String, Integer, Integer> {

        private final HttpRequest request;

        public RequestTask(HttpRequest request) {
            this.request = request;
        }

        /**
         * 在后台发送请求并处理回包
         * @param strings 参数
         * @return 状态码
         */
        @Override
        protected Integer doInBackground(String... strings) {
            try {
                request.connectTimeout(timeoutMs);
                request.readTimeout(timeoutMs);
                // 设置表单参数
                request.form(headers);

                int status = sendRequest(request);
                if (status != 200) {
                    return status;
                }

                // Get the response body
                String responseBody = request.body();
                // A null body gives 1002 and other failures give 1001. Both, like any non-200
                // value, end in onFail.
                if (responseBody == null) {
                    return 1002;
                }


                String converted = null;
                // When RequestBean yields data, the items list is replaced by that one entry and
                // re-serialized. Any exception or null data leaves converted null.
                try {
                    QueryResponse<LiveUrlData> queryResponse = JSON.parseObject(responseBody,
                            new TypeReference<QueryResponse<LiveUrlData>>(){});

                    RequestBean requestBean = JSON.parseObject(queryResponse.getItems().get(0).getUrl(), RequestBean.class);
                    LiveUrlData data = requestBean.requestLiveUrlDatas();
                    if (data != null){
                        List<LiveUrlData> items = queryResponse.getItems();
                        items.clear();
                        items.add(data);
                        queryResponse.setItems(items);
                        converted = JSON.toJSONString(queryResponse);
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }
                if (converted != null) {
                    // handleResponse's return becomes the status, so the handler must return 200
                    // for onSuccess to run.
                    return task.handleResponse(converted);
                }

                // Fallback matching querySourceDetail: an "explain" item is resolved through
                // parseLiveUrl into a single-item list.
                QueryResponse<LiveUrlData> queryResponse = JSON.parseObject(responseBody,
                        new TypeReference<QueryResponse<LiveUrlData>>(){});

                List<LiveUrlData> items = queryResponse.getItems();
                LiveUrlData liveUrlData = items.get(0);
                if ("explain".equals(liveUrlData.getType())){
                    liveUrlData = MusicApi.parseLiveUrl(JSON.parseObject(liveUrlData.getUrl(), LiveUrlItem.class), liveUrlData.getMethod());
                    if (liveUrlData == null){
                        // A failed "explain" resolution reports 1001, so the task gets onFail.
                        return 1001;
                    } else {
                        items.clear();
                        items.add(liveUrlData);
                        queryResponse.setItems(items);
                        return task.handleResponse(JSON.toJSONString(queryResponse));
                    }
                } else {
                    // Replies that are not "explain" pass through byte for byte.
                    return task.handleResponse(responseBody);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 1001;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (task == null) {
                return;
            }

            if (result == 200) {
                task.onSuccess();
            } else {
                task.onFail();
            }
        }
    }

    /**
     * 添加请求参数
     *
     * @param key 键
     * @param value 值
     */
    public void putHeader(String key, String value) {
        // A repeated key replaces the earlier value. Calls must come before post, since the
        // background task reads this map.
        headers.put(key, value);
    }
}
