/*
 * Holds process-wide settings for the book source runtime: an application Context, a shared
 * OkHttpClient that is either injected or lazily built with 30-second timeouts, and the default
 * User-Agent string.
 */
package com.evlelix.legado.booksource.runtime

import android.content.Context
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

object LegadoBookSourceSdk {
    @Volatile
    private var applicationCtx: Context? = null

    /** 保存应用级 [Context]。 */
    @JvmStatic
    fun installAppContext(context: Context) {
        applicationCtx = context.applicationContext
    }

    @Volatile
    private var injected: OkHttpClient? = null

    /**
     * Replaces the client at any time, even after requireHttpClient has already built the default
     * one.
     */
    fun installHttpClient(client: OkHttpClient) {
        injected = client
    }

    /** 懒建默认客户端；已注入时直接返回注入的客户端。 */
    fun requireHttpClient(): OkHttpClient {
        injected?.let { return it }
        // Double-checked creation: the volatile field and the second null check inside the lock
        // mean concurrent first callers build at most one default client.
        synchronized(this) {
            if (injected == null) {
                injected = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build()
            }
        }
        return injected!!
    }

    /** 返回已保存的应用级 [Context]，未安装时为 null。 */
    fun tryApplicationContext(): Context? = applicationCtx

    /** 默认 User-Agent。 */
    const val DEFAULT_USER_AGENT =
        "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
}
