// Stand-in for Flutter's ActivityPluginBinding (the Flutter engine is the host program and is not served).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
