package com.dorvovex.securething;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorvovex.securething.models.SecureFile;
import com.dorvovex.securething.utils.FileUtils;
import com.dorvovex.securething.utils.PreferenceHelper;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/** Small helpers shared by the screen tests. */
public final class TestSupport {
    public static final String PASSWORD = "secret12";

    private TestSupport() {
    }

    /** Stores a registered user "Alice" with PASSWORD, as registration does. */
    public static void registerUser() {
        PreferenceHelper prefs = new PreferenceHelper(app());
        prefs.setUserName("Alice");
        prefs.setPasswordHash(PASSWORD);
        prefs.setUserRegistered(true);
        prefs.setFirstRun(false);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Types into the view and clicks the button, then runs what the click posted. */
    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Writes bytes to the cache dir and imports them into the vault under that name. */
    public static SecureFile importFile(String name, byte[] bytes) throws Exception {
        File source = new File(app().getCacheDir(), "src_" + name);
        Files.write(source.toPath(), bytes);
        if (!FileUtils.importFile(app(), Uri.fromFile(source), name)) {
            throw new AssertionError("import failed: " + name);
        }
        return new SecureFile(new File(FileUtils.getSecureDirectory(app()), name));
    }

    /** Shows the fragment, resumed, in a plain FragmentActivity. */
    public static <T extends Fragment> T show(T fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
