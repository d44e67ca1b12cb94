/*
 * Checks AuthenticationActivity's biometric unlock through Robolectric's biometric shadows, and
 * the lock-screen background that is picked by long press and cleared from SettingsActivity.
 * startWithBiometrics registers a user, enables the biometric preference and makes the shadow
 * BiometricManager report that strong biometrics and the device credential can authenticate, all
 * before the activity is built so they hold when it starts. Each biometric test then completes the
 * shadow prompt's current session and idles so the callback's toast and navigation are in place
 * before assertions.
 */
package com.dorvovex.securething.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.dorvovex.securething.R;
import com.dorvovex.securething.TestSupport;
import com.dorvovex.securething.utils.AuthHelper;
import com.dorvovex.securething.utils.PreferenceHelper;

import org.junit.Test;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

/** Biometric unlock (Robolectric's biometric shadows) and the lock-screen background. */
@RunWith(RobolectricTestRunner.class)
public class LoginExtrasTest {

    private AuthenticationActivity startWithBiometrics() {
        TestSupport.registerUser();
        new PreferenceHelper(TestSupport.app()).setBiometricEnabled(true);
        ShadowBiometricManager sensor =
                Shadow.extract(TestSupport.app().getSystemService(BiometricManager.class));
        // Without setCanAuthenticate(true) the shadow reports no usable sensor, whatever the
        // preference says.
        sensor.setCanAuthenticate(true);
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    @Test
    public void biometricSuccessOpensMainWithABiometricSession() {
        AuthenticationActivity activity = startWithBiometrics();
        // The expected label names both biometric and screen lock, matching the two authenticator
        // flags set above.
        assertEquals("Use Biometric or Screen Lock",
                ((TextView) activity.findViewById(R.id.tvUseBiometric)).getText().toString());

        // Ends the prompt's current session as a success; idle then runs the callback posted to
        // the main looper.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestSupport.idle();

        // The greeting uses the name that TestSupport.registerUser stored.
        assertEquals("Welcome back, Alice!", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A successful prompt must also record "biometric" as the current authentication method.
        assertEquals("biometric", new AuthHelper(activity).getCurrentAuthMethod());
    }

    @Test
    public void biometricErrorShowsItsMessage() {
        AuthenticationActivity activity = startWithBiometrics();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        TestSupport.idle();
        // The error's message string is what the user sees as the toast.
        assertEquals("Too many attempts", ShadowToast.getTextOfLatestToast());
        // Drains every started intent and requires that none names a component, so no explicit
        // activity such as MainActivity was opened on error.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedBackgroundIsStoredShownAndClearedFromSettings() throws Exception {
        TestSupport.registerUser();
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        // A long press on the background image starts the document picker for a result.
        activity.findViewById(R.id.backgroundImageView).performLongClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        File file = new File(activity.getCacheDir(), "bg.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Native graphics mode makes this a real 8x8 PNG that the activity can decode and
            // show.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri image = Uri.fromFile(file);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        TestSupport.idle();
        PreferenceHelper prefs = new PreferenceHelper(activity);
        // The stored preference is exactly the picked URI's string form.
        assertEquals(image.toString(), prefs.getAuthBackgroundUri());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backgroundImageView).getVisibility());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Clearing happens synchronously on click, so the preference can be checked without
        // idling.
        settings.findViewById(R.id.btnClearBg).performClick();
        assertNull(prefs.getAuthBackgroundUri());
        assertEquals("Background reset to default", ShadowToast.getTextOfLatestToast());
    }
}
