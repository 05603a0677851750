package com.script.rhino

import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory
import kotlin.coroutines.CoroutineContext

/** 带协程上下文的 Rhino [Context]，脚本执行期间由调用方设置。 */
class RhinoContext(factory: ContextFactory) : Context(factory) {
    var coroutineContext: CoroutineContext? = null
}
