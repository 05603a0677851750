/*
 * Two POST helpers built on AsyncHttpPost: one fetches a source's detail by numeric id, and the
 * other fetches the source list with no form fields. Each result goes to the given callback.
 */
package app.news;

import com.elvator.news.entity.NewsSourceBrief;
import com.elvator.news.entity.NewsSourceConfig;

public class NewsSourceApi {

  public static void getSourceDetail(int id, DataPostTask<NewsSourceConfig> callback) {
    AsyncHttpPost task = new AsyncHttpPost();
    task.addFormField("id", String.valueOf(id));
    task.post("http://life.example:8080/dmlive//news/getSourceDetail.do", callback);
  }

  public static void querySourceList(QueryResultTask<NewsSourceBrief> callback) {
    AsyncHttpPost task = new AsyncHttpPost();
    task.post("http://life.example:8080/dmlive//news/querySourceList.do", callback);
  }
}
