package com.evlelix.legado.booksource.api

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * 书源 JSON 解析器
 * 使用 Gson 反序列化 JSON 字符串 → LegadoBookSourceJson
 */
object LegadoBookSourceParser {

    /**
     * Gson instances are thread-safe, so this single instance serves every parse call.
     */
    private val gson: Gson = Gson()

    /**
     * 解析书源 JSON 字符串
     * @param sourceJson JSON 字符串
     * @return LegadoBookSourceJson
     * @throws com.google.gson.JsonSyntaxException JSON 格式错误
     */
    @Throws(JsonSyntaxException::class)
    fun parse(sourceJson: String): LegadoBookSourceJson {
        // Gson ignores JSON keys with no matching field.
        return gson.fromJson(sourceJson, LegadoBookSourceJson::class.java)
    }
}
