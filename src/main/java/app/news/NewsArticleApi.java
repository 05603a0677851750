/*
 * Fetches news articles in two steps. loadToken gets an access token from the app's server and
 * caches it in a static field. queryArticles then posts a paged article query with that token as
 * the Authorization header. Both requests run asynchronously through DedupRequestDialog with a
 * StringCallback. Each JSON article becomes a BaseItem holding one text LiveUrlData, and the list
 * is reported with a Pagination. Failure paths report null, null, and a token-invalid code clears
 * the cached token so the next call fetches a fresh one.
 */
package app.news;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.news.chanel.DateUtils;
import com.elvator.book.entity.BaseItem;
import com.elvator.book.entity.LiveUrlData;
import com.elvator.news.entity.Pagination;
import com.elvator.game.DTO.DataResponse;
import com.elvator.support.Fusion;

import java.util.ArrayList;
import java.util.List;

public class NewsArticleApi {
  /**
   * Null until the first successful load; cleared on codes 1201 and 1202.
   */
  private static String token;

  static String getToken() {
    return token;
  }

  interface TokenCallback {
    void onResult(String token);
  }

  public static void loadToken(Activity activity, TokenCallback callback) {
    // A cached token is returned synchronously, without a network request.
    if (!Fusion.isEmpty(getToken())) {
      callback.onResult(getToken());
      return;
    }
    DedupRequestDialog dialog = new DedupRequestDialog(activity, "", "查询");
    String url = "http://" + System.getProperty("dmlive.address", "203.0.113.10:8080") + "/dmlive/client/queryNewsMoreTypeToken.do";
    dialog.execute(url, new StringCallback(activity) {
      @Override
      public void onContent(String body) {
        // The response's object field carries the token string.
        DataResponse<String> dataJSONObject = JSON.parseObject(body,
            new TypeReference<DataResponse<String>>() {
            });
        // An empty parse result passes a null token and caches nothing.
        if (Fusion.isEmpty(dataJSONObject)) {
          callback.onResult(null);
          return;
        }
        // Whatever the response object held is cached and passed on.
        token = dataJSONObject.getObject();
        callback.onResult(getToken());
      }
    });
  }

  public interface ArticleCallback {
    void onArticles(List<BaseItem> items, Pagination pagination);
  }

  public static void queryArticles(Activity activity, int page,
      int interfaceId, ArticleCallback callback) {
      // The article request starts only inside the token callback, after a token is available.
      loadToken(activity, new TokenCallback() {
        @Override
        public void onResult(String token) {
          if (Fusion.isEmpty(token)) {
            callback.onArticles(null, null);
            return;
          }

          DedupRequestDialog dialog = new DedupRequestDialog(activity, "", "查询");
          String url = "http://dx1.stonedt.com:3199/dataapi/articles";
          dialog.addHeader("Authorization", token);
          // interfaceid, starttime, page and size go into the form body, because setHeader stores
          // form parameters.
          dialog.setHeader("interfaceid", String.valueOf(interfaceId));
          dialog.setHeader("starttime", DateUtils.formatDateTime(DateUtils.getMonthStartLastYear().getTime()));
          dialog.setHeader("page", String.valueOf(page));
          // Page size is fixed at 20 articles.
          dialog.setHeader("size", String.valueOf(20));

          dialog.execute(url, new StringCallback(activity) {
            @Override
            public void onContent(String body) {
              try {
                JSONObject jsonObject = JSON.parseObject(body);
                int code = jsonObject.getIntValue("code");
                // Clearing the token makes the next queryArticles reload it, but this call reports
                // null, null instead of retrying.
                if (code == 1201 || code == 1202) {
                  // token invalid
                  NewsArticleApi.token = null;
                  callback.onArticles(null, null);
                  return;
                }
                if (code != 200) {
                  callback.onArticles(null, null);
                  return;
                }
                // A missing data array throws, and the catch below reports null, null.
                JSONArray data = jsonObject.getJSONArray("data");
                List<BaseItem> items = new ArrayList<>();
                for (int i = 0; i < data.size(); i++) {
                  JSONObject item = data.getJSONObject(i);
                  String title = item.getString("title");
                  String content = item.getString("content");
                  String website = item.getString("sourcewebsitename");
                  String url = item.getString("source_url");
                  String time = item.getString("publish_time");
                  // The description prefixes the publish time with the source site name when one
                  // is present.
                  if (!Fusion.isEmpty(website)) {
                    time = "来自【" + website + "】，" + time;
                  }
                  LiveUrlData liveUrlData = new LiveUrlData(content, "txt");
                  BaseItem baseItem = new BaseItem();
                  baseItem.setRequestUrl(url);
                  baseItem.setTitle(title);
                  baseItem.setDesc(time);
                  List<LiveUrlData> datas = new ArrayList<>();
                  datas.add(liveUrlData);
                  baseItem.setDatas(datas);
                  items.add(baseItem);
                }
                long total_pages = jsonObject.getLongValue("page_count");
                long total_items = jsonObject.getLongValue("count");
                // Pagination holds the requested page and the server's page_count, narrowed to
                // int.
                Pagination pagination = new Pagination(page, (int) total_pages);
                callback.onArticles(items, pagination);
              } catch (Exception e) {
                callback.onArticles(null, null);
              }
            }

            @Override
            public boolean onFail() {
              // StringCallback's onFail is false when no body was received, for example after a
              // connection error. The caller then gets null, null, and returning false lets the
              // dialog show its failure toast.
              if (!super.onFail()) {
                callback.onArticles(null, null);
                return false;
              }
              return true;
            }
          });
        }

      });
  }
}
