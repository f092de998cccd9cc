// Stand-in for the app's shrunk message runtime (a protobuf-lite build bundled under this package; not served):
// the base of every message.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class d0_2 {
    private static final Map<Class<?>, d0_2> DEFAULT_INSTANCES = new ConcurrentHashMap<>();

    /** Registers a message class's default instance. */
    public static void h(Class<?> type, d0_2 defaultInstance) {
        DEFAULT_INSTANCES.put(type, defaultInstance);
    }

    /** Answers the runtime's request number i, with an argument where the request takes one. */
    public abstract Object m(int i, d0_2 obj);
}
