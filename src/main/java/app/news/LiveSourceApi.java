/*
 * Posts a source-detail query (method, id and the requested URL) to a host taken from the
 * dmlive.address system property, with a built-in default.
 */
package app.news;

import com.elvator.common.BaseItem2;
import com.elvator.book.entity.LiveUrlData;

public class LiveSourceApi extends BaseItem2 {

  public static void queryDetail(String method, String url,
      QueryResultTask<LiveUrlData> callback) {
    AsyncHttpPost task = new AsyncHttpPost();
    task.addFormField("method", method);
    task.addFormField("id", null);
    // String.valueOf turns a null url into the text "null".
    task.addFormField("requestUrl", String.valueOf(url));
    task.post("http://" + System.getProperty("dmlive.address", "203.0.113.10:8080") + "/dmlive/client/querySourceDetail.do", callback);
  }

}
