/*
 * Wraps the full state of one backstage JS evaluation in a Runnable, so it can be run later and
 * forward everything unchanged to LegadoBackstageWebView.delegateEvaluateJs. The arrays, Ref
 * cells, AtomicBoolean, latch and handler are held by reference, so values written through them
 * are shared with whoever built the task.
 */
package com.evlelix.legado.booksource.runtime

import android.os.Handler
import android.webkit.WebView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class BackstageFetchTask(
    @JvmField val finished: AtomicBoolean,
    @JvmField val webViews: Array<WebView?>,
    @JvmField val backstageWebView: LegadoBackstageWebView,
    @JvmField val url: String,
    @JvmField val errors: Array<Throwable?>,
    @JvmField val latch: CountDownLatch,
    @JvmField val handler: Handler,
    @JvmField val attemptsRef: Ref.IntRef,
    @JvmField val resultRef: Ref.ObjectRef<Any?>,
    @JvmField val indexRef: Ref.IntRef,
    @JvmField val script: String,
    @JvmField val fetchResults: Array<LegadoBackstageWebView.FetchResult?>,
) : Runnable {
    override fun run() {
        // The arguments are passed in constructor order. The task keeps no state of its own
        // besides these references.
        LegadoBackstageWebView.delegateEvaluateJs(
            finished,
            webViews,
            backstageWebView,
            url,
            errors,
            latch,
            handler,
            attemptsRef,
            resultRef,
            indexRef,
            script,
            fetchResults,
        )
    }
}
