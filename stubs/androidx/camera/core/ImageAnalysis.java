// Stand-in for CameraX (published only as Android archives, and finding no camera under Robolectric):
// the image analysis use case. The camera hands each frame to deliver(), which runs the analyzer on its executor.
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Stand-in only: the camera's frame, analysed on the analyzer's executor; false when no analyzer is set. */
    public boolean deliver(ImageProxy image) {
        Analyzer target = analyzer;
        if (target == null) {
            return false;
        }
        executor.execute(() -> target.analyze(image));
        return true;
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        /**
         * The strategy is ignored here; in CameraX it decides whether frames queue.
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
