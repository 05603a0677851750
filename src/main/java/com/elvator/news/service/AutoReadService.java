/*
 * Reads news articles aloud one sentence at a time, stepping through a list of articles fetched
 * from one of three configured sources. startAutoService parses the configured source string into
 * a request URL and a request type, which is a string resource id. requestSourceData then fetches
 * an article list asynchronously; when usable articles arrive, the callbacks replace the static
 * readItems and call resetIndex, which picks the first or last entry and loads it. loadContent
 * obtains the article text, and applyContent splits it into sentences after the title and passes
 * this object to SpeechManager as its TextSource. The article list, its index, the current item
 * and needNextSource are static, so every instance shares them.
 */
package com.elvator.news.service;

import app.autoplay.SpeechManager;
import app.autoplay.TtsSettings;

import android.annotation.SuppressLint;
import android.content.Context;

import com.elvator.common.SpeakManager;
import com.elvator.news.EastDayItem;
import com.elvator.news.NewsFetchThread;
import com.elvator.news.NewsListFetchThread;
import com.elvator.news.NewsServiceHelper;
import com.elvator.news.R;
import com.elvator.news.chanel.BeanListItem;
import com.elvator.news.chanel.NewsArticleOpener;
import com.elvator.news.chanel.NewsChannels;
import com.elvator.news.crawler.CrawlManager;
import com.elvator.news.entity.Article;
import com.elvator.book.entity.BaseItem;
import com.elvator.news.entity.CrawlRule;
import com.elvator.book.entity.LiveUrlData;
import com.google.gson.Gson;

import util.Logger2;
import util.StringUtils2;
import config.CallReadConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static com.elvator.support.Fusion.isEmpty;

@SuppressLint("NewApi")
public class AutoReadService implements SpeechManager.TextSource {
	public static CrawlRule sharedCrawlRule;
	public static CrawlManager sharedCrawlManager;
	public static String sharedSourceUrl;
	public static String sharedSourceSpec;
	/**
	 * Shared article queue; each entry's entity holds the article URL, which later code casts to
	 * String and opens.
	 */
	public static List<BeanListItem> readItems = new ArrayList<BeanListItem>();
	public static BeanListItem currentItem = null;
	/**
	 * Index into readItems of currentItem; -1 means no entry has been chosen yet, so the next
	 * moveToNext lands on index 0.
	 */
	public static int currentIndex = -1;
	private String crawlSourceName;
	private String crawlCategoryLink;
	private CrawlRule crawlRule;
	private CrawlManager crawlManager;
	private String requestUrl = null;
	/**
	 * Holds R.string.news_sina, R.string.eastday_line or R.string.crawler_engine as a tag for the
	 * active source; 0 until startAutoService sets one.
	 */
	private int requestType = 0;
	/**
	 * Page number for sources that paginate; moveToNext increments it before fetching again, and
	 * the Sina branch clamps it to at least 1.
	 */
	public int page = 1;
	private AutoReadListener listener;
	private boolean isNextDirection = true; // 是否是向后翻页
	/**
	 * Set by moveToNext (true) and moveToPrevious (false); applyContent reuses it to skip an
	 * article with no readable sentences in the same direction.
	 */
	private boolean wasForward = false; // 页面内部翻页失败时的跳转方向

	/**
	 * Sina list results replace the shared queue, and resetIndex then starts reading the chosen
	 * entry.
	 */
	private NewsFetchThread.FetchCallback sinaCallback = new NewsFetchThread.FetchCallback() {
		@Override
		public void onNewsLoaded(List<BeanListItem> newsItems) {

			replaceReadItems(newsItems);
			resetIndex();
		}

		@Override
		public void onError(String errorMessage) {
			// Fetch errors are spoken aloud rather than shown.
			SpeakManager.getInstance().speakDefault(errorMessage);
		}
	};
	/**
	 * East Day entries are converted to BeanListItem with the title and the URL as the entity,
	 * then handled like the Sina results.
	 */
	private NewsListFetchThread.NewsCallback eastDayCallback = new NewsListFetchThread.NewsCallback() {
		@Override
		public void onSuccess(List<EastDayItem.EastDayEntry> newsItems) {
			List<BeanListItem> newItems = new ArrayList<BeanListItem>();
			for (int i = 0; i < newsItems.size(); i++) {
				EastDayItem.EastDayEntry newsitem = newsItems.get(i);
				BeanListItem beanListItem = new BeanListItem(newsitem.getTitle(), null, newsitem.getUrl());
				newItems.add(beanListItem);
			}

			replaceReadItems(newItems);
			resetIndex();
		}

		@Override
		public void onError(String errorMessage) {
			SpeakManager.getInstance().speakDefault(errorMessage);
		}
	};
	private Context context;

