// Stand-in for Flutter's PlatformViewRegistry (the Flutter engine is the host program and is not served):
// it keeps each factory by its view type, so that a host can create the view.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** The factory registered for the view type, or null. */
    public PlatformViewFactory factory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
