/*
 * Wraps android.util.Log under one tag. Every method returns at once when BuildConfig.DEBUG is
 * false, so release builds write no logs and snippet returns an empty string.
 */
package com.evlelix.legado.booksource.runtime

import android.util.Log

/**
 * 书源运行时诊断：仅 [d]+ 记录，且随 [BuildConfig.DEBUG]。
 * **语义建议**：**`w`/`e`** = 书源异常/数据不真实（解析失败、HTTP 失败、DSL/执行面异常），避免刷屏式噪声；说明为书源侧失败，非应用崩溃前兆。
 */
object LegadoRuntimeLog {
    /** 常规 logcat 过滤：`adb logcat -s LegadoBookSourceLog:D` */
    const val TAG: String = "LegadoBookSourceLog"

    /**
     * Maximum number of characters snippet keeps before it truncates.
     */
    private const val SNIP = 400

    /**
     * Shortens long text for log messages: a 1000-character input returns its first 400 characters
     * plus "…(len=1000)", and null or empty input gives "".
     */
    fun snippet(s: String?): String {
        if (!BuildConfig.DEBUG || s.isNullOrEmpty()) {
            return ""
        }
        return when {
            s.length <= SNIP -> s
            else -> s.take(SNIP) + "…(len=" + s.length + ")"
        }
    }

    fun d(msg: String) {
        if (!BuildConfig.DEBUG) {
            return
        }
        Log.d(TAG, msg)
    }

    fun i(msg: String) {
        if (!BuildConfig.DEBUG) {
            return
        }
        Log.i(TAG, msg)
    }

    fun w(
        msg: String,
        e: Throwable? = null,
    ) {
        if (!BuildConfig.DEBUG) {
            return
        }
        // The overload that takes a throwable is used only when one is given, so its stack trace
        // is logged with the message.
        if (e != null) {
            Log.w(TAG, msg, e)
        } else {
            Log.w(TAG, msg)
        }
    }

    fun e(
        msg: String,
        e: Throwable? = null,
    ) {
        if (!BuildConfig.DEBUG) {
            return
        }
        if (e != null) {
            Log.e(TAG, msg, e)
        } else {
            Log.e(TAG, msg)
        }
    }
}
