package app.scan.proto;

import java.util.function.IntPredicate;

/** The scan modes that ScanSettings' mode field holds: 0, 1 and 2. */
public final class ScanMode {
    /** Whether a number is a known mode. */
    public static final IntPredicate VERIFIER = number -> number >= 0 && number <= 2;

    /**
     * Never instantiated; the class only holds VERIFIER, which rejects 3 and -1.
     */
    private ScanMode() {
    }
}
