// Camera stand-in (no camera device here): the few CameraX members AuthenticationActivity calls.
package androidx.camera.core;

/** Camera stand-in: which lens to use. */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
