/*
 * Checks a remote JSON document for the current app version. When its "latest_version" differs
 * from the installed versionName, it posts a notification and shows a dialog, and both open the
 * download page in a browser. checkForUpdate queues a Volley GET on a shared static RequestQueue.
 * The response listener calls showUpdateNotification, which creates the channel first, and then
 * showUpdateDialog if the activity is still alive. Parse and network errors are only printed, so
 * the user sees nothing when a check fails.
 */
package com.dorvovex.securething.utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;

public class VersionUtils {

    /**
     * This is the default endpoint; checkForUpdate uses it unless the system property overrides
     * it.
     */
    private static final String VERSION_URL = "https://updates.example/version.json";
    /**
     * Channel creation and the notification builder must use this same ID, or the notification has
     * no channel on Android O and later.
     */
    private static final String CHANNEL_ID = "update_channel_id";
    // One queue for the app, so repeated checks share its worker threads
    private static RequestQueue queue;

    /**
     * Check for updates from server and notify user if new version is available.
     * Shows both a notification and a dialog.
     */
    public static void checkForUpdate(Activity activity) {
        if (queue == null) {
            // The queue is built from the application context, so the static field does not keep
            // the first Activity alive.
            queue = Volley.newRequestQueue(activity.getApplicationContext());
        }
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                // The system property "securething.update.url" points the check at another server
                System.getProperty("securething.update.url", VERSION_URL),
                null,
                response -> {
                    try {
                        // A response without this key throws JSONException, which is caught below
                        // and only printed.
                        String latestVersion = response.getString("latest_version");
                        String currentVersion = activity
                                .getPackageManager()
                                .getPackageInfo(activity.getPackageName(), 0).versionName;

                        // This is a string equality test, not an ordering, so any difference
                        // triggers the prompt, including a server version lower than the installed
                        // one.
                        if (!latestVersion.equals(currentVersion)) {
                            // Show notification and dialog
                            showUpdateNotification(activity);
                            // Volley delivers responses on the main thread, so the dialog can be
                            // built here, unless the activity was closed or rotated meanwhile.
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                showUpdateDialog(activity);
                            }
                        }
                    } catch (JSONException | PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                },
                error -> error.printStackTrace()
        );

        queue.add(request);
    }

    /**
     * Show update dialog with user-friendly message
     */
    private static void showUpdateDialog(Activity activity) {
        // setCancelable(false) means back presses and outside taps do not close the dialog; only
        // its two buttons do.
        new AlertDialog.Builder(activity)
                .setTitle("New Version Available")
                .setMessage("A newer version of SecureThing is available. Download now from our site.")
                .setCancelable(false)
                .setPositiveButton("Update Now", (dialog, which) -> {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example"));
                    activity.startActivity(browserIntent);
                })
                .setNegativeButton("Later", null)
                .show();
    }

    /**
     * Show system notification for update availability
     */
    private static void showUpdateNotification(Context context) {
        createNotificationChannel(context);

        // Open link in browser
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example"));
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent with request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("New Version Available")
                .setContentText("Tap to download the latest version of SecureThing.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // A fixed notification ID means repeated checks replace the same notification instead of
        // stacking new ones.
        notificationManager.notify(1002, builder.build());
    }

    /**
     * Create notification channel for Android O and above
     */
    private static void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26 (O); on older versions NotificationCompat
        // ignores the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "App Update Channel";
            String description = "Notifies users when new app version is available";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // Creating a channel that already exists does not change its importance, so
                // calling this on every notification is harmless.
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
