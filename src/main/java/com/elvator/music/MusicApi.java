/*
 * Sends signed requests to a music backend and resolves the play links it returns. Most request
 * methods read the clock once as "temp" and collect the request fields in a map. They sign that
 * map with signParams and send the result as "secret_key" next to the same fields. Methods taking
 * an Activity send headers through MusicAsyncPostDialog, and the Silent variants post form params
 * through AsyncHttpPoster. querySourceDetail and MusicAsyncPostHelper turn a reply into a final
 * link, through RequestBean or through parseLiveUrl. parseLiveUrl fetches a page with Jsoup and
 * takes the link from its HTML or from a JSON path.
 */
package com.elvator.music;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.music.bean.LiveUrlItem;
import com.elvator.music.bean.RequestBean;
import com.elvator.music.entity.BaseItem;
import com.elvator.book.entity.LiveUrlData;
import com.elvator.music.entity.PartItem;
import com.elvator.music.entity.SubItem;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.enumrate.YcMainType;
import com.elvator.music.post.DataResponseIAsyncPostTask;
import com.elvator.music.post.MusicAsyncPostDialog;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.support.Fusion;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import util.SignUtil;

public class MusicApi {

	/**
	 * Delegates with a dialog title made of a fixed search label followed by the keyword.
	 */
	public static void searchMusic(Activity activity, int layer, int page, String keyword, OLMusicType musicType, QueryResponseIAsyncPostTask<BaseItem> task){
		searchMusicWithDialog(activity, layer, page, keyword, musicType, task, "搜索" + keyword);
	}

	public static void searchMusicWithDialog(Activity activity, int layer, int page, String keyword, OLMusicType musicType, QueryResponseIAsyncPostTask<BaseItem> task, String title){
		MusicAsyncPostDialog data = new MusicAsyncPostDialog(activity, "", title);
		// The signature covers only what goes into this map, so a header added below without also
		// adding it here is sent but not covered by secret_key.
		Map<String, String> headerParam = new HashMap<>();
		// The clock is read once so that the signed temp and the sent temp header are the same
		// value.
		long temp = System.currentTimeMillis();
		headerParam.put("temp", String.valueOf(temp));
		headerParam.put("keyword", keyword);
		headerParam.put("layer", String.valueOf(layer));
		headerParam.put("page", String.valueOf(page));
		headerParam.put("methodType", musicType.name());
		// The signature is computed before any header is set, and musicType must be non-null or
		// name() throws a NullPointerException.
		data.setHeader("secret_key", signParams(headerParam));
		data.setHeader("temp", String.valueOf(temp));
		data.setHeader("keyword", keyword);
		data.setHeader("layer", String.valueOf(layer));
		data.setHeader("page", String.valueOf(page));
		data.setHeader("methodType", musicType.name());
		data.request("http://api.music.example:8080/dmlive/music/queryMusicByKeyword.do", task);
	}

	/**
	 * Sends the same signed fields as searchMusicWithDialog, but as form params with no dialog or
	 * Activity.
	 */
	public static void searchMusicSilent(int layer, int page, String keyword, OLMusicType musicType, QueryResponseIAsyncPostTask<BaseItem> task){
		AsyncHttpPoster data = new AsyncHttpPoster();
		Map<String, String> headerParam = new HashMap<>();
		long temp = System.currentTimeMillis();
		headerParam.put("temp", String.valueOf(temp));
		headerParam.put("keyword", keyword);
		headerParam.put("layer", String.valueOf(layer));
		headerParam.put("page", String.valueOf(page));
		headerParam.put("methodType", musicType.name());
		data.addParam("secret_key", signParams(headerParam));
		data.addParam("temp", String.valueOf(temp));
		data.addParam("keyword", keyword);
		data.addParam("layer", String.valueOf(layer));
		data.addParam("page", String.valueOf(page));
		data.addParam("methodType", musicType.name());
		data.postAsync("http://api.music.example:8080/dmlive/music/queryMusicByKeyword.do", task);
	}