	public AutoReadService(Context context, AutoReadListener listener){
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Splits on the Chinese full stop or a newline, dropping the separators. A fragment shorter
	 * than 10 characters with no Chinese character is appended to the previous sentence, and a
	 * fragment that is only punctuation or whitespace is dropped. Example: "今天下雨。abc。明天晴" gives
	 * ["今天下雨abc", "明天晴"]. Returns null for empty content.
	 */
	private List<String> splitSentences(String content) {
		if(isEmpty(content)){
			return null;
		}
		List<String> spiltItems = new ArrayList<String>();
		String[] spiltText = content.split("。|\\n");
		for (int i = 0; i < spiltText.length; i++) {
			String text = spiltText[i];
			if (!isEmpty(text)) {
				// The merge needs a previous sentence; a short non-Chinese first fragment falls
				// through to the else branch and is kept on its own if it has real characters.
				if (text.length() < 10 && !containsChinese(text) && !spiltItems.isEmpty()) {
					String lastItem = spiltItems.get(spiltItems.size() - 1);
					spiltItems.set(spiltItems.size() - 1, lastItem + text);
				} else {
					// Punctuation is stripped only for this emptiness test; the sentence is stored
					// with its punctuation.
					String textWithoutPunctuation = text.replaceAll("\\p{P}", "").trim();
					if (!isEmpty(textWithoutPunctuation)) {
						spiltItems.add(text);
					}
				}
			}
		}
		return spiltItems;
	}
	/**
	 * Sentence queue read by SpeechManager: position 0 is the article title and the rest are body
	 * sentences. pendingIndex is the position last handed out, -1 before the first.
	 */
	private int pendingIndex = -1;
	private List<String> pendingItems = new ArrayList<String>();

	@Override
	public String getText() {
		int index = pendingIndex + 1;
		if (pendingItems.size() > 0 && index > pendingItems.size() - 1) {
			return null;
		}
		return pendingItems.get(index);
	}

	@Override
	public String getNextText() {
		pendingIndex++;
		if (pendingItems.size() > 0 && pendingIndex > pendingItems.size() - 1) {
			if(CallReadConfig.getInstance().isAutoReadNext()) {
				navigate(true);
			}
			return null;
		}
		if(listener != null) {
			// Reports the position within the body sentence list given to onItemsReady, which
			// excludes the title. For example, pendingIndex 1 (the first body sentence) reports 0,
			// and the title reports -1.
			listener.onIndexChanged(pendingIndex - 1);
		}
		return pendingItems.get(pendingIndex);
	}

	@Override
	public String getCurrentText() {
		// If nothing has been handed out yet, this advances to the title through getNextText
		// instead of returning position -1.
		int index = pendingIndex;
		if (index == -1) {
			return getNextText();
		}
		if (pendingItems.size() > 0 && index > pendingItems.size() - 1) {
			return null;
		}
		return pendingItems.get(index);
	}

	@Override
	public Runnable getCompletion() {
		return null;
	}

	/**
	 * Expects a dash-separated source such as "type-channelType-channelTitle". Sina needs three
	 * parts, and East Day and the crawler read the second part. Only requestUrl and requestType
	 * are set here; no fetch starts.
	 */
	public void startAutoService() {
		Logger2.debug("NewsAutoReadService", "beginOpenAutoService called");
		String news_source = CallReadConfig.getInstance().getNewsSource();
		Logger2.debug("NewsAutoReadService", "beginOpenAutoService source=" + news_source);
		if (isEmpty(news_source)) {
			Logger2.debug("NewsAutoReadService", "source is empty, return");
			return;
		}
		String readurl = null;
		int requestType = 0;
		String source[] = news_source.split("-");
		if (isEmpty(source)) {
			Logger2.debug("NewsAutoReadService", "sourceSplit is empty, return");
			return;
		}
		String type = source[0];
		Logger2.debug("NewsAutoReadService", "type=" + type + ", sourceSplit.length=" + source.length);
		
		// 重置爬虫相关状态
		Logger2.debug("NewsAutoReadService", "Resetting crawl states - crawlRule: " + (crawlRule != null) + 
			", crawlManager: " + (crawlManager != null) + ", crawlCategoryLink: " + crawlCategoryLink + 
			", crawlSourceName: " + crawlSourceName);
		// Crawl state is cleared before the source type is known, so switching to Sina or East Day
		// does not leave an old crawl rule that requestSourceData or loadContent would act on.
		crawlRule = null;
		crawlManager = null;
		crawlCategoryLink = null;
		crawlSourceName = null;
		
		Logger2.debug("NewsAutoReadService", "Checking news source type - news_sina: " + NewsServiceHelper.getInstance().getContext().getString(R.string.news_sina) + 
			", eastday_line: " + NewsServiceHelper.getInstance().getContext().getString(R.string.eastday_line) + 
			", crawler_engine: " + NewsServiceHelper.getInstance().getContext().getString(R.string.crawler_engine));
		
		if (NewsServiceHelper.getInstance().getContext().getString(R.string.news_sina).equals(type)) {
			String sourcetype = source[1];
			String sourcename = source[2];
			// Defaults to the first channel; the loop has no break, so if several channels match,
			// the last one wins.
			readurl = NewsChannels.channels.get(0).getUrl();
			for (NewsChannels.NewsChannel item : NewsChannels.channels) {
				if (item.getType().equals(sourcetype) && item.getTitle().equals(sourcename)) {
					readurl = item.getUrl();
				}
			}
			requestType = R.string.news_sina;
		} else if (NewsServiceHelper.getInstance().getContext().getString(R.string.eastday_line).equals(type)) {
			String[] channelTypes = NewsServiceHelper.getInstance().getContext().getResources().getStringArray(R.array.east_channel);
			String sourcename = source[1];
			// An unmatched channel name keeps index 0, which requests the top list without a type
			// parameter.
			int selectIndex = 0;
			for (int i = 0; i < channelTypes.length; i++) {
				if (channelTypes[i].equals(sourcename)) {
					selectIndex = i;
					break;
				}
			}
			readurl = "http://newswifiapi.dftoutiao.com/newspool/topnews?qid=YOUR_QID" + (selectIndex == 0 ? "" : ("&type=" + NewsListFetchThread.CHANNEL_NAMES[selectIndex]));
			requestType = R.string.eastday_line;
		} else if (NewsServiceHelper.getInstance().getContext().getString(R.string.crawler_engine).equals(type)) {
			// 通用爬虫源
			Logger2.debug("NewsAutoReadService", "Crawler source selected");
			if (source.length >= 2) {
				this.crawlSourceName = source[1];
				Logger2.debug("NewsAutoReadService", "crawlSourceName=" + this.crawlSourceName);
			}
			if (source.length >= 3) {
				Logger2.debug("NewsAutoReadService", "crawlCategoryName(from source)=" + source[2]);
			}
			String crawlSourceJson = CallReadConfig.getInstance().getCrawlSourceJson();
			// This local shadows the field and is copied into it only when the rule JSON parses.
			String crawlCategoryLink = CallReadConfig.getInstance().getCrawlCategoryLink();
			Logger2.debug("NewsAutoReadService", "crawlSourceJson=" + (crawlSourceJson != null ? crawlSourceJson.substring(0, Math.min(crawlSourceJson.length(), 100)) : "null"));
			Logger2.debug("NewsAutoReadService", "crawlCategoryLink=" + crawlCategoryLink);
			if (!StringUtils2.isEmpty(crawlSourceJson)) {
				try {
					this.crawlRule = new Gson().fromJson(crawlSourceJson, CrawlRule.class);
					this.crawlManager = new CrawlManager(context);
					this.crawlCategoryLink = crawlCategoryLink;
					Logger2.debug("NewsAutoReadService", "crawlRule loaded successfully, siteName=" + (this.crawlRule != null ? this.crawlRule.getSiteName() : "null"));
				} catch (Exception e) {
					Logger2.error("NewsAutoReadService", "Failed to parse CrawlRule: " + e.getMessage());
					e.printStackTrace();
				}
			} else {
				Logger2.debug("NewsAutoReadService", "crawlSourceJson is empty");
			}
			requestType = R.string.crawler_engine;
		}
		// For Sina and East Day an empty URL leaves the previous requestUrl and requestType in
		// place. The crawler type continues without a URL because it fetches by category link.
		if (isEmpty(readurl) && requestType != R.string.crawler_engine) {
			return;
		}
		this.requestUrl = readurl;
		this.requestType = requestType;
	}

	// 是否包含汉字
	public boolean containsChinese(String str) {
		// Matches any character in the CJK Unified Ideographs range U+4E00 to U+9FA5 anywhere in
		// the string.
		return Pattern.compile("[\u4e00-\u9fa5]").matcher(str).find();
	}

	/**
	 * Copies only the title and the entity into new items, passing null as the middle constructor
	 * argument.
	 */
	public static void appendReadItems(List<BeanListItem> urls) {
		for (BeanListItem beanListItem : urls) {
			readItems.add(new BeanListItem(beanListItem.getItem(), null, beanListItem.getEntity()));
		}
	}
	/**
	 * Resets currentIndex to -1 so that the next moveToNext starts from the first new entry.
	 */
	public static void replaceReadItems(List<BeanListItem> urls) {
		currentIndex = -1;
		readItems.clear();
		appendReadItems(urls);
	}
	/**
	 * With isFresh false, the items are appended and the current position is kept. The middle
	 * argument is the URL of the first LiveUrlData, or null when there is none.
	 */
	public static void addBaseItems(List<BaseItem> datas, boolean isFresh) {
		if(isFresh) {
			currentIndex = -1;
			readItems.clear();
		}
		for (BaseItem baseItem : datas) {
			List<LiveUrlData> urlDatas = baseItem.getDatas();
			readItems.add(new BeanListItem(baseItem.getTitle(), isEmpty(urlDatas)?null : urlDatas.get(0).getUrl(), baseItem.getRequestUrl()));
		}
	}
	/**
	 * Steps back one entry. If the entry there has no entity, currentIndex has still moved but
	 * currentItem is unchanged and false is returned. At index 0 nothing changes.
	 */
	public boolean moveToPrevious() {
		wasForward = false;
		if (!isEmpty(readItems)) {
			if (currentIndex - 1 >= 0) {
				currentIndex--;
				BeanListItem item = readItems.get(currentIndex);
				if (item != null && item.getEntity() != null) {
					currentItem = item;
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Returns true only when currentItem has moved to a later loaded entry. At the end of the list
	 * it starts an asynchronous fetch and returns false; the fetch callback later calls resetIndex
	 * to continue.
	 */
	public boolean moveToNext() {
		wasForward = true;
		Logger2.debug("NewsAutoReadService", "getNextAutoReadWebUrl called, currentPlayIndex=" + currentIndex + ", readWebUrls.size=" + (readItems != null ? readItems.size() : 0) + ", needNextSource=" + needNextSource);
		if (isEmpty(readItems) || currentIndex + 1 >= readItems.size()) {
			// 当前资源已播放完毕，尝试请求下一页
			Logger2.debug("NewsAutoReadService", "Reached end of list, trying pagination, requestType=" + requestType + ", needNextSource=" + needNextSource);
			// Sina pages only while needNextSource is set, while the crawler always tries the next
			// page; East Day has no paging here.
			if (needNextSource && requestType == R.string.news_sina) {
				page++;
				this.isNextDirection = true;
				Logger2.debug("NewsAutoReadService", "Sina next page, page=" + page);
				requestSourceData();
			} else if (requestType == R.string.crawler_engine) {
				// 爬虫源支持分页
				page++;
				this.isNextDirection = true;
				Logger2.debug("NewsAutoReadService", "Crawler next page, page=" + page);
				requestSourceData();
			} else {
				Logger2.debug("NewsAutoReadService", "No more pages, needNextSource=" + needNextSource);
				// 闹钟朗读期间，即使没有更多新闻也重新请求数据继续朗读
				if (needNextSource) {
					Logger2.debug("NewsAutoReadService", "In clock read mode but no more news, requesting new source data");
					requestSourceData();
				} else {
					SpeakManager.getInstance().speakDefault("已是最后一个了！");
				}
			}
			return false;
		} else {
			currentIndex++;
			BeanListItem item = readItems.get(currentIndex);
			if (item != null && item.getEntity() != null) {
				// 检查是否与当前项相同，避免重复播放
				if (currentItem != null && ((String) currentItem.getEntity()).equals(item.getEntity())) {
					Logger2.debug("NewsAutoReadService", "Skipping duplicate item: " + currentItem.getItem());
					// 递归调用获取下一项
					return moveToNext();
				}
				currentItem = item;
				Logger2.debug("NewsAutoReadService", "Next read URL set to: " + currentItem.getItem());
				return true;
			} else {
				Logger2.debug("NewsAutoReadService", "Next item is null at index " + currentIndex);
				return false;
			}
		}
	}
	/**
	 * When true, requestSourceData first re-reads the configured source through startAutoService,
	 * so a changed setting takes effect before fetching.
	 */
	public static boolean needNextSource = false;
	/**
	 * Dispatches on requestType. Results arrive through sinaCallback, eastDayCallback or the
	 * inline crawler callback, never as a return value. East Day ignores page.
	 */
	public void requestSourceData() {
		Logger2.debug("NewsAutoReadService", "requestSourceData called, requestType=" + requestType + ", page=" + page + ", needNextSource=" + needNextSource + ", requestUrl=" + requestUrl);
		Logger2.debug("NewsAutoReadService", "Additional context - readWebUrls size: " + readItems.size() + ", currentPlayIndex: " + currentIndex + ", currentReadUrl: " + (currentItem != null ? currentItem.getItem() : "null"));
		if (needNextSource) {
			Logger2.debug("NewsAutoReadService", "needNextSource is true, calling beginOpenAutoService");
			startAutoService();
		} else {
			Logger2.debug("NewsAutoReadService", "needNextSource is false, skipping beginOpenAutoService");
		}

		if (requestType == R.string.news_sina) {
			if (page <= 1) {
				page = 1;
			}
			Logger2.debug("NewsAutoReadService", "Fetching Sina news, url=" + requestUrl);
			new NewsFetchThread(requestUrl, page, sinaCallback);
		} else if (requestType == R.string.eastday_line) {
			Logger2.debug("NewsAutoReadService", "Fetching Eastday news, url=" + requestUrl);
			new NewsListFetchThread(requestUrl, eastDayCallback);
		} else if (requestType == R.string.crawler_engine && crawlRule != null && crawlManager != null) {
			// 使用通用爬虫引擎获取文章列表
			final String categoryLink = crawlCategoryLink;
			Logger2.debug("NewsAutoReadService", "Fetching crawler articles, categoryLink=" + categoryLink + ", page=" + page);
			if (StringUtils2.isEmpty(categoryLink) && !StringUtils2.isEmpty(crawlRule.getSiteId())) {
				Logger2.debug("NewsAutoReadService", "categoryLink empty, siteId=" + crawlRule.getSiteId());
			}
			if (!StringUtils2.isEmpty(categoryLink)) {
				crawlManager.fetchListAsync(crawlRule, categoryLink, page, new CrawlManager.Callback<List<Article>>() {
					@Override
					public void onSuccess(List<Article> articles) {
						Logger2.debug("NewsAutoReadService", "fetchListAsync onSuccess, size=" + (articles != null ? articles.size() : 0));
						if (articles != null && !articles.isEmpty()) {
							List<BeanListItem> items = new ArrayList<BeanListItem>();
							for (Article article : articles) {
								String link = article.getDetailUrl();
								if (!isEmpty(link)) {
									items.add(new BeanListItem(article.getTitle(), null, link));
								}
							}
							Logger2.debug("NewsAutoReadService", "Converted " + items.size() + " items to BeanListItem");
							// If no article has a detail URL, the existing queue and position are
							// left untouched.
							if (items.isEmpty()) {
								SpeakManager.getInstance().speakDefault("未获取到有效文章");
								return;
							}
							replaceReadItems(items);
							resetIndex();
						} else {
							SpeakManager.getInstance().speakDefault("未获取到文章");
						}
					}

					@Override
					public void onError(Exception e) {
						Logger2.error("NewsAutoReadService", "fetchListAsync onError: " + e.getMessage());
						SpeakManager.getInstance().speakDefault("获取文章列表失败");
					}
				});
			} else {
				Logger2.debug("NewsAutoReadService", "categoryLink is empty, cannot fetch articles");
				SpeakManager.getInstance().speakDefault("未配置分类链接");
			}
		} else {
			Logger2.debug("NewsAutoReadService", "requestType not matched: " + requestType);
		}
	}
	private void navigate(final boolean isNext) {
		navigateWithRefresh(isNext, true);
	}

	/**
	 * refresh controls only the page-turn sound. If the move fails at the end of the list, nothing
	 * loads here, and the pending fetch's callback does the loading instead.
	 */
	private void navigateWithRefresh(final boolean isNext, boolean refresh) {
		if (refresh) {
			TtsSettings.playPageSound();
		}
		if (isNext) {
			if (moveToNext()) {
				loadCurrentContent();
			}
		} else {
			if (moveToPrevious()) {
				loadCurrentContent();
			}
		}
	}

	/**
	 * 请求网络新闻摘要内容
	 */
	public void loadCurrentContent() {
		loadContent(false);
	}


	/**
	 * With isIndex true, currentIndex is first re-derived from currentItem's title. Content comes
	 * from the cached description first, then the crawler, and finally NewsArticleOpener.
	 */
	public void loadContent(boolean isIndex) {
		Logger2.debug("NewsAutoReadService", "requestWebNewsAbstrContent called, isIndex=" + isIndex + ", currentReadUrl=" + (currentItem != null ? currentItem.getItem() : "null"));
		if (isIndex) {
			initIndex();
		}

		if (currentItem == null || isEmpty(currentItem.getEntity())) {
			Logger2.debug("NewsAutoReadService", "currentReadUrl is null or empty");
			SpeakManager.getInstance().speakDefault("没有新闻资源了！");
			return;
		}

		// 检查是否已有缓存的description
		String cachedDescription = currentItem.getDescription();
		if (!isEmpty(cachedDescription)) {
			Logger2.debug("NewsAutoReadService", "Using cached description, length=" + cachedDescription.length());
			applyContent(cachedDescription);
			return;
		}
		
		// 爬虫源通过 CrawlManager 爬取详情内容
		if (requestType == R.string.crawler_engine && crawlRule != null && crawlManager != null) {
			// Captured once, so the fallback fetch uses this same URL even if currentItem changes
			// before the callback runs.
			final String url = (String) currentItem.getEntity();
			Logger2.debug("NewsAutoReadService", "Fetching detail via CrawlManager, url=" + url);
			crawlManager.fetchDetailAsync(crawlRule, url, new CrawlManager.Callback<String>() {
				@Override
				public void onSuccess(String content) {
					Logger2.debug("NewsAutoReadService", "fetchDetailAsync onSuccess, content length=" + (content != null ? content.length() : 0));
					// A "__NEED_BROWSER__:" prefix means the crawler could not extract text, so it
					// is handled like an empty result.
					if (isEmpty(content) || content.startsWith("__NEED_BROWSER__:")) {
						Logger2.debug("NewsAutoReadService", "fetchDetailAsync returned empty or browser content, falling back");
						fallbackFetchContent();
					} else {
						applyContent(content);
					}
				}

				@Override
				public void onError(Exception e) {
					Logger2.error("NewsAutoReadService", "fetchDetailAsync onError: " + e.getMessage());
					// 爬取失败，使用原来的方式获取
					fallbackFetchContent();
				}
				
				private void fallbackFetchContent() {
					Logger2.debug("NewsAutoReadService", "fallbackFetchContent called");
					NewsArticleOpener.loadArticle(url, null, new NewsArticleOpener.ArticleCallback() {
						@Override
						public void onResult(String content, boolean isVideo) {
							Logger2.debug("NewsAutoReadService", "fallbackFetchContent onResult, content length=" + (content != null ? content.length() : 0));
							applyContent(content);
						}
					}, new NewsArticleOpener.LoadOptions() {
					});
				}
			});
		} else {
			NewsArticleOpener.loadArticle((String) currentItem.getEntity(), null, new NewsArticleOpener.ArticleCallback() {
				@Override
				public void onResult(String content, boolean isVideo) {
					applyContent(content);
				}
			}, new NewsArticleOpener.LoadOptions() {
			});
		}
	}

	/**
	 * Expects listener to be non-null here, unlike getNextText, which checks it. Example: content
	 * "A。B" yields pendingItems [title, A, B], and reading restarts from the title.
	 */
	private void applyContent(String content) {
		List<String> items = splitSentences(content);
		if(!isEmpty(items)) {
			listener.onContentReady(content);
			listener.onItemsReady(items);
		}
		pendingIndex = -1;
		pendingItems = new ArrayList<String>();
		if(isEmpty(items)){
			// An article with no readable sentences is skipped in the last direction of travel,
			// without the page-turn sound.
			navigateWithRefresh(wasForward, false);
			return;
		}
		pendingItems.add(0, currentItem.getItem());
		pendingItems.addAll(items);
		SpeechManager.getInstance().startReading(context, this);
	}


	/**
	 * Matches by title, not URL; with duplicate titles the last match wins, and with no match
	 * currentIndex is unchanged. Expects currentItem to be non-null whenever readItems is
	 * non-empty.
	 */
	private void initIndex() {
		Logger2.debug("NewsAutoReadService", "initIndex called, readWebUrls size: " + (readItems != null ? readItems.size() : 0) + ", currentReadUrl: " + (currentItem != null ? currentItem.getItem() : "null"));
		if (!isEmpty(readItems)) {
			for (int i = 0; i < readItems.size(); i++) {
				BeanListItem item = readItems.get(i);
				Logger2.debug("NewsAutoReadService", "Checking index " + i + ", item: " + item.getItem());
				if (item.getItem().equals(currentItem.getItem())) {
					Logger2.debug("NewsAutoReadService", "Found match at index: " + i);
					currentIndex = i;
				}
			}
		}
		Logger2.debug("NewsAutoReadService", "Final currentPlayIndex: " + currentIndex);
	}
	
	// 重置索引，根据播放方向决定从开头还是末尾开始
	private void resetIndex() {
		Logger2.debug("NewsAutoReadService", "resetIndex called, readWebUrls.size=" + (readItems != null ? readItems.size() : 0) + ", isNext=" + isNextDirection + ", needNextSource=" + needNextSource);
		if (isEmpty(readItems)) {
			Logger2.debug("NewsAutoReadService", "readWebUrls is empty, return");
			return;
		}
		if (!isNextDirection) {
			// 上一页播放时，从最后一个开始
			Logger2.debug("NewsAutoReadService", "Setting currentPlayIndex to readWebUrls.size() and getting last item");
			// Starting at size makes moveToPrevious land on the last entry.
			currentIndex = readItems.size();
			moveToPrevious();
		} else {
			// 下一页播放时，从第一个开始
			Logger2.debug("NewsAutoReadService", "Setting currentPlayIndex to -1 and getting next item");
			currentIndex = -1;
			moveToNext();
		}
		Logger2.debug("NewsAutoReadService", "resetIndex done, currentPlayIndex=" + currentIndex + ", currentReadUrl=" + (currentItem != null ? currentItem.getItem() : "null"));
		Logger2.debug("NewsAutoReadService", "Calling requestWebNewsAbstrContent");
		// Loads whatever currentItem holds after the move, even if the move returned false.
		loadCurrentContent();
	}
	/**
	 * onItemsReady gets the body sentences without the title, onIndexChanged indexes into that
	 * list, and onContentReady gets the unsplit text.
	 */
	public interface AutoReadListener{
		void onItemsReady(List<String> items);
		void onIndexChanged(int index);
		void onContentReady(String content);
	}
// ========== 爬虫引擎支持 ==========
	public void setCrawlManager(CrawlManager crawlManager) {
		this.crawlManager = crawlManager;
	}
	
	public void setCrawlRule(CrawlRule crawlRule) {
		this.crawlRule = crawlRule;
	}
	
	public void setCrawlCategoryLink(String crawlCategoryLink) {
		this.crawlCategoryLink = crawlCategoryLink;
	}

	/**
	 * Values other than the three source ids make requestSourceData only log.
	 */
	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public void setCrawlSourceName(String crawlSourceName) {
		this.crawlSourceName = crawlSourceName;
	}
}
