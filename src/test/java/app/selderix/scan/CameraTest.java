/*
 * Drives WillScanPlugin end to end under Robolectric through the FlutterHost helper. Channel calls
 * change settings, and synthetic 320 by 240 luminance frames drawn with ZXing are pushed through
 * ProcessCameraProvider.showPicture. The tests then read the JSON events the host collects, along
 * with the session's counters and the back camera's zoom, torch and focus. Before each test the
 * camera view is created through its registered factory and started. Every frame is followed by a
 * main-looper idle, so results posted to the main thread reach host.events before any assertion.
 */
package app.selderix.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;

import androidx.camera.core.MeteringPoint;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private static final String CHANNEL = "ru.kodlog.courier/willscan";
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    /**
     * Static and shared by every test, so tests that draw onto it work on QR.clone(); the code is
     * 150 by 150 at (20, 20).
     */
    private static final byte[] QR = draw(blank(), "HELLO-QR", BarcodeFormat.QR_CODE, 20, 20, 150, 150);

    private final WillScanPlugin plugin = new WillScanPlugin();
    private final FlutterHost host = new FlutterHost(plugin, "ru.kodlog.courier/willscan_stream");
    private CameraSession session;
    private ProcessCameraProvider provider;

    @Before
    public void startCameraView() throws Exception {
        // The factory must store the new session on the plug-in before startCamera, which the next
        // assertion checks.
        session = (CameraSession) host.registry.factory("ru.kodlog.courier/willscan_camera").create(host.activity, 1, null);
        assertSame(session, plugin.cameraSession);
        assertEquals(true, host.call(CHANNEL, "startCamera").value);
        // Runs the provider listener that start posted to the main executor, so the camera is
        // bound before any frame is shown.
        FlutterHost.idle();
        provider = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get();
    }

    @Test
    public void framesAreDecodedIntoOneBatchEach() throws Exception {
        // The first frame brings the code's count to 1, below the default threshold of 2, so only
        // the second frame reports.
        show(QR);
        assertTrue(host.events.isEmpty());
        show(QR);

        assertEquals(1, host.events.size());
        JSONObject result = results(0).getJSONObject(0);
        assertEquals("HELLO-QR", result.getString("code"));
        assertEquals("QR_CODE", result.getString("format"));
        assertEquals("willscan_camera", result.getString("source"));
        assertEquals(true, host.call(CHANNEL, "stopCamera").value);
        assertNull(session.camera);
        // Once stopped, showPicture returns 0 instead of the 1 that show expects while the
        // analyzer is bound.
        assertEquals(0, provider.showPicture(WIDTH, HEIGHT, QR, 5000));
    }

    @Test
    public void decodingSettingsTakeEffect() throws Exception {
        // Every setter answers true; resetDedupe is sent with an empty key and a null value.
        for (Object[] call : new Object[][]{
                {"setAllowedFormats", "formats", List.of("QR_CODE", "CODE_128")},
                {"setBlurDetection", "enabled", true},
                {"setBlurThreshold", "threshold", 20.0},
                {"setAdaptiveBlur", "enabled", false},
                {"setMultiScan", "enabled", true},
                {"setMultiFrameThreshold", "frames", 1},
                {"setDedupeWindow", "ms", 60000},
                {"resetDedupe", "", null},
                {"setContinuous", "enabled", true}}) {
            assertEquals((String) call[0], true, host.call(CHANNEL, (String) call[0], call[1], call[2]).value);
        }
        // Adds a 130 by 60 Code 128 at (180, 90), clear of the QR code, on a copy of QR.
        byte[] twoCodes = draw(QR.clone(), "SHELF-7", BarcodeFormat.CODE_128, 180, 90, 130, 60);
        show(twoCodes);
        // With multi-scan on and a threshold of 1, the first frame reports both codes in one batch
        // with count 2; the second frame falls inside the 60 s dedupe window, so there is one
        // event.
        show(twoCodes);

        assertEquals(1, host.events.size());
        assertEquals(2, new JSONObject((String) host.events.get(0)).getInt("count"));
    }

    @Test
    public void cameraControlsReachTheCamera() throws Exception {
        // The back camera the provider bound; its zoom, torch and focusPoint fields hold what the
        // session last set.
        ProcessCameraProvider.BackCamera camera = (ProcessCameraProvider.BackCamera) session.camera;
        assertEquals(3.0, host.call(CHANNEL, "setZoom", "zoom", 3.0).value);
        assertEquals(3.0, host.call(CHANNEL, "getZoom").value);
        assertEquals(3f, camera.zoom, 0);
        assertEquals(8.0, host.call(CHANNEL, "getMaxZoom").value);
        assertEquals(true, host.call(CHANNEL, "toggleFlash").value);
        assertTrue(camera.torch);

        // Gives the preview a 320 by 240 size, which tap metering and pinch spans depend on.
        session.previewView.layout(0, 0, WIDTH, HEIGHT);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // The second pointer goes down: the two pointers start 200 apart, then move to spans of
        // 300 and 600.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100);
        touch(MotionEvent.ACTION_MOVE, 50, 100, 350, 100);
        touch(MotionEvent.ACTION_MOVE, -100, 100, 500, 100);
        // The expected 6 is the 3 set above times 600 / 300, the growth over the last move, and it
        // stays under the maximum of 8.
        assertEquals(6f, session.zoomRatio, 0.01f);
        assertEquals(6f, camera.zoom, 0.01f);

        touch(MotionEvent.ACTION_DOWN, 80, 60);
        // A tap at (80, 60) on a 320 by 240 view lies a quarter of the way along each axis, hence
        // 0.25 and 0.25.
        touch(MotionEvent.ACTION_UP, 80, 60);
        MeteringPoint focus = camera.focusPoint;
        assertEquals(0.25f, focus.getX(), 0.001f);
        assertEquals(0.25f, focus.getY(), 0.001f);

        assertEquals(true, host.call(CHANNEL, "setAutoZoom", "enabled", true).value);
        // A 60 by 60 QR code mid-frame; its points span under 80 pixels, a quarter of the 320
        // width, so the report steps the zoom from 6 to 6.5.
        byte[] small = draw(blank(), "SMALL", BarcodeFormat.QR_CODE, 130, 90, 60, 60);
        show(small);
        show(small);
        assertEquals(6.5f, camera.zoom, 0.01f);
    }

    @Test
    public void feedbackFollowsAReportAndFiguresAreKept() throws Exception {
        assertEquals(true, host.call(CHANNEL, "setVibration", "enabled", true).value);
        assertEquals(true, host.call(CHANNEL, "setSound", "enabled", true).value);
        show(QR);
        show(QR);
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        // One report gives one 50 ms vibration and one beep.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        host.call(CHANNEL, "setSound", "enabled", false);
        // Resetting lets the same code report again, which now plays no tone.
        host.call(CHANNEL, "resetDedupe");
        show(QR);
        show(QR);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        Map<?, ?> stats = (Map<?, ?>) host.call(CHANNEL, "getSessionStats").value;
        // Two reports of one code each over four frames; the QR code is sharp enough that no frame
        // is skipped, and zoom stays at its starting 1.
        assertEquals(2, stats.get("totalScanned"));
        assertEquals(4, stats.get("totalFramesProcessed"));
        assertEquals(0, stats.get("blurredFramesSkipped"));
        assertEquals(1f, stats.get("currentZoom"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(true, host.call(CHANNEL, "checkCameraPermission").value);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertEquals(false, host.call(CHANNEL, "checkCameraPermission").value);
    }

    @Test
    public void blurredFramesAreSkippedUnlessAdaptiveBlurLowersTheThreshold() throws Exception {
        // A 230 by 230 QR code softened into low-contrast grays, so its Laplacian variance falls
        // under the default threshold of 15 and both frames are skipped.
        byte[] soft = soften(draw(blank(), "SOFT", BarcodeFormat.QR_CODE, 45, 5, 230, 230));
        show(soft);
        show(soft);
        assertEquals(2, session.blurredFramesSkipped);
        assertTrue(host.events.isEmpty());

        host.call(CHANNEL, "setAdaptiveBlur", "enabled", true);
        // An all-white frame scores 0 and is the third skip even with adaptive blur on, since half
        // the average is still above 0. The soft frames then pass because half the running average
        // of their own scores lies below those scores.
        show(blank());
        assertEquals(3, session.blurredFramesSkipped);
        show(soft);
        show(soft);
        assertEquals(1, host.events.size());
        assertEquals(3, session.blurredFramesSkipped);
        // Five frames in all: two soft, one blank, then two soft again.
        assertEquals(5, session.totalFramesProcessed);
    }

    @Test
    public void onlyAllowedFormatsAreReported() throws Exception {
        // QR is not among the allowed formats, so nothing is decoded and the code's frame count
        // stays at 0.
        host.call(CHANNEL, "setAllowedFormats", "formats", List.of("EAN_13"));
        show(QR);
        show(QR);
        assertTrue(host.events.isEmpty());
        // The test expects an unknown format name to leave QR decodable again, and two frames then
        // report it.
        host.call(CHANNEL, "setAllowedFormats", "formats", List.of("NO_SUCH_FORMAT"));
        show(QR);
        show(QR);
        assertEquals(1, host.events.size());
    }

    @Test
    public void codesNeedEnoughFramesAndAreNotRepeatedWithinTheDedupeWindow() throws Exception {
        // Trace with a threshold of 3: frames 1 and 2 stay quiet, frame 3 reports, and frame 4
        // falls inside the dedupe window.
        host.call(CHANNEL, "setMultiFrameThreshold", "frames", 3);
        show(QR);
        show(QR);
        assertTrue(host.events.isEmpty());
        show(QR);
        show(QR);
        assertEquals(1, host.events.size());

        // Reset clears both the counts and the report times, so three more frames are needed
        // before the next event.
        host.call(CHANNEL, "resetDedupe");
        show(QR);
        show(QR);
        assertEquals(1, host.events.size());
        show(QR);
        assertEquals(2, host.events.size());
        // A window of 0 lets every frame past the threshold report.
        host.call(CHANNEL, "setDedupeWindow", "ms", 0);
        show(QR);
        assertEquals(3, host.events.size());

        session.seenCodes.put("OLD", System.currentTimeMillis() - 20000);
        // The next report makes the counter 100 and sweeps, removing the entry set 20 s in the
        // past while the just-reported code stays.
        session.dedupeCounter = 99;
        show(QR);
        assertFalse(session.seenCodes.containsKey("OLD"));
        assertTrue(session.seenCodes.containsKey("HELLO-QR"));
    }

    @Test
    public void zoomStaysWithinTheCameraRange() {
        // 20 is cut to the camera's maximum of 8, and 0.2 is raised to 1.
        assertEquals(8.0, host.call(CHANNEL, "setZoom", "zoom", 20.0).value);
        assertEquals(1.0, host.call(CHANNEL, "setZoom", "zoom", 0.2).value);
        assertEquals(1f, ((ProcessCameraProvider.BackCamera) session.camera).zoom, 0);
    }

    private JSONArray results(int event) throws Exception {
        return new JSONObject((String) host.events.get(event)).getJSONArray("results");
    }

    private void show(byte[] frame) throws InterruptedException {
        // 1 confirms the frame reached a bound analyzer; the idle delivers whatever it posted.
        assertEquals(1, provider.showPicture(WIDTH, HEIGHT, frame, 5000));
        FlutterHost.idle();
    }

    /** A touch on the preview with one or two pointers at the given x, y pairs. */
    private void touch(int action, float... xy) {
        // Arguments come in x, y pairs, one pair per pointer, with pointer ids counting up from 0.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Dispatched through the view, so the touch listener set in CameraSession sees it.
        session.getView().dispatchTouchEvent(
                MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static byte[] blank() {
        byte[] frame = new byte[WIDTH * HEIGHT];
        Arrays.fill(frame, (byte) 255);
        return frame;
    }

    /**
     * The encoded matrix is copied as black modules at (left + x, top + y) with no clipping, so
     * the code must fit inside 320 by 240.
     */
    private static byte[] draw(byte[] frame, String text, BarcodeFormat format, int left, int top, int width, int height) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        frame[(top + y) * WIDTH + left + x] = 0;
                    }
                }
            }
            return frame;
        } catch (Exception e) {
            // Writer errors become unchecked so that draw can initialise the static QR field.
            throw new IllegalStateException(e);
        }
    }

    /** The frame as a soft camera sees it: a 5 by 5 box blur, in grays from 100 to 160. */
    private static byte[] soften(byte[] frame) {
        byte[] soft = new byte[frame.length];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int sum = 0;
                int count = 0;
                // The window is clipped at the edges: a corner pixel averages 9 pixels, an inner
                // one 25.
                for (int yy = Math.max(0, y - 2); yy <= Math.min(HEIGHT - 1, y + 2); yy++) {
                    for (int xx = Math.max(0, x - 2); xx <= Math.min(WIDTH - 1, x + 2); xx++) {
                        sum += frame[yy * WIDTH + xx] & 0xFF;
                        count++;
                    }
                }
                // The average is scaled into 100 to 160 with integer division: white 255 gives
                // 160, black 0 gives 100, and an average of 128 gives 130.
                soft[y * WIDTH + x] = (byte) (100 + sum / count * 60 / 255);
            }
        }
        return soft;
    }
}
