/*
 * Manages unlocking by password, pattern or biometric. It checks credentials through
 * PreferenceHelper and, on success, opens a 30-minute session held both in memory (flag, last-auth
 * time, session password) and in a private SharedPreferences file (token, expiry, last-auth time,
 * method). isSessionValid is the gate that many status methods go through: it needs the in-memory
 * flag and password plus an unexpired stored token, and it calls clearSession, wiping both halves,
 * once either clock runs out. extendSession, maintainSession and changePassword move the expiry
 * forward, while logout, resetAuthentication and failed password or pattern attempts clear the
 * session. PBKDF2 helpers hash and verify passwords with a 16-byte salt stored ahead of the hash.
 */
package com.dorvovex.securething.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorvovex.securething.views.PatternLockView;

import java.util.List;

public class AuthHelper {

    private final Context context;
    private final PreferenceHelper preferenceHelper;
    private static final String TAG = "AuthHelper";

    /**
     * Name of the private SharedPreferences file that holds only the session keys; clearSession
     * removes all four keys below from it.
     */
    private static final String SESSION_PREFS = "session_prefs";
    private static final String KEY_SESSION_TOKEN = "session_token";
    private static final String KEY_SESSION_EXPIRY = "session_expiry";
    private static final String KEY_LAST_AUTH_TIME = "last_auth_time";
    private static final String KEY_AUTH_METHOD = "auth_method"; // "password", "pattern" or "biometric"
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. It is used both for the persisted expiry and for the
     * in-memory lastAuthTime check.
     */
    private static final long SESSION_TIMEOUT = 30 * 60 * 1000; // 30 minutes

    private final SharedPreferences sessionPrefs;
    /**
     * In-memory session state: every successful authentication sets this flag and lastAuthTime,
     * and clearSession resets them to false and 0.
     */
    private boolean isAuthenticated;
    private long lastAuthTime;

    /**
     * Held only in memory. Depending on how the session opened, it is the typed password, a
     * generated biometric value or a pattern-derived string; a null here makes isSessionValid
     * return false.
     */
    private String currentSessionPassword;

    /**
     * Runs checkExistingSession last, after the fields have their defaults, so a stale session
     * found in preferences is wiped at construction.
     */
    public AuthHelper(Context context) {
        this.context = context;
        this.preferenceHelper = new PreferenceHelper(context);
        this.sessionPrefs = context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE);
        this.isAuthenticated = false;
        this.lastAuthTime = 0;
        this.currentSessionPassword = null;

