/*
 * JsBridge gives script code helper calls for Base64, MD5, AES decryption, gzip, time formatting,
 * HTTP requests and rule lookups, turning loosely typed script values into Kotlin strings, numbers
 * and bytes first. Variables go both to the innermost rule context and to the runtime, and reads
 * prefer the context. Rule contexts sit on a per-thread stack that callers must fill with
 * pushRuleContext before script code runs and empty with popRuleContext afterwards. Network calls
 * block the calling thread on the IO dispatcher. A single volatile slot holds replacement content
 * until takeContentOverride consumes it.
 */
package com.evlelix.legado.booksource.runtime

import android.util.Base64

import com.evlelix.legado.booksource.parse.AnalyzeRuleLite

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.mozilla.javascript.Undefined

class JsBridge(internal val runtime: RuntimeBookSource) {

    /**
     * One slot per bridge, visible across threads; the last setContent wins, and passing null
     * clears it.
     */
    @Volatile
    private var contentOverride: String? = null

    fun setContent(value: Any?) {
        contentOverride = value?.toString()
    }

    fun clearContentOverride() {
        contentOverride = null
    }

    /**
     * Reading also clears the slot, so a second call returns null until setContent runs again.
     */
    fun takeContentOverride(): String? {
        val value = contentOverride
        contentOverride = null
        return value
    }

    fun log(value: Any?) {
        LegadoRuntimeLog.d("书源JS │ ${value ?: ""}")
    }

    /**
     * A blank key skips both stores but still returns the converted value; for example, 3.0
     * becomes "3" and " a " becomes "a".
     */
    fun put(key: String, value: Any?): String {
        val result = jsValueToString(value)
        if (key.isNotBlank()) {
            currentRuleContext()?.put(key, result)
            runtime.setVariableKey(key, result)
        }
        return result
    }

    /**
     * A null from the context falls through to the runtime variable, and a missing runtime value
     * becomes "".
     */
    fun get(key: String): String =
        currentRuleContext()?.get(key) ?: runtime.getVariableKey(key).orEmpty()

    /**
     * Input that is blank after trimming returns "" without logging; bad Base64 is logged and also
     * yields "".
     */
    fun base64Decode(str: Any?): String {
        val raw = anyToUtf8String(str).trim()
        if (raw.isEmpty()) return ""
        return runCatching {
            String(Base64.decode(raw, Base64.DEFAULT), Charsets.UTF_8)
        }.onFailure { LegadoRuntimeLog.e("java.base64Decode 失败", it) }
            .getOrDefault("")
    }

    fun base64Decode(str: Any?, charset: String): String {
        val raw = anyToUtf8String(str).trim()
        if (raw.isEmpty()) return ""
        return runCatching {
            val bytes = Base64.decode(raw, Base64.DEFAULT)
            // Charset.forName throws on an unknown name, which is caught here, so the caller gets
            // "".
            String(bytes, Charset.forName(charset))
        }.onFailure { LegadoRuntimeLog.e("java.base64Decode(charset) 失败", it) }
            .getOrDefault("")
    }

    /** 按给定的数字 flags 解码，结果按 UTF-8 转为文本。 */
    fun base64Decode(str: Any?, flags: Int): String {
        val raw = anyToUtf8String(str).trim()
        if (raw.isEmpty()) return ""
        return runCatching {
            String(Base64.decode(raw, flags), Charsets.UTF_8)
        }.onFailure { LegadoRuntimeLog.e("java.base64Decode(flags) 失败", it) }
            .getOrDefault("")
    }

    fun base64DecodeToByteArray(str: Any?): ByteArray? {
        val raw = anyToUtf8String(str).trim()
        if (raw.isEmpty()) return null
        // Unlike the string variants, failures here are not logged and give null, the same as
        // empty input.
        return runCatching { Base64.decode(raw, Base64.DEFAULT) }.getOrNull()
    }

    /**
     * flags 可为 JS 数字（→ Double）或数字字符串。
     */
    fun base64DecodeToByteArray(str: Any?, flags: Any?): ByteArray? {
        val raw = anyToUtf8String(str).trim()
        if (raw.isEmpty()) return null
        // A number 2.9 becomes 2, while the string "2.9" fails toIntOrNull and falls back to
        // DEFAULT.
        val jsFlagsInt = base64FlagsFromRhino(flags)
        return runCatching { Base64.decode(raw, jsFlagsInt) }.getOrNull()
    }

