package com.elvator.news.crawler;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import util.Logger2;
import util.StringUtils2;

/**
 * Drives the steps after loading: wait for the selector, optionally scroll, then run the
 * extraction script.
 */
class PageLoadClient extends WebViewClient {
    final PageLoadTask task;

    PageLoadClient(PageLoadTask task) {
        this.task = task;
    }

    @Override
    public void onPageFinished(final WebView view, String loadedUrl) {
        Logger2.debug("WebViewCrawlEngine", "WebView page loaded: " + loadedUrl);
        // The waits below block until script answers arrive on the main thread, so they run on a
        // thread of their own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!StringUtils2.isEmpty(task.waitForSelector)) {
                    task.engine.waitForElement(view, task.waitForSelector, 10, 500);
                }
                if (task.scrollToLoad && task.scrollCount > 0) {
                    task.engine.scrollPage(view, task.scrollCount);
                }
                // The extra 500 ms gives page scripts time to settle before extraction. The WebView
                // is never attached to a window, so its own post queue never runs; the engine's
                // main-thread handler runs it instead.
                task.engine.mainHandler.postDelayed(new ScriptRunnable(PageLoadClient.this, view), 500);
            }
        }).start();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger2.warn("WebViewCrawlEngine: WebView error: " + errorCode + " - " + description);
        // A load error releases the caller straight away with whatever result is present.
        task.latch.countDown();
    }
}
