// Stand-in for a class of the app's shrunk Kotlin runtime (not served under these names): listOf.
package H3;

import java.util.Arrays;
import java.util.List;

public final class k_2 {
    private k_2() {
    }

    /** A list of the elements. */
    @SafeVarargs
    public static <T> List<T> b(T... elements) {
        return Arrays.asList(elements);
    }
}
