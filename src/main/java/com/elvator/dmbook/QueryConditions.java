/*
 * Builds SQL-like filter strings with a literal {alias} placeholder: for id 7, equalCondition
 * gives ({alias}.novelid = 7), and a String value is wrapped in single quotes.
 */
package com.elvator.dmbook;

import java.text.MessageFormat;

public class QueryConditions {
    public static String equalCondition(String field, Object value) {
        if (value instanceof String) {
            return MessageFormat.format("('{alias}'.{0} = ''{1}'')", field, value);
        }
        return MessageFormat.format("('{alias}'.{0} = {1})", field, String.valueOf(value));
    }

    public static String likeCondition(String field, String value) {
        return MessageFormat.format("('{alias}'.{0} like ''{1}'')", field, value);
    }
}
