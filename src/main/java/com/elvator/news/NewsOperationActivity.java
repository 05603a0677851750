/*
 * Action menu for one article, offering share, copy, read detail and open in browser; the URL,
 * title and optional text arrive as intent extras. The article text is cached in content: each
 * action uses it when present, and otherwise fetches it through NewsArticleOpener.loadArticle and
 * stores the result before acting. The static openNews lets list screens fetch and show an article
 * without opening this menu, while launch starts the menu itself. finishing is a static flag set
 * on back press and when launch receives content.
 */
package com.elvator.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeakManager;
import com.elvator.common.Util2;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.news.chanel.NewsArticleOpener;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

import app.autoplay.TtsSettings;

public class NewsOperationActivity extends CommonListActivity implements
		NewsArticleOpener.ArticleCallback {

	class OperationListFragment extends CommonListFragment {

		public OperationListFragment(CommonListActivity a) {
			super(a);
		}

		@Override
		public void fillListView(List<BaseItem2> list) {
			list.add(new CommandItem(R.string.share_news_content, mActivity
					.getString(R.string.share_news_content)));

			list.add(new CommandItem(R.string.copy_news_content, mActivity
					.getString(R.string.copy_news_content)));

			list.add(new CommandItem(R.string.news_detail_2, mActivity
					.getString(R.string.news_detail_2)));

			list.add(new CommandItem(R.string.news_web_wiew, mActivity
					.getString(R.string.news_web_wiew)));
		}

		@Override
		public String getPromptText() {
			return "新闻操作界面";
		}

		@Override
		public void onCmdItemClicked(CommandItem item) {
			// Each row's command id is the string resource id it was created with in fillListView,
			// so each comparison matches exactly one row.
			int cmdStrId = item.cmdStrId;
			if (cmdStrId == R.string.news_detail_2) {
				// Only the detail action checks the network first; share and copy call loadArticle
				// directly.
				if (!DeviceInfo2.isNetworkAvailable(NewsOperationActivity.this)) {
					SpeakManager.getInstance().speakDefault("无法连接网络，请打开网络连接");
				} else if (!Fusion.isEmpty(content)) {
					NewsArticleOpener.showArticle(content,
							NewsOperationActivity.this, url, title, false);
				} else {
					// This activity is its own callback here, so onResult caches the text and
					// shows the article.
					NewsArticleOpener.loadArticle(url,
							NewsOperationActivity.this,
							NewsOperationActivity.this);
				}
			} else if (cmdStrId == R.string.news_web_wiew) {
				// Evaluation builds show a prompt instead of opening the browser.
				if (mIsEvaluationVersion) {
					DeviceInfo2.promptEvaluationVersion(NewsOperationActivity.this);
					return;
				}
				NewsArticleOpener.openInBrowser(NewsOperationActivity.this, url);
			} else if (cmdStrId == R.string.share_news_content) {
				if (!Fusion.isEmpty(content)) {
					shareText(content);
				} else {
					NewsArticleOpener.loadArticle(url,
							NewsOperationActivity.this, new NewsArticleOpener.ArticleCallback() {

								@Override
								public void onResult(String htmlText,
										boolean isVideo) {
									// Cached even when empty, so a later action finds no content
									// and fetches again.
									content = htmlText;
									if (Fusion.isEmpty(content)) {
										SpeakManager.getInstance()
												.speakDefault("没有获取到新闻文本内容!");
									} else {
										shareText(content);
									}
								}
							});
				}
			} else if (cmdStrId == R.string.copy_news_content) {
				if (!Fusion.isEmpty(content)) {
					Util2.copyToClipboard(content, NewsOperationActivity.this);
					SpeakManager.getInstance().speakDefault("复制成功！");
				} else {
					NewsArticleOpener.loadArticle(url,
							NewsOperationActivity.this, new NewsArticleOpener.ArticleCallback() {

								@Override
								public void onResult(String htmlText,
										boolean isVideo) {
									content = htmlText;
									if (Fusion.isEmpty(content)) {
										SpeakManager.getInstance()
												.speakDefault("没有获取到新闻文本内容!");
									} else {
										Util2.copyToClipboard(content,
												NewsOperationActivity.this);
										SpeakManager.getInstance()
												.speakDefault("复制成功！");
									}
								}
							});
				}
			}
		}
	}

	private String url;
	private String title;
	private String content;

	private void shareText(String shareText) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(Intent.createChooser(sendIntent, "分享"));
	}
	
	/**
	 * Public and static; it is set true on back press and by launch when content is passed, and
	 * nothing in this class resets it.
	 */
	public static boolean finishing = false;

	/**
	 * Static entry for list screens. It fetches the article at url and then shows it in the given
	 * activity, passing isVideo through.
	 */
	public static void openNews(Activity activity, String url, String title) {
		NewsArticleOpener.ArticleCallback callback = new NewsArticleOpener.ArticleCallback() {

			@Override
			public void onResult(String htmlText, boolean isVideo) {
				NewsArticleOpener.showArticleWithFlags(htmlText, activity, url, title, true,
						isVideo);
			}
		};
		// The result is shown in the caller's activity through the callback, with the video flag
		// passed along unchanged.
		NewsArticleOpener.loadArticle(url, null, callback);
	}

	public static void launch(Context ctx, String url, String title, String content) {
		Intent intent = new Intent(ctx, NewsOperationActivity.class);
		intent.putExtra("webUrl", url);
		intent.putExtra("webTitle", title);
		// When content is supplied it is passed to the menu, and TTS playback is stopped before
		// the menu opens.
		if (!Fusion.isEmpty(content)) {
			intent.putExtra("webContent", content);
			finishing = true;
			TtsSettings.stop();
		}
		ctx.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int reqID, int reqState, Intent data) {
		// Request code 1 returns PageContent; result code 0 opens non-empty text in the editor,
		// and any other code announces a failure.
		if (reqID == 1) {
			if (reqState == 0) {
				String content = data.getStringExtra("PageContent");
				if (content.length() == 0) {
					SpeakManager.getInstance().speakDefault("该新闻没有文本内容");
					return;
				} else {
					ContentDetailEditor.startWithContent(this, content, "");
				}
			}
			else{
				SpeakManager.getInstance().speakDefault("加载失败");
			}
		}
	}

	@Override
	public void onBackPressed() {
		finishing = true;
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getIntent().getStringExtra("webUrl");
		title = getIntent().getStringExtra("webTitle");
		content = getIntent().getStringExtra("webContent");
		enter(new OperationListFragment(this));
	}

	@Override
	public void onResult(String htmlText, boolean isVideo) {
		// Caching here lets share and copy reuse the text without fetching it again.
		this.content = htmlText;
		// 显示新闻
		NewsArticleOpener.showArticle(htmlText, this, url, title, isVideo);
	}
}
