/*
 * Exposes LegadoWebParser.legadoTrailingOptionsStrip as a plain String-to-String function.
 */
package com.evlelix.legado.booksource.parse

internal object StripTrailingOptions : (String) -> String {
    override fun invoke(it: String): String = LegadoWebParser.legadoTrailingOptionsStrip(it)
}
