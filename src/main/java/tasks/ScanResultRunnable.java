/*
 * Run on the main thread, it passes payload unchanged to the SelderixScanPlugin's event sink, and
 * does nothing while no listener has set that sink.
 */
package tasks;

import app.selderix.scan.SelderixScanPlugin;

/** Sends a scan's JSON text to Flutter on the main thread. */
public final class ScanResultRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public ScanResultRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        SelderixScanPlugin plugin = (SelderixScanPlugin) target;
        if (plugin.eventSink != null) {
            plugin.eventSink.success(payload);
        }
    }
}
