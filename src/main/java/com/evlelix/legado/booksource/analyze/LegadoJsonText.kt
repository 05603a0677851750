/*
 * Trims the text, then tests only its first and last characters: "[1]" passes, "{a]" fails.
 */
package com.evlelix.legado.booksource.analyze

/** 响应体可否按 JSON 对象/数组解析（`{`…`}` 或 `[`…`]`）。 */
internal fun CharSequence?.isLegadoLikelyJsonText(): Boolean {
    val t = this?.trim()?.toString() ?: return false
    return (t.startsWith('{') && t.endsWith('}')) || (t.startsWith('[') && t.endsWith(']'))
}
