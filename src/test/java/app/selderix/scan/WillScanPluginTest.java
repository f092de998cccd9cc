/*
 * Drives the WillScan plug-in through FlutterHost on CHANNEL, checking replies and the events that
 * reach the sink. Each event is a JSON batch with a type, a count and a results array; lastResult
 * takes the first result of the newest batch. Besides the hardware scanner, attach registers a
 * camera view factory, and the activity callbacks must start and release the camera of a created
 * view. Tests run FlutterHost.idle before reading host.events so posted work has run, and reach
 * fields such as lastCodeTime directly to move the clock.
 */
package app.selderix.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.device.ScanManager;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WillScanPluginTest {
    private static final String CHANNEL = "ru.kodlog.courier/willscan";
    private static final String EVENTS = "ru.kodlog.courier/willscan_stream";

    private final WillScanPlugin plugin = new WillScanPlugin();
    private final FlutterHost host = new FlutterHost(plugin, EVENTS);

    /**
     * Only init and open are called: the device already reads after selderixOpenScanner, as the
     * presentBarcode assertions show.
     */
    private ScanManager open() {
        host.call(CHANNEL, "selderixInit");
        host.call(CHANNEL, "selderixOpenScanner");
        return (ScanManager) plugin.scanManager;
    }

    /**
     * Takes results[0] of the newest batch; a batch with an empty results array throws here.
     */
    private JSONObject lastResult() throws Exception {
        JSONObject batch = new JSONObject((String) host.events.get(host.events.size() - 1));
        return batch.getJSONArray("results").getJSONObject(0);
    }

    @Test
    public void attachSetsUpChannelsAndViewAndDetachClosesTheScanner() {
        // The view factory is registered during attach, which FlutterHost's constructor already
        // ran.
        assertTrue(host.registry.factory("ru.kodlog.courier/willscan_camera") instanceof CameraViewFactory);
        assertTrue(plugin.isSelderixAvailable);
        ScanManager device = open();
        // View id 1 with null creation arguments; the cast holds only if the factory returns a
        // CameraSession.
        CameraSession session = (CameraSession) host.registry.factory("ru.kodlog.courier/willscan_camera")
                .create(host.activity, 1, null);
        // The camera is bound through posted work, so idle must run before session.camera is set.
        host.call(CHANNEL, "startCamera");
        FlutterHost.idle();
        assertNotNull(session.camera);
        plugin.onDetachedFromActivityForConfigChanges();
        // A config-change detach releases the view's camera.
        assertNull(session.camera);
        plugin.onReattachedToActivityForConfigChanges(() -> host.activity);
        // A reattach followed by a full detach must still leave no activity held.
        plugin.onDetachedFromActivity();
        assertNull(plugin.activity);

        plugin.onDetachedFromEngine(host.binding);
        assertFalse(plugin.isScannerOpen);
        assertFalse(device.presentBarcode("1", "QR"));
        assertNull(host.messenger.handler(CHANNEL));
        assertNull(host.messenger.handler(EVENTS));
    }

    @Test
    public void hardwareScanReachesDartAsOneBatch() throws Exception {
        assertEquals(true, host.call(CHANNEL, "selderixIsAvailable").value);
        assertEquals(true, host.call(CHANNEL, "selderixInit").value);
        assertEquals(true, host.call(CHANNEL, "selderixOpenScanner").value);
        ScanManager device = (ScanManager) plugin.scanManager;
        // The same parameter ids and values as the Selderix plug-in sets on open.
        assertEquals(Map.of(292, 1, 289, 1, 8, 1, 4, 1, 5, 1, 0, 1), device.parameters);
        // The callback and the intent output both deliver it; the second is dropped.
        assertTrue(device.presentBarcode("0104600000000001215abc\u001D93abcd", "QR Code"));
        FlutterHost.idle();

        assertEquals(1, host.events.size());
        JSONObject batch = new JSONObject((String) host.events.get(0));
        assertEquals("batch", batch.getString("type"));
        assertEquals(1, batch.getInt("count"));
        assertEquals("0104600000000001215abc\u001D93abcd", lastResult().getString("code"));
        assertEquals("QR_CODE", lastResult().getString("format"));
        assertEquals("selderix_hardware", lastResult().getString("source"));
        // One scan in single mode leaves isDecoding false.
        assertEquals(Map.of("isAvailable", true, "isOpen", true, "isDecoding", false, "isContinuous", false),
                host.call(CHANNEL, "selderixGetState").value);
        assertEquals(true, host.call(CHANNEL, "selderixEnableContinuous", "enabled", true).value);
        assertEquals(1, device.getTriggerMode());
        assertEquals(true, host.call(CHANNEL, "selderixStartScan").value);
        assertEquals(true, host.call(CHANNEL, "selderixStopScan").value);
        // After selderixStopScan the device is not reading.
        assertFalse(device.presentBarcode("2", "QR"));
        assertEquals(true, host.call(CHANNEL, "selderixCloseScanner").value);
        assertEquals(false, ((Map<?, ?>) host.call(CHANNEL, "selderixGetState").value).get("isOpen"));
    }

    @Test
    public void formatsAreNormalised() throws Exception {
        ScanManager device = open();
        host.call(CHANNEL, "selderixEnableContinuous", "enabled", true);
        // Rows are code, reported format, expected format. Unlike the Selderix plug-in, lowercase
        // "maxicode" is normalised to MAXICODE.
        String[][] cases = {
                {"B1", "Data-Matrix", "DATA_MATRIX"},
                {"B2", "DataMatrix(DM)", "DATA_MATRIX"},
                {"B3", "ean 13", "EAN_13"},
                {"B4", "Interleaved 2 of 5", "ITF"},
                {"B5", "maxicode", "MAXICODE"},
        };
        for (String[] c : cases) {
            device.presentBarcode(c[0], c[1]);
            FlutterHost.idle();
            assertEquals(c[1], c[2], lastResult().getString("format"));
        }
    }

    @Test
    public void repeatsWithin1500MsAreDroppedAndSingleModeStopsDecoding() {
        ScanManager device = open();
        host.call(CHANNEL, "selderixEnableContinuous", "enabled", true);
        device.presentBarcode("SAME", "QR");
        // Each present delivers twice, by callback and by intent; the copy is dropped as a repeat.
        // Moving lastCodeTime back 1500 ms lets the second SAME through, giving 2 batches.
        plugin.lastCodeTime -= 1500;
        device.presentBarcode("SAME", "QR");
        FlutterHost.idle();
        assertEquals(2, host.events.size());

        host.call(CHANNEL, "selderixEnableContinuous", "enabled", false);
        assertTrue(device.presentBarcode("OTHER", "QR"));
        // Single mode turns decoding off after one scan, so THIRD is not read.
        assertFalse(plugin.isDecoding);
        assertFalse(device.presentBarcode("THIRD", "QR"));
    }

    @Test
    public void broadcastsReachDartThroughTheReceiver() throws Exception {
        open();
        // UTF-8 text with three trailing NUL bytes: "ЕАН" takes 6 bytes and "-1234" 5, so the
        // array holds 14 and the length extra of 11 cuts the NULs off the code.
        byte[] bytes = "ЕАН-1234\0\0\0".getBytes(StandardCharsets.UTF_8);
        Intent intent = new Intent("android.intent.action.SCANRESULT").putExtra("barcode", bytes)
                .putExtra("length", bytes.length - 3).putExtra("barcodeType", "code-128");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // A broadcast with no extras must add no event, as the count of 1 shows.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.SCANRESULT"));
        FlutterHost.idle();

        assertEquals(1, host.events.size());
        assertEquals("ЕАН-1234", lastResult().getString("code"));
        assertEquals("CODE_128", lastResult().getString("format"));
    }

    @Test
    public void callsInTheWrongOrderAnswerWithErrorCodes() {
        // Opening before init answers NOT_INITIALIZED; after init, starting before opening answers
        // NOT_OPEN.
        assertEquals("NOT_INITIALIZED", host.call(CHANNEL, "selderixOpenScanner").errorCode);
        host.call(CHANNEL, "selderixInit");
        assertEquals("NOT_OPEN", host.call(CHANNEL, "selderixStartScan").errorCode);
        assertTrue(host.call(CHANNEL, "scanTwice").notImplemented);
    }
}
