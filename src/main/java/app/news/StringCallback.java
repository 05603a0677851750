/*
 * ResponseCallback that treats any received body as success: handleResponse stores the body and
 * returns 200, and onSuccess hands it to onContent.
 */
package app.news;

import android.app.Activity;

import util.Logger2;

import com.elvator.support.Fusion;

import java.net.HttpURLConnection;

public abstract class StringCallback implements JsoupPostDialog.ResponseCallback {

  private String body;
  private Activity activity;

  public StringCallback(Activity activity) {
    this.activity = activity;
  }

  /**
   * Returns 200 whenever it completes, so failures come only from before this call, such as
   * connection errors.
   */
  public int handleResponse(String body) throws Exception {
    try {
      Logger2.log("-------update/create  response:" + body);
      this.body = body;
      return HttpURLConnection.HTTP_OK;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 1000;
  }

  public abstract void onContent(String body);

  public boolean onFail() {
    // True once a body has been stored, so the dialog skips its own failure toast.
    return !Fusion.isEmpty(body);
  }

  public boolean onSuccess() {
    onContent(body);
    return true;
  }
}
