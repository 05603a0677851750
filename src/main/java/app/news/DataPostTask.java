/*
 * Base callback for AsyncHttpPost that has the subclass parse the body into a DataResponse and
 * returns its code as the request result. On success it calls onDataSaved; on failure it speaks
 * the server's result text when there is any.
 */
package app.news;

import util.Logger2;

import com.elvator.game.DTO.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;

public abstract class DataPostTask<T> implements AsyncPostDialog.IAsyncPostTask {

  public DataResponse<T> response;

  /**
   * parseData must assign response; if it leaves response null or throws, 1000 is returned, and
   * the caller treats that as a failure.
   */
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

  /**
   * Returns true only after a non-empty server result message has been spoken.
   */
  public boolean onFail() {
    if (response == null || response.getResult() == null
        || response.getResult().isEmpty()) {
      return false;
    }
    Fusion.syncForceTTS(response.getResult());
    return true;
  }

  public boolean onSuccess() {
    onDataSaved();
    return true;
  }

  public abstract void onDataSaved();
}
