// Stand-in for the app's shrunk message runtime (a protobuf-lite build bundled under this package; not served):
// the type of a message's repeated fields.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

import java.util.List;

public interface l0_2<E> extends List<E> {
}
