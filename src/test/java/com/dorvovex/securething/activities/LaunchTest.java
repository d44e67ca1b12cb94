/*
 * Resolves the launcher activity from the manifest and checks which first screen it shows:
 * registration on a fresh install, unlock once a user is registered. launch() asks the
 * PackageManager rather than naming a class, so a change of launcher entry in the manifest is
 * exercised too. The fixed screen qualifiers give the captured screen a set size, and native
 * graphics mode is what makes drawing the decor view produce real pixels.
 */
package com.dorvovex.securething.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dorvovex.securething.R;
import com.dorvovex.securething.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a launcher would: the manifest's launcher activity, resolved through the
 * PackageManager, and saves its first screen as a PNG (target/first-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {

    private Activity launch() throws Exception {
        // setPackage confines resolution to this app, so another app's launcher cannot match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(TestSupport.app().getPackageName());
        ResolveInfo info = TestSupport.app().getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity in the manifest", info);
        // asSubclass throws a ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The launcher intent is handed to the activity so it starts with the same intent a
        // launcher would send.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        TestSupport.idle();
        return activity;
    }

    @Test
    public void firstStartShowsRegistrationAndSavesTheScreen() throws Exception {
        Activity activity = launch();
        assertNotNull(activity.findViewById(R.id.btnRegister));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which comes from the configured screen
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The system property shot.file overrides where the PNG goes; the default path is relative
        // to the working directory.
        File out = new File(System.getProperty("shot.file", "target/first-screen.png"));
        try (OutputStream os = new FileOutputStream(out)) {
            // compress returns false when encoding or writing fails, so a bad save fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("first screen saved to " + out.getAbsolutePath());
    }

    @Test
    public void registeredUserGetsTheUnlockScreen() throws Exception {
        TestSupport.registerUser();
        Activity activity = launch();
        assertNotNull(activity.findViewById(R.id.btnUnlock));
        // The unlock layout must not carry the registration button at all.
        assertEquals(null, activity.findViewById(R.id.btnRegister));
    }
}
