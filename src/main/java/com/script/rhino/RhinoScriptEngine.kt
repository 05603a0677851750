package com.script.rhino

import com.script.ScriptBindings
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.Wrapper

/** Rhino 脚本引擎：按绑定建作用域并执行脚本。 */
object RhinoScriptEngine {
    private val factory = object : ContextFactory() {
        override fun makeContext(): Context = RhinoContext(this).apply {
            languageVersion = Context.VERSION_ES6
        }

        override fun hasFeature(cx: Context, featureIndex: Int): Boolean =
            featureIndex == Context.FEATURE_ENABLE_JAVA_MAP_ACCESS || super.hasFeature(cx, featureIndex)
    }

    init {
        if (!ContextFactory.hasExplicitGlobal()) ContextFactory.initGlobal(factory)
    }

    private val topLevelScope: ScriptableObject by lazy {
        val cx = Context.enter()
        try {
            cx.initStandardObjects()
        } finally {
            Context.exit()
        }
    }

    /** 以共享的标准对象为原型新建作用域，并放入 [bindings]。 */
    fun getRuntimeScope(bindings: ScriptBindings): Scriptable {
        val cx = Context.enter()
        try {
            val scope = cx.newObject(topLevelScope)
            scope.prototype = topLevelScope
            scope.parentScope = null
            for ((name, value) in bindings) {
                ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope))
            }
            return scope
        } finally {
            Context.exit()
        }
    }

    /** 在 [scope] 中执行脚本；字符串与包装的 Java 对象取其 Java 值，undefined 为 null。 */
    fun eval(script: String, scope: Scriptable): Any? {
        val cx = Context.enter()
        try {
            val result = cx.evaluateString(scope, script, "<eval>", 1, null)
            return when (result) {
                null, is Undefined -> null
                is Wrapper -> result.unwrap()
                is CharSequence -> result.toString()
                else -> result
            }
        } finally {
            Context.exit()
        }
    }
}
