package com.evlelix.legado.booksource.runtime

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * 将 **Rhino 脚本值** 的某些 `toString()` 形态转回 Kotlin `String`。
 *
 * ## 现象：Java `byte[]` 变成 NativeJavaArray 的奇怪 `toString()`
 * 当拿到 **`byte[]`** 且**未先转 `String`** 就放入 Rhino 表达式环境时，
 * 字符串化后常见表现为：
 * `{"empty":false,"bytes":{"29573":-23,"0":-26,...},"save":false,...}`  
 * **这不是字节真的丢了**，而是 **JSON 化后的对象表示**，易被误当业务错误（如 `.includes(...)`
 * 永远 false），而原始字节可能是完全正常的。
 *
 * ## 做法
 * 对以上形态：从 `bytes` 索引还原字节并按 **UTF-8** 解码为字符串。
 *
 * @return 无法识别为该对象形状或解码失败时原样返回。
 */
internal fun decodeRhinoJavaStringRepr(raw: String): String {
    val s = raw.trim()
    // These cheap text checks run before JSON parsing, so short or unrelated strings skip the
    // parser.
    if (s.length < 12 || !s.startsWith("{") || !s.contains("\"bytes\"")) return raw
    val jo =
        try {
            val el = JsonParser.parseString(s)
            el.takeIf { it.isJsonObject }?.asJsonObject
        } catch (_: Exception) {
            return raw
        } ?: return raw
    // Requiring "empty" as well as "bytes" limits the match to the serialized byte-array shape.
    if (!jo.has("empty") || !jo.has("bytes")) return raw
    val bytesEl: JsonObject = jo.get("bytes")?.takeIf { it.isJsonObject }?.asJsonObject ?: return raw
    val indices = bytesEl.keySet().mapNotNull { it.toIntOrNull() }
    if (indices.isEmpty()) return raw
    // Length is the highest index + 1, and gaps stay 0; e.g. keys 0 and 2 give three bytes with
    // byte 1 zero.
    val size = (indices.maxOrNull() ?: return raw) + 1
    // 按 key 作为下标写入字节，不依赖 entrySet() 的枚举顺序；越界的下标忽略。
    val bytes = ByteArray(size) { 0 }
    for ((key, v) in bytesEl.entrySet()) {
        val i = key.toIntOrNull() ?: continue
        if (!v.isJsonPrimitive || !v.asJsonPrimitive.isNumber) continue
        // toByte keeps the low 8 bits, so -26 and 230 give the same byte.
        val n = v.asInt
        if (i < 0 || i >= size) continue
        bytes[i] = n.toByte()
    }
    return runCatching { bytes.toString(Charsets.UTF_8) }.getOrDefault(raw)
}
