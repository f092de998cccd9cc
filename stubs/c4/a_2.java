// Stand-in for a class of the app's shrunk Kotlin runtime (not served under these names): Charsets.
package c4;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class a_2 {
    public static final Charset a = StandardCharsets.UTF_8;

    private a_2() {
    }
}
