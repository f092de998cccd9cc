// Stand-in for CameraX (published only as Android archives, and finding no camera under Robolectric):
// the outcome of a focus request, which the code does not read.
package androidx.camera.core;

public final class FocusMeteringResult {
    private FocusMeteringResult() {
    }
}
