package app.selderix.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.device.ScanManager;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelderixScanPluginTest {
    /**
     * Both names must match what the plug-in registers: FlutterHost looks the handlers up by these
     * strings and fails on a missing one.
     */
    private static final String CHANNEL = "ru.kodlog.courier/selderix_scan";
    private static final String EVENTS = "ru.kodlog.courier/selderix_scan_stream";

    private final SelderixScanPlugin plugin = new SelderixScanPlugin();
    private final FlutterHost host = new FlutterHost(plugin, EVENTS);

    /**
     * The order init, openScanner, startScan is needed; out of order the plug-in answers
     * NOT_INITIALIZED or NOT_OPEN instead.
     */
    private ScanManager openAndStart() {
        host.call(CHANNEL, "init");
        host.call(CHANNEL, "openScanner");
        host.call(CHANNEL, "startScan");
        return (ScanManager) plugin.scanManager;
    }

    /**
     * Each event is a JSON string; only the newest one is parsed.
     */
    private JSONObject lastEvent() throws Exception {
        return new JSONObject((String) host.events.get(host.events.size() - 1));
    }

    @Test
    public void attachSetsUpChannelsAndDetachClosesTheScanner() {
        ScanManager device = openAndStart();
        plugin.onDetachedFromActivityForConfigChanges();
        // After a config-change detach the device no longer reads, yet startScan still answers
        // true.
        assertFalse(device.presentBarcode("1", "QR"));
        assertEquals(true, host.call(CHANNEL, "startScan").value);

        plugin.onDetachedFromEngine(host.binding);
        assertFalse(plugin.scannerOpen);
        assertFalse(device.presentBarcode("1", "QR"));
        assertNull(host.messenger.handler(CHANNEL));
        assertNull(host.messenger.handler(EVENTS));
    }

    @Test
    public void scanFromTheDeviceReachesDartAsJson() throws Exception {
        assertEquals(true, host.call(CHANNEL, "isAvailable").value);
        assertEquals(true, host.call(CHANNEL, "init").value);
        assertEquals(true, host.call(CHANNEL, "openScanner").value);
        ScanManager device = (ScanManager) plugin.scanManager;
        // The parameter ids and values set on open, compared as a whole so that an extra or
        // missing one fails.
        assertEquals(Map.of(292, 1, 289, 1, 8, 1, 4, 1, 5, 1, 0, 1), device.parameters);
        assertEquals(true, host.call(CHANNEL, "enableSymbology", "type", "pdf417", "enabled", false).value);
        assertEquals(Integer.valueOf(0), device.parameters.get(288));
        assertEquals(true, host.call(CHANNEL, "setDedupeWindow", "ms", 500).value);
        assertEquals(true, host.call(CHANNEL, "startScan").value);
        assertTrue(device.presentBarcode("4600000000001", "EAN13"));
        FlutterHost.idle();

        JSONObject event = lastEvent();
        assertEquals(1, host.events.size());
        assertEquals("4600000000001", event.getString("code"));
        // The device's "EAN13" arrives as "EAN_13".
        assertEquals("EAN_13", event.getString("type"));
        assertEquals("selderix_hardware", event.getString("source"));
        assertEquals(true, host.call(CHANNEL, "enableContinuous", "enabled", true).value);
        assertEquals(1, device.getTriggerMode());
        assertEquals(true, host.call(CHANNEL, "startScan").value);
        assertEquals(true, host.call(CHANNEL, "stopScan").value);
        // stopScan clears isDecoding but leaves continuous mode on.
        assertEquals(Map.of("isOpen", true, "isDecoding", false, "isContinuous", true),
                host.call(CHANNEL, "getState").value);
        assertEquals(true, host.call(CHANNEL, "closeScanner").value);
        assertEquals(false, ((Map<?, ?>) host.call(CHANNEL, "getState").value).get("isOpen"));
    }

    @Test
    public void typesAreMappedFromNamesIdsAndTheCodeItself() throws Exception {
        ScanManager device = openAndStart();
        // Continuous mode keeps the device decoding across every row; in single mode the second
        // row would find it stopped.
        host.call(CHANNEL, "enableContinuous", "enabled", true);
        String gs1 = "0104600000000001215abcdefghij\u001D93abcd";
        // Rows are code, reported type, expected type. Names are trimmed and matched past case and
        // hyphens, numbers map as well, and "MAXICODE" is overridden by the code: a code with the
        // group separator gives DATA_MATRIX, one starting "(01)" gives CODE_128. "UNKNOWN" gives
        // DATA_MATRIX, while "MaxiCode" comes through unchanged.
        String[][] cases = {
                {"A1", " qr code ", "QR_CODE"},
                {"A2", "Data-Matrix", "DATA_MATRIX"},
                {"A3", "GS1-128", "CODE_128"},
                {"A4", "71", "DATA_MATRIX"},
                {"A5", "8", "CODE_128"},
                {gs1, "MAXICODE", "DATA_MATRIX"},
                {"ABCDEFGHIJKLMNOPQRSTUVWXYZ\u001D12345", "MAXICODE", "DATA_MATRIX"},
                {"(01)04600000000001", "MAXICODE", "CODE_128"},
                {"A6", "UNKNOWN", "DATA_MATRIX"},
                {"A7", "MaxiCode", "MaxiCode"},
        };
        for (String[] c : cases) {
            assertTrue(device.presentBarcode(c[0], c[1]));
            FlutterHost.idle();
            // The reported type doubles as the failure message, naming the failing row.
            assertEquals(c[1], c[2], lastEvent().getString("type"));
        }
    }

    @Test
    public void repeatsWithin1500MsAreDroppedAndSingleModeStopsDecoding() throws Exception {
        ScanManager device = openAndStart();
        host.call(CHANNEL, "enableContinuous", "enabled", true);
        device.presentBarcode("SAME", "QR");
        device.presentBarcode("SAME", "QR");
        // Moving the last scan time back 1500 ms stands in for waiting: the first SAME is sent,
        // the second dropped as a repeat, the third sent, giving 2 events.
        plugin.lastScanTime -= 1500;
        device.presentBarcode("SAME", "QR");
        FlutterHost.idle();
        assertEquals(2, host.events.size());

        host.call(CHANNEL, "enableContinuous", "enabled", false);
        assertTrue(device.presentBarcode("OTHER", "QR"));
        // In single mode one scan turns decoding off, so the next barcode finds the device not
        // reading.
        assertFalse(plugin.decoding);
        assertFalse(device.presentBarcode("THIRD", "QR"));
    }

    @Test
    public void broadcastsReachDartWhereTheDeviceHasNoCallback() throws Exception {
        // The scanner object is never opened and its class is set to Object, so any event here can
        // only come from the broadcasts below.
        plugin.scanManager = new ScanManager();
        plugin.scanManagerClass = Object.class;
        plugin.setupScanCallback();
        Intent intent = new Intent("selderix.rcv.message").putExtra("value", "CODE-39").putExtra("barcodeType", 0);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // A broadcast with neither extra must yield no event; the count of 1 proves it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("selderix.rcv.message"));
        FlutterHost.idle();

        assertEquals(1, host.events.size());
        assertEquals("CODE-39", lastEvent().getString("code"));
        assertEquals("CODE_39", lastEvent().getString("type"));
    }

    @Test
    public void callsInTheWrongOrderAnswerWithErrorCodes() {
        assertEquals("NOT_INITIALIZED", host.call(CHANNEL, "openScanner").errorCode);
        assertEquals("NOT_INITIALIZED", host.call(CHANNEL, "enableSymbology", "type", "QR").errorCode);
        host.call(CHANNEL, "init");
        assertEquals("NOT_OPEN", host.call(CHANNEL, "startScan").errorCode);
        // MAXICODE is not accepted for enableSymbology even though it appears as a reported type.
        assertEquals("UNKNOWN_TYPE", host.call(CHANNEL, "enableSymbology", "type", "MAXICODE").errorCode);
        assertTrue(host.call(CHANNEL, "scanTwice").notImplemented);
        // With Object as the scanner class, switching a known type fails with SYMBOLOGY_FAILED
        // rather than succeeding.
        plugin.scanManagerClass = Object.class;
        assertEquals("SYMBOLOGY_FAILED", host.call(CHANNEL, "enableSymbology", "type", "QR").errorCode);
    }
}
