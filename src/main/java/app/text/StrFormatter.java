package app.text;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

/**
 * 字符串格式化<br>
 * 规则如下：
 *
 * <ol>
 * <li>使用占位符 "{}" 表示要替换的项，如果内容本身含有 "{}" 需要使用转义符 <code>\</code> 转义，例如：this is \{} and {} =》 this is {} and aStr</li>
 * <li>如果没有对应的参数，则 "{}" 原样输出。</li>
 * <li>如果转义符之前还有一个转义符，占位符依旧有效，并输出一个 <code>\</code></li>
 * </ol>
 *
 */
public class StrFormatter {

    /**
     * 格式化字符串<br>
     * 此方法只是简单将占位符 {} 按照顺序替换为参数<br>
     * 如果想输出 {} 使用 \\转义 { 即可，如果想输出 {} 之前的 \ 使用双转义符 \\\\ 即可<br>
     * 例：<br>
     * 通常使用：format("this is {} for {}", "a", "b") =》 this is a for b<br>
     * 转义{}： format("this is \\{} for {}", "a", "b") =》 this is {} for a<br>
     * 转义\： format("this is \\\\{} for {}", "a", "b") =》 this is \a for b<br>
     *
     * @param str        字符串模板
     * @param args 参数值
     * @return 格式化后的文本
     */
    public static String format(String str, Object... args) {
        // Delegates with the fixed "{}" placeholder, so all escape rules of formatWithPlaceholder
        // apply unchanged.
        return formatWithPlaceholder(str, "{}", args);
    }

    /**
     * 格式化字符串<br>
     * 此方法只是简单将自定义占位符 替换为参数<br>
     * 如果想输出 占位符 使用 \\转义 即可，如果想输出占位符 之前的 \ 使用双转义符 \\\\ 即可<br>
     * 例：<br>
     * 通常使用：format("this is {} for {}", "a", "b") =》 this is a for b<br>
     * 转义{}： format("this is \\{} for {}", "a", "b") =》 this is {} for a<br>
     * 转义\： format("this is \\\\{} for {}", "a", "b") =》 this is \a for b<br>
     *
     * @param str               字符串模板
     * @param placeholder       占位符，例如 "{}"
     * @param argumentArray 参数值
     * @return 格式化后的文本
     */
    public static String formatWithPlaceholder(String str, String placeholder, Object... argumentArray) {
        // With an empty template or placeholder, str comes back untouched, so escapes such as \{}
        // are not processed either.
        if (StrUtil.isEmpty(str) || StrUtil.isEmpty(placeholder) || ArrayUtil.isEmpty(argumentArray)) {
            return str;
        }

        final int strPatternLength = str.length();
        final int placeHolderLength = placeholder.length();

        // 初始化定义好的长度以获得更好的性能
        final StringBuilder sbuf = new StringBuilder(strPatternLength + 50);

        int handledPosition = 0;
        int delimIndex;// 占位符所在位置
        // Each pass consumes at most one argument. Placeholders left over after the last argument
        // are copied as they stand by the final append, and surplus arguments are ignored.
        for (int argIndex = 0; argIndex < argumentArray.length; argIndex++) {
            delimIndex = str.indexOf(placeholder, handledPosition);
            if (delimIndex == -1) {
                // No placeholder at all: the original string is returned without being copied.
                if (handledPosition == 0) {
                    return str;
                } else { // 字符串模板剩余部分不再包含占位符，加入剩余部分后返回结果
                    sbuf.append(str, handledPosition, strPatternLength);
                    return sbuf.toString();
                }
            } else {
                // "\{}" escapes the placeholder, while "\\{}" keeps it live. For example "a\\{}b"
                // with "x" gives "a\xb".
                if (delimIndex > 0 && str.charAt(delimIndex - 1) == '\\') { // 转义符
                    if (delimIndex > 1 && str.charAt(delimIndex - 2) == '\\') { // 双转义符
                        // 转义符之前还有一个转义符，占位符依旧有效
                        sbuf.append(str, handledPosition, delimIndex - 1);
                        sbuf.append(StrUtil.utf8Str(argumentArray[argIndex]));
                        handledPosition = delimIndex + placeHolderLength;
                    } else { // 占位符被转义
                        // An escaped placeholder uses no argument. The decrement cancels the loop
                        // increment, so the same argument goes to the next placeholder.
                        argIndex--;
                        sbuf.append(str, handledPosition, delimIndex - 1);
                        sbuf.append(placeholder.charAt(0));
                        // Only the first placeholder character is emitted and the scan moves on by
                        // one character, so the rest of the placeholder is copied later as literal
                        // text. For example "\{} {}" with "a" gives "{} a".
                        handledPosition = delimIndex + 1;
                    }
                } else { // 正常占位符
                    sbuf.append(str, handledPosition, delimIndex);
                    sbuf.append(StrUtil.utf8Str(argumentArray[argIndex]));
                    handledPosition = delimIndex + placeHolderLength;
                }
            }
        }
        // 加入最后一个占位符后所有的字符
        sbuf.append(str, handledPosition, strPatternLength);

        return sbuf.toString();
    }

}
