/*
 * Turns arrays of any dimension into text by reading the array object's default toString, where
 * "[[I@..." means depth 2 with element letter 'I'. format passes the array to appendArray. That
 * method prints one-dimensional arrays with Arrays.toString chosen by the type letter, routes
 * object elements through GenericFileItem.toText, and recurses into inner arrays.
 */
package util.arrays;

import java.util.Arrays;

public final class ArrayStrings {

    /**
     * 获取数组的维数(toString开头'['的个数)
     *
     * @param o arr
     * @return 维数
     */
    public static int nestingDepth(Object o) {
        // Counts the leading '[' characters; int[][] gives 2, and a value whose toString does not
        // start with '[' gives 0.
        int depth = 0;
        for (int i = 0; i < o.toString().length(); i++)
            if (o.toString().charAt(i) == '[') depth++;
            else break;
        return depth;
    }

    /**
     * 数组的类型,非数组返回0
     *
     * @param o arr
     * @return 类型
     */
    public static char componentType(Object o) {
        if (!isArray(o)) return 0;
        String str = o.toString();
        // The character after the last '[' is the JVM type letter, e.g. 'J' for long[] and 'L' for
        // any object array.
        return str.substring(str.lastIndexOf("[") + 1, str.lastIndexOf("[") + 2).charAt(0);
    }

    public static boolean isArray(Object obj) {
        // A null argument throws a NullPointerException here.
        Class<?> clazz = obj.getClass();
        return clazz.isArray();
    }

    /**
     * toString方法对数组的格式化
     *
     * @param arr arr
     * @return 格式化后的字符串
     */
    public static String format(Object arr) {
        StringBuilder sb = new StringBuilder();
        appendArray(sb, arr);
        return sb.toString();
    }

    private static void appendArray(StringBuilder sb, Object arr) {
        if (!isArray(arr)) {
            // Input that is not an array yields marker text rather than an exception.
            sb.append("not a array!!");
            return;
        }
        if (nestingDepth(arr) == 1) {
            switch (componentType(arr)) {
                case 'Z':
                    sb.append(Arrays.toString((boolean[]) arr));
                    return;
                case 'B':
                    sb.append(Arrays.toString((byte[]) arr));
                    return;
                case 'S':
                    sb.append(Arrays.toString((short[]) arr));
                    return;
                case 'C':
                    sb.append(Arrays.toString((char[]) arr));
                    return;
                case 'I':
                    sb.append(Arrays.toString((int[]) arr));
                    return;
                case 'J':
                    sb.append(Arrays.toString((long[]) arr));
                    return;
                case 'F':
                    sb.append(Arrays.toString((float[]) arr));
                    return;
                case 'D':
                    sb.append(Arrays.toString((double[]) arr));
                    return;
                case 'L':
                    // Object elements are joined with a bare comma, unlike the ", " that
                    // Arrays.toString uses in the other cases.
                    Object[] elements = (Object[]) arr;
                    sb.append("[");
                    for (int i = 0; i < elements.length; i++) {
                        sb.append(GenericFileItem.toText(elements[i]));
                        if (i != elements.length - 1) sb.append(",");
                    }
                    sb.append("]");
                    return;
                case 0:
                default:
                    sb.append(Arrays.toString((Object[]) arr));
            }
        } else {
            // At depth 2 or more each element is itself an array; null elements print as "null",
            // and the recursion handles the next level down.
            Object[] elements = (Object[]) arr;
            sb.append("[");
            for (int i = 0; i < elements.length; i++) {
                if (elements[i] == null) sb.append("null");
                else appendArray(sb, elements[i]);
                if (i != elements.length - 1) sb.append(",");
            }
            sb.append("]");
        }
    }

}
