// Stand-in for CameraX (published only as Android archives, and finding no camera under Robolectric):
// the base of what can be bound to a camera.
package androidx.camera.core;

public abstract class UseCase {
}
