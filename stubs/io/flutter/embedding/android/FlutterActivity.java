// Stand-in for Flutter's FlutterActivity (the Flutter engine is the host program and is not served):
// the Activity that hosts a Flutter app, a LifecycleOwner that the camera binds to.
package io.flutter.embedding.android;

import android.app.Activity;

import androidx.lifecycle.LifecycleOwner;

public class FlutterActivity extends Activity implements LifecycleOwner {
}
