package app.selderix.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private static final String CHANNEL = "ru.kodlog.courier/willscan";
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    private final WillScanPlugin plugin = new WillScanPlugin();
    private final FlutterHost host = new FlutterHost(plugin, "ru.kodlog.courier/willscan_stream");
    private CameraSession session;
    private ProcessCameraProvider camera;

    @Before
    public void openCameraView() throws Exception {
        session = (CameraSession) host.registry.factory("ru.kodlog.courier/willscan_camera")
                .create(host.activity, 1, null);
        camera = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get();
    }

    @Test
    public void framesAreDecodedIntoOneBatchEach() throws Exception {
        assertSame(session, plugin.cameraSession);
        assertEquals(true, host.call(CHANNEL, "startCamera").value);
        FlutterHost.idle();
        byte[] frame = draw(blank(), "HELLO-QR", BarcodeFormat.QR_CODE, 20, 20, 150, 150);
        show(frame);
        assertTrue(host.events.isEmpty());
        show(frame);

        assertEquals(1, host.events.size());
        JSONObject batch = new JSONObject((String) host.events.get(0));
        JSONObject result = batch.getJSONArray("results").getJSONObject(0);
        assertEquals("HELLO-QR", result.getString("code"));
        assertEquals("QR_CODE", result.getString("format"));
        assertEquals("willscan_camera", result.getString("source"));
        assertEquals(true, host.call(CHANNEL, "stopCamera").value);
        assertNull(session.camera);
        assertEquals(0, camera.showPicture(WIDTH, HEIGHT, frame, 5000));
    }

    private void show(byte[] frame) throws InterruptedException {
        assertEquals(1, camera.showPicture(WIDTH, HEIGHT, frame, 5000));
        FlutterHost.idle();
    }

    private static byte[] blank() {
        byte[] frame = new byte[WIDTH * HEIGHT];
        Arrays.fill(frame, (byte) 255);
        return frame;
    }

    private static byte[] draw(byte[] frame, String text, BarcodeFormat format, int left, int top, int width, int height)
            throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    frame[(top + y) * WIDTH + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
