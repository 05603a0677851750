/*
 * Opens the prompt's URL through NewsArticleOpener.openInBrowser when the user confirms the
 * dialog; declining does nothing.
 */
package com.elvator.news.chanel;

import com.elvator.support.app.FullScreenDialog;

class BrowserFallbackListener implements FullScreenDialog.onResultListener {
	final BrowserFallbackPrompt prompt;

	BrowserFallbackListener(BrowserFallbackPrompt prompt) {
		this.prompt = prompt;
	}

	@Override
	public void onResult(boolean right) {
		if (right) {
			NewsArticleOpener.openInBrowser(prompt.activity, prompt.url);
		}
	}
}
