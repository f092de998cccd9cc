package ranges;

public final class ProgressionUtils {
    private ProgressionUtils() {
    }

    /** The last value start + k * step (step > 0) that is not past end. */
    public static int lastElement(int start, int end, int step) {
        return start >= end ? end : end - Math.floorMod(end - start, step);
    }
}
