/*
 * Drives AuthenticationActivity under Robolectric by typing into its fields and clicking its
 * buttons. It then checks toasts, stored preferences, started intents and the failed-login
 * history. Registration and unlock tests cover the success paths and each validation message.
 * Failed-attempt tests check that the third wrong password, with camera permission granted, logs
 * one attempt with a masked password and a decodable photo, and that without the permission it
 * only warns. Every test starts a fresh activity, and TestSupport.registerUser seeds a user where
 * one is needed.
 */
package com.dorvovex.securething.activities;

import static com.dorvovex.securething.TestSupport.click;
import static com.dorvovex.securething.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.dorvovex.securething.R;
import com.dorvovex.securething.TestSupport;
import com.dorvovex.securething.models.FailedLoginAttempt;
import com.dorvovex.securething.utils.HistoryManager;
import com.dorvovex.securething.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {

    private AuthenticationActivity start() {
        // setup() drives the activity through create, start and resume so its views exist before
        // typing.
        return Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
    }

    private static View root(AuthenticationActivity activity) {
        // The decor view is the root, so findViewById reaches the whole content layout.
        return activity.getWindow().getDecorView();
    }

    @Test
    public void registrationStoresTheUserAndOpensMain() {
        AuthenticationActivity activity = start();
        type(root(activity), R.id.etName, "Alice");
        type(root(activity), R.id.etPassword, "pass1");
        type(root(activity), R.id.etConfirmPassword, "pass1");
        click(root(activity), R.id.btnRegister);

        PreferenceHelper prefs = new PreferenceHelper(activity);
        assertTrue(prefs.isUserRegistered());
        assertEquals("Alice", prefs.getUserName());
        // verifyPassword shows the stored credential matches what was typed, not only that
        // something was saved.
        assertTrue(prefs.verifyPassword("pass1"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registrationRejectsBadInput() {
        // Each row is name, password, confirmation and expected toast; the last row has 3
        // characters, one below the minimum of 4.
        String[][] cases = {
                {"", "pass1", "pass1", "Please enter your name"},
                {"Alice", "", "pass1", "Please enter both password fields"},
                {"Alice", "pass1", "pass2", "Passwords don't match"},
                {"Alice", "abc", "abc", "Password must be at least 4 characters"}};
        // One activity serves all cases; every field is retyped each time so no earlier text
        // carries over.
        AuthenticationActivity activity = start();
        for (String[] c : cases) {
            type(root(activity), R.id.etName, c[0]);
            type(root(activity), R.id.etPassword, c[1]);
            type(root(activity), R.id.etConfirmPassword, c[2]);
            click(root(activity), R.id.btnRegister);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertFalse(new PreferenceHelper(activity).isUserRegistered());
            // Drains every started intent; none may name a component, so MainActivity was never
            // opened.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                assertNull(started.getComponent());
            }
        }
    }

    @Test
    public void rightPasswordUnlocks() {
        TestSupport.registerUser();
        AuthenticationActivity activity = start();
        type(root(activity), R.id.etPassword, TestSupport.PASSWORD);
        click(root(activity), R.id.btnUnlock);
        // The greeting carries the registered name, so the toast also shows the user was loaded.
        assertEquals("Welcome back, Alice!", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thirdWrongPasswordTakesAndLogsASecurityPhoto() {
        TestSupport.registerUser();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
        AuthenticationActivity activity = start();
        HistoryManager history = new HistoryManager(activity);

        // Two wrong passwords stay under the threshold: the warning shows the count, and nothing
        // is logged yet.
        for (int i = 1; i <= 2; i++) {
            type(root(activity), R.id.etPassword, "wrong" + i);
            click(root(activity), R.id.btnUnlock);
            assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());
        }
        TextView warning = activity.findViewById(R.id.tvFailedAttemptsWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertTrue(warning.getText().toString().startsWith("Failed attempts: 2"));
        // Empty before the third try, which shows logging waits for the third failure.
        assertTrue(history.getFailedLoginAttempts().isEmpty());

        type(root(activity), R.id.etPassword, "wrong3");
        click(root(activity), R.id.btnUnlock);
        // Advances two seconds of main-looper time so delayed capture and logging work can run.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);

        List<FailedLoginAttempt> attempts = history.getFailedLoginAttempts();
        assertEquals(1, attempts.size());
        // The typed text is not stored; the entry holds six asterisks instead.
        assertEquals("******", attempts.get(0).getPasswordEntered());
        assertNotNull(attempts.get(0).getDeviceInfo());
        File photo = new File(attempts.get(0).getSelfiePath());
        assertTrue(photo.exists());
        // A non-null decode shows the saved photo is a readable image and not an empty file.
        assertNotNull(BitmapFactory.decodeFile(photo.getPath()));
    }

    @Test
    public void withoutCameraPermissionNoPhotoIsTaken() {
        TestSupport.registerUser();
        // Denied before start so the activity sees no camera access from its first check.
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.CAMERA);
        AuthenticationActivity activity = start();
        for (int i = 1; i <= 3; i++) {
            type(root(activity), R.id.etPassword, "wrong" + i);
            click(root(activity), R.id.btnUnlock);
        }
        // Three failures with no camera give the permission toast and log nothing.
        assertEquals("Camera permission required for security", ShadowToast.getTextOfLatestToast());
        assertTrue(new HistoryManager(activity).getFailedLoginAttempts().isEmpty());
    }
}
