/*
 * Holds one saved login as four strings that are set once in the constructor and only read through
 * getters, so an item cannot change after it is built.
 */
package com.dorvovex.securething.models;

/**
 * One saved login of the password manager, stored with Gson.
 */
public class PasswordItem {
    private String platform;
    private String username;
    private String password;
    private String notes;

    public PasswordItem(String platform, String username, String password, String notes) {
        this.platform = platform;
        this.username = username;
        this.password = password;
        this.notes = notes;
    }

    public String getPlatform() {
        return platform;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getNotes() {
        return notes;
    }
}
