/*
 * Handles touches on the camera preview. Every event goes to the session's scale detector first. A
 * finger lift that ends outside a pinch starts focus and metering at the tap point. Returning true
 * consumes every touch.
 */
package app.selderix.scan;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.camera.core.Camera;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;

import java.util.concurrent.TimeUnit;

public final class TapToFocusListener implements View.OnTouchListener {
    public final CameraSession view;

    public TapToFocusListener(CameraSession view) {
        this.view = view;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View v, MotionEvent event) {
        this.view.scaleDetector.onTouchEvent(event);
        // Checking isInProgress keeps the lift that ends a pinch from also triggering a focus.
        if (event.getAction() == MotionEvent.ACTION_UP && !this.view.scaleDetector.isInProgress()) {
            float x = event.getX();
            float y = event.getY();
            Camera camera = this.view.camera;
            // With no bound camera yet, taps are ignored.
            if (camera != null) {
                try {
                    MeteringPointFactory factory = this.view.previewView.getMeteringPointFactory();
                    MeteringPoint point = factory.createPoint(x, y);
                    // The point comes from the preview's own factory, so view coordinates map to
                    // sensor space. The focus lock is cancelled after 3 seconds.
                    FocusMeteringAction action = new FocusMeteringAction.Builder(point).setAutoCancelDuration(3, TimeUnit.SECONDS).build();
                    camera.getCameraControl().startFocusAndMetering(action);
                    Log.d("WillScanCameraView", "Tap focus at (" + x + ", " + y + ")");
                } catch (Exception e) {
                    // Focus failures are logged and dropped, so the touch is still consumed.
                    Log.w("WillScanCameraView", "Tap focus failed", e);
                }
            }
        }
        return true;
    }
}
