/*
 * Fetches a news list over HTTP on its own thread and reports back through NewsCallback. Each
 * constructor builds or takes the request URL and then starts the thread, so callers only need to
 * construct it. run() POSTs to the URL and parses the "data" array of the JSON reply into
 * EastDayEntry objects. It hands a title/url copy of them to AutoReadService.replaceReadItems and
 * then calls onSuccess; the other paths end in onError.
 */
package com.elvator.news;

import util.StringUtils2;

import com.elvator.common.CommonUtils;
import com.elvator.news.EastDayItem.EastDayEntry;
import com.elvator.news.chanel.BeanListItem;
import com.elvator.news.service.AutoReadService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import com.github.kevinsawicki.http.HttpRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListFetchThread extends Thread {
	/**
	 * Index 0 is empty and adds no type parameter; the constructor indexes this array by
	 * posChannel, so valid positions are 0 through 13.
	 */
	public static final String[] CHANNEL_NAMES = new String[] { "", "shehui",
			"guonei", "guoji", "yule", "tiyu", "junshi", "keji", "caijing",
			"shishang", "youxi", "qiche", "xiaohua", "jiankang" };
	private String url;
	private NewsCallback callback;

	public NewsListFetchThread(int posChannel, NewsCallback callback) {
		// For example, posChannel 2 appends "&type=guonei", while 0 leaves the bare topnews URL.
		url = "http://newswifiapi.dftoutiao.com/newspool/topnews?qid=YOUR_QID"
				+ (posChannel == 0 ? "" : ("&type=" + CHANNEL_NAMES[posChannel]));
		this.callback = callback;
		// run() can begin as soon as start() is called, so callback must already be non-null.
		this.start();
	}

	public NewsListFetchThread(String url, NewsCallback callback) {
		this.url = url;
		this.callback = callback;
		this.start();
	}

	@Override
	public void run() {
		URI u;
		try {
			u = new URI(url);
			try {
				HttpRequest response = HttpRequest.post(u.toURL());
				String jsonResult = response.body();
				// A non-200 status or an empty body skips parsing and falls through to the generic
				// onError at the end.
				if (response.code() == 200) {
					if (!StringUtils2.isEmpty(jsonResult)) {
						try {
							List<EastDayEntry> listHomeNewsList = new ArrayList<EastDayEntry>();
							JSONArray array;
							JSONObject jObj;
							JSONObject objHomeNews;

							jObj = new JSONObject(jsonResult);
							array = jObj.getJSONArray("data");

							for (int i = 0; i < array.length(); i++) {
								// a malformed entry is skipped
								try {
									// An entry missing any of the four keys makes get throw
									// JSONException, so that entry alone is dropped and the loop
									// continues.
									objHomeNews = (JSONObject) array.get(i);
									EastDayEntry newsItem = new EastDayEntry(
											objHomeNews.get("title").toString(),
											objHomeNews.get("date").toString(),
											objHomeNews.get("category")
													.toString(),
											objHomeNews.get("url").toString());
									listHomeNewsList.add(newsItem);
								} catch (JSONException ignored) {
								}
							}
							// If no entry survived parsing, the result counts as a failure and
							// reaches the generic onError.
							if (listHomeNewsList.size() > 0) {
								List<BeanListItem> itemList = new ArrayList<BeanListItem>();
								for (int i = 0; i < listHomeNewsList.size(); i++) {
									EastDayEntry item = listHomeNewsList.get(i);
									// Only title and url carry over; the middle argument is null.
									itemList.add(new BeanListItem(item.getTitle(), null, item.getUrl()));
								}
								AutoReadService.replaceReadItems(itemList);
								callback.onSuccess(listHomeNewsList);
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (IOException | HttpRequest.HttpRequestException e) {
				e.printStackTrace();
				CommonUtils.log("EASTNEWS", 
						"Enter into this EastdayNewsThread and this result is IOException");
				callback.onError("加载失败，网络故障！");
				return;
			}
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		callback.onError("加载失败，没有获取到结果");
	}

	public interface NewsCallback {
		public void onSuccess(List<EastDayEntry> newsList);
		public void onError(String info);
	}
}
