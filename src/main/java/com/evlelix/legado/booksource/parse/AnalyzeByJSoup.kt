package com.evlelix.legado.booksource.parse

import android.util.Log
import org.jsoup.nodes.Element
import org.jsoup.select.Elements
import org.seimicrawler.xpath.JXDocument

private const val JSOUP_XPATH_LOG_TAG = "LegadoBookSource"

/** 在当前元素（及其子树）上执行 XPath，只保留元素节点；失败时返回空集合。 */
private fun Element.evalXPathOnElement(xpath: String): Elements {
    if (xpath.isEmpty()) return Elements()
    return runCatching {
        // Wrapping this element makes it the XPath context, so relative paths start from here.
        val doc = JXDocument.create(Elements(this))
        val nodes = doc.selN(xpath).orEmpty()
        Elements().apply {
            for (n in nodes) {
                // Text and attribute results are dropped; only element nodes fit into Elements.
                if (n.isElement) add(n.asElement())
            }
        }
    }.getOrElse { e ->
        Log.w(JSOUP_XPATH_LOG_TAG, "XPath 解析/执行失败: $xpath", e)
        Elements()
    }
}

/** Jsoup [Element.select]：CSS 选择器；若实为 XPath（以 `/` 或 `@XPath:` 开头）则走 JXDocument。 */
internal fun Element.jsoupSelectOrXPath(selectorRaw: String): Elements {
    val s = selectorRaw.trim()
    if (s.isEmpty()) return Elements()
    val xPathExpression: String? = when {
        // Drops the seven-character prefix in any letter case, e.g. "@xpath: //div" becomes
        // "//div".
        s.startsWith("@XPath:", ignoreCase = true) -> s.drop(7).trim()
        s.startsWith("/") -> s
        else -> null
    }
    if (xPathExpression != null) {
        return evalXPathOnElement(xPathExpression)
    }
    return runCatching { select(s) }.getOrElse { e ->
        Log.w(
            JSOUP_XPATH_LOG_TAG,
            "Jsoup CSS 解析失败，可检查是否误用 XPath 未加 / 前缀: $s",
            e,
        )
        Elements()
    }
}

/** 规则以 `/` 开头时，将结尾的 `/text()` 改为 `@text`、结尾的 `/@属性` 改为 `@属性`；否则原样返回。 */
internal fun normalizeLeadingXPathForAtSplit(ruleStr: String): String {
    val s = ruleStr.trim()
    if (!s.startsWith("/")) return ruleStr
    if (s.endsWith("/text()")) {
        // E.g. "//div/p//text()" becomes "//div/p@text"; trimEnd strips any leftover slashes.
        return s.removeSuffix("/text()").trimEnd { it <= ' ' || it == '/' } + "@text"
    }
    val lastKey = Regex("""/(@[\w:*.-]+)$""").find(s)
    if (lastKey != null) {
        val attr = lastKey.groupValues[1]
        // E.g. "//a/@href" becomes "//a@href".
        return s.removeRange(lastKey.range) + attr
    }
    return s
}
