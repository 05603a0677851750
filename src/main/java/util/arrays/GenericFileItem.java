package util.arrays;

/** Text of one array element for ArrayStrings. */
final class GenericFileItem {
    static String toText(Object o) {
        return String.valueOf(o);
    }
}
