// Camera stand-in (no camera device here): the few CameraX members AuthenticationActivity calls.
package androidx.camera.core;

/** Camera stand-in: a failed capture. */
public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
