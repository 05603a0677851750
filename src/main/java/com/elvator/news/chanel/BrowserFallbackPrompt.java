/*
 * When run, shows a confirm dialog asking whether to read the article in a browser, passing itself
 * so the listener can reach its activity and URL.
 */
package com.elvator.news.chanel;

import android.app.Activity;

import com.elvator.support.app.ConfirmDialog;

class BrowserFallbackPrompt implements Runnable {
	final Activity activity;
	final String url;

	BrowserFallbackPrompt(Activity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	@Override
	public void run() {
		ConfirmDialog.open(activity, "当前新闻正文为视频内容或无法显示的内容文本，是否跳转到晨光浏览器阅览", new BrowserFallbackListener(this));
	}
}
