/*
 * Keeps an on-device SQLite log in two tables. One holds general activity events. The other holds
 * failed login attempts, each optionally linked to a JPEG selfie saved under the app's files
 * directory. The log helpers all pass through logActivity, which inserts one timestamped row and
 * then sends a broadcast limited to this app's package. The readers return the newest rows first,
 * capped at 100 activities and 50 failed attempts. The delete, clear and cleanup methods also
 * remove the selfie files referenced by the attempt rows they delete.
 */
package com.dorvovex.securething.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Build;

import com.dorvovex.securething.models.ActivityHistoryItem;
import com.dorvovex.securething.models.FailedLoginAttempt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HistoryManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "secure_history.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, and onUpgrade drops both
     * tables.
     */
    private static final int DATABASE_VERSION = 1;

    // Table and columns
    private static final String TABLE_ACTIVITY_HISTORY = "activity_history";
    private static final String TABLE_FAILED_LOGINS = "failed_login_attempts";

    // Activity History columns
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_ACTIVITY_TYPE = "activity_type";
    private static final String COLUMN_ACTIVITY_DESCRIPTION = "activity_description";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_ADDITIONAL_INFO = "additional_info";

    // Failed Login Attempts columns
    private static final String COLUMN_ATTEMPT_ID = "attempt_id";
    private static final String COLUMN_ATTEMPT_TIMESTAMP = "attempt_timestamp";
    private static final String COLUMN_IP_ADDRESS = "ip_address";
    private static final String COLUMN_DEVICE_INFO = "device_info";
    private static final String COLUMN_SELFIE_PATH = "selfie_path";
    private static final String COLUMN_PASSWORD_ENTERED = "password_entered";

    /**
     * Used after construction to send broadcasts and to find the selfie folder under getFilesDir.
     */
    private Context context;

    public HistoryManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs only when the database file does not exist yet. Timestamps are stored as INTEGER
     * milliseconds taken from System.currentTimeMillis.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create Activity History table
        String createActivityHistoryTable = "CREATE TABLE " + TABLE_ACTIVITY_HISTORY + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_ACTIVITY_TYPE + " TEXT NOT NULL,"
                + COLUMN_ACTIVITY_DESCRIPTION + " TEXT NOT NULL,"
                + COLUMN_TIMESTAMP + " INTEGER NOT NULL,"
                + COLUMN_ADDITIONAL_INFO + " TEXT"
                + ")";

        // Create Failed Login Attempts table
        String createFailedLoginsTable = "CREATE TABLE " + TABLE_FAILED_LOGINS + "("
                + COLUMN_ATTEMPT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_ATTEMPT_TIMESTAMP + " INTEGER NOT NULL,"
                + COLUMN_IP_ADDRESS + " TEXT,"
                + COLUMN_DEVICE_INFO + " TEXT,"
                + COLUMN_SELFIE_PATH + " TEXT,"
                + COLUMN_PASSWORD_ENTERED + " TEXT"
                + ")";

        db.execSQL(createActivityHistoryTable);
        db.execSQL(createFailedLoginsTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped without migrating their rows, then rebuilt empty. Selfie files
        // named by the dropped rows remain on disk.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITY_HISTORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAILED_LOGINS);
        onCreate(db);
    }

    /**
     * Log any activity in the app
     */
    public void logActivity(String activityType, String description, String additionalInfo) {
        SQLiteDatabase db = this.getWritableDatabase();

        String insertQuery = "INSERT INTO " + TABLE_ACTIVITY_HISTORY
                + " (" + COLUMN_ACTIVITY_TYPE + ", " + COLUMN_ACTIVITY_DESCRIPTION
                + ", " + COLUMN_TIMESTAMP + ", " + COLUMN_ADDITIONAL_INFO + ")"
                + " VALUES (?, ?, ?, ?)";

        // Values are bound to the ? placeholders, so quotes in the text need no escaping.
        // additionalInfo may be null. A null type or description breaks the NOT NULL constraint
        // and makes the insert throw.
        db.execSQL(insertQuery, new Object[]{
                activityType,
                description,
                System.currentTimeMillis(),
                additionalInfo
        });

        db.close();

        // Notify listeners that a new activity was logged
        Intent intent = new Intent("com.dorvovex.securething.ACTIVITY_LOGGED");
        // setPackage limits delivery to receivers in this app's own package. Only the type and
        // description are attached; additionalInfo is not.
        intent.setPackage(context.getPackageName());
        intent.putExtra("activity_type", activityType);
        intent.putExtra("description", description);
        context.sendBroadcast(intent);
    }

    /**
     * Log file access/operations
     */
    public void logFileAccess(String fileName, String action) {
        // Example: fileName "a.jpg" with action "Opened" stores the description "Opened: a.jpg"
        // and the info "File: a.jpg".
        logActivity("FILE_ACCESS", action + ": " + fileName, "File: " + fileName);
    }

    /**
     * Log authentication events
     */
    public void logAuthentication(String method, boolean success) {
        String status = success ? "SUCCESS" : "FAILED";
        // Example: method "PIN" with success false gives "PIN authentication failed" and "Method:
        // PIN, Status: FAILED".
        logActivity("AUTHENTICATION", method + " authentication " + status.toLowerCase(),
                "Method: " + method + ", Status: " + status);
    }

    /**
     * Log settings changes
     */
    public void logSettingsChange(String setting, String oldValue, String newValue) {
        logActivity("SETTINGS_CHANGE", "Changed " + setting,
                "Old: " + oldValue + ", New: " + newValue);
    }

    /**
     * Log app launch/close
     */
    public void logAppLaunch() {
        // Build.MODEL is the device model name reported by the system.
        logActivity("APP_LAUNCH", "Application started",
                "Device: " + Build.MODEL);
    }

    public void logAppExit() {
        // Passes no additional info, which the nullable column accepts.
        logActivity("APP_EXIT", "Application closed", null);
    }

    /**
     * Log file operations
     */
    public void logFileOperation(String operation, String fileName, boolean success) {
        String status = success ? "successful" : "failed";
        // Example: operation "Delete", fileName "x.pdf" and success true give "Delete successful:
        // x.pdf".
        logActivity("FILE_OPERATION", operation + " " + status + ": " + fileName,
                "Operation: " + operation + ", File: " + fileName + ", Success: " + success);
    }

    /**
     * Get all activity history
     */
    public List<ActivityHistoryItem> getActivityHistory() {
        List<ActivityHistoryItem> historyList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        // Only the 100 newest rows are returned. Older rows stay in the table until
        // cleanupOldEntries or clearAllHistory removes them.
        String selectQuery = "SELECT * FROM " + TABLE_ACTIVITY_HISTORY
                + " ORDER BY " + COLUMN_TIMESTAMP + " DESC LIMIT 100";

        Cursor cursor = db.rawQuery(selectQuery, null);

        // moveToFirst is false on an empty table, so the result is then an empty list.
        if (cursor.moveToFirst()) {
            do {
                ActivityHistoryItem item = new ActivityHistoryItem();
                // getColumnIndexOrThrow throws if a named column is absent from the result, so
                // these names must match the columns created in onCreate.
                item.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)));
                item.setActivityType(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACTIVITY_TYPE)));
                item.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACTIVITY_DESCRIPTION)));
                item.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP)));
                item.setAdditionalInfo(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ADDITIONAL_INFO)));
                historyList.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return historyList;
    }

    /**
     * Log failed login attempt with selfie
     */
    public void logFailedLoginAttempt(String ipAddress, String deviceInfo,
                                      String passwordEntered, Bitmap selfieBitmap) {
        // Save selfie and get file path
        String selfiePath = null;
        // With no bitmap, or when saving fails, selfiePath stays null. The row is still inserted
        // either way.
        if (selfieBitmap != null) {
            selfiePath = saveSelfieImage(selfieBitmap);
        }

        SQLiteDatabase db = this.getWritableDatabase();

        String insertQuery = "INSERT INTO " + TABLE_FAILED_LOGINS
                + " (" + COLUMN_ATTEMPT_TIMESTAMP + ", " + COLUMN_IP_ADDRESS
                + ", " + COLUMN_DEVICE_INFO + ", " + COLUMN_SELFIE_PATH
                + ", " + COLUMN_PASSWORD_ENTERED + ")"
                + " VALUES (?, ?, ?, ?, ?)";

        // Example of the stored mask: "ab c" becomes "** *", which keeps the length and the
        // whitespace positions.
        db.execSQL(insertQuery, new Object[]{
                System.currentTimeMillis(),
                ipAddress,
                deviceInfo,
                selfiePath,
                // Only a mask of the entered secret is kept: each character but a space becomes '*'
                passwordEntered == null ? null : passwordEntered.replaceAll("\\S", "*")
        });

        db.close();

        // Notify listeners that a failed login was logged
        Intent intent = new Intent("com.dorvovex.securething.FAILED_LOGIN_LOGGED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("ip_address", ipAddress);
        // selfie_path may be null. Neither the entered text nor its mask goes into the broadcast.
        intent.putExtra("selfie_path", selfiePath);
        context.sendBroadcast(intent);
    }

    /**
     * Save selfie image to internal storage
     */
    private String saveSelfieImage(Bitmap bitmap) {
        try {
            // Selfies go into a security_selfies folder inside the app's private files directory.
            // The result of mkdirs is not checked, so a missing folder shows up as an IOException
            // when the stream opens.
            File directory = new File(context.getFilesDir(), "security_selfies");
            if (!directory.exists()) {
                directory.mkdirs();
            }

            // The name comes from the current millisecond, so two saves in the same millisecond
            // share one file name.
            String filename = "failed_login_" + System.currentTimeMillis() + ".jpg";
            File file = new File(directory, filename);

            FileOutputStream fos = new FileOutputStream(file);
            // Written as JPEG at quality 80 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();

            // This absolute path is stored in the row, and the delete, clear and cleanup methods
            // later use it to remove the file.
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get all failed login attempts
     */
    public List<FailedLoginAttempt> getFailedLoginAttempts() {
        List<FailedLoginAttempt> attemptsList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        // Only the 50 newest attempts are returned.
        String selectQuery = "SELECT * FROM " + TABLE_FAILED_LOGINS
                + " ORDER BY " + COLUMN_ATTEMPT_TIMESTAMP + " DESC LIMIT 50";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                FailedLoginAttempt attempt = new FailedLoginAttempt();
                attempt.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ATTEMPT_ID)));
                attempt.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ATTEMPT_TIMESTAMP)));
                attempt.setIpAddress(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IP_ADDRESS)));
                attempt.setDeviceInfo(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DEVICE_INFO)));
                attempt.setSelfiePath(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SELFIE_PATH)));
                // Holds the masked form written by logFailedLoginAttempt.
                attempt.setPasswordEntered(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PASSWORD_ENTERED)));
                attemptsList.add(attempt);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return attemptsList;
    }

    /**
     * Get failed login attempts count
     */
    public int getFailedLoginAttemptsCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts every stored attempt, not only the 50 that getFailedLoginAttempts returns.
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_FAILED_LOGINS;
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = 0;

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();
        db.close();
        return count;
    }

    /**
     * Delete specific failed login attempt
     */
    public void deleteFailedLoginAttempt(FailedLoginAttempt attempt) {
        // The row is found by the attempt's id, so the attempt should come from
        // getFailedLoginAttempts. An id that matches no row deletes nothing and raises no error.
        SQLiteDatabase db = this.getWritableDatabase();

        // Delete associated selfie file
        if (attempt.getSelfiePath() != null && !attempt.getSelfiePath().isEmpty()) {
            File selfieFile = new File(attempt.getSelfiePath());
            if (selfieFile.exists()) {
                // The result of delete is ignored, and the row is removed even if the file stays.
                selfieFile.delete();
            }
        }

        // Delete from database
        db.delete(TABLE_FAILED_LOGINS,
                COLUMN_ATTEMPT_ID + " = ?",
                new String[]{String.valueOf(attempt.getId())});

        db.close();
    }

    /**
     * Clear all history (both activity history and failed logins)
     */
    public void clearAllHistory() {
        SQLiteDatabase db = this.getWritableDatabase();

        // Once everything is cleared, a SECURITY entry is logged, so the activity table then holds
        // that one new row.
        try {
            // Delete all activity history
            db.delete(TABLE_ACTIVITY_HISTORY, null, null);

            // Get all selfie paths to delete files
            List<String> selfiePaths = new ArrayList<>();
            // Selfie paths are read before the rows are deleted. The rows are the only record of
            // which files exist.
            Cursor cursor = db.rawQuery("SELECT " + COLUMN_SELFIE_PATH + " FROM " + TABLE_FAILED_LOGINS, null);
            if (cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(0);
                    if (path != null && !path.isEmpty()) {
                        selfiePaths.add(path);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // Delete all failed login attempts
            db.delete(TABLE_FAILED_LOGINS, null, null);

            // Delete all selfie files
            for (String path : selfiePaths) {
                File file = new File(path);
                if (file.exists()) {
                    // Files are removed only after their rows are gone, and a file that is already
                    // missing is skipped.
                    file.delete();
                }
            }

            // Log this action
            logActivity("SECURITY", "History cleared", "All history and failed login attempts cleared");

        } finally {
            db.close();
        }
    }

    /**
     * Delete entries older than the given number of days
     */
    public void cleanupOldEntries(int maxDays) {
        // Example: maxDays 7 gives a cutoff 604,800,000 ms before now. The 24L keeps the math in
        // long, so large day counts do not overflow int. A maxDays of 0 removes everything older
        // than this moment.
        long cutoffTime = System.currentTimeMillis() - (maxDays * 24L * 60L * 60L * 1000L);

        SQLiteDatabase db = this.getWritableDatabase();

        // Delete old activity history
        db.delete(TABLE_ACTIVITY_HISTORY,
                COLUMN_TIMESTAMP + " < ?",
                new String[]{String.valueOf(cutoffTime)});

        // Delete old failed logins and their selfie files
        Cursor cursor = db.rawQuery(
                "SELECT " + COLUMN_SELFIE_PATH + " FROM " + TABLE_FAILED_LOGINS
                        + " WHERE " + COLUMN_ATTEMPT_TIMESTAMP + " < ?",
                new String[]{String.valueOf(cutoffTime)});

        // The selfie files of old attempts are deleted before their rows go, using the same
        // cutoff.
        if (cursor.moveToFirst()) {
            do {
                String path = cursor.getString(0);
                if (path != null && !path.isEmpty()) {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // The same cutoffTime as the query above is used, so the rows removed match the files just
        // deleted.
        db.delete(TABLE_FAILED_LOGINS,
                COLUMN_ATTEMPT_TIMESTAMP + " < ?",
                new String[]{String.valueOf(cutoffTime)});

        db.close();
    }
}
