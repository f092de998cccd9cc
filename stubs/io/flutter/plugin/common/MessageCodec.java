// Stand-in for Flutter's MessageCodec (the Flutter engine is the host program and is not served):
// named by PlatformViewFactory's constructor only.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
