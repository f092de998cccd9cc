// Stand-in for CameraX (published only as Android archives, and finding no camera under Robolectric):
// the provider, one an application, with the one back camera it binds use cases to. The camera keeps its
// zoom range, zoom, torch and last focus point; showPicture is what the camera sees: it hands a luminance
// frame to every bound image analysis.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;
    private final Context application;
    private final List<UseCase> bound = new ArrayList<>();
    private BackCamera camera;

    private ProcessCameraProvider(Context application) {
        this.application = application;
    }

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Replaced, with its bindings dropped, when the application context changes; CameraX keeps
        // one provider per process.
        if (instance == null || instance.application != application) {
            instance = new ProcessCameraProvider(application);
        }
        return Futures.immediateFuture(instance);
    }

    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        // Owner and selector are ignored, and a use case bound twice is listed twice.
        bound.addAll(Arrays.asList(useCases));
        if (camera == null) {
            camera = new BackCamera();
        }
        return camera;
    }

    public synchronized void unbindAll() {
        bound.clear();
        camera = null;
    }

    /**
     * Shows the camera a picture: a frame of width by height luminance bytes goes to the analyzer of every
     * bound image analysis, and the call returns when each has closed it, or after timeoutMs.
     * Returns how many analyses took the frame.
     */
    public int showPicture(int width, int height, byte[] luminance, long timeoutMs) throws InterruptedException {
        List<ImageProxy> frames = new ArrayList<>();
        synchronized (this) {
            for (UseCase useCase : bound) {
                if (useCase instanceof ImageAnalysis) {
                    ImageProxy frame = new ImageProxy(width, height, luminance.clone());
                    if (((ImageAnalysis) useCase).deliver(frame)) {
                        frames.add(frame);
                    }
                }
            }
        }
        for (ImageProxy frame : frames) {
            frame.awaitClose(timeoutMs);
        }
        return frames.size();
    }

    /** The back camera: zoom from 1 to 8, a torch, and the point it last focused on. */
    public static final class BackCamera implements Camera, CameraControl, CameraInfo, ZoomState {
        public static final float MIN_ZOOM = 1f;
        public static final float MAX_ZOOM = 8f;
        public volatile float zoom = MIN_ZOOM;
        public volatile boolean torch;
        public volatile MeteringPoint focusPoint;
        private final LiveData<ZoomState> zoomState = new LiveData<ZoomState>(this) {
        };

        @Override
        public CameraControl getCameraControl() {
            return this;
        }

        @Override
        public CameraInfo getCameraInfo() {
            return this;
        }

        @Override
        public ListenableFuture<Void> enableTorch(boolean torch) {
            this.torch = torch;
            return Futures.immediateFuture(null);
        }

        @Override
        public ListenableFuture<Void> setZoomRatio(float ratio) {
            if (ratio < MIN_ZOOM || ratio > MAX_ZOOM) {
                return Futures.immediateFailedFuture(new IllegalArgumentException("Requested zoomRatio " + ratio + " is not within valid range [" + MIN_ZOOM + " , " + MAX_ZOOM + "]"));
            }
            zoom = ratio;
            return Futures.immediateFuture(null);
        }

        @Override
        public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
            // Keeps only the first AF point and completes at once with null, not CameraX's
            // FocusMeteringResult.
            focusPoint = action.getMeteringPointsAf().get(0);
            return Futures.immediateFuture(null);
        }

        @Override
        public LiveData<ZoomState> getZoomState() {
            return zoomState;
        }

        @Override
        public float getZoomRatio() {
            return zoom;
        }

        @Override
        public float getMaxZoomRatio() {
            return MAX_ZOOM;
        }

        @Override
        public float getMinZoomRatio() {
            return MIN_ZOOM;
        }
    }
}
