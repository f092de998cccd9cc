// Stand-in for a class of the app's shrunk Kotlin runtime (not served under these names): StringsKt.
package c4;

public final class c_2 {
    private c_2() {
    }

    /** Whether the text contains the part, ignoring case when asked. */
    public static boolean d(CharSequence text, CharSequence part, boolean ignoreCase) {
        String whole = text.toString();
        for (int start = 0; start + part.length() <= whole.length(); start++) {
            if (whole.regionMatches(ignoreCase, start, part.toString(), 0, part.length())) {
                return true;
            }
        }
        return false;
    }
}
