/*
 * Trims a nullable string; null, empty or all-whitespace input gives null.
 */
package com.evlelix.legado.booksource.parse

internal object TrimNonBlank : (String?) -> String? {
    override fun invoke(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() }
}
