/*
 * Formats percentage values as signed strings, and rewrites a leading plus or minus sign as a
 * Chinese word.
 */
package com.elvator.stock.utils;

public class StringUtils {

    /**
     * Zero is special-cased so that it prints without a sign. Positive values get "+", and
     * negative values keep the "-" from String.format, so 1.234 gives "+1.23%". String.format uses
     * the default locale.
     */
    public static String formatPercent(double value) {
        if (value == 0) {
            return "0.00%";
        }
        return (value > 0 ? "+" : "") + String.format("%.2f", value) + "%";
    }

    /**
     * 把+-号的字符串转为有正负
     */
    public static String spekPercent(String percentStr) {
        // replace removes every sign character, not just the first, so "+1.5%" becomes "正1.5%".
        if (percentStr.startsWith("+")) {
            return "正" + percentStr.replace("+", "");
        } else if (percentStr.startsWith("-")) {
            return "负" + percentStr.replace("-", "");
        } else {
            return percentStr;
        }
    }

    public static String formatPercent(String percent) {
        // A string ending in % is returned as-is if signed, and otherwise prefixed with "+", so
        // "0.50%" gives "+0.50%". Other strings are parsed as numbers, and unparsable ones come
        // back unchanged.
        if (percent.endsWith("%")) {
            return (percent.startsWith("+") || percent.startsWith("-")) ? percent : "+" + percent;
        }
        try {
            double value = Double.parseDouble(percent);
            return formatPercent(value);
        } catch (NumberFormatException e) {
            return percent;
        }
    }
}
