// Camera stand-in (no camera device here): the few CameraX members AuthenticationActivity calls.
package androidx.camera.core;

/** Camera stand-in: the preview use case; it shows nothing. */
public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider provider) {
        this.surfaceProvider = provider;
    }

    /** Where the preview would be drawn. */
    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
