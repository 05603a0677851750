/*
 * Wraps the runtime's evalJS as a function of script and value, passing null for its last two
 * arguments.
 */
package com.evlelix.legado.booksource.parse

import com.evlelix.legado.booksource.runtime.RuntimeBookSource

internal class FetchUrlStrLiteEvaluator(private val rt: RuntimeBookSource) : (String, Any?) -> Any? {
    override fun invoke(js: String, value: Any?): Any? = rt.evalJS(js, value, null, null)
}
