package com.evlelix.legado.booksource.runtime

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.ResponseBody

internal val analyzeUrlTrailingOptionGson: Gson by lazy {
    GsonBuilder().setLenient().disableHtmlEscaping().create()
}

/**
 * Picks the charset in order: a non-blank explicit encoding, then byte sniffing for HTML-like or
 * typeless bodies, then the header charset, then sniffing.
 */
internal fun ResponseBody.decodeAsBookSourceText(explicitEncode: String? = null): String {
    // bytes() reads the whole body, so it is read once here and reused by every branch.
    val bodyBytes = Utf8BomUtils.removeUTF8BOM(bytes())
    // A blank encoding counts as none.
    val explicit = explicitEncode?.takeIf { !it.isBlank() }
    if (explicit != null) {
        return EncodingDetect.decodeSniffedTextBytes(bodyBytes, explicit)
    }
    val mediaType = contentType()
    // HTML-like or unknown content is sniffed from the bytes instead of trusting the header charset
    val isHtmlLike = mediaType == null ||
        mediaType.type.equals("text", ignoreCase = true) &&
        (mediaType.subtype.equals("html", ignoreCase = true) ||
            mediaType.subtype.equals("htm", ignoreCase = true) ||
            mediaType.subtype.endsWith("+xml", ignoreCase = true) &&
            mediaType.subtype.contains("html", ignoreCase = true)) ||
        mediaType.type.equals("application", ignoreCase = true) &&
            (mediaType.subtype.equals("xhtml+xml", ignoreCase = true) ||
                mediaType.subtype.contains("xhtml", ignoreCase = true))
    if (isHtmlLike) {
        val detected = EncodingDetect.getHtmlEncode(bodyBytes)
        return EncodingDetect.decodeSniffedTextBytes(bodyBytes, detected)
    }
    val mediaTypeCharset = mediaType?.charset()
    if (mediaTypeCharset != null) {
        return EncodingDetect.decodeSniffedTextBytes(bodyBytes, mediaTypeCharset.name())
    }
    // Non-HTML bodies without a header charset are also sniffed.
    val detected = EncodingDetect.getHtmlEncode(bodyBytes)
    return EncodingDetect.decodeSniffedTextBytes(bodyBytes, detected)
}
