// Stand-in for CameraX (published only as Android archives, and finding no camera under Robolectric):
// the camera that bindToLifecycle returns.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();

    CameraInfo getCameraInfo();
}
