/*
 * Evaluates book-source rules against an element, or against an HTML document parsed from any
 * other input, returning matched elements or extracted strings. getStringList splits a rule on one
 * operator and resolves each part by walking its '@'-separated steps through getElements and
 * selectStep. It then reads the last segment as a value with valueOf and merges the parts' results
 * with combine. XPath selectors run through JXDocument and the rest through Jsoup CSS; selection
 * failures are logged and yield empty results.
 */
package com.evlelix.legado.booksource.parse

import android.util.Log
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.select.Elements
import org.seimicrawler.xpath.JXDocument

private const val JSOUP_XPATH_LOG_TAG = "LegadoBookSource"

/** 在当前元素（及其子树）上执行 XPath，只保留元素节点；失败时返回空集合。 */
private fun Element.evalXPathOnElement(xpath: String): Elements {
    if (xpath.isEmpty()) return Elements()
    return runCatching {
        val doc = JXDocument.create(Elements(this))
        // Text and attribute nodes that XPath returns are dropped, and only element nodes are
        // kept.
        val nodes = doc.selN(xpath).orEmpty()
        Elements().apply {
            for (n in nodes) {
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
        // "@XPath:" is seven characters, so drop(7) leaves just the expression.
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
        // For example, "//div/p/text()" becomes "//div/p@text", so the split on the last '@' sees
        // a value name.
        return s.removeSuffix("/text()").trimEnd { it <= ' ' || it == '/' } + "@text"
    }
    // Only a trailing "/@name" segment matches; for example, "//a/@href" becomes "//a@href".
    val lastKey = Regex("""/(@[\w:*.-]+)$""").find(s)
    if (lastKey != null) {
        val attr = lastKey.groupValues[1]
        return s.removeRange(lastKey.range) + attr
    }
    return s
}

/**
 * Jsoup 规则：`@` 分隔逐级取节点（`class.x`、`tag.x`、`id.x`、`text.x`、`children`，可带 `.下标`、`!排除下标`，
 * 其余按 CSS；`@CSS:`、`@XPath:` 与 `/` 开头整段作选择器），末段为取值（text、textNodes、ownText、html、all 或属性名）；
 * `&&` 合并、`||` 取首个有结果、`%%` 交错。
 */
internal class AnalyzeByJSoup(doc: Any) {
    private val element: Element = if (doc is Element) doc else Jsoup.parse(doc.toString())

    fun getElements(rule: String): Elements = getElements(element, rule)

    /**
     * Returns null rather than an empty string when nothing matched, and joins several values with
     * newlines.
     */
    fun getString(rule: String): String? =
        getStringList(rule).takeIf { it.isNotEmpty() }?.joinToString("\n")

    /** 取第一个值（链接等单值规则）。 */
    fun getString0(rule: String): String = getStringList(rule).firstOrNull().orEmpty()

    fun getStringList(rule: String): List<String> {
        if (rule.isBlank()) return emptyList()
        val (parts, op) = splitOperator(rule)
        return combine(parts.map { getStringListSingle(it) }, op)
    }

    private fun getStringListSingle(ruleRaw: String): List<String> {
        val rule = normalizeLeadingXPathForAtSplit(ruleRaw.trim())
        val at = rule.lastIndexOf('@')
        val tail = if (at >= 0) rule.substring(at + 1) else ""
        // Splitting is refused for a leading '@' whose tail contains ':', and for XPath whose tail
        // is not a plain name. The whole rule is then used as the value name on the root element.
        val splittable = at >= 0 && !(at == 0 && tail.contains(':')) &&
            (!rule.startsWith("/") || Regex("""[\w:*.-]+""").matches(tail))
        // When at is 0 the rule is only a value such as "@text", which is read from the root
        // element.
        val elements = if (!splittable) Elements(element) else if (at == 0) Elements(element) else getElements(element, rule.substring(0, at))
        val attr = if (splittable) tail else rule
        // Empty values are dropped, so missing attributes contribute nothing.
        return elements.mapNotNull { valueOf(it, attr.trim()) }.filter { it.isNotEmpty() }
    }

    private fun valueOf(el: Element, attr: String): String? = when (attr) {
        "text" -> el.text()
        "textNodes" -> el.textNodes().map { it.text().trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        "ownText" -> el.ownText()
        "html" -> el.clone().also { it.select("script, style").remove() }.outerHtml()
        "all" -> el.outerHtml()
        else -> el.attr(attr)
    }

    private fun getElements(temp: Element, rule: String): Elements {
        if (rule.isBlank()) return Elements()
        val (parts, op) = splitOperator(rule)
        return Elements(combine(parts.map { getElementsSingle(temp, it.trim()) }, op))
    }

    private fun getElementsSingle(temp: Element, rule: String): Elements {
        if (rule.startsWith("@CSS:", true)) return temp.jsoupSelectOrXPath(rule.substring(5))
        // The "@XPath:" prefix is passed through because jsoupSelectOrXPath strips it itself.
        if (rule.startsWith("@XPath:", true) || rule.startsWith("/")) return temp.jsoupSelectOrXPath(rule)
        var elements = Elements(temp)
        // Each step runs on every element from the previous step, and the results are
        // concatenated; blank steps such as those from "@@" are skipped.
        for (step in rule.split('@')) {
            if (step.isBlank()) continue
            val next = Elements()
            for (el in elements) next.addAll(selectStep(el, step.trim()))
            elements = next
        }
        return elements
    }

    private fun selectStep(el: Element, step: String): Elements {
        val exclude = step.contains('!')
        val head = step.substringBefore('!')
        val parts = head.split('.')
        // A step whose first dot part is not a keyword is passed whole to CSS or XPath selection.
        val found: Elements = when (parts[0]) {
            "children" -> el.children()
            "class" -> el.getElementsByClass(parts.getOrElse(1) { "" })
            "tag" -> el.getElementsByTag(parts.getOrElse(1) { "" })
            "id" -> Elements(listOfNotNull(el.getElementById(parts.getOrElse(1) { "" })))
            "text" -> el.getElementsContainingOwnText(parts.getOrElse(1) { "" })
            else -> return el.jsoupSelectOrXPath(step)
        }
        // The index sits in parts[1] for "children.0" and in parts[2] for "class.x.0". With '!',
        // everything after it is the list, so "tag.li!0:-1" excludes the first and the last.
        val indexText = if (exclude) step.substringAfter('!') else parts.getOrNull(if (parts[0] == "children") 1 else 2)
        val indexes = indexText?.split(':')?.mapNotNull { it.trim().toIntOrNull() }
            ?.map { if (it < 0) found.size + it else it }
            ?: return found
        // Keeps the listed indexes, or with '!' keeps every index that is not listed.
        return Elements(found.filterIndexed { i, _ -> (i in indexes) != exclude })
    }

    private fun splitOperator(rule: String): Pair<List<String>, String> {
        // Only the first operator found, in this order, splits the rule: "a&&b||c" becomes "a" and
        // "b||c".
        for (op in arrayOf("&&", "||", "%%")) {
            if (rule.contains(op)) return rule.split(op).filter { it.isNotBlank() } to op
        }
        return listOf(rule) to ""
    }

    private fun <T> combine(results: List<List<T>>, op: String): List<T> = when (op) {
        "||" -> results.firstOrNull { it.isNotEmpty() } ?: emptyList()
        "%%" -> (0 until (results.maxOfOrNull { it.size } ?: 0)).flatMap { i -> results.mapNotNull { it.getOrNull(i) } }
        else -> results.flatten()
    }
}
