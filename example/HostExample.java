/*
 * Plays the host side of both scanner plug-ins inside one Robolectric test. It builds a
 * FlutterActivity, attaches SelderixScanPlugin and WillScanPlugin to one shared messenger and view
 * registry, subscribes to their two stream channels, then sends method calls in the order an app
 * would. Hardware scans are injected through each plug-in's scanManager. Camera scans come from
 * codes drawn with ZXing into 320 by 240 luminance frames, pushed through
 * ProcessCameraProvider.showPicture. Every call result and stream event is printed rather than
 * asserted, and the main looper is drained after each step so posted work has run before the next
 * line.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.device.ScanManager;
import android.os.Looper;

import androidx.camera.lifecycle.ProcessCameraProvider;

import app.selderix.scan.SelderixScanPlugin;
import app.selderix.scan.WillScanPlugin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Flutter engine's part, under Robolectric: attaches both plug-ins, listens on their event channels and
 * makes the method calls a Dart app makes, printing every result and event. Run: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Channel names: the event channels are these names with "_stream" appended, and the camera
     * view type is WILLSCAN with "_camera" appended.
     */
    private static final String SELDERIX = "ru.kodlog.courier/selderix_scan";
    private static final String WILLSCAN = "ru.kodlog.courier/willscan";
    /**
     * Frame size in pixels; blank and draw index pictures as WIDTH * HEIGHT bytes, one byte per
     * pixel.
     */
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    /**
     * Shared by both plug-ins through one binding, so listen and call can fetch either plug-in's
     * handler by channel name.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PlatformViewRegistry registry = new PlatformViewRegistry();

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // setup() takes the activity through its creation lifecycle; this is the activity handed
        // out by onAttachedToActivity, and CameraSession.start needs it to be a LifecycleOwner.
        Activity activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(application, messenger, registry);
        SelderixScanPlugin selderix = new SelderixScanPlugin();
        WillScanPlugin willScan = new WillScanPlugin();
        // Both plug-ins are attached before any listen or call, because those look up the handlers
        // on the messenger by channel name.
        for (FlutterPlugin plugin : new FlutterPlugin[]{selderix, willScan}) {
            plugin.onAttachedToEngine(binding);
        }
        selderix.onAttachedToActivity(() -> activity);
        willScan.onAttachedToActivity(() -> activity);
        // Subscribing first gives later results a sink to reach; the runnables that send results
        // do nothing while no sink is set.
        listen(SELDERIX + "_stream");
        listen(WILLSCAN + "_stream");

        call(SELDERIX, "isAvailable", null);
        call(SELDERIX, "init", null);
        call(SELDERIX, "openScanner", null);
        call(SELDERIX, "enableSymbology", Map.of("type", "QR_CODE", "enabled", true));
        call(SELDERIX, "startScan", null);
        present(selderix.scanManager, "4600000000001", "EAN13");
        call(SELDERIX, "startScan", null);
        present(selderix.scanManager, "HELLO-WORLD", "25");
        call(SELDERIX, "getState", null);
        call(SELDERIX, "closeScanner", null);

        call(WILLSCAN, "selderixInit", null);
        call(WILLSCAN, "selderixOpenScanner", null);
        present(willScan.scanManager, "ABC-123", "Code 128");

        // The camera view has to exist before startCamera: creating it through the registered
        // factory stores the new CameraSession on the plug-in. That factory reads neither the id 1
        // nor the null arguments.
        registry.factory(WILLSCAN + "_camera").create(activity, 1, null);
        call(WILLSCAN, "startCamera", null);
        // Used only to push frames into the bound analysis use case.
        ProcessCameraProvider camera = ProcessCameraProvider.getInstance(application).get();
        // A 150 by 150 QR code at (20, 20), inside the 320 by 240 frame.
        byte[] picture = draw(blank(), "https://example.com/parcel/1", BarcodeFormat.QR_CODE, 20, 20, 150);
        // Two frames, because the session reports a code only once it has been decoded in
        // multiFrameThreshold frames, 2 by default; idling after each frame lets the main-thread
        // send run.
        for (int frame = 0; frame < 2; frame++) {
            camera.showPicture(WIDTH, HEIGHT, picture, 5000);
            idle();
        }
        // With multi-scan on, one frame can yield several codes, reported together as a single
        // batch event.
        call(WILLSCAN, "setMultiScan", Map.of("enabled", true));
        // A QR code at (10, 10) spanning 120 pixels and a Code 128 at (170, 90), 130 wide and 65
        // high, so the two do not overlap and both stay inside the frame.
        byte[] twoCodes = draw(draw(blank(), "PARCEL-2", BarcodeFormat.QR_CODE, 10, 10, 120),
                "SHELF-7", BarcodeFormat.CODE_128, 170, 90, 130);
        for (int frame = 0; frame < 2; frame++) {
            camera.showPicture(WIDTH, HEIGHT, twoCodes, 5000);
            idle();
        }
        // The session keeps the ratio at least 1 and within the camera's range.
        call(WILLSCAN, "setZoom", Map.of("zoom", 2.5));
        call(WILLSCAN, "toggleFlash", null);
        call(WILLSCAN, "getSessionStats", null);
        call(WILLSCAN, "stopCamera", null);
    }

    /**
     * Calls onListen directly on the stream handler with a sink that prints each event, so later
     * events appear tagged with their channel.
     */
    private void listen(String channel) {
        ((EventChannel.StreamHandler) messenger.handler(channel)).onListen(null,
                event -> System.out.println("event " + channel + ": " + event));
    }

    /**
     * Invokes the method handler synchronously with a Result that prints success, error or
     * not-implemented, then drains the main looper so anything the handler posted has also run
     * before returning.
     */
    private void call(String channel, String method, Map<String, Object> arguments) {
        ((MethodChannel.MethodCallHandler) messenger.handler(channel)).onMethodCall(new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        System.out.println(method + " -> " + result);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        System.out.println(method + " -> error " + errorCode + ": " + errorMessage);
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println(method + " -> not implemented");
                    }
                });
        idle();
    }

    /** A barcode held under the scanner. */
    private static void present(Object scanManager, String code, String type) {
        // Prints first so the scan's line comes before the event it causes; the cast requires
        // scanManager to hold a ScanManager, and the idle afterwards delivers any result posted to
        // the main looper.
        System.out.println("scanner reads " + code + " (" + type + ")");
        ((ScanManager) scanManager).presentBarcode(code, type);
        idle();
    }

    private static void idle() {
        // Robolectric's main looper runs queued tasks only when told to; idle() runs everything
        // that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] blank() {
        // One luminance byte per pixel, all 255, so the frame starts white.
        byte[] picture = new byte[WIDTH * HEIGHT];
        Arrays.fill(picture, (byte) 255);
        return picture;
    }

    /** Draws a code with ZXing's writer into the picture, black on white. */
    private static byte[] draw(byte[] picture, String text, BarcodeFormat format, int left, int top, int size) throws Exception {
        // QR codes are encoded square; other formats get half the width as height, so a 130-wide
        // Code 128 becomes 65 high.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, size, format == BarcodeFormat.QR_CODE ? size : size / 2);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    // Black modules are written as 0 at row top + y, column left + x, with no
                    // clipping, so the caller keeps left plus the matrix width within WIDTH and
                    // top plus its height within HEIGHT.
                    picture[(top + y) * WIDTH + left + x] = 0;
                }
            }
        }
        return picture;
    }
}
