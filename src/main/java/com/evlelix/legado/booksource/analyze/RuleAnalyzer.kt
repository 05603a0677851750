package com.evlelix.legado.booksource.analyze

/** 规则文本分析：替换 `{{…}}` 这类成对标记中的内容。 */
class RuleAnalyzer(private val queue: String) {

    /**
     * 把每段 [startStr]…[endStr] 替换为 [fr] 对其内部文本的结果；一段也没有时返回空串。
     */
    fun innerRule(startStr: String, endStr: String, fr: (String) -> String?): String {
        val out = StringBuilder()
        var pos = 0
        while (true) {
            val start = queue.indexOf(startStr, pos)
            if (start < 0) break
            val end = queue.indexOf(endStr, start + startStr.length)
            if (end < 0) break
            out.append(queue, pos, start).append(fr(queue.substring(start + startStr.length, end)) ?: "")
            pos = end + endStr.length
        }
        if (pos == 0) return ""
        return out.append(queue, pos, queue.length).toString()
    }
}
