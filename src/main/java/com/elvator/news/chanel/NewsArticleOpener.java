/*
 * Turns a news article's detail URL into readable text and hands it to a reader screen, falling
 * back to a browser when no text is available. fetchArticleText either asks a server for a video
 * URL for two hosts or downloads the page on a worker thread and joins its paragraph texts;
 * loadArticle wraps it for public callers. showArticleDetail splits the text into one sentence per
 * line and opens either the editor or the auto-read activity, filling AutoReadService's static
 * fields first. Empty text leads to askOpenInBrowser.
 */
package com.elvator.news.chanel;

import app.autoplay.TtsSettings;
import util.Logger2;
import util.StringUtils2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.SpeechManager;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.news.crawler.CrawlManager;
import com.elvator.news.entity.Article;
import com.elvator.news.entity.CrawlRule;
import com.elvator.book.entity.LiveUrlData;
import com.elvator.news.entity.NewsEnum;
import com.elvator.news.entity.QueryResponse;
import com.elvator.news.service.AutoReadService;
import com.elvator.news.service.NewsAutoReadActivity;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;

import app.news.LiveSourceApi;
import app.news.QueryResultTask;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressLint("HandlerLeak")
public class NewsArticleOpener {

	/**
	 * htmlText holds page text, or a video URL when isVideo is true; it is null when fetching
	 * fails, except on an unknown host, where no result is delivered.
	 */
	public interface ArticleCallback {
		void onResult(String htmlText, boolean isVideo);
	}

	public interface LoadOptions {
	}

	interface InternalCallback {
		void onContentLoaded(String content, boolean isVideo);
	}