    fun md5Encode(str: Any?): String {
        val raw = anyToUtf8String(str)
        // The digest of empty input is never returned; empty input gives "".
        return if (raw.isEmpty()) "" else md5Hex(raw)
    }

    /**
     * Keeps the middle 16 of the 32 hex digits (positions 8 to 24). Empty input gives "".
     */
    fun md5Encode16(str: Any?): String = md5Encode(str).let { if (it.isEmpty()) it else it.substring(8, 24) }

    /** Base64 密文 + AES 解密，明文按 UTF-8 返回文本 */
    fun aesBase64DecodeToString(str: Any?, key: Any?, transformation: Any?, iv: Any?): String {
        // The inner return exits the whole function, so empty ciphertext skips cipher setup. Key
        // and IV are the UTF-8 bytes of their text, and any cipher error is logged and gives "".
        return runCatching {
            val cipherB64 = anyToUtf8String(str).trim()
            val trans = anyToUtf8String(transformation)
            val ivStr = anyToUtf8String(iv)
            val keyStr = anyToUtf8String(key)
            val keyBytes = keyStr.toByteArray(Charsets.UTF_8)
            val cipherRaw = Base64.decode(cipherB64, Base64.DEFAULT)
            if (cipherRaw.isEmpty()) return ""
            val cipher = Cipher.getInstance(trans)
            val sk = SecretKeySpec(keyBytes, "AES")
            cipher.init(Cipher.DECRYPT_MODE, sk, IvParameterSpec(ivStr.toByteArray(Charsets.UTF_8)))
            val plain = cipher.doFinal(cipherRaw)
            String(plain, Charsets.UTF_8)
        }.onFailure { LegadoRuntimeLog.e("java.aesBase64DecodeToString 失败", it) }
            .getOrDefault("")
    }

    fun timeFormat(time: Any?): String {
        // A number or numeric string is truncated to whole milliseconds, so "1700000000000.9"
        // becomes 1700000000000. Zero, negative or non-numeric input gives "".
        val millis = anyToMillis(time)
        if (millis <= 0L) return ""
        // Each thread has its own SimpleDateFormat because the class is not thread-safe.
        return timeFormatThreadLocal.get().format(Date(millis))
    }

    /**
     * Nested JS in the URL is evaluated through runtime.evalJS. Unlike ajax, a failure is logged
     * and rethrown to the script.
     */
    fun connect(urlStr: String): StrResponse = runBlocking(Dispatchers.IO) {
        try {
            AnalyzeUrlLite(
                urlStr,
                null,
                null,
                runtime.getKey(),
                runtime.config,
                null,
                { jsStr: String, result: Any? -> runtime.evalJS(jsStr, result, null, null, null) },
                runtimeForJs = runtime
            ).getStrResponse()
        } catch (e: Exception) {
            LegadoRuntimeLog.e(
                "java.connect 失败 | source=${LegadoRuntimeLog.snippet(runtime.config.bookSourceName)} url=${LegadoRuntimeLog.snippet(urlStr)}",
                e
            )
            throw e
        }
    }

    fun ajax(url: Any): String? = runBlocking(Dispatchers.IO) {
        // A list uses only its first element, and an empty list gives an empty URL.
        val urlStr = when (url) {
            is List<*> -> url.firstOrNull()?.toString().orEmpty()
            else -> url.toString()
        }
        // On failure the stack trace text is returned as the result, so callers get a string
        // instead of null; a success may still return a null body.
        runCatching {
            AnalyzeUrlLite(
                urlStr,
                null,
                null,
                runtime.getKey(),
                runtime.config,
                null,
                { jsStr: String, result: Any? -> runtime.evalJS(jsStr, result, null, null, null) },
                runtimeForJs = runtime
            ).getStrResponse().body
        }.onFailure { e ->
            LegadoRuntimeLog.e(
                "java.ajax 请求失败 | source=${LegadoRuntimeLog.snippet(runtime.config.bookSourceName)} baseUrl=${LegadoRuntimeLog.snippet(runtime.getKey())} url=${LegadoRuntimeLog.snippet(urlStr)}",
                e
            )
        }.getOrElse { it.stackTraceToString() }
    }

    fun getElements(rule: String): List<Any> {
        // With no rule context on this thread, no rule is evaluated.
        val context = currentRuleContext() ?: return emptyList()
        return runCatching { context.getElements(rule) }
            .onFailure { e ->
                LegadoRuntimeLog.e(
                    "java.getElements 失败 | rule=${LegadoRuntimeLog.snippet(rule)}",
                    e
                )
            }
            .getOrDefault(emptyList())
    }

