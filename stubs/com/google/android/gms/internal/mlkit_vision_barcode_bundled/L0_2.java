// Stand-in for the app's shrunk message runtime (a protobuf-lite build bundled under this package; not served):
// the empty list that repeated fields start with.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

import java.util.AbstractList;

public final class L0_2<E> extends AbstractList<E> implements l0_2<E> {
    public static final L0_2<Object> d = new L0_2<>();

    private L0_2() {
    }

    @Override
    public E get(int index) {
        throw new IndexOutOfBoundsException("Index: " + index + ", Size: 0");
    }

    @Override
    public int size() {
        return 0;
    }
}
