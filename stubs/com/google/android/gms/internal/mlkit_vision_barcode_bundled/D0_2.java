// Stand-in for the app's shrunk message runtime (a protobuf-lite build bundled under this package; not served):
// the interface that marks a message.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public interface D0_2 {
}
