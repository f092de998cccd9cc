// Stand-in for CameraX (published only as Android archives, and finding no camera under Robolectric):
// a request to focus on a point.
package androidx.camera.core;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class FocusMeteringAction {
    private final MeteringPoint point;

    private FocusMeteringAction(MeteringPoint point) {
        this.point = point;
    }

    public List<MeteringPoint> getMeteringPointsAf() {
        return Collections.singletonList(point);
    }

    public static final class Builder {
        private final MeteringPoint point;

        public Builder(MeteringPoint point) {
            this.point = point;
        }

        /**
         * Ignored here; CameraX cancels the focus after this duration.
         */
        public Builder setAutoCancelDuration(long duration, TimeUnit timeUnit) {
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(point);
        }
    }
}