	/**
	 * 请求正式的播放链接地址
	 *
	 * @param activity  界面
	 * @param methodType  搜索的引擎
	 * @param id    id值
	 * @param requestUrl  网络请求的链接
	 * @param task  回调
	 */
	public static void queryPlayUrl(Activity activity, OLMusicType methodType, String id, String requestUrl, DataResponseIAsyncPostTask<String> task) {
		MusicAsyncPostDialog dialog = new MusicAsyncPostDialog(activity, "", null);
		Map<String, String> headerParam = new HashMap<>();
		long temp = System.currentTimeMillis();
		headerParam.put("temp", String.valueOf(temp));
		headerParam.put("method", methodType.name());
		// String.valueOf turns a null id into the text "null", which signParams leaves out of the
		// signature while the header below still carries it.
		headerParam.put("id", String.valueOf(id));
		// A null requestUrl is skipped by signParams, but the header below sends it through
		// String.valueOf as "null".
		headerParam.put("requestUrl", requestUrl);
		dialog.setHeader("secret_key", signParams(headerParam));
		dialog.setHeader("temp", String.valueOf(temp));
		dialog.setHeader("method", methodType.name());
		dialog.setHeader("id", String.valueOf(id));
		dialog.setHeader("requestUrl", String.valueOf(requestUrl));
		dialog.request("http://api.music.example:8080/dmlive/music/queryMusicPlayUrl.do", task);
	}

	/**
	 * Unlike queryPlayUrl, a null methodType returns at once and the task is never called back.
	 */
	public static void queryPlayUrlSilent(OLMusicType methodType, String id, String requestUrl, DataResponseIAsyncPostTask<String> task) {
		if (methodType == null){
			return;
		}
		AsyncHttpPoster data = new AsyncHttpPoster();
		Map<String, String> headerParam = new HashMap<>();
		long temp = System.currentTimeMillis();
		headerParam.put("temp", String.valueOf(temp));
		headerParam.put("method", methodType.name());
		headerParam.put("id", String.valueOf(id));
		headerParam.put("requestUrl", requestUrl);
		data.addParam("secret_key", signParams(headerParam));
		data.addParam("temp", String.valueOf(temp));
		data.addParam("method", methodType.name());
		data.addParam("id", String.valueOf(id));
		data.addParam("requestUrl", String.valueOf(requestUrl));
		data.postAsync("http://api.music.example:8080/dmlive/music/queryMusicPlayUrl.do", task);
	}