        // Check for existing valid session
        checkExistingSession();
    }

    /**
     * Check if there's an existing valid session
     */
    private void checkExistingSession() {
        // Reads the persisted token and expiry; a missing expiry reads as 0, which counts as
        // expired.
        String sessionToken = sessionPrefs.getString(KEY_SESSION_TOKEN, null);
        long sessionExpiry = sessionPrefs.getLong(KEY_SESSION_EXPIRY, 0);

        if (sessionToken != null && System.currentTimeMillis() < sessionExpiry) {
            // Session exists and is valid - restore authentication state
            isAuthenticated = true;
            // Because currentSessionPassword stays null, isSessionValid and getCurrentPassword
            // still report no session until an authenticate method runs again.
            lastAuthTime = sessionPrefs.getLong(KEY_LAST_AUTH_TIME, 0);

            // Note: currentSessionPassword is not restored as it's not persisted

            Log.d(TAG, "Existing valid session found");
        } else {
            // Clear expired session data
            clearSession();
        }
    }

    /**
     * Attempt password authentication
     */
    public boolean authenticate(String password) {
        // Null or empty input is rejected before PreferenceHelper is consulted, and any current
        // session is left untouched.
        if (password == null || password.isEmpty()) {
            Log.w(TAG, "Empty password provided for authentication");
            return false;
        }

        // Verify against the stored password
        boolean isValid = preferenceHelper.verifyPassword(password);

        if (isValid) {
            // createSession writes the persisted keys first; the in-memory fields set next must
            // also be in place for isSessionValid to pass.
            createSession("password");
            isAuthenticated = true;
            lastAuthTime = System.currentTimeMillis();
            currentSessionPassword = password;
            Log.d(TAG, "Password authentication successful");
        } else {
            Log.w(TAG, "Password authentication failed");
            // A wrong password also ends any session that was open before this call.
            clearSession();
        }

        return isValid;
    }

    /**
     * Create authenticated session for biometric authentication
     * Generates a secure session password for biometric authentication
     */
    public boolean createBiometricAuthenticatedSession() {
        // Opens a session without any credential check of its own, so it returns true unless
        // something in this block throws.
        try {
            // Generate a secure session password for biometric authentication
            String biometricSessionPassword = generateSecureSessionPassword();

            createSession("biometric");
            isAuthenticated = true;
            lastAuthTime = System.currentTimeMillis();
            currentSessionPassword = biometricSessionPassword;

            Log.d(TAG, "Biometric authentication session created successfully");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error creating biometric session", e);
            clearSession();
            return false;
        }
    }

    /**
     * Generate a secure session password for biometric authentication
     */
    private String generateSecureSessionPassword() {
        // Use 32 random bytes for the session password
        java.security.SecureRandom random = new java.security.SecureRandom();
        // 32 bytes encode to 44 Base64 characters, so the value is the 10-character prefix plus 44
        // characters.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return "biometric_" + android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }

    /**
     * Attempt pattern authentication
     */
    public boolean authenticatePattern(List<PatternLockView.Dot> dots) {
        // Null or empty lists are rejected without touching the current session.
        if (dots == null || dots.isEmpty()) {
            Log.w(TAG, "Empty pattern provided for authentication");
            return false;
        }

        // Dot ids are concatenated with no separator and compared as strings; a null saved pattern
        // never equals the input, so the attempt fails.
        String savedPattern = preferenceHelper.getPattern();
        String inputPattern = patternToString(dots);

        boolean isValid = inputPattern.equals(savedPattern);

        if (isValid) {
            // The session password is the stored password if one exists; otherwise it comes from
            // the pattern, e.g. dots with ids 0, 4, 8, 5 give "pattern_0485".
            String actualPassword = preferenceHelper.getPassword();
            if (actualPassword == null || actualPassword.isEmpty()) {
                actualPassword = "pattern_" + inputPattern;
            }

            createSession("pattern");
            isAuthenticated = true;
            lastAuthTime = System.currentTimeMillis();
            currentSessionPassword = actualPassword;
            Log.d(TAG, "Pattern authentication successful");
        } else {
            Log.w(TAG, "Pattern authentication failed");
            clearSession();
        }

        return isValid;
    }

    /**
     * Create a new session with the specified authentication method
     */
    private void createSession(String authMethod) {
        // Each new session gets a fresh token and a full 30-minute expiry. The method is recorded
        // so that getCurrentAuthMethod and isBiometricSession can read it back.
        String sessionToken = generateSessionToken();
        long expiryTime = System.currentTimeMillis() + SESSION_TIMEOUT;

        sessionPrefs.edit()
                .putString(KEY_SESSION_TOKEN, sessionToken)
                .putLong(KEY_SESSION_EXPIRY, expiryTime)
                .putLong(KEY_LAST_AUTH_TIME, System.currentTimeMillis())
                .putString(KEY_AUTH_METHOD, authMethod)
                .apply();

        // The first 8 characters are always the literal "session_", so only that prefix reaches
        // the log.
        Log.d(TAG, "New session created with method: " + authMethod + ", token: " + sessionToken.substring(0, 8) + "...");
    }

    /**
     * Generate a unique session token
     */
    private String generateSessionToken() {
        // The format is "session_<millis>_<hex>". nextInt(0x1000000) gives 0 to 16777215, printed
        // as 1 to 6 hex digits without padding; getSessionCreationTime and
        // validateSessionIntegrity depend on this layout.
        return "session_" + System.currentTimeMillis() + "_" +
                Integer.toHexString(new java.security.SecureRandom().nextInt(0x1000000));
    }

    /**
     * Get current session password
     */
    public String getCurrentPassword() {
        // isSessionValid may already have cleared state; this call also clears when the in-memory
        // flag was simply never set.
        if (!isSessionValid()) {
            Log.w(TAG, "Session expired or not authenticated - cannot provide password");
            clearSession();
            return null;
        }
        return currentSessionPassword;
    }

    /**
     * Check if current session is valid (within timeout period)
     */
    public boolean isSessionValid() {
        // The cheap in-memory checks come first; they return false without reading preferences or
        // clearing anything.
        if (!isAuthenticated || currentSessionPassword == null) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        // A missing key reads as 0 or null, and both are treated as expired.
        long sessionExpiry = sessionPrefs.getLong(KEY_SESSION_EXPIRY, 0);
        String sessionToken = sessionPrefs.getString(KEY_SESSION_TOKEN, null);

        // Check the persisted session
        boolean persistentSessionValid = sessionToken != null && currentTime < sessionExpiry;

        if (!persistentSessionValid) {
            Log.d(TAG, "Session has expired or is invalid");
            clearSession();
            return false;
        }

        // Also check if in-memory session is still valid
        if (currentTime - lastAuthTime > SESSION_TIMEOUT) {
            Log.d(TAG, "In-memory session timeout exceeded");
            clearSession();
            return false;
        }

        return true;
    }

    /**
     * Extend session timeout (call this on user activity)
     */
    public void extendSession() {
        // Checks only the in-memory flag and password. The token and auth method stay as they are,
        // while expiry and lastAuthTime move to now; a call 27 minutes in resets the remaining
        // time to 30 minutes.
        if (isAuthenticated && currentSessionPassword != null) {
            long newExpiryTime = System.currentTimeMillis() + SESSION_TIMEOUT;
            lastAuthTime = System.currentTimeMillis();

            sessionPrefs.edit()
                    .putLong(KEY_SESSION_EXPIRY, newExpiryTime)
                    .putLong(KEY_LAST_AUTH_TIME, lastAuthTime)
                    .apply();

            Log.d(TAG, "Session extended");
        } else {
            Log.w(TAG, "Cannot extend session - not authenticated");
        }
    }

    /**
     * Check if user is currently authenticated
     */
    public boolean isAuthenticated() {
        // Delegates to isSessionValid, so asking can itself clear an expired session.
        return isSessionValid();
    }

    /**
     * Clear session and authentication state
     */
    public void clearSession() {
        // Resets memory first, then removes all four session keys. apply() writes asynchronously,
        // so the file update may land after this returns.
        isAuthenticated = false;
        lastAuthTime = 0;
        currentSessionPassword = null;

        // Clear persisted session data
        sessionPrefs.edit()
                .remove(KEY_SESSION_TOKEN)
                .remove(KEY_SESSION_EXPIRY)
                .remove(KEY_LAST_AUTH_TIME)
                .remove(KEY_AUTH_METHOD)
                .apply();

        Log.d(TAG, "Session cleared");
    }

    /**
     * Logout user (clear session)
     */
    public void logout() {
        clearSession();

        Log.d(TAG, "User logged out");
    }

    /**
     * Change master password
     */
    public void changePassword(String newPassword) {
        if (newPassword != null && !newPassword.isEmpty()) {
            // Stores the new credential through PreferenceHelper. The session password is replaced
            // only when the in-memory flag is set, and extendSession then restarts the 30-minute
            // window.
            preferenceHelper.setPasswordHash(newPassword);

            if (isAuthenticated) {
                currentSessionPassword = newPassword;
                extendSession();
            }

            Log.d(TAG, "Password changed successfully");
        } else {
            Log.w(TAG, "Cannot set empty password");
        }
    }

    /**
     * Change pattern lock
     */
    public void changePattern(List<PatternLockView.Dot> newDots) {
        // Unlike setupPattern, no minimum dot count is applied here, and the session is left
        // unchanged.
        if (newDots != null && !newDots.isEmpty()) {
            preferenceHelper.setPattern(patternToString(newDots));
            Log.d(TAG, "Pattern changed successfully");
        } else {
            Log.w(TAG, "Cannot set empty pattern");
        }
    }

    /**
     * Check if master password is set
     */
    public boolean hasPassword() {
        // A password counts as set if either the hash or the value from getPassword is non-empty.
        String passwordHash = preferenceHelper.getPasswordHash();
        String oldPassword = preferenceHelper.getPassword();
        return (passwordHash != null && !passwordHash.isEmpty()) ||
                (oldPassword != null && !oldPassword.isEmpty());
    }

    /**
     * Check if pattern is set
     */
    public boolean hasPattern() {
        String pattern = preferenceHelper.getPattern();
        return pattern != null && !pattern.isEmpty();
    }

    /**
     * Get which authentication methods are configured
     */
    public String getAuthMethod() {
        boolean hasPassword = hasPassword();
        boolean hasPattern = hasPattern();

        // These four strings are the ones authenticateAuto switches on.
        if (hasPassword && hasPattern) return "both";
        if (hasPassword) return "password";
        if (hasPattern) return "pattern";
        return "none";
    }

    /**
     * Get the current session's authentication method
     */
    public String getCurrentAuthMethod() {
        // Comes from preferences, so it reads "unknown" after clearSession and can report a method
        // even while the in-memory session is not valid.
        return sessionPrefs.getString(KEY_AUTH_METHOD, "unknown");
    }

    /**
     * Auto-detect and authenticate using the available method
     */
    public boolean authenticateAuto(String password, List<PatternLockView.Dot> pattern) {
        String authMethod = getAuthMethod();

        switch (authMethod) {
            case "password":
                return authenticate(password);
            case "pattern":
                return authenticatePattern(pattern);
            case "both":
                // With both methods configured, a non-empty password takes precedence; the pattern
                // is tried only when no password was given.
                if (password != null && !password.isEmpty()) {
                    return authenticate(password);
                } else if (pattern != null && !pattern.isEmpty()) {
                    return authenticatePattern(pattern);
                }
                return false;
            default:
                Log.w(TAG, "No authentication method configured");
                return false;
        }
    }

    /**
     * Validate password strength
     */
    public boolean isPasswordStrong(String password) {
        if (password == null) return false;
        // Length is the only rule: "abcd" passes and "abc" fails.
        return password.length() >= 4;
    }

    /**
     * Validate pattern strength
     */
    public boolean isPatternStrong(List<PatternLockView.Dot> pattern) {
        if (pattern == null) return false;
        // Counts dots only, so any four dots pass.
        return pattern.size() >= 4;
    }

    /**
     * Get remaining session time in milliseconds
     */
    public long getSessionRemainingTime() {
        // Reads the persisted expiry without validating it or clearing anything, clamped at 0; an
        // expiry 120,000 ms away returns 120000.
        if (!isAuthenticated || currentSessionPassword == null) {
            return 0;
        }

        long sessionExpiry = sessionPrefs.getLong(KEY_SESSION_EXPIRY, 0);
        long currentTime = System.currentTimeMillis();
        long remaining = sessionExpiry - currentTime;

        return Math.max(0, remaining);
    }

    /**
     * Get session timeout duration in milliseconds
     */
    public long getSessionTimeout() {
        return SESSION_TIMEOUT;
    }

    /**
     * Pattern to string conversion
     */
    private String patternToString(List<PatternLockView.Dot> dots) {
        // An empty list gives an empty string, though authenticatePattern rejects empty lists
        // before reaching this.
        if (dots == null || dots.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (PatternLockView.Dot dot : dots) {
            sb.append(dot.getId());
        }
        return sb.toString();
    }

    /**
     * Setup initial password
     */
    public boolean setupPassword(String password) {
        if (password == null || password.isEmpty()) {
            Log.w(TAG, "Cannot setup empty password");
            return false;
        }

        // The empty check above logs its own message; this check then requires at least 4
        // characters.
        if (!isPasswordStrong(password)) {
            Log.w(TAG, "Password does not meet strength requirements");
            return false;
        }

        // Only the credential is stored and no session is opened, so one of the authenticate
        // methods must still succeed before isSessionValid passes.
        preferenceHelper.setPasswordHash(password);
        Log.d(TAG, "Initial password setup completed");
        return true;
    }

    /**
     * Setup initial pattern
     */
    public boolean setupPattern(List<PatternLockView.Dot> pattern) {
        if (pattern == null || pattern.isEmpty()) {
            Log.w(TAG, "Cannot setup empty pattern");
            return false;
        }

        if (!isPatternStrong(pattern)) {
            Log.w(TAG, "Pattern does not meet strength requirements");
            return false;
        }

        preferenceHelper.setPattern(patternToString(pattern));
        Log.d(TAG, "Initial pattern setup completed");
        return true;
    }

    /**
     * Reset all authentication data
     */
    public void resetAuthentication() {
        // Clears the session first, then the stored hash, the value behind getPassword and the
        // pattern.
        clearSession();
        preferenceHelper.clearPasswordHash();
        preferenceHelper.clearPassword();
        preferenceHelper.clearPattern();
        Log.d(TAG, "All authentication data reset");
    }

    /**
     * Get session time remaining as formatted string
     */
    public String getSessionTimeRemaining() {
        long remaining = getSessionRemainingTime();
        // Anything at or below 0, including a session that was never opened, reads "Session
        // expired".
        if (remaining <= 0) return "Session expired";

        // Splits the clamped remainder: 125,000 ms gives 0 h, 2 m and 5 s and prints "2m 5s";
        // under a minute, only seconds appear.
        long hours = remaining / (60 * 60 * 1000);
        long minutes = (remaining % (60 * 60 * 1000)) / (60 * 1000);
        long seconds = (remaining % (60 * 1000)) / 1000;

        if (hours > 0) {
            return String.format("%dh %dm %ds", hours, minutes, seconds);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, seconds);
        } else {
            return String.format("%ds", seconds);
        }
    }

    /**
     * Check if session requires re-authentication
     */
    public boolean requiresAuthentication() {
        // Returns false whenever neither credential is configured, whatever the session state.
        return !isSessionValid() && (hasPassword() || hasPattern());
    }

    /**
     * Auto-maintain session based on user activity
     */
    public boolean maintainSession() {
        if (!isSessionValid()) {
            return false;
        }

        // needsSessionExtension calls isSessionValid again. The extension happens only once fewer
        // than 5 minutes remain, so activity earlier in a session leaves the expiry unchanged.
        if (needsSessionExtension()) {
            extendSession();
            Log.d(TAG, "Session automatically extended");
        }

        return true;
    }

    /**
     * Check if session should be extended
     */
    public boolean needsSessionExtension() {
        if (!isSessionValid()) {
            return false;
        }

        long remaining = getSessionRemainingTime();
        long fiveMinutes = 5 * 60 * 1000;

        // 5 * 60 * 1000 = 300,000 ms, so 240,000 ms remaining returns true and 600,000 returns
        // false.
        return remaining < fiveMinutes;
    }

    /**
     * Get authentication status summary
     */
    public String getAuthStatusInfo() {
        // isAuthenticated validates the session, and may clear it, before the status is built.
        if (!isAuthenticated()) {
            return "Not authenticated";
        }

        String authMethod = getCurrentAuthMethod();
        long remaining = getSessionRemainingTime();

        if (remaining <= 0) {
            return "Session expired";
        }

        // Shows only minutes and seconds: 754,000 ms gives "12m 34s".
        long minutes = remaining / (60 * 1000);
        long seconds = (remaining % (60 * 1000)) / 1000;

        String timeString;
        if (minutes > 0) {
            timeString = String.format("%dm %ds", minutes, seconds);
        } else {
            timeString = String.format("%ds", seconds);
        }

        // Upper-cases the first letter of the stored method, so "biometric" becomes "Biometric".
        return String.format("Authenticated via %s - expires in %s",
                authMethod.substring(0, 1).toUpperCase() + authMethod.substring(1),
                timeString);
    }

    /**
     * Debug method to get detailed session info
     */
    public String getDetailedSessionInfo() {
        StringBuilder info = new StringBuilder();
        info.append("=== AuthHelper Session Info ===\n");
        // The fields are read before isSessionValid runs below, because that call can clear them;
        // these lines therefore show the state as it was on entry.
        info.append("Is Authenticated: ").append(isAuthenticated).append("\n");
        info.append("Has Session Password: ").append(currentSessionPassword != null).append("\n");
        info.append("Last Auth Time: ").append(new java.util.Date(lastAuthTime)).append("\n");

        String sessionToken = sessionPrefs.getString(KEY_SESSION_TOKEN, null);
        long sessionExpiry = sessionPrefs.getLong(KEY_SESSION_EXPIRY, 0);
        String authMethod = sessionPrefs.getString(KEY_AUTH_METHOD, "unknown");

        info.append("Auth Method: ").append(authMethod).append("\n");
        // Shows only the first 8 characters, which for tokens from generateSessionToken is just
        // the "session_" prefix.
        info.append("Session Token: ").append(sessionToken != null ? sessionToken.substring(0, Math.min(8, sessionToken.length())) + "..." : "null").append("\n");
        info.append("Session Expiry: ").append(sessionExpiry > 0 ? new java.util.Date(sessionExpiry) : "null").append("\n");
        info.append("Session Valid: ").append(isSessionValid()).append("\n");
        info.append("Session Remaining: ").append(getSessionRemainingTime() / 1000).append("s\n");

        return info.toString();
    }

    /**
     * Refresh session state
     */
    public void refreshSession() {
        if (isSessionValid()) {
            // Copies the persisted last-auth time into memory, falling back to now if the key is
            // missing.
            lastAuthTime = sessionPrefs.getLong(KEY_LAST_AUTH_TIME, System.currentTimeMillis());
            Log.d(TAG, "Session refreshed from preferences");
        }
    }

    /**
     * Get the session creation time from the session token
     */
    public long getSessionCreationTime() {
        String sessionToken = sessionPrefs.getString(KEY_SESSION_TOKEN, null);
        if (sessionToken != null && sessionToken.startsWith("session_")) {
            try {
                // Extract timestamp from session token: "session_timestamp_randomhex"
                String timestampStr = sessionToken.substring(8, sessionToken.indexOf('_', 8));
                // For "session_12345_a3f" the substring runs from index 8 to the next underscore,
                // giving 12345. A token with no second underscore makes indexOf return -1,
                // substring throws, and the method returns 0.
                return Long.parseLong(timestampStr);
            } catch (Exception e) {
                Log.w(TAG, "Could not parse session creation time", e);
            }
        }
        return 0;
    }

    /**
     * Validate session integrity
     */
    public boolean validateSessionIntegrity() {
        try {
            String sessionToken = sessionPrefs.getString(KEY_SESSION_TOKEN, null);
            long sessionExpiry = sessionPrefs.getLong(KEY_SESSION_EXPIRY, 0);
            // This local lastAuthTime is the persisted value and hides the field of the same name.
            long lastAuthTime = sessionPrefs.getLong(KEY_LAST_AUTH_TIME, 0);

            if (sessionToken == null || sessionExpiry == 0 || lastAuthTime == 0) {
                return false;
            }

            // Rejects tokens without the prefix or shorter than 20 characters; the prefix alone is
            // 8.
            if (!sessionToken.startsWith("session_") || sessionToken.length() < 20) {
                return false;
            }

            long now = System.currentTimeMillis();
            // A past expiry or a last-auth time in the future both fail.
            if (sessionExpiry < now || lastAuthTime > now) {
                return false;
            }

            return true;

        } catch (Exception e) {
            Log.e(TAG, "Session integrity validation failed", e);
            return false;
        }
    }

    /**
     * Verify password against stored hash
     * This method uses the current session password for verification
     */
    public boolean verifyPasswordHash(String storedHash) {
        // getCurrentPassword can clear the session, and it is called twice here. The value checked
        // is the session password, which for pattern or biometric sessions may be a derived or
        // generated string rather than the typed password.
        if (getCurrentPassword() == null) {
            return false;
        }

        // Verify using the salt contained in the stored hash
        return verifyPasswordHash(getCurrentPassword(), storedHash);
    }

    /**
     * Verify password against stored hash (with salt)
     * The stored hash should contain both the salt and the hash in format: salt + hash
     */
    public boolean verifyPasswordHash(String password, String storedHashWithSalt) {
        if (password == null || storedHashWithSalt == null) {
            return false;
        }

        try {
            // Decode the stored hash (salt + hash)
            byte[] combined = android.util.Base64.decode(storedHashWithSalt, android.util.Base64.NO_WRAP);

            // Extract salt (first 16 bytes) and hash (remaining bytes)
            byte[] salt = new byte[16];
            // The decoded bytes are the 16-byte salt followed by the hash. Input shorter than 16
            // bytes makes arraycopy throw and invalid Base64 makes decode throw; both end in
            // false.
            System.arraycopy(combined, 0, salt, 0, salt.length);

            byte[] storedHash = new byte[combined.length - salt.length];
            // The iteration count of 100000 and the 256-bit key length below must equal those in
            // hashPassword, or no stored hash will match.
            System.arraycopy(combined, salt.length, storedHash, 0, storedHash.length);

            // Hash the provided password with the extracted salt, as hashPassword does
            byte[] hashedInputPassword = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new javax.crypto.spec.PBEKeySpec(password.toCharArray(), salt, 100000, 256))
                    .getEncoded();

            // Compare the hashes using constant-time comparison to prevent timing attacks
            return java.security.MessageDigest.isEqual(storedHash, hashedInputPassword);

        } catch (Exception e) {
            Log.e(TAG, "Error verifying password hash", e);
            return false;
        }
    }

    /**
     * Hash password with salt for secure storage
     */
    public String hashPassword(String password) {
        try {
            // Generate a random salt
            java.security.SecureRandom random = new java.security.SecureRandom();
            // 16 random salt bytes plus the 32-byte derived key make 48 bytes, which encode to 64
            // Base64 characters in the layout verifyPasswordHash expects.
            byte[] salt = new byte[16];
            random.nextBytes(salt);

            // Derive the hash from the password and salt with PBKDF2 (100,000 iterations, 256 bits).
            // A null password throws NullPointerException here, and it is not caught, because only
            // GeneralSecurityException is handled.
            byte[] hashedPassword = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new javax.crypto.spec.PBEKeySpec(password.toCharArray(), salt, 100000, 256))
                    .getEncoded();

            // Combine salt and hash for storage
            byte[] combined = new byte[salt.length + hashedPassword.length];
            System.arraycopy(salt, 0, combined, 0, salt.length);
            System.arraycopy(hashedPassword, 0, combined, salt.length, hashedPassword.length);

            return android.util.Base64.encodeToString(combined, android.util.Base64.NO_WRAP);

        } catch (java.security.GeneralSecurityException e) {
            Log.e(TAG, "Error hashing password", e);
            // A missing algorithm is rethrown unchecked instead of returning null, so callers
            // never receive an empty hash.
            throw new RuntimeException("Hashing algorithm not available", e);
        }
    }

    /**
     * Check if the current session was created using biometric authentication
     */
    public boolean isBiometricSession() {
        // Reads only the stored method, without checking that the session is still valid.
        return "biometric".equals(getCurrentAuthMethod());
    }

    /**
     * Check if biometric authentication can be used for this user
     */
    public boolean canUseBiometric() {
        // Biometric use needs a configured password as well as the flag from PreferenceHelper.
        return hasPassword() && preferenceHelper.isBiometricEnabled();
    }
}
