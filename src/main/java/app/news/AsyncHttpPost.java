/*
 * Sends a form-encoded POST on a background AsyncTask and reports the outcome to an IAsyncPostTask
 * callback. post stores the callback, builds the request and starts HttpPostTask. doInBackground
 * applies the shared timeout, headers and form maps, sends the request through sendRequest and
 * passes the body to callback.handleResponse. onPostExecute then compares the returned code to 200
 * and calls onSuccess or onFail on the UI thread. Form fields must be added before post, because
 * the task reads the maps while it runs.
 */
package app.news;

import android.os.AsyncTask;

import util.Logger2;

import com.elvator.support.app.AsyncPostDialog;
import com.github.kevinsawicki.http.HttpRequest;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class AsyncHttpPost {

  /**
   * The callback is held on the instance, so a second post on the same object replaces the
   * callback that the first task's result is delivered to.
   */
  private AsyncPostDialog.IAsyncPostTask callback;
  final Map<String, String> headers = new HashMap<>();
  final Map<String, String> form = new HashMap<>();
  protected int timeout = 10000;

  public class HttpPostTask extends AsyncTask<String, Integer, Integer> {

    private final HttpRequest request;

    public HttpPostTask(HttpRequest request) {
      this.request = request;
    }

    @Override
    protected Integer doInBackground(String... params) {
      try {
        request.connectTimeout(timeout);
        request.readTimeout(timeout);
        request.headers(headers);
        request.form(form);

        int status = sendRequest(request);
        if (status != HttpURLConnection.HTTP_OK) {
          return status;
        }
        String body = request.body();
        if (body == null) {
          return 1002;
        }
        return callback.handleResponse(body);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return 1001;
    }

    @Override
    protected void onPostExecute(Integer result) {
      if (callback == null) {
        return;
      }
      // Only exactly 200 counts as success; for example, a callback code of 1000 and an HTTP 404
      // both go to onFail.
      if (result == HttpURLConnection.HTTP_OK) {
        callback.onSuccess();
      } else {
        callback.onFail();
      }
    }
  }

  protected int sendRequest(HttpRequest request)
      throws HttpRequest.HttpRequestException {
    Logger2.log("[网络]请求URL  " + request.getConnection().getURL().toString());
    // Logs the request header map; form fields are not logged here.
    logHeaders(headers);

    // ok() sends the request and reads the status code, so this is where the network exchange
    // happens; response headers are logged only for a 200.
    if (request.ok()) {
      logResponseHeaders(request);
      return HttpURLConnection.HTTP_OK;
    } else {
      return request.code();
    }
  }

  void logHeaders(Map<String, String> formParams) {
    for (Map.Entry<String, String> entry : formParams.entrySet()) {
      Logger2.log("[网络]HEAD  " + entry.getKey() + ":" + entry.getValue());
    }
  }

  void logResponseHeaders(HttpRequest request) {
    Map<String, List<String>> rawHeaders = request.headers();
    for (Map.Entry<String, List<String>> entry : rawHeaders.entrySet()) {
      String name = entry.getKey();
      for (String value : entry.getValue()) {
        Logger2.log("[网络]HEAD  " + name + ":" + value);
      }
    }
  }

  public void post(String url, AsyncPostDialog.IAsyncPostTask callback) {
    this.callback = callback;
    HttpRequest request = HttpRequest.post(url);
    new HttpPostTask(request).executeOnExecutor(Executors.newCachedThreadPool(), url);
  }

  public void addFormField(String name, String value) {
    form.put(name, value);
  }
}