    fun getString(rule: String): String {
        val context = currentRuleContext() ?: return ""
        // Errors are swallowed without logging.
        return runCatching { context.getString(rule) }.getOrDefault("")
    }

    fun unGzipToString(bytes: Any?, charset: Any?): String {
        // Only a ByteArray is accepted; any other type, like empty input, gives "".
        val input = bytes as? ByteArray ?: return ""
        if (input.isEmpty()) return ""
        // A blank charset means UTF-8; an unknown charset name makes out.toString throw, and the
        // result is "".
        val cs = anyToUtf8String(charset).trim().ifEmpty { "UTF-8" }
        return runCatching {
            GZIPInputStream(ByteArrayInputStream(input)).use { gin ->
                val out = ByteArrayOutputStream()
                gin.copyTo(out)
                out.toString(cs)
            }
        }.onFailure { LegadoRuntimeLog.e("java.unGzipToString 失败", it) }
            .getOrDefault("")
    }

    /**
     * Pushes must be matched by pops on the same thread, because the stack is thread-local.
     */
    internal fun pushRuleContext(ar: AnalyzeRuleLite) {
        ruleStack.get().addLast(ar)
    }

    internal fun popRuleContext(ar: AnalyzeRuleLite) {
        val deque = ruleStack.get()
        // The pop only happens when the top is this exact instance, so a mismatched pop leaves the
        // stack unchanged.
        if (deque.lastOrNull() === ar) {
            deque.removeLast()
        }
    }

    private fun currentRuleContext(): AnalyzeRuleLite? = ruleStack.get().lastOrNull()

    private fun anyToMillis(value: Any?): Long {
        if (value == null) return 0L
        // Fractions are truncated toward zero, so 12.7 becomes 12.
        if (value is Number) return value.toDouble().toLong()
        val s = value.toString().trim()
        if (s.isEmpty()) return 0L
        return s.toDoubleOrNull()?.toLong() ?: 0L
    }

    /** 把 JS 传入的值转为字符串；ByteArray 按 UTF-8 解码，整数值的浮点数不带小数。 */
    private fun anyToUtf8String(value: Any?): String =
        when (value) {
            null -> ""
            is CharSequence -> value.toString()
            is Char -> value.toString()
            is ByteArray -> runCatching { String(value, Charsets.UTF_8) }.getOrDefault("")
            is Number -> {
                val d = value.toDouble()
                // 3.0 becomes "3", 2.5 stays "2.5", and integer types such as Int 7 use their own
                // toString.
                if (value is Double || value is Float) {
                    if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()
                } else {
                    value.toString()
                }
            }
            else -> value.toString()
        }

    /** 解析 Rhino 传入的 Base64 flags；无效或 undefined 时使用 [Base64.DEFAULT]。 */
    private fun base64FlagsFromRhino(flags: Any?): Int {
        if (flags == null || Undefined.isUndefined(flags)) return Base64.DEFAULT
        return when (flags) {
            is Number -> flags.toInt()
            else -> anyToUtf8String(flags).trim().toIntOrNull() ?: Base64.DEFAULT
        }
    }

    private fun md5Hex(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(s.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, negative bytes included, so 16 digest bytes
        // give 32 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** 整数值以 Locale.ROOT 的 `%.0f` 输出，不带小数。 */
    private fun jsValueToString(value: Any?): String = when (value) {
        // Unlike anyToUtf8String, strings are trimmed and Rhino undefined becomes "".
        null -> ""
        is CharSequence -> value.toString().trim()
        is Double -> if (value % 1.0 == 0.0) String.format(Locale.ROOT, "%.0f", value) else value.toString()
        is Float -> if (value % 1f == 0f) String.format(Locale.ROOT, "%.0f", value.toDouble()) else value.toString()
        is Number -> {
            val d = value.toDouble()
            if (d % 1.0 == 0.0) String.format(Locale.ROOT, "%.0f", d) else value.toString()
        }
        else -> if (Undefined.isUndefined(value)) "" else value.toString()
    }

    /**
     * These thread-locals live in the companion, so every JsBridge on one thread shares the same
     * formatter and rule stack.
     */
    private companion object {
        private val timeFormatThreadLocal = ThreadLocal.withInitial {
            SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
        }

        private val ruleStack = ThreadLocal.withInitial { ArrayDeque<AnalyzeRuleLite>() }
    }
}
