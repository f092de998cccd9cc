package app.selderix.scan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does the Flutter engine's part in the tests: attaches a plug-in, calls its methods and listens to its events. */
final class FlutterHost {
    final BinaryMessenger messenger = new BinaryMessenger();
    final PlatformViewRegistry registry = new PlatformViewRegistry();
    final FlutterPlugin.FlutterPluginBinding binding =
            new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger, registry);
    final Activity activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
    final List<Object> events = new ArrayList<>();

    /** Attaches the plug-in to the engine and the activity, and listens on its event channel. */
    FlutterHost(FlutterPlugin plugin, String eventChannel) {
        plugin.onAttachedToEngine(binding);
        ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
        ((EventChannel.StreamHandler) messenger.handler(eventChannel)).onListen(null, events::add);
    }

    /** Calls a method as Dart's invokeMethod does, with arguments given as key, value, key, value... */
    Reply call(String channel, String method, Object... keysAndValues) {
        // A LinkedHashMap keeps the arguments in the order given.
        Map<String, Object> arguments = new LinkedHashMap<>();
        // Keys and values come in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        ((MethodChannel.MethodCallHandler) messenger.handler(channel)).onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Runs what was posted to the main thread. */
    static void idle() {
        // Runs the tasks queued on the main looper; the tests call it before reading events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps what the plug-in answered; for an error only the code is kept.
     */
    static final class Reply implements MethodChannel.Result {
        Object value;
        String errorCode;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }
}
