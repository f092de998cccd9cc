// Stand-in for CameraX (published only as Android archives, and finding no camera under Robolectric):
// the camera's zoom and its range.
package androidx.camera.core;

public interface ZoomState {
    float getZoomRatio();

    float getMaxZoomRatio();

    float getMinZoomRatio();
}
