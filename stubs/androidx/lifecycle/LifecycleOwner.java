// Stand-in for androidx.lifecycle's LifecycleOwner (a real owner needs lifecycle-runtime, published only as
// an Android archive): what the camera binds to. The code calls none of its members.
package androidx.lifecycle;

/**
 * Lacks getLifecycle, unlike androidx's interface.
 */
public interface LifecycleOwner {
}
