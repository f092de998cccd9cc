// Stand-in for the app's shrunk message runtime (a protobuf-lite build bundled under this package; not served):
// a message class that the code names only by its class.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public final class D_2 {
    private D_2() {
    }
}
