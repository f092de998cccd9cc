// Stand-in for Flutter's BinaryMessenger (the Flutter engine is the host program and is not served):
// the engine's side of the channels. It keeps the handler a plug-in sets on each channel, by the
// channel's name, so that a host can deliver Dart's method calls and stream subscriptions to it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    /**
     * Keeps handlers as given; Flutter stores byte-level wrappers.
     */
    void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The handler set on the channel, or null when none is. */
    public Object handler(String channel) {
        return handlers.get(channel);
    }
}
