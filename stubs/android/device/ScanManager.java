// Stand-in for the hardware scanner's SDK class android.device.ScanManager (the scanner device; not served).
// presentBarcode stands for a barcode held under the scanner: while it is open and decoding, the scan goes
// to the registered callback and, in intent output, out as a broadcast with the extras a receiver reads.
package android.device;

import android.app.ActivityThread;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScanManager {
    public static final String ACTION_DECODE = "android.intent.ACTION_DECODE_DATA";
    public static final int OUTPUT_MODE_INTENT = 0;

    /** The parameters set, each id with its value. */
    public final Map<Integer, Integer> parameters = new LinkedHashMap<>();
    private boolean open;
    private boolean decoding;
    private int triggerMode;
    private int outputMode = 1;
    private ScanCallback callback;

    public interface ScanCallback {
        void scanResultData(String barcode, String type);
    }

    public ScanManager() {
    }

    public boolean openScanner() {
        open = true;
        return true;
    }

    public boolean closeScanner() {
        open = false;
        decoding = false;
        return true;
    }

    public boolean startDecode() {
        decoding = open;
        return decoding;
    }

    public boolean stopDecode() {
        decoding = false;
        return true;
    }

    public int getTriggerMode() {
        return triggerMode;
    }

    public void setTriggerMode(int mode) {
        triggerMode = mode;
    }

    public boolean switchOutputMode(int mode) {
        outputMode = mode;
        return true;
    }

    public void setParameterInts(int[] idAndValue) {
        parameters.put(idAndValue[0], idAndValue[1]);
    }

    public void setScanCallback(ScanCallback callback) {
        this.callback = callback;
    }

    /** A barcode of the given type under the scanner; false when the scanner was not reading. */
    public boolean presentBarcode(String code, String type) {
        if (!open || !decoding) {
            return false;
        }
        if (callback != null) {
            callback.scanResultData(code, type);
        }
        if (outputMode == OUTPUT_MODE_INTENT) {
            Intent intent = new Intent(ACTION_DECODE);
            intent.putExtra("barcode_string", code);
            intent.putExtra("barcodeType", type);
            ActivityThread.currentApplication().sendBroadcast(intent);
        }
        return true;
    }
}
