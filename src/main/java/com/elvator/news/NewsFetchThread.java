/*
 * Downloads one page of a news feed on a background thread and passes the parsed items to a
 * callback. The constructor stores the URL template, page and callback, picks one of two JSON
 * parsers from the URL, and starts the thread itself, so callers must not call start() again.
 * run() puts the page number into the URL, posts the request, and sends the body to the chosen
 * parser. A parse result or a failure is reported through onNewsLoaded or onError. Both callbacks
 * run on this background thread, not on the caller's thread.
 */
package com.elvator.news;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.DeviceInfo2;
import com.elvator.news.chanel.BeanListItem;
import com.elvator.news.service.AutoReadService;

import util.Logger2;
import util.StringUtils2;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import com.github.kevinsawicki.http.HttpRequest;

public class NewsFetchThread extends Thread {
	public interface FetchCallback {
		void onNewsLoaded(List<BeanListItem> items);
		void onError(String errorMsg);
	}
	
	private FetchCallback callback;
	private String url;
	private int page;
	/**
	 * The default is replaced in the constructor by detectSourceType.
	 */
	private int sourceType = 1; // 1.东方头条 2.新浪头条

	public NewsFetchThread(String url, int page, FetchCallback callback) {
		super();
		this.url = url;
		this.callback = callback;
		this.page = page;
		sourceType = detectSourceType(url);
		// Called last, so url, page, callback and sourceType are all assigned before run() can
		// read them.
		start();
	}
	
	/**
	 * Requires top-level status 1. Each entry in "data" becomes an item whose description is
	 * "source,time", with "date" falling back to "news_date". For example, source "X" with an
	 * empty date and news_date "10:00" gives "X,10:00". An empty source with "10:00" gives
	 * "10:00", and an empty source and time give "".
	 */
	private List<BeanListItem> parseSinaJson(String result) {
		JSONObject object = JSON.parseObject(result);
		
		if (object.getIntValue("status") != 1) {
			callback.onError("没有获取到资源!");
			return null;
		}
		JSONArray data = object.getJSONArray("data");
		List<BeanListItem> items = new ArrayList<>();
		for (int i = 0; i < data.size(); i++) {
			JSONObject entry = data.getJSONObject(i);
			String title = entry.getString("title");
			String desc = entry.getString("source");
			String time = entry.getString("date");
			String time2 = entry.getString("news_date");
			String requestUrl = entry.getString("link");
			if (StringUtils2.isEmpty(time))
				time = time2;
			desc = StringUtils2.isEmpty(desc) ? "" : desc + ",";
			desc += StringUtils2.isEmpty(time) ? "" : time;
			items.add(new BeanListItem(title, desc, requestUrl));
			AutoReadService.replaceReadItems(items);
		}
		return items;
	}
	
	/**
	 * Requires result.status.code to be 0 and reads items from result.data.list. The description
	 * follows the same "source,time" rule, using cTime with cdateTime as its fallback, and "URL"
	 * as the link.
	 */
	private List<BeanListItem> parseEastdayJson(String result) {
		JSONObject object = JSON.parseObject(result);
		object = object.getJSONObject("result");
		JSONObject status = object.getJSONObject("status");
		if (status.getIntValue("code") != 0) {
			callback.onError("没有获取到资源!");
			return null;
		}
		JSONObject data = object.getJSONObject("data");
		JSONArray dataArray = data.getJSONArray("list");
		List<BeanListItem> items = new ArrayList<>();
		for (int i = 0; i < dataArray.size(); i++) {
			JSONObject entry = dataArray.getJSONObject(i);
			String title = entry.getString("title");
			String desc = entry.getString("source");
			String time = entry.getString("cTime");
			String time2 = entry.getString("cdateTime");
			String requestUrl = entry.getString("URL");
			if (StringUtils2.isEmpty(time))
				time = time2;
			desc = StringUtils2.isEmpty(desc) ? "" : desc + ",";
			desc += StringUtils2.isEmpty(time) ? "" : time;
			items.add(new BeanListItem(title, desc, requestUrl));
			AutoReadService.replaceReadItems(items);
		}
		return items;
	}

	@Override
	public void run() {
		try {
			// "%s" in the template is replaced by the page number. The fixed host prefix can be
			// redirected by the system property news.sina.base, whose default is the same prefix,
			// so nothing changes when the property is unset.
			String requestUrl = url.replace("%s", "" + page).replace("https://interface.sina.cn/",
					System.getProperty("news.sina.base", "https://interface.sina.cn/"));
			URI uri = new URI(requestUrl); // 请求URL接口
			Logger2.log("Auto", "this request url is:" + requestUrl);
			HttpRequest httpResponse = HttpRequest.post(uri.toURL());
			String result = httpResponse.body(); // 取出应答字符串
			if (httpResponse.code() == 200) {
				if (!StringUtils2.isEmpty(result)) {
					try {
						List<BeanListItem> items = null;
						if (sourceType == 1)
							items = parseEastdayJson(result);
						else if (sourceType == 2)
							items = parseSinaJson(result);
						// A null result means the parser has already called onError.
						if (items == null)
							return; // the parser has already reported the error
						// An empty list is not returned here; it falls through to the generic
						// onError at the end.
						if (items.size() > 0) {
							callback.onNewsLoaded(items);
							return;
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException | HttpRequest.HttpRequestException e) {
			e.printStackTrace();
			DeviceInfo2.log("EASTNEWS", "Enter into this EastdayNewsThread and this result is IOException");
			callback.onError("加载失败，网络故障！");
			return;
		}
		// Reached for a non-200 code, an empty body, an empty item list, a parse exception or a
		// malformed URI.
		callback.onError("加载失败，没有获取到结果");
	}
	
	/**
	 * Only URLs containing this exact feed path use the second parser; every other URL uses the
	 * first.
	 */
	private int detectSourceType(String url) {
		if (url.contains("https://interface.sina.cn/ent/feed.d.json?"))
			return 2;
		else
			return 1;
	}
}
