// Stand-in for CameraX (published only as Android archives, and finding no camera under Robolectric):
// what the camera tells of itself.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    LiveData<ZoomState> getZoomState();
}
