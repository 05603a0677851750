package com.evlelix.legado.booksource.runtime

object Utf8BomUtils {
    /** 去掉开头的 UTF-8 BOM（EF BB BF）。 */
    fun removeUTF8BOM(bytes: ByteArray): ByteArray =
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            bytes.copyOfRange(3, bytes.size)
        } else {
            bytes
        }
}