	/**
	 * Any exception while starting the named browser component, such as it not being installed,
	 * leads to a second confirm dialog offering ACTION_VIEW on the URL through the system's
	 * handler.
	 */
	public static void openInBrowser(Activity activity, String url) {
		try {
			Intent intent = new Intent();
			ComponentName cn = new ComponentName("com.elvator.browser", "com.elvator.browser.WebReaderActivity");
			intent.setComponent(cn);
			intent.putExtra("From", "News");
			intent.putExtra("WebAddress", url);
			activity.startActivity(intent);
		} catch (Exception e) {
			ConfirmDialog.open(activity, "您尚未安装晨光浏览器, 是否用系统浏览器打开？", new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean right) {
					if (right) {
						Uri uri = Uri.parse(url);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(it);
					}
				}
			});
			e.printStackTrace();
		}
	}

	public static void askOpenInBrowser(Activity activity, String url) {
		Logger2.log("BrowserRead", "BrowserRead：" + url);
		// Posting through runOnUiThread lets this be called from a worker thread, since dialogs
		// must be created on the UI thread.
		activity.runOnUiThread(new BrowserFallbackPrompt(activity, url));
	}

	public static void showArticle(String htmlText, Activity activity, String detailUrl, String itemTitle,
			boolean forceInBrowser) {
		showArticleWithFlags(htmlText, activity, detailUrl, itemTitle, false, forceInBrowser);
	}

	public static void showArticleWithFlags(String htmlText, Activity activity, String detailUrl, String itemTitle,
			boolean forceFallbackPrompt, boolean forceInBrowser) {
		showArticleDetail(htmlText, activity, detailUrl, itemTitle, forceFallbackPrompt, forceInBrowser, null, null,
				null, null, null);
	}

	/**
	 * Non-empty text is reformatted unless forceInBrowser is set, then goes to the auto-read
	 * screen when forceFallbackPrompt is true and to the editor otherwise; empty text goes to
	 * askOpenInBrowser with detailUrl.
	 */
	public static void showArticleDetail(String htmlText, Activity activity, String detailUrl, String itemTitle,
			boolean forceFallbackPrompt, boolean forceInBrowser, CrawlRule sourceRule, CrawlManager sourceManager,
			String sourceSpec, String sourceQuery, List<Article> sourceArticles) {
		if (!StringUtils2.isEmpty(htmlText)) {
			if (!forceInBrowser) {
				// Put each sentence on its own line
				try {
					// Since '.' does not cross newlines, each match is a line with a '。' or
					// whitespace between text, e.g. "A。B C" becomes "A．\nB．\nC". The matcher scans
					// the original text while replacements apply to the updated copy; quote and
					// quoteReplacement make regex characters and '$' in the text literal.
					Pattern pattern = Pattern.compile("(.+(。|\\s)+.+)");
					Matcher matcher = pattern.matcher(htmlText);
					while (matcher.find())
						htmlText = htmlText.replaceFirst(Pattern.quote(matcher.group(1)),
								Matcher.quoteReplacement(matcher.group(1).replaceAll("(。|\\s)+", "．\n")));
				} catch (Exception e) {
					// keep the text formatted so far
				}
			}

			if (forceFallbackPrompt) {
				// Sibling articles with an empty detail URL are skipped, and currentIndex counts
				// only kept items: sources [x, (empty), y] with detailUrl y give index 1.
				if (sourceArticles != null && !sourceArticles.isEmpty()) {
					List<BeanListItem> autoReadItems = new ArrayList<BeanListItem>();
					int currentIndex = -1;
					for (int i = 0; i < sourceArticles.size(); i++) {
						Article article = sourceArticles.get(i);
						String articleUrl = article.getDetailUrl();
						if (!Fusion.isEmpty(articleUrl)) {
							autoReadItems.add(new BeanListItem(article.getTitle(), null, articleUrl));
							if (articleUrl.equals(detailUrl)) {
								currentIndex = autoReadItems.size() - 1;
							}
						}
					}
					// readItems is replaced only when at least one item survived; otherwise the
					// previous list stays, and an unmatched detailUrl starts reading at 0.
					if (!autoReadItems.isEmpty()) {
						AutoReadService.readItems.clear();
						for (BeanListItem item : autoReadItems) {
							AutoReadService.readItems.add(item);
						}
						if (currentIndex >= 0 && currentIndex < autoReadItems.size()) {
							AutoReadService.currentIndex = currentIndex;
						} else {
							AutoReadService.currentIndex = 0;
						}
					}
					// Crawl source fields change only when both rule and manager are given;
					// otherwise values from an earlier call persist.
					if (sourceRule != null && sourceManager != null) {
						AutoReadService.sharedCrawlRule = sourceRule;
						AutoReadService.sharedCrawlManager = sourceManager;
						AutoReadService.sharedSourceSpec = sourceSpec;
						AutoReadService.sharedSourceUrl = sourceQuery;
					}
				}

				// currentItem is assigned before the launch is posted, so it is already set when
				// launchReader runs.
				AutoReadService.currentItem = new BeanListItem(itemTitle, htmlText, detailUrl);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NewsAutoReadActivity.launchReader(activity);
					}
				});
			} else
				ContentDetailEditor.startWithContent(activity, htmlText, "");
		} else
			askOpenInBrowser(activity, detailUrl);
	}

	public static void loadArticle(String detailUrl, Activity activity, ArticleCallback callback) {
		loadArticle(detailUrl, activity, callback, null);
	}

	public static void loadArticle(String detailUrl, Activity activity, ArticleCallback callback,
			LoadOptions options) {
		// Adapts the internal callback to the public one, dropping the result when no callback was
		// given; options pass through unchanged.
		fetchArticleText(activity, detailUrl, new InternalCallback() {
			@Override
			public void onContentLoaded(String htmlText, boolean isVideo) {
				if (callback != null) {
					callback.onResult(htmlText, isVideo);
				}
			}
		}, options);
	}

	public static void fetchArticleText(Activity activity, String detailUrl, InternalCallback callback,
			LoadOptions options) {
		// Host matching is a plain substring test on the whole URL, so "ifeng.com" anywhere, even
		// in a query, selects the video path, and it is checked before "qq.com".
		NewsEnum videoSource = null;
		if (detailUrl.contains("ifeng.com")) {
			videoSource = NewsEnum.NEWSIFENG;
		} else if (detailUrl.contains("qq.com")) {
			videoSource = NewsEnum.NEWSTENCENT;
		}
		// These sources are resolved to a video url by the server
		if (videoSource != null) {
			LiveSourceApi.queryDetail(videoSource.name(), detailUrl, new QueryResultTask<LiveUrlData>() {
				@Override
				public void onDataSaved() {
					// Reads the response that parseData stores; only the first item's URL is
					// delivered, flagged as video.
					List<LiveUrlData> list = this.response.getItems();
					if (Fusion.isEmpty(list)) {
						callback.onContentLoaded(null, false);
					} else {
						LiveUrlData data = list.get(0);
						callback.onContentLoaded(data.getUrl(), true);
					}
				}

				@Override
				public void parseData(String data) {
					this.response = JSON.parseObject(data, new TypeReference<QueryResponse<LiveUrlData>>() {
					});
				}

				@Override
				public boolean onFail() {
					// A failed query is reported as null text, not video.
					callback.onContentLoaded(null, false);
					return false;
				}
			});
			// Returning here skips the progress dialog and page download for video sources.
			return;
		}

		// With a null activity no progress dialog is shown, but the download still runs.
		final Dialog dialog = activity != null
				? TtsSettings.showProgressDialog(activity, "正在获取网页正文", true)
				: null;

		// Jsoup's get() blocks on the network, so it runs on a new thread; the callback is
		// therefore invoked on this worker thread, not the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Logger2.log("mingyu", "Enter into this url:" + detailUrl);
					Document doc = Jsoup.connect(detailUrl).get();
					// Only <p> elements are kept, each element's text on its own line; a page
					// without them yields an empty string rather than null.
					Elements elements = doc.select("p");
					Logger2.log("mingyu", "Enter into this elements.size:" + elements.size());
					StringBuilder buf = new StringBuilder();
					for (Element element : elements) {
						buf.append(element.text()).append("\n");
					}
					String content = buf.toString();
					Logger2.log("mingyu", "Enter into this content:" + content);
					callback.onContentLoaded(content, false);
				} catch (NullPointerException e) {
					e.printStackTrace();
					callback.onContentLoaded(null, false);
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onContentLoaded(null, false);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					// On an unknown host only a spoken error is given and the callback is never
					// called.
					SpeechManager.getInstance().speakDefault("播报新闻失败，请检查网络!");
				} catch (Exception e) {
					callback.onContentLoaded(null, false);
					e.printStackTrace();
				}

				// Reached on every path, since all exceptions are caught above, so the dialog is
				// always dismissed.
				if (dialog != null) {
					dialog.cancel();
				}
			}
		}).start();
	}
}
