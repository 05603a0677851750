/*
 * Fetches the help list for one game over HTTP and delivers the parsed items to a callback on the
 * main thread. fetchHelpListAsync resolves the base URL on the calling thread, runs fetchHelpList
 * on a new thread, and posts one of onSuccess or onError through a main-looper Handler.
 * fetchHelpList sends the request, reads the whole body and passes it to parseHelpList, and every
 * outcome is wrapped in a Result. The base URL comes from SharedPreferences, else from the host in
 * ServerConfig.serverAddress with port 8080 and a configurable context path, else a fixed default.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.game.ServerConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 客户端帮助文档 HTTP 轻量客户端。
 *
 * 请求 {@code GET api/clientHelpList?gameid=N}。
 *
 * 响应 JSON：
 * <pre>
 * {
 *   "result": "success",
 *   "list": [{"id": 31, "gameId": 31, "title": "...", "content": "...", "sortOrder": 0}, ...]
 * }
 * </pre>
 *
 * <ul>
 *   <li>HTTP 线程：在子线程里发起请求。</li>
 *   <li>回调通过主线程 Handler 分发 onSuccess/onError。</li>
 *   <li>网络异常/解析异常/非 2xx 状态/result != success 一律走 Result.failure。</li>
 *   <li>超时：连接 5s + 读取 5s。</li>
 * </ul>
 */
public class HelpApiClient {

	private static final String TAG = "HelpApiClient";
	/**
	 * Used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT_MS = 5000;
	/**
	 * Used by resolveContextPath when no path is stored; it already has both slashes.
	 */
	private static final String DEFAULT_CONTEXT_PATH = "/cardgame3028/";

	/**
	 * 内部结果对象：success + message + data（列表）。
	 */
	static class Result<T> {
		/**
		 * On success data is set and message is null; on failure data is null and message is set,
		 * so callers branch on success.
		 */
		final boolean success;
		final T data;
		final String message;

		private Result(boolean success, T data, String message) {
			this.success = success;
			this.data = data;
			this.message = message;
		}

		static <T> Result<T> success(T data) {
			return new Result<T>(true, data, null);
		}

		static <T> Result<T> failure(String msg) {
			return new Result<T>(false, null, msg);
		}
	}

	/**
	 * 帮助文档列表条目。
	 */
	public static class HelpItem {
		public int id;
		public int gameId;
		public String title;
		public String content;
		public int sortOrder;
	}

	/**
	 * 帮助文档列表回调。
	 */
	public interface HelpListCallback {
		// 成功：items 为服务端返回的列表，不会为 null
		void onSuccess(List<HelpItem> items);

		// 失败：message 为错误描述
		void onError(String message);
	}

