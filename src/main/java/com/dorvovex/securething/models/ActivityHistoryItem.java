/*
 * Holds one activity-log entry as a mutable bean that is filled through its setters. It turns the
 * stored type code and timestamp into text for display. Known type codes get readable labels and
 * unknown ones pass through unchanged. The timestamp is shown as an age counted against the device
 * clock.
 */
package com.dorvovex.securething.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of HistoryManager's activity log.
 */
public class ActivityHistoryItem {
    private long id;
    private String activityType;
    private String description;
    /**
     * Milliseconds since the epoch; getRelativeTime subtracts it from System.currentTimeMillis().
     */
    private long timestamp;
    private String additionalInfo;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    /**
     * Readable words for the types HistoryManager logs; an unknown type is shown as it is.
     */
    public String getActivityTypeDisplayName() {
        // Checked before the switch because switching on a null String throws
        // NullPointerException.
        if (activityType == null) return "Activity";
        switch (activityType) {
            case "AUTHENTICATION": return "Authentication";
            case "FILE_ACCESS": return "File Access";
            case "FILE_OPERATION": return "File Operation";
            case "APP_LAUNCH": return "App Launch";
            case "APP_EXIT": return "App Exit";
            case "SETTINGS_CHANGE": return "Settings Change";
            case "SECURITY": return "Security";
            default: return activityType;
        }
    }

    /**
     * Same wording as FailedLoginAttempt.getRelativeTime: "Just now", "5 minutes ago", ...,
     * and the short date from seven days on.
     */
    public String getRelativeTime() {
        // A timestamp in the future gives a negative diff, which is below 60000 and so reads "Just
        // now".
        long diff = System.currentTimeMillis() - timestamp;

        if (diff < 60000) return "Just now";
        // Integer division truncates: 150000 ms gives 2, so "2 minutes ago"; 90000 ms gives 1,
        // which has no plural "s".
        if (diff < 3600000) return (diff / 60000) + " minute" + ((diff / 60000 > 1) ? "s" : "") + " ago";
        if (diff < 86400000) return (diff / 3600000) + " hour" + ((diff / 3600000 > 1) ? "s" : "") + " ago";
        // 604800000 ms is seven days, so 3 days 5 hours reads "3 days ago".
        if (diff < 604800000) return (diff / 86400000) + " day" + ((diff / 86400000 > 1) ? "s" : "") + " ago";

        // A new formatter is built on each call, using the default locale for the month names and
        // AM/PM; the year is not shown.
        return new SimpleDateFormat("MMM dd, hh:mm a", Locale.getDefault()).format(new Date(timestamp));
    }
}
