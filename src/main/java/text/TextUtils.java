package text;

public final class TextUtils {
    private TextUtils() {
    }

    /** The code on one readable line: control characters, such as the GS separator, written as \\uXXXX. */
    public static String forLog(String code) {
        StringBuilder out = new StringBuilder(code.length());
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (Character.isISOControl(c)) {
                out.append(String.format("\\u%04X", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
