// Stand-in for a class of the app's shrunk Kotlin runtime (not served under these names): Intrinsics.
package T3;

import java.util.Objects;

public final class h_2 {
    private h_2() {
    }

    /** Equality that allows null on either side. */
    public static boolean a(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
