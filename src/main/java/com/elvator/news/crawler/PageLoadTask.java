/*
 * Runs on the main thread, posted by WebViewCrawlEngine.loadPageContent, and starts one page load:
 * it creates a configured WebView, attaches a PageLoadClient that later drives the selector wait,
 * the scrolling and the extraction script, and loads the URL. Its fields carry one request's
 * settings plus the result holder and latch it shares with the caller blocked in loadPageContent.
 */
package com.elvator.news.crawler;

import android.webkit.WebView;

import util.Logger2;

import java.util.concurrent.CountDownLatch;

class PageLoadTask implements Runnable {
    final WebViewCrawlEngine engine;
    final String waitForSelector;
    final boolean scrollToLoad;
    final int scrollCount;
    final String jsScript;
    final StringBuilder resultBuilder;
    final CountDownLatch latch;
    final String url;

    PageLoadTask(WebViewCrawlEngine engine, String waitForSelector, boolean scrollToLoad, int scrollCount, String jsScript, StringBuilder resultBuilder, CountDownLatch latch, String url) {
        this.engine = engine;
        this.waitForSelector = waitForSelector;
        this.scrollToLoad = scrollToLoad;
        this.scrollCount = scrollCount;
        this.jsScript = jsScript;
        this.resultBuilder = resultBuilder;
        this.latch = latch;
        this.url = url;
    }

    @Override
    public void run() {
        WebView webView = null;
        try {
            webView = engine.createWebView();
            webView.setWebViewClient(new PageLoadClient(this));
            webView.loadUrl(url);
        } catch (Exception e) {
            Logger2.error("WebViewCrawlEngine", "Failed to setup WebView: " + e.getMessage());
            // Releasing the latch here lets the blocked caller return an empty result at once
            // instead of waiting out the full 15-second timeout.
            latch.countDown();
            if (webView != null) {
                webView.destroy();
            }
        }
    }
}
