package text;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Both arguments must be non-null.
     */
    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }

    /** The text without any occurrence of the part. */
    public static String remove(String text, String part) {
        // An empty part leaves the text unchanged.
        return text.replace(part, "");
    }

    /** The text with every occurrence of the separator written as "_". */
    public static String normalizeSeparator(String text, String separator) {
        // An empty separator puts "_" around every character: "ab" becomes "_a_b_".
        return text.replace(separator, "_");
    }
}
