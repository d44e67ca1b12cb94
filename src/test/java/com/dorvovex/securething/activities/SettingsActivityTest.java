/*
 * Drives the settings screen under Robolectric with native graphics and checks each action through
 * its widgets, toasts, dialogs, stored preferences and package-manager component states. start()
 * registers a user before building the activity, so the password and username checks compare
 * against stored credentials. The helpers lay out the icon grid at a fixed size so its rows exist,
 * poll the main looper until background work reports, write real PNG files to the cache directory,
 * and feed them back through the document-picker result path. resetNightMode runs after every
 * test, so the dark mode set by one test does not carry into the next.
 */
package com.dorvovex.securething.activities;

import static com.dorvovex.securething.TestSupport.click;
import static com.dorvovex.securething.TestSupport.idle;
import static com.dorvovex.securething.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvovex.securething.R;
import com.dorvovex.securething.TestSupport;
import com.dorvovex.securething.utils.AuthHelper;
import com.dorvovex.securething.utils.IconManager;
import com.dorvovex.securething.utils.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {
    /**
     * BLUE is the alias component name passed to state(); ON and OFF are the PackageManager
     * enabled-state constants that getComponentEnabledSetting returns.
     */
    private static final String BLUE = "com.dorvovex.securething.BlueIcon";
    private static final int ON = android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    private static final int OFF = android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

    /**
     * setup() runs create, start and resume, so the returned activity is already showing its
     * views.
     */
    private SettingsActivity start() {
        TestSupport.registerUser();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * The default night mode is a process-wide static, so the switch to MODE_NIGHT_YES in
     * versionThemeColourAndDarkMode would otherwise stay in force for later tests.
     */
    @After
    public void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Checks the condition before each 50 ms sleep and idles the main looper after it, so
     * callbacks posted by background work get to run; fails once 5 seconds have passed. A
     * condition that is already true returns at once without idling.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * The grid is measured at exactly 900 px wide and at most 3000 px tall, then laid out, so
     * RecyclerView binds view holders; findViewHolderForAdapterPosition returns null for a
     * position that was not laid out, and .itemView then throws.
     */
    private static View item(RecyclerView grid, int position) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 900, grid.getMeasuredHeight());
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Lays the grid out again on every call, so the indicator reflects the adapter's latest
     * binding rather than a stale row.
     */
    private static boolean selected(RecyclerView grid, int position) {
        return item(grid, position).findViewById(R.id.selectionIndicator).getVisibility() == View.VISIBLE;
    }

    private static int state(String alias) {
        return TestSupport.app().getPackageManager().getComponentEnabledSetting(
                new ComponentName(TestSupport.app(), alias));
    }

    /**
     * The file name carries the size, so png(20) and png(100) write img20.png and img100.png side
     * by side; for example, png(20) gives a blank 20x20 image, below the 48-pixel minimum named in
     * the refusal toast.
     */
    private static Uri png(int size) throws Exception {
        File file = new File(TestSupport.app().getCacheDir(), "img" + size + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Asserts that the click started an ACTION_OPEN_DOCUMENT request for a result, then delivers
     * RESULT_OK with the uri as data back to that request and idles so the result handler runs.
     */
    private static void pick(Activity activity, int button, Uri uri) {
        click(root(activity), button);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    @Test
    public void pickingAnIconEnablesItsAliasAndResetRestoresTheDefault() throws Exception {
        SettingsActivity activity = start();
        PreferenceHelper prefs = new PreferenceHelper(activity);
        RecyclerView grid = activity.findViewById(R.id.recyclerIconOptions);
        // The default icon at position 0 is selected when the screen opens.
        assertTrue(selected(grid, 0));

        // The click goes to the card inside the row, and the change completes asynchronously, so
        // the preference and the selection are awaited together.
        item(grid, 1).findViewById(R.id.cardIconOption).performClick();
        await(() -> BLUE.equals(prefs.getCurrentIconAlias()) && selected(grid, 1));
        assertEquals(ON, state(BLUE));
        assertEquals(OFF, state(IconManager.DEFAULT_ALIAS));
        assertFalse(selected(grid, 0));

        // Reset asks for confirmation first; only the positive button applies it, and the default
        // alias then ends enabled with the other one disabled.
        click(root(activity), R.id.btnResetIcon);
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> IconManager.DEFAULT_ALIAS.equals(prefs.getCurrentIconAlias()) && selected(grid, 0));
        assertEquals(ON, state(IconManager.DEFAULT_ALIAS));
        assertEquals(OFF, state(BLUE));
        assertFalse(selected(grid, 1));
    }

    @Test
    public void iconChangeEndingAfterTheScreenClosedShowsNoDialog() throws Exception {
        TestSupport.registerUser();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        item(controller.get().findViewById(R.id.recyclerIconOptions), 1).findViewById(R.id.cardIconOption).performClick();
        // Destroys the screen while the icon change is still running. String.valueOf turns a
        // missing toast into the text "null", so the wait keeps polling instead of throwing.
        controller.pause().stop().destroy();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("App icon changed"));
        // After the change finishes late, the latest dialog must not be showing over the destroyed
        // screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void customIconRefusesATinyImageAndAcceptsAGoodOne() throws Exception {
        SettingsActivity activity = start();
        IconManager icons = new IconManager(activity);
        // The 20x20 image is refused by the validator directly before it goes through the picker
        // path.
        assertFalse(icons.isValidIconImage(png(20)));

        pick(activity, R.id.btnSelectCustomIcon, png(20));
        assertEquals("Please select a valid image (48x48 to 2048x2048 pixels)",
                ShadowToast.getTextOfLatestToast());
        // The refusal leaves no custom icon stored.
        assertFalse(icons.hasCustomIcon());

        // 100 px lies inside the 48 to 2048 range; creation finishes in the background, so the
        // success toast is awaited.
        pick(activity, R.id.btnSelectCustomIcon, png(100));
        await(() -> "Custom icon created successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(icons.hasCustomIcon());
    }

    @Test
    public void autoLockTimeoutIsValidated() {
        SettingsActivity activity = start();
        PreferenceHelper prefs = new PreferenceHelper(activity);
        // The order matters: the valid 30 goes first and stores the value, then 3 (below the
        // 5-second minimum) and "abc" (not a number) must each leave the stored 30 unchanged.
        String[][] cases = {{"30", "Auto-lock time saved"}, {"3", "Minimum timeout is 5 seconds"},
                {"abc", "Please enter a valid number"}};
        for (String[] c : cases) {
            type(root(activity), R.id.etLockTimeout, c[0]);
            click(root(activity), R.id.btnSaveTimeout);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertEquals(30, prefs.getAutoLockTime());
        }
    }

    @Test
    public void passwordChangeIsValidatedThenApplied() {
        SettingsActivity activity = start();
        // The cases are an empty field, a mismatch, a 3-character password below the 6 minimum,
        // and finally a valid pair; only the last one changes the password.
        String[][] cases = {{"", "newpass1", "Please enter both fields"},
                {"newpass1", "newpass2", "Passwords don't match"},
                {"abc", "abc", "Password must be at least 6 characters"},
                {"newpass1", "newpass1", "Password changed successfully"}};
        for (String[] c : cases) {
            type(root(activity), R.id.etNewPassword, c[0]);
            type(root(activity), R.id.etConfirmPassword, c[1]);
            click(root(activity), R.id.btnChangePassword);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // A fresh AuthHelper reads the stored credential, so this proves the new password was
        // saved and TestSupport.PASSWORD no longer works.
        AuthHelper auth = new AuthHelper(activity);
        assertTrue(auth.authenticate("newpass1"));
        assertFalse(auth.authenticate(TestSupport.PASSWORD));
    }

    @Test
    public void usernameChangeIsValidatedAndReturnedToTheCaller() {
        SettingsActivity activity = start();
        // An empty name and the name already stored are both refused without setting a result
        // intent.
        String[][] cases = {{"", "Username cannot be empty"}, {"Alice", "New username same as current"}};
        for (String[] c : cases) {
            type(root(activity), R.id.etNewUsername, c[0]);
            click(root(activity), R.id.btnChangeUsername);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getResultIntent());
        }
        // Surrounding spaces are trimmed before storing, and the trimmed name goes back to the
        // caller with RESULT_OK in the new_username extra.
        type(root(activity), R.id.etNewUsername, " Bob ");
        click(root(activity), R.id.btnChangeUsername);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Bob", shadowOf(activity).getResultIntent().getStringExtra("new_username"));
        assertEquals("Bob", new PreferenceHelper(activity).getUserName());

        // Back to the first name in the same visit: compared with the name stored now
        type(root(activity), R.id.etNewUsername, "Alice");
        click(root(activity), R.id.btnChangeUsername);
        assertEquals("Username changed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Alice", new PreferenceHelper(activity).getUserName());
    }

    @Test
    public void versionThemeColourAndDarkMode() {
        SettingsActivity activity = start();
        PreferenceHelper prefs = new PreferenceHelper(activity);
        assertEquals("Version: 1.0",
                ((TextView) activity.findViewById(R.id.tvAppVersion)).getText().toString());
        // No idle: the recreate() these post loops forever under Robolectric.
        activity.findViewById(R.id.colorGreen).performClick();
        // The stored theme value is the colour resource id itself.
        assertEquals(R.color.green, prefs.getThemeColor());
        // The switch sets both the stored flag and the global default night mode; resetNightMode
        // undoes the global part.
        activity.findViewById(R.id.switchDarkMode).performClick();
        assertTrue(prefs.isDarkModeEnabled());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void backgroundImageIsStoredAndCleared() throws Exception {
        SettingsActivity activity = start();
        PreferenceHelper prefs = new PreferenceHelper(activity);
        // This content Uri is only stored; the preference holds its string form exactly as given.
        Uri uri = Uri.parse("content://com.example.docs/document/7");
        pick(activity, R.id.btnSelectBg, uri);
        assertEquals("Background image updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(uri.toString(), prefs.getAuthBackgroundUri());

        // Clearing removes the stored value, so the getter returns null.
        click(root(activity), R.id.btnClearBg);
        assertEquals("Background reset to default", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getAuthBackgroundUri());
    }
}
