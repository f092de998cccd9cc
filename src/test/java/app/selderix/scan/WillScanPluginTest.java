package app.selderix.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.device.ScanManager;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WillScanPluginTest {
    private static final String CHANNEL = "ru.kodlog.courier/willscan";

    private final WillScanPlugin plugin = new WillScanPlugin();
    private final FlutterHost host = new FlutterHost(plugin, "ru.kodlog.courier/willscan_stream");

    @Test
    public void hardwareScanReachesDartAsBatch() throws Exception {
        assertEquals(true, host.call(CHANNEL, "selderixIsAvailable").value);
        assertEquals(true, host.call(CHANNEL, "selderixInit").value);
        assertEquals(true, host.call(CHANNEL, "selderixOpenScanner").value);
        ScanManager device = (ScanManager) plugin.scanManager;
        assertTrue(device.presentBarcode("0104600000000001215abcdefghijkl", "QR Code"));
        FlutterHost.idle();

        assertEquals(1, host.events.size());
        JSONObject batch = new JSONObject((String) host.events.get(0));
        assertEquals("batch", batch.getString("type"));
        assertEquals(1, batch.getInt("count"));
        JSONObject result = batch.getJSONArray("results").getJSONObject(0);
        assertEquals("0104600000000001215abcdefghijkl", result.getString("code"));
        assertEquals("QR_CODE", result.getString("format"));
        assertEquals("selderix_hardware", result.getString("source"));
        Map<?, ?> state = (Map<?, ?>) host.call(CHANNEL, "selderixGetState").value;
        assertEquals(true, state.get("isOpen"));
        assertEquals(false, state.get("isDecoding"));
    }
}
