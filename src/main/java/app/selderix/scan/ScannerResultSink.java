package app.selderix.scan;

/** Takes the scans that reach WillScanPlugin from the Selderix scanner. */
public interface ScannerResultSink {
    /**
     * Called by a ScanBroadcastReceiver of any kind but 4; the code is never null or empty.
     */
    void onScanResult(String code, String type);
}
