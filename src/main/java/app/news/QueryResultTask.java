/*
 * Base IAsyncPostTask that has the subclass parse the body into a QueryResponse and returns its
 * code as the result. Success calls onDataSaved, and failure speaks the server's result text when
 * there is any.
 */
package app.news;

import android.app.Activity;

import util.Logger2;

import com.elvator.news.entity.QueryResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;

public abstract class QueryResultTask<T> implements AsyncPostDialog.IAsyncPostTask {

  public QueryResponse<T> response;
  private Activity activity;

  public QueryResultTask(Activity activity) {
    this.activity = activity;
  }

  /**
   * Leaves activity null.
   */
  public QueryResultTask() {
  }

  @Override
  public int handleResponse(String body) throws Exception {
    try {
      Logger2.log("-------update/create  response:" + body);
      parseData(body);
      if (response != null) {
        return response.getCode();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 1000;
  }

  public abstract void parseData(String body);

  @Override
  public boolean onFail() {
    if (response == null || response.getResult() == null
               || response.getResult().isEmpty()) {
      return false;
    }
    Fusion.syncForceTTS(response.getResult());
    return true;
  }

  @Override
  public boolean onSuccess() {
    onDataSaved();
    return true;
  }

  public abstract void onDataSaved();
}
