/*
 * Checks the encryption self-test and the update check of the settings screen, pointing the check
 * at a local UpdateServer through the securething.update.url system property, which is cleared
 * after each test. poll idles the main looper until a condition holds or time runs out.
 * checkUpdates sets the URL, opens a fresh screen, clicks the check button and returns the shown
 * dialog's title, or null when no dialog is showing. The side effects of each check are measured
 * by counting posted notifications and the live Volley NetworkDispatcher threads.
 */
package com.dorvovex.securething.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.dorvovex.securething.R;
import com.dorvovex.securething.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsUpdateAndEncryptionTest {
    private static final String PROP = "securething.update.url";

    @After
    public void clearProperty() {
        System.clearProperty(PROP);
    }

    private static SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Idles first and checks afterwards, and returns the condition's final value, so a timeout
     * gives false rather than failing; each caller either asserts the result or ignores it.
     */
    private static boolean poll(long ms, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean() || System.currentTimeMillis() > end) return cond.getAsBoolean();
            Thread.sleep(50);
        }
    }

    @Test
    public void encryptionTestReportsSuccess() throws Exception {
        SettingsActivity activity = start();
        activity.findViewById(R.id.btnTestEncryption).performClick();
        // Waits up to 20 seconds for the first toast of the background self-test, then checks its
        // exact text.
        assertTrue(poll(20000, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("✅ Encryption test passed successfully!", ShadowToast.getTextOfLatestToast());
    }

    private static String checkUpdates(String url, long waitMs) throws Exception {
        System.setProperty(PROP, url);
        SettingsActivity activity = start();
        activity.findViewById(R.id.btnCheckUpdates).performClick();
        // The poll result is ignored on purpose: null below means no dialog was showing within
        // waitMs, and "?" marks a dialog that has no appcompat title view.
        poll(waitMs, () -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? "?" : title.getText().toString();
    }

    private static int notifications() {
        NotificationManager nm = (NotificationManager)
                TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).size();
    }

    /**
     * Counts the alive NetworkDispatcher threads across the whole JVM; the test takes a baseline
     * first, so only the difference is meaningful.
     */
    private static long requestThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void updateCheckPromptsOnlyForAnotherVersion() throws Exception {
        // Port 0 lets the server pick a free port, read back through getPort; the server answers
        // with the contents of versionFile.
        Path versionFile = Files.createTempFile("version", ".txt");
        UpdateServer server = new UpdateServer(0, versionFile);
        long threads = requestThreads();
        try {
            String url = "http://127.0.0.1:" + server.getPort() + "/version.json";
            // "1.0" matches the version shown on the settings screen, so no dialog and no
            // notification appear.
            Files.writeString(versionFile, "1.0");
            assertNull(checkUpdates(url, 3000));
            assertEquals(0, notifications());

            // Any other version gives the titled dialog and exactly one notification.
            Files.writeString(versionFile, "1.1");
            assertEquals("New Version Available", checkUpdates(url, 10000));
            assertEquals(1, notifications());
            // Both checks ran on one queue's four request threads
            assertTrue(requestThreads() - threads <= 4);

            // A screen closed before the answer gets the notification alone
            ShadowDialog.reset();
            ((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            ActivityController<SettingsActivity> closed = Robolectric.buildActivity(SettingsActivity.class).setup();
            closed.get().findViewById(R.id.btnCheckUpdates).performClick();
            closed.pause().stop().destroy();
            assertTrue(poll(10000, () -> notifications() == 1));
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            server.stop();
            Files.deleteIfExists(versionFile);
        }
    }

    @Test
    public void serverDownGivesNoDialog() throws Exception {
        // Binds port 0 to get a free port and closes it at once, so nothing is listening there and
        // the check fails to connect.
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        assertNull(checkUpdates("http://127.0.0.1:" + port + "/version.json", 3000));
        assertEquals(0, notifications());
    }
}
