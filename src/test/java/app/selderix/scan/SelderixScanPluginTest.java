package app.selderix.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.device.ScanManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelderixScanPluginTest {
    private static final String CHANNEL = "ru.kodlog.courier/selderix_scan";

    private final SelderixScanPlugin plugin = new SelderixScanPlugin();
    private final FlutterHost host = new FlutterHost(plugin, "ru.kodlog.courier/selderix_scan_stream");

    @Test
    public void scanFromTheDeviceReachesDartAsJson() throws Exception {
        assertEquals(true, host.call(CHANNEL, "isAvailable").value);
        assertEquals(true, host.call(CHANNEL, "init").value);
        assertEquals(true, host.call(CHANNEL, "openScanner").value);
        assertEquals(true, host.call(CHANNEL, "enableSymbology", "type", "qr", "enabled", true).value);
        assertEquals(true, host.call(CHANNEL, "startScan").value);
        ScanManager device = (ScanManager) plugin.scanManager;
        assertTrue(device.presentBarcode("4600000000001", "EAN13"));
        FlutterHost.idle();

        assertEquals(1, host.events.size());
        JSONObject event = new JSONObject((String) host.events.get(0));
        assertEquals("4600000000001", event.getString("code"));
        assertEquals("EAN_13", event.getString("type"));
        assertEquals("selderix_hardware", event.getString("source"));
    }
}
