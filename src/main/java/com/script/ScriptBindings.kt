package com.script

import com.script.rhino.RhinoScriptEngine

/** 脚本的变量绑定：名称 → Java 值。 */
class ScriptBindings : LinkedHashMap<String, Any?>() {
    init {
        // 先装好全局 ContextFactory，之后 Context.enter() 得到的都是 RhinoContext
        RhinoScriptEngine.toString()
    }
}