	/**
	 * 解析并模拟请求
	 *
	 * @param liveUrlItem  解析的数据项目
	 * @param method  使用的引擎
	 * @return  data数据
	 */
	public static LiveUrlData parseLiveUrl(LiveUrlItem liveUrlItem, String method){
		if (liveUrlItem == null){
			return null;
		}
		String responseStyle = liveUrlItem.getResponseStyle();

		// Headers and form data from the item are applied only when Fusion.isEmpty reports them
		// non-empty.
		Connection connection = Jsoup.connect(liveUrlItem.getLink());
		if (!Fusion.isEmpty(liveUrlItem.getHeader())){
			connection.headers(liveUrlItem.getHeader());
		}
		if (!Fusion.isEmpty(liveUrlItem.getData())){
			connection.data(liveUrlItem.getData());
		}
		boolean isDocument = liveUrlItem.isDocument();
		String documentStyle = liveUrlItem.getDocumentStyle();
		String documentType = liveUrlItem.getDocumentType();

		String playType = liveUrlItem.getPlayType();

		// A type of 0 means GET, and any other value means POST.
		connection.method(liveUrlItem.getType() == 0 ? Connection.Method.GET : Connection.Method.POST);
		try {

			String response = null;

			// In document mode a link found by documentType is returned at once; otherwise control
			// falls through to the JSON path below with response still null.
			if (isDocument){
				Element document;
				if (liveUrlItem.getType() == 0){
					document = connection.get();
				} else {
					document = connection.post();
				}
				if (!Fusion.isEmpty(documentType)){
					String link = null;
					// documentStyle is used as a regex over the page HTML, and its first capture
					// group is the link.
					if (documentType.equals("select:regex")){
						link = regexGroup(document.html(), documentStyle);
					} else if (documentType.equals("select:text")){
						// selectFirst returns null when nothing matches, so text() throws and the
						// catch below makes the method return null.
						link = document.selectFirst(documentStyle).text();
					} else if (documentType.equals("select:html")){
						link = document.selectFirst(documentStyle).html();
					} else if (documentType.contains("select:attr")){
						String attr = documentStyle.substring(documentStyle.lastIndexOf(":") + 1);
						String selector = documentStyle.substring(0, documentStyle.lastIndexOf(":"));
						link = document.selectFirst(selector).attr(attr);
					}
					if (!Fusion.isEmpty(link)){
						return new LiveUrlData("播放链接", link, playType, method);
					}
				}
			} else {
				// Content type and HTTP error status are ignored, so an error page body is still
				// handed to the JSON parsing below.
				Connection.Response execute = connection.ignoreContentType(true).ignoreHttpErrors(true).execute();
				response = execute.body();
			}

			// responseStyle is a path of steps joined by " > ". For example, "object > object:data
			// > string:url" parses the body as an object, steps into "data" and returns its "url"
			// string.
			String[] styles = responseStyle.split(" > ");
			if (styles.length < 1){
				return null;
			}

			JSONObject jsonObject = null;
			String keyword = styles[0];
			// "list" is tested first, so "list:N" parses the body as an array and takes element N.
			// A first step with neither word leaves jsonObject null and returns null.
			if (keyword.contains("list")){
				// The index is the text after the first colon: "list:2" gives 2, and a non-number
				// throws NumberFormatException, which is caught below.
				int index = Integer.parseInt(keyword.substring(keyword.indexOf(":") + 1));
				JSONArray jsonArray = JSON.parseArray(response);
				if (jsonArray == null || jsonArray.isEmpty()){
					return null;
				}
				jsonObject = jsonArray.getJSONObject(index);
			} else if (keyword.contains("object")){
				jsonObject = JSON.parseObject(response);
			}
			if (jsonObject == null){
				return null;
			}

			// Each later step has the form kind:key[:index]. "string:key" ends the walk with that
			// value (null if empty), "object:key" descends, and "list:key:N" takes element N of
			// array key. Any other kind is skipped.
			for (int i = 1; i < styles.length; i++) {
				String key = styles[i];

				String[] split = key.split(":");
				String style = split[0];
				// A step without a colon throws ArrayIndexOutOfBoundsException here, which the
				// catch below turns into a null result.
				String value = split[1];
				if ("string".equals(style)){
					String link = jsonObject.getString(value);
					if (Fusion.isEmpty(link)){
						return null;
					}
					return new LiveUrlData("播放链接", link, playType, method);
				} else if ("object".equals(style)){
					jsonObject = jsonObject.getJSONObject(value);
				} else if ("list".equals(style)){
					int index = Integer.parseInt(split[2]);
					jsonObject = jsonObject.getJSONArray(value).getJSONObject(index);
				}
			}
		} catch (Exception e){

		}

		// Reached on any exception, on a document with no link, and on a path that never reaches a
		// string step.
		return null;
	}

	/**
	 * 给出一个参数加密并生成字符串
	 *
	 * @param params  待签名的参数
	 * @return  排序后的签名参数
	 */
	public static String signParams(Map<String, String> params) {

		// Keeps only keys whose value is neither null nor the literal text "null", then sorts them
		// so the signature does not depend on HashMap iteration order.
		List<String> paramKeys = new ArrayList<>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			String paramKey = param.getKey();
			String paramValue = param.getValue();
			if (param.getValue() != null && !"null".equals(paramValue)) {
				paramKeys.add(paramKey);
			}
		}
		Collections.sort(paramKeys);

		StringBuilder sb = new StringBuilder();
		for (String paramKey : paramKeys) {
			// Builds "key=value&" pairs with a trailing ampersand and no URL encoding. For
			// example, {temp=5, page=1} becomes "page=1&temp=5&" before SignUtil.sign.
			sb.append(paramKey).append("=").append(params.get(paramKey)).append("&");
		}

