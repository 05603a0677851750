/*
 * Returns the string with leading and trailing whitespace removed; inner line breaks stay.
 */
package com.evlelix.legado.booksource.parse

internal object TrimmedFirstLine : (String) -> String {
    override fun invoke(it: String): String = it.trim()
}
