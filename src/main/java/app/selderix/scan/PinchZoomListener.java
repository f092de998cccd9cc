/*
 * Turns pinch gestures into zoom by multiplying the session's zoomRatio by each scale factor, for
 * example 2.0 × 1.1 = 2.2. Returning true marks each step handled, so the next factor is measured
 * from this one.
 */
package app.selderix.scan;

import android.view.ScaleGestureDetector;

public final class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final CameraSession view;

    public PinchZoomListener(CameraSession view) {
        this.view = view;
    }

    @Override // android.view.ScaleGestureDetector.SimpleOnScaleGestureListener, android.view.ScaleGestureDetector.OnScaleGestureListener
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        float scaleFactor = scaleGestureDetector.getScaleFactor();
        this.view.setZoomRatio(this.view.zoomRatio * scaleFactor);
        return true;
    }
}
