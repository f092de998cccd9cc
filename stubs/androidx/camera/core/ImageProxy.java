// Stand-in for CameraX (published only as Android archives, and finding no camera under Robolectric):
// a camera frame, of which the stand-in fills the luminance plane.
package androidx.camera.core;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ImageProxy implements AutoCloseable {
    private final int width;
    private final int height;
    private final PlaneProxy[] planes;
    private final CountDownLatch closed = new CountDownLatch(1);

    public ImageProxy(int width, int height, byte[] luminance) {
        this.width = width;
        this.height = height;
        // One unpadded plane here; CameraX YUV frames carry three planes, rows possibly padded.
        this.planes = new PlaneProxy[]{new PlaneProxy(ByteBuffer.wrap(luminance), width)};
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public PlaneProxy[] getPlanes() {
        return planes;
    }

    @Override
    public void close() {
        closed.countDown();
    }

    /** Stand-in only: waits until the frame is closed, as the camera does before it sends the next. */
    public boolean awaitClose(long timeoutMs) throws InterruptedException {
        return closed.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public static final class PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;

        PlaneProxy(ByteBuffer buffer, int rowStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public int getRowStride() {
            return rowStride;
        }
    }
}
