/*
 * Holds string values by key in a concurrent map for the life of the process; a missing key reads
 * as "", and put returns the value it stored.
 */
package com.evlelix.legado.booksource.runtime

import java.util.concurrent.ConcurrentHashMap

/** 进程内 `put`/`get` 缓存。 */
object LegadoScriptCache {
    private val mem = ConcurrentHashMap<String, String>()

    fun put(
        key: String,
        value: String,
    ): String {
        mem[key] = value
        return value
    }

    fun get(key: String): String = mem[key] ?: ""

    fun delete(key: String) {
        mem.remove(key)
    }
}
