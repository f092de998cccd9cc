// Stand-in for CameraX (published only as Android archives, and finding no camera under Robolectric):
// a point of the preview, as a fraction of its width and height.
package androidx.camera.core;

public class MeteringPoint {
    private final float x;
    private final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
