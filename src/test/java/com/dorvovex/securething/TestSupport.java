package com.dorvovex.securething;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dorvovex.securething.utils.PreferenceHelper;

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

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
