// Stand-in for the app's shrunk message runtime (a protobuf-lite build bundled under this package; not served):
// the details message, of which the code reads only the default instance.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public final class E_2 {
    private static final E_2 DEFAULT_INSTANCE = new E_2();

    private E_2() {
    }

    public static E_2 n() {
        return DEFAULT_INSTANCE;
    }
}
