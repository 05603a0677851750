/*
 * Receives the extraction script's answer on the main thread, appends its unquoted text to the
 * task's shared result holder when non-null, and always releases the latch so the waiting caller
 * resumes.
 */
package com.elvator.news.crawler;

import android.webkit.ValueCallback;

import util.Logger2;

class ScriptResultCallback implements ValueCallback<String> {
    final ScriptRunnable runnable;

    ScriptResultCallback(ScriptRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onReceiveValue(String result) {
        Logger2.debug("WebViewCrawlEngine", "JavaScript executed, result length: " + ((result != null) ? result.length() : 0));
        // A null answer leaves the holder empty, so the caller gets an empty string and parses it
        // to an empty list or empty detail.
        if (result != null) {
            runnable.client.task.resultBuilder.append(runnable.client.task.engine.unquoteJson(result));
        }
        runnable.client.task.latch.countDown();
    }
}
