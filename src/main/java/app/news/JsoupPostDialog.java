/*
 * Shows a non-cancelable progress dialog while a Jsoup POST runs on a background task, then
 * reports through a ResponseCallback. execute stores the callback, starts PostTask, shows the
 * dialog and may speak the progress text. PostTask sends the header and form maps and hands the
 * body to handleResponse. onPostExecute dismisses the dialog and calls onSuccess or onFail; when
 * those return false, the dialog speaks and toasts its own success or failure text, built from
 * content and getPostError.
 */
package app.news;

import android.app.Activity;
import android.os.AsyncTask;

import util.Logger2;

import com.elvator.common.CursorMovementConfig;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class JsoupPostDialog extends AsyncTaskDialog {

  private Activity activity;
  private boolean speakProgress = true;

  private ResponseCallback callback;
  final Map<String, String> formParams = new HashMap<>();
  final Map<String, String> headers = new HashMap<>();
  protected int timeout = 10000;

  /**
   * handleResponse returns 200 for success and any other code for failure. onSuccess and onFail
   * return true when they have already informed the user, or false to let the dialog do it.
   */
  public interface ResponseCallback {
    int handleResponse(String body) throws Exception;
    boolean onSuccess();
    boolean onFail();
  }

  public JsoupPostDialog(Activity activity, String title, String content) {
    super(activity, title, content);
    setCancelable(false);
    this.activity = activity;
  }

  /**
   * Headers and form fields must be added before this call, because the background task reads the
   * shared maps while it runs.
   */
  public void execute(String url, ResponseCallback callback) {
    this.callback = callback;
    printHeaders(formParams);
    // Each call runs its task on a new cached thread pool, and the dialog is shown right after the
    // task starts.
    new PostTask().executeOnExecutor(Executors.newCachedThreadPool(), url);
    show();
    if (!Fusion.isEmpty(content) && speakProgress) {
      Fusion.syncTTS("正在" + content);
    }
  }

  /**
   * Goes into the HTTP request headers; setHeader below fills the form body instead.
   */
  public void addHeader(String first, String second) {
    headers.put(first, second);
  }

  public class PostTask extends AsyncTask<String, Integer, Integer> {

    @Override
    protected Integer doInBackground(String... params) {
      // params[0] is the url that execute passed to executeOnExecutor.
      String url = params[0];
      Connection conn = Jsoup.connect(url);
      try {
        if (!Fusion.isEmpty(headers)) {
          for (Map.Entry<String, String> entry : headers.entrySet()) {
            conn.header(entry.getKey(), entry.getValue());
          }
        }
        conn.data(formParams);
        // The request timeout comes from the timeout field. ignoreContentType lets non-HTML bodies
        // such as JSON through instead of being rejected.
        String body = conn.method(Connection.Method.POST)
            .timeout(timeout)
            .ignoreContentType(true).execute().body();
        // An empty body yields the same 1001 code as a connection error.
        if (Fusion.isEmpty(body)) {
          Logger2.logWithTag("tester", "this response result is null:");
          return 1001;
        }
        Logger2.logWithTag("tester", "this response:" + body);
        // With a null callback this call throws, the exception is caught and the result is 1001.
        return callback.handleResponse(body);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return 1001;
    }

    @Override
    protected void onPostExecute(Integer result) {
      // Dismissal comes before the callbacks, so a dismiss listener, such as a subclass's guard
      // reset, runs before onSuccess or onFail.
      safeDismiss();
      if (callback == null) {
        return;
      }
      if (result == HttpURLConnection.HTTP_OK) {
        if (!callback.onSuccess()) {
          String toast = content + "成功";
          Fusion.syncForceTTS(toast);
          CursorMovementConfig.showToast(activity, toast);
        }
      } else {
        if (!callback.onFail()) {
          String toast = content + "失败 :" + getPostError(result);
          Fusion.syncForceTTS(toast);
          CursorMovementConfig.showToast(activity, toast);
        }
      }
    }
  }

  /**
   * Maps internal result codes to user text; HTTP statuses such as 404 and unlisted codes get the
   * generic message.
   */
  protected String getPostError(int result) {
    switch (result) {
      case 1000:
        return "和服务器通讯时发生异常";
      case 1001:
        return "无法连接服务器,或者服务器返回超时";
      case 1002:
        return "服务器返回数据格式错误";
      case 1004:
        return "用户取消";
    }

    return "网络请求失败";
  }

  /**
   * execute passes the form fields here, so form entries are logged with the HEAD prefix.
   */
  void printHeaders(Map<String, String> formParams) {
    for (Map.Entry<String, String> entry : formParams.entrySet()) {
      Logger2.log("[网络]HEAD  " + entry.getKey() + ":" + entry.getValue());
    }
  }

  /**
   * Despite its name, this stores a form parameter, which conn.data sends in the POST body.
   */
  public void setHeader(String first, String second) {
    formParams.put(first, second);

  }


}
