package com.evlelix.legado.booksource.parse

/** 将 CSS Modules 哈希类名选择器放宽为按 "前缀__" 的 class* 匹配。 */
internal object CssHashedClassRelaxer : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        // Requires the matching regex to capture the class name as group 1.
        val cls = match.groupValues[1]
        val idx = cls.indexOf("__")
        // No "__", or "__" at index 0, keeps the original selector unchanged.
        if (idx <= 0) return match.value
        // Example: "Title__abc12" has idx 5, giving [class*="Title__"].
        return """[class*="${cls.substring(0, idx + 2)}"]"""
    }
}
