// Camera stand-in (no camera device here): the few CameraX members AuthenticationActivity calls.
package androidx.camera.core;

/** Camera stand-in: what a camera binds. */
public abstract class UseCase {
}
