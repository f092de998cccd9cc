/*
 * Turns a scanner decode broadcast into a code and a type and passes them to the sink held in
 * target. The code is taken from the first extra present: "barcode_string", then "value", then the
 * "barcode" byte array read as UTF-8 up to the "length" extra. A missing or empty code drops the
 * broadcast.
 */
package receivers;

import app.selderix.scan.BarcodeResultSink;
import app.selderix.scan.ScannerResultSink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

/** Receives the scanner's decode broadcasts for both plug-ins. */
public final class ScanBroadcastReceiver extends BroadcastReceiver {
    // 4 hands scans to the Selderix plugin, any other value to the WillScan plugin.
    public final int kind;
    /**
     * Must implement the sink interface that kind selects, or the cast in onReceive fails.
     */
    public final Object target;

    public ScanBroadcastReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String code = intent.getStringExtra("barcode_string");
        if (code == null) {
            code = intent.getStringExtra("value");
        }
        byte[] bytes = intent.getByteArrayExtra("barcode");
        if (code == null && bytes != null) {
            code = new String(bytes, 0, intent.getIntExtra("length", bytes.length), StandardCharsets.UTF_8);
        }
        if (code == null || code.isEmpty()) {
            return;
        }
        Bundle extras = intent.getExtras();
        // Read through Bundle.get so a type extra of any kind, string or int, becomes text; an
        // absent one gives UNKNOWN.
        Object typeExtra = extras != null ? extras.get("barcodeType") : null;
        String type = typeExtra != null ? typeExtra.toString() : "UNKNOWN";
        if (kind == 4) {
            ((BarcodeResultSink) target).onScanResult(code, type);
        } else {
            ((ScannerResultSink) target).onScanResult(code, type);
        }
    }
}
