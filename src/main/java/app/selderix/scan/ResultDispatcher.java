package app.selderix.scan;

import org.json.JSONObject;

/** Sends a result to Flutter on the main thread. */
public final class ResultDispatcher implements Runnable {
    // 0 a batch from the camera, 1 a scan from the hardware scanner.
    public final int kind;
    public final WillScanPlugin plugin;
    public final JSONObject json;

    public ResultDispatcher(WillScanPlugin plugin, JSONObject json, int kind) {
        this.plugin = plugin;
        this.json = json;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Events that arrive with no listener are dropped, not queued.
        if (plugin.eventSink != null) {
            plugin.eventSink.success(json.toString());
        }
    }
}
