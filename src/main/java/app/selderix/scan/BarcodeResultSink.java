package app.selderix.scan;

/** Takes the scans that reach SelderixScanPlugin from the scanner. */
public interface BarcodeResultSink {
    /**
     * Called by a ScanBroadcastReceiver of kind 4; the code is never null or empty.
     */
    void onScanResult(String code, String type);
}
