/*
 * Runs on the main thread after PageLoadClient's 500 ms delay and starts the task's extraction
 * script, passing its answer to a ScriptResultCallback.
 */
package com.elvator.news.crawler;

import android.webkit.WebView;

class ScriptRunnable implements Runnable {
    final PageLoadClient client;
    final WebView webView;

    ScriptRunnable(PageLoadClient client, WebView webView) {
        this.client = client;
        this.webView = webView;
    }

    @Override
    public void run() {
        webView.evaluateJavascript(client.task.jsScript, new ScriptResultCallback(this));
    }
}
