package com.evlelix.legado.booksource.runtime

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/** 网页字节的字符集识别与解码。 */
object EncodingDetect {
    private val META_CHARSET = Regex("""<meta[^>]+charset\s*=\s*["']?\s*([\w-]+)""", RegexOption.IGNORE_CASE)

    /** 先看页面头部声明的 charset，没有时按字节能否按 UTF-8 解码判断，否则为 GBK。 */
    fun getHtmlEncode(bytes: ByteArray): String {
        val head = String(bytes, 0, minOf(bytes.size, 2048), Charsets.ISO_8859_1)
        META_CHARSET.find(head)?.groupValues?.get(1)?.let { declared ->
            if (runCatching { Charset.isSupported(declared) }.getOrDefault(false)) return declared
        }
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
            "UTF-8"
        } catch (e: CharacterCodingException) {
            "GBK"
        }
    }

    /** 按给定字符集解码；名称无效时按 UTF-8。 */
    fun decodeSniffedTextBytes(bytes: ByteArray, charsetName: String): String {
        val cs = runCatching { Charset.forName(charsetName.trim()) }.getOrDefault(Charsets.UTF_8)
        return String(bytes, cs)
    }
}
