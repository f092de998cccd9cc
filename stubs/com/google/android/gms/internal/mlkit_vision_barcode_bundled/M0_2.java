// Stand-in for the app's shrunk message runtime (a protobuf-lite build bundled under this package; not served):
// a message's info: its default instance, its encoded field info and the objects that info names.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public final class M0_2 {
    public final D0_2 defaultInstance;
    public final String info;
    public final Object[] objects;

    public M0_2(D0_2 defaultInstance, String info, Object[] objects) {
        this.defaultInstance = defaultInstance;
        this.info = info;
        this.objects = objects;
    }
}
