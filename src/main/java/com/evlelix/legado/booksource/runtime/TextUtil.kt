/*
 * Null-tolerant checks: an http/https prefix in any case, and trimmed text enclosed in [ ].
 */
package com.evlelix.legado.booksource.runtime

fun String?.isAbsUrl(): Boolean {
    return this != null && (startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true))
}

fun String?.isJsonArray(): Boolean {
    if (this == null) return false
    val t = trim()
    return t.startsWith("[") && t.endsWith("]")
}