		return SignUtil.sign(sb.toString());
	}

	/**
	 * 正则表达式截取匹配的第一组数
	 *
	 * @param source  源字符数据
	 * @param regexStr  匹配的正则表达式
	 * @return  第一组匹配结果，未匹配时为空字符串
	 */
	private static String regexGroup(String source, String regexStr){
		// The pattern is compiled on every call and needs at least one capturing group, or
		// group(1) throws IndexOutOfBoundsException.
		Pattern r = Pattern.compile(regexStr);
		Matcher m = r.matcher(source);
		if (m.find( )) {
			return m.group(1);
		} else {
			// The empty string means no match, and parseLiveUrl treats it as no link through
			// Fusion.isEmpty.
			return "";
		}
	}


	/**
	 * Only temp is signed and sent.
	 */
	public static void queryIndex(Activity activity, final QueryResponseIAsyncPostTask<SubItem> task) {

		MusicAsyncPostDialog data = new MusicAsyncPostDialog(activity, "", "加载中...");
		long t = System.currentTimeMillis();
		Map<String, String> headerParam = new HashMap<>();
		headerParam.put("temp", String.valueOf(t));
		data.setHeader("secret_key", signParams(headerParam));
		data.setHeader("temp", String.valueOf(t));
		data.request("http://api.music.example:8080/dmlive/api/index.do", task);
	}

	public static void queryRankMusic(Activity activity, String id, Integer layer, Integer page, String method, QueryResponseIAsyncPostTask<BaseItem> task){
		MusicAsyncPostDialog data = new MusicAsyncPostDialog(activity, "", "加载中...");
		long t = System.currentTimeMillis();
		Map<String, String> headerParam = new HashMap<>();
		headerParam.put("temp", String.valueOf(t));
		headerParam.put("id", String.valueOf(id));
		// The optional layer goes into both the signature and the headers or into neither, which
		// keeps the two in step.
		if (layer != null){
			headerParam.put("layer", String.valueOf(layer));
		}
		// A null page becomes "null", so it is dropped from the signature but still sent as a
		// header.
		headerParam.put("page", String.valueOf(page));
		headerParam.put("method", method);
		data.setHeader("secret_key", signParams(headerParam));
		data.setHeader("temp", String.valueOf(t));
		data.setHeader("id", String.valueOf(id));
		if (layer != null){
			data.setHeader("layer", String.valueOf(layer));
		}
		data.setHeader("page", String.valueOf(page));
		data.setHeader("method", method);
		data.request("http://api.music.example:8080/dmlive/music/queryMusicByRank.do", task);
	}

	/**
	 * Form-param version of queryRankMusic with the same optional-layer rule and no dialog.
	 */
	public static void queryRankMusicSilent(String id, Integer layer, Integer page, String method, QueryResponseIAsyncPostTask<BaseItem> task){
		AsyncHttpPoster data = new AsyncHttpPoster();
		long t = System.currentTimeMillis();
		Map<String, String> headerParam = new HashMap<>();
		headerParam.put("temp", String.valueOf(t));
		headerParam.put("id", String.valueOf(id));
		if (layer != null){
			headerParam.put("layer", String.valueOf(layer));
		}
		headerParam.put("page", String.valueOf(page));
		headerParam.put("method", method);
		data.addParam("secret_key", signParams(headerParam));
		data.addParam("temp", String.valueOf(t));
		data.addParam("id", String.valueOf(id));
		if (layer != null){
			data.addParam("layer", String.valueOf(layer));
		}
		data.addParam("page", String.valueOf(page));
		data.addParam("method", method);
		data.postAsync("http://api.music.example:8080/dmlive/music/queryMusicByRank.do", task);
	}

	public static void queryMainCategory(Activity activity, OLMusicType musicType, YcMainType finalType, QueryResponseIAsyncPostTask<PartItem> task) {
		MusicAsyncPostDialog data = new MusicAsyncPostDialog(activity, "", "加载中...");
		long t = System.currentTimeMillis();
		Map<String, String> headerParam = new HashMap<>();
		headerParam.put("temp", String.valueOf(t));
		// musicType is required, since name() on null throws. finalType is optional and, like
		// layer elsewhere, is added to both the signature and the headers or to neither.
		headerParam.put("methodType", musicType.name());
		if (finalType != null) {
			headerParam.put("finalType", finalType.name());
		}
		data.setHeader("secret_key", signParams(headerParam));
		data.setHeader("methodType", musicType.name());
		data.setHeader("temp", String.valueOf(t));
		if (finalType != null) {
			data.setHeader("finalType", finalType.name());
		}
		data.request("http://api.music.example:8080/dmlive/music/queryMusicMainCategory.do", task);
	}

	public static void queryCategoryByPreId(Activity activity, int preId, QueryResponseIAsyncPostTask<PartItem> task) {
		MusicAsyncPostDialog data = new MusicAsyncPostDialog(activity, "", "加载中...");
		long t = System.currentTimeMillis();
		Map<String, String> headerParam = new HashMap<>();
		headerParam.put("temp", String.valueOf(t));
		headerParam.put("preId", String.valueOf(preId));
		data.setHeader("secret_key", signParams(headerParam));
		data.setHeader("preId", String.valueOf(preId));
		data.setHeader("temp", String.valueOf(t));
		data.request("http://api.music.example:8080/dmlive/music/queryMusicMainCategoryByPreId.do", task);
	}

	public static void queryPartList(Activity activity, int preId, QueryResponseIAsyncPostTask<PartItem> task) {
		MusicAsyncPostDialog data = new MusicAsyncPostDialog(activity, "", "加载中...");

		long t = System.currentTimeMillis();
		Map<String, String> headerParam = new HashMap<>();
		headerParam.put("temp", String.valueOf(t));
		// The preId argument is signed and sent under the key "mid".
		headerParam.put("mid", String.valueOf(preId));
		data.setHeader("secret_key", signParams(headerParam));
		data.setHeader("temp", String.valueOf(t));
		data.setHeader("mid", String.valueOf(preId));

		data.request("http://api.music.example:8080/dmlive/api/queryPartList.do", task);
	}


	/**
	 * Blocks on the network, so on Android it must run off the main thread. It returns one
	 * resolved LiveUrlData, the server list unchanged, or null on a non-200 reply or a failed
	 * "explain" resolution.
	 */
	public static List<LiveUrlData> querySourceDetail(BaseItem baseItem) throws Exception{
		long t = System.currentTimeMillis();
		Map<String, String> headerParam = new HashMap<>();
		headerParam.put("temp", String.valueOf(t));
		headerParam.put("id", baseItem.getId());
		if (baseItem.getRequestUrl() != null) {
			headerParam.put("requestUrl", baseItem.getRequestUrl());
		}
		headerParam.put("method", baseItem.getMethod());
		// secret_key is computed before it is added, so it does not sign itself. All fields, the
		// key included, go out as form fields rather than headers.
		headerParam.put("secret_key", signParams(headerParam));

		HttpRequest request = HttpRequest.post("http://api.music.example:8080/dmlive/api/querySourceDetail.do");
		// Five-second connect and read timeouts.
		request.connectTimeout(5000);
		request.readTimeout(5000);
		request.form(headerParam);
		// ok() holds only for status 200, so any other status returns null.
		if (request.ok()){
			String responseBody = request.body();

			// First try: read the first item's url as a RequestBean and let it produce the link.
			// Any exception or a null result falls through to plain handling.
			try {
				QueryResponse<LiveUrlData> queryResponse = JSON.parseObject(responseBody,
						new TypeReference<QueryResponse<LiveUrlData>>(){});

				RequestBean requestBean = JSON.parseObject(queryResponse.getItems().get(0).getUrl(), RequestBean.class);
				LiveUrlData data = requestBean.requestLiveUrlDatas();
				if (data != null){
					List<LiveUrlData> items = new ArrayList<>();
					items.add(data);
					return items;
				}

			} catch (Exception e){
				e.printStackTrace();
			}

			// The body is parsed again. A first item of type "explain" has its url read as a
			// LiveUrlItem and resolved by parseLiveUrl, and other types return the server list as
			// is. An empty items list throws out of the method.
			QueryResponse<LiveUrlData> queryResponse = JSON.parseObject(responseBody,
					new TypeReference<QueryResponse<LiveUrlData>>(){});

			List<LiveUrlData> items = queryResponse.getItems();
			LiveUrlData liveUrlData = items.get(0);
			if ("explain".equals(liveUrlData.getType())){
				liveUrlData = MusicApi.parseLiveUrl(JSON.parseObject(liveUrlData.getUrl(), LiveUrlItem.class), liveUrlData.getMethod());
				if (liveUrlData == null){
					return null;
				} else {
					items = new ArrayList<>();
					items.add(liveUrlData);
				}
			}
			return items;
		}
		return null;
	}

	/**
	 * Signs the same fields as querySourceDetail and sends them through MusicAsyncPostHelper,
	 * which does the RequestBean and "explain" resolution on its background thread.
	 */
	public static void querySourceDetailSilent(BaseItem baseItem, final QueryResponseIAsyncPostTask<LiveUrlData> task){
		MusicAsyncPostHelper data = new MusicAsyncPostHelper();
		long t = System.currentTimeMillis();
		Map<String, String> headerParam = new HashMap<>();
		headerParam.put("temp", String.valueOf(t));
		headerParam.put("id", baseItem.getId());
		if (baseItem.getRequestUrl() != null) {
			headerParam.put("requestUrl", baseItem.getRequestUrl());
		}
		headerParam.put("method", baseItem.getMethod());
		data.putHeader("secret_key", signParams(headerParam));
		data.putHeader("temp", String.valueOf(t));
		data.putHeader("id", baseItem.getId());
		if (baseItem.getRequestUrl() != null) {
			data.putHeader("requestUrl", baseItem.getRequestUrl());
		}
		data.putHeader("method", baseItem.getMethod());
		data.post("http://api.music.example:8080/dmlive/api/querySourceDetail.do", task);
	}

	/**
	 * requestLayer is optional and is signed and sent only when non-null.
	 */
	public static void querySourceList(Activity activity, String baseItemId, int requestPage, Integer requestLayer, String method, QueryResponseIAsyncPostTask<BaseItem> task){
		MusicAsyncPostDialog data = new MusicAsyncPostDialog(activity, "", "加载中...");

		long t = System.currentTimeMillis();
		Map<String, String> headerParam = new HashMap<>();
		headerParam.put("temp", String.valueOf(t));
		headerParam.put("id", baseItemId);

		headerParam.put("page", String.valueOf(requestPage));
		if (requestLayer != null){
			headerParam.put("layer", String.valueOf(requestLayer));
		}
		headerParam.put("method", method);
		data.setHeader("secret_key", signParams(headerParam));
		data.setHeader("temp", String.valueOf(t));
		data.setHeader("id", baseItemId);

		data.setHeader("page", String.valueOf(requestPage));
		if (requestLayer != null){
			data.setHeader("layer", String.valueOf(requestLayer));
		}
		data.setHeader("method", method);
		data.request("http://api.music.example:8080/dmlive/api/querySourceList.do", task);
	}

	/**
	 * Form-param version of querySourceList with the same optional-layer rule.
	 */
	public static void querySourceListSilent(String baseItemId, int requestPage, Integer requestLayer, String method, QueryResponseIAsyncPostTask<BaseItem> task){
		AsyncHttpPoster data = new AsyncHttpPoster();

		long t = System.currentTimeMillis();
		Map<String, String> headerParam = new HashMap<>();
		headerParam.put("temp", String.valueOf(t));
		headerParam.put("id", baseItemId);

		headerParam.put("page", String.valueOf(requestPage));
		if (requestLayer != null){
			headerParam.put("layer", String.valueOf(requestLayer));
		}
		headerParam.put("method", method);
		data.addParam("secret_key", signParams(headerParam));
		data.addParam("temp", String.valueOf(t));
		data.addParam("id", baseItemId);

		data.addParam("page", String.valueOf(requestPage));
		if (requestLayer != null){
			data.addParam("layer", String.valueOf(requestLayer));
		}
		data.addParam("method", method);
		data.postAsync("http://api.music.example:8080/dmlive/api/querySourceList.do", task);
	}
}
