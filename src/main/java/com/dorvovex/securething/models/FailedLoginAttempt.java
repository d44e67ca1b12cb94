/*
 * Records one failed unlock attempt (time, IP address, device text, selfie file path and the typed
 * password) and turns it into display strings. All formatting methods read timestamp as epoch
 * milliseconds. The presence checks on ipAddress, deviceInfo and selfiePath feed both the display
 * fallbacks and the risk score, and the score in turn picks the colour.
 */
package com.dorvovex.securething.models;

import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Model class for storing failed login attempt information
 */
public class FailedLoginAttempt {

    /**
     * Stays 0 unless setId is called, because neither constructor sets it.
     */
    private long id;
    private long timestamp;
    private String ipAddress;
    private String deviceInfo;
    private String selfiePath;
    /**
     * Neither constructor sets this, so it stays null until setPasswordEntered is called.
     */
    private String passwordEntered; // The password entered in the failed attempt

    // Constructors
    public FailedLoginAttempt() {}

    public FailedLoginAttempt(long timestamp, String ipAddress, String deviceInfo, String selfiePath) {
        this.timestamp = timestamp;
        this.ipAddress = ipAddress;
        this.deviceInfo = deviceInfo;
        this.selfiePath = selfiePath;
    }

    // Getters and Setters
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getSelfiePath() {
        return selfiePath;
    }

    public void setSelfiePath(String selfiePath) {
        this.selfiePath = selfiePath;
    }

    public String getPasswordEntered() {
        return passwordEntered;
    }

    public void setPasswordEntered(String passwordEntered) {
        this.passwordEntered = passwordEntered;
    }

    // Utility methods
    public String getFormattedTimestamp() {
        // A new formatter is built on each call, so calls share no formatter state; month names
        // and AM/PM follow the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy 'at' hh:mm a", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    public String getShortTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, hh:mm a", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    public String getRelativeTime() {
        long now = System.currentTimeMillis();
        // A timestamp in the future gives a negative diff, which falls into the first branch and
        // reads "Just now".
        long diff = now - timestamp;

        if (diff < 60000) return "Just now";
        // Integer division truncates: a diff of 150000 gives 2, so "2 minutes ago"; a quotient of
        // exactly 1 keeps the singular form.
        if (diff < 3600000) return (diff / 60000) + " minute" + ((diff / 60000 > 1) ? "s" : "") + " ago";
        if (diff < 86400000) return (diff / 3600000) + " hour" + ((diff / 3600000 > 1) ? "s" : "") + " ago";
        // 604800000 ms is seven days; anything older falls through to the absolute short
        // timestamp.
        if (diff < 604800000) return (diff / 86400000) + " day" + ((diff / 86400000 > 1) ? "s" : "") + " ago";

        return getShortTimestamp();
    }

    public boolean hasSelfie() {
        return selfiePath != null && !selfiePath.trim().isEmpty();
    }

    public String getDisplayLocation() {
        if (ipAddress != null && !ipAddress.trim().isEmpty()) {
            return "IP: " + ipAddress;
        }
        return "Unknown location";
    }

    public String getDisplayDevice() {
        if (deviceInfo != null && !deviceInfo.trim().isEmpty()) {
            return deviceInfo;
        }
        return "Unknown device";
    }

    public String getMaskedPassword() {
        if (passwordEntered != null && !passwordEntered.trim().isEmpty()) {
            // Prints one asterisk per character of the original string, including surrounding
            // spaces; a whitespace-only entry counts as none.
            return "*".repeat(passwordEntered.length());
        }
        return "No password entered";
    }

    /**
     * Get risk level based on available information
     */
    public String getRiskLevel() {
        int riskScore = 0;

        // Every attempt starts at 1, so the lowest reachable score is 1 and "Low" needs all three
        // details present.
        riskScore++;

        if (!hasSelfie()) riskScore++;
        if (ipAddress == null || ipAddress.trim().isEmpty()) riskScore++;
        // Each missing detail adds one. For example, no selfie but a known IP and device gives 2,
        // "Medium"; two or three missing give 3 or 4, "High".
        if (deviceInfo == null || deviceInfo.trim().isEmpty()) riskScore++;

        if (riskScore <= 1) return "Low";
        if (riskScore <= 2) return "Medium";
        return "High";
    }

    public int getRiskColor() {
        // Switches on the string from getRiskLevel, so the case labels must match its return
        // values exactly.
        switch (getRiskLevel()) {
            case "Low":
                return Color.parseColor("#4CAF50"); // Green
            case "Medium":
                return Color.parseColor("#FF9800"); // Orange
            case "High":
                return Color.parseColor("#F44336"); // Red
            default:
                return Color.parseColor("#757575"); // Grey
        }
    }
}