	/**
	 * 异步拉取指定游戏的帮助文档列表。
	 *
	 * @param context 上下文（用于解析 baseUrl）
	 * @param gameId 游戏 id
	 * @param callback UI 线程回调
	 */
	public static void fetchHelpListAsync(Context context, final int gameId, final HelpListCallback callback) {
		// Bound to the main looper, so callbacks run on the UI thread whatever thread calls this.
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		// Resolved before the thread starts, so preferences and the server address are read on the
		// caller's thread.
		final String baseUrl = resolveBaseUrl(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// fetchHelpList catches every exception and always returns a Result, so exactly
				// one callback is posted.
				final Result<List<HelpItem>> result = fetchHelpList(baseUrl, gameId);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result.success) {
							callback.onSuccess(result.data);
						} else {
							callback.onError(result.message);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 同步拉取帮助文档列表。必须在子线程调用。
	 */
	static Result<List<HelpItem>> fetchHelpList(String baseUrl, int gameId) {
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		try {
			// baseUrl must end with '/', which resolveBaseUrl ensures; e.g. a base ending in
			// /cardgame3028/ with gameId 31 gives .../cardgame3028/api/clientHelpList?gameid=31.
			String urlStr = baseUrl + "api/clientHelpList?gameid=" + URLEncoder.encode(String.valueOf(gameId), "UTF-8");
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestProperty("Accept", "application/json");

			int code = conn.getResponseCode();
			// Non-2xx responses are read from the error stream so the server's text can go into
			// the failure message.
			InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
			// The error stream can be null when the response has no body.
			if (in == null) {
				return Result.<List<HelpItem>> failure("HTTP " + code + ": 无响应内容");
			}
			StringBuilder sb = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			// readLine drops the line breaks, so the body is rebuilt as a single line before
			// parsing.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			String body = sb.toString();
			// The body is read first even for errors, so a 500 becomes "HTTP 500: " followed by
			// whatever the server sent.
			if (code < 200 || code >= 300) {
				return Result.<List<HelpItem>> failure("HTTP " + code + ": " + body);
			}
			// Only a 2xx body is parsed, and its result field can still turn it into a failure.
			return parseHelpList(body);
		} catch (Exception e) {
			Log.w(TAG, "fetchHelpList failed", e);
			return Result.<List<HelpItem>> failure(
					"网络异常: " + e.getClass().getSimpleName() + ": " + e.getMessage());
		} finally {
			// Each close is guarded on its own so a failure closing the reader still lets the
			// connection disconnect.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignore) {
				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * 解析响应 JSON。
	 *
	 * 期望结构：{"result":"success","list":[{...},{...}]}
	 * 只要 result=="success" 就返回 list；服务端失败时返回 failure message。
	 */
	static Result<List<HelpItem>> parseHelpList(String body) {
		try {
			JSONObject json = new JSONObject(body);
			String result = json.optString("result", "");
			// A missing result field reads as empty and fails; the server's message is preferred,
			// e.g. result "error" with no message gives "服务端返回失败: error".
			if (!"success".equals(result)) {
				return Result.<List<HelpItem>> failure(json.optString("message", "服务端返回失败: " + result));
			}
			JSONArray arr = json.optJSONArray("list");
			List<HelpItem> out = new ArrayList<HelpItem>();
			// A missing list gives an empty list, never null, matching what onSuccess expects.
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject it = arr.optJSONObject(i);
					// Entries that are not objects are skipped; missing fields get 0 or an empty
					// string instead of failing the parse.
					if (it == null)
						continue;
					HelpItem item = new HelpItem();
					item.id = it.optInt("id", 0);
					item.gameId = it.optInt("gameId", 0);
					item.title = it.optString("title", "");
					item.content = it.optString("content", "");
					item.sortOrder = it.optInt("sortOrder", 0);
					out.add(item);
				}
			}
			return Result.success(out);
		} catch (Exception e) {
			Log.w(TAG, "parseList failed", e);
			return Result.<List<HelpItem>> failure("解析 JSON 失败: " + e.getMessage());
		}
	}

	/**
	 * 解析 baseUrl（带结尾 '/'）：
	 *   1) 优先用 SharedPreferences "help_api_base_url"；
	 *   2) 其次用服务端地址派生 {@code http://Host:8080/cardgame3028/}；
	 *   3) 都拿不到时兜底默认地址。
	 */
	public static String resolveBaseUrl(Context context) {
		if (context != null) {
			try {
				SharedPreferences sp = context.getSharedPreferences("dmgame", Context.MODE_PRIVATE);
				String cached = sp.getString("help_api_base_url", null);
				// Blank values are ignored; a stored value is trimmed and gets a trailing '/' if
				// it lacks one.
				if (cached != null && cached.trim().length() > 0) {
					String v = cached.trim();
					return v.endsWith("/") ? v : (v + "/");
				}
			} catch (Exception e) {
				Log.w(TAG, "resolveBaseUrl failed, fallback to default", e);
			}
		}
		// Reached when nothing usable is stored, the context is null or reading preferences
		// throws.
		return buildBaseUrl(context);
	}

	/**
	 * 构造默认 baseUrl：优先用服务端地址派生，失败兜底默认地址。
	 */
	public static String buildBaseUrl(Context context) {
		String host = resolveServerHost();
		// Without a server host the fixed default is returned, and any stored context path is not
		// used.
		if (host == null || host.length() == 0) {
			return "http://game.example:8080/cardgame3028/";
		}
		// Port 8080 is fixed; only the host and the context path vary.
		return "http://" + host + ":8080" + resolveContextPath(context);
	}

	/**
	 * 解析 context-path（带前后 '/' 补全），默认 /cardgame3028/。
	 */
	public static String resolveContextPath(Context context) {
		String path = null;
		if (context != null) {
			try {
				SharedPreferences sp = context.getSharedPreferences("dmgame", Context.MODE_PRIVATE);
				path = sp.getString("help_api_context_path", null);
			} catch (Exception ignore) {
			}
		}
		// Normalised to a leading and trailing slash, e.g. a stored "game" or " /game " becomes
		// "/game/".
		String result = (path == null || path.trim().length() == 0) ? DEFAULT_CONTEXT_PATH : path.trim();
		if (!result.startsWith("/"))
			result = "/" + result;
		if (!result.endsWith("/"))
			result = result + "/";
		return result;
	}

	/**
	 * 解析服务端 Host。
	 *
	 * <p>口径（按优先级）：</p>
	 * <ol>
	 *   <li>InetSocketAddress.getHostString()；</li>
	 *   <li>为 null 时用 InetAddress.getHostAddress() 或 getHostName()；</li>
	 *   <li>非 InetSocketAddress 时按 toString() 末段 ":port" 切割。</li>
	 * </ol>
	 */
	static String resolveServerHost() {
		try {
			SocketAddress addr = ServerConfig.serverAddress;
			if (addr instanceof InetSocketAddress) {
				InetSocketAddress isa = (InetSocketAddress) addr;
				// getHostString returns the hostname or literal as given, without a reverse
				// lookup; the fallbacks run only when it is null.
				String host = isa.getHostString();
				if (host == null) {
					if (isa.getAddress() != null) {
						host = isa.getAddress().getHostAddress();
					} else {
						host = isa.getHostName();
					}
				}
				return host == null ? null : host.trim();
			}
			if (addr != null) {
				// Other address types are split at the last colon and a leading '/' is stripped,
				// e.g. "/host:9000" gives "host"; with no colon past index 0 the result is null.
				String s = addr.toString();
				if (s != null && s.length() > 0) {
					int colon = s.lastIndexOf(':');
					if (colon > 0) {
						String host = s.substring(0, colon);
						if (host.startsWith("/") && host.length() > 1) {
							host = host.substring(1);
						}
						return host;
					}
				}
			}
		} catch (Exception e) {
			// Any exception also yields null, so buildBaseUrl falls back to its default.
			Log.w(TAG, "resolveServerHost failed", e);
		}
		return null;
	}
}
