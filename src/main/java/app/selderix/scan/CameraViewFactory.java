/*
 * Builds a CameraSession for each platform view request and records it on WillScanPlugin, so the
 * plug-in's camera calls act on the most recently created view.
 */
package app.selderix.scan;

import android.content.Context;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/** Makes the camera view for the view type ru.kodlog.courier/willscan_camera. */
public final class CameraViewFactory extends PlatformViewFactory {
    public final WillScanPlugin plugin;

    public CameraViewFactory(WillScanPlugin plugin) {
        super(null);
        this.plugin = plugin;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        CameraSession session = new CameraSession(context, plugin);
        plugin.cameraSession = session;
        return session;
    }
}
