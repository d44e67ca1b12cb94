/*
 * Holds one app's display name and package name with a flag saying whether it is locked; only that
 * flag can change after construction.
 */
package com.dorvovex.securething.models;

public class AppInfo {
    private String appName;
    private String packageName;
    private boolean isLocked;

    public AppInfo(String appName, String packageName, boolean isLocked) {
        this.appName = appName;
        this.packageName = packageName;
        this.isLocked = isLocked;
    }

    public String getAppName() { return appName; }
    public String getPackageName() { return packageName; }
    public boolean isLocked() { return isLocked; }
    public void setLocked(boolean locked) { isLocked = locked; }
}
