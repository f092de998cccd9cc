// Stand-in for CameraX (published only as Android archives, and finding no camera under Robolectric):
// which camera to bind; the stand-in has one, the back camera.
package androidx.camera.core;

/**
 * Unlike CameraX, this stub offers no front camera.
 */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
