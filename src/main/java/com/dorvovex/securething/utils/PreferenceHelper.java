/*
 * Keeps the app's settings and credentials in two SharedPreferences stores: a plain one for
 * ordinary settings, and one built with EncryptedSharedPreferences for the password hash, pattern,
 * user ID, PIN counters, crash text and encryption version. The constructor opens both stores and
 * then runs initializeDefaultValues. On first run that method moves plaintext values into the
 * encrypted store and writes defaults and a user ID. Passwords are saved as salted PBKDF2 strings;
 * verifyPassword also accepts the older plain and SHA-256 forms and rewrites a matching SHA-256
 * entry into PBKDF2 form. Every write uses apply(), so it takes effect in memory at once and
 * reaches disk asynchronously.
 */
package com.dorvovex.securething.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.dorvovex.securething.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PreferenceHelper {
    private static final String TAG = "PreferenceHelper";
    private static final String PREF_NAME = "SecureFolderPrefs";
    private static final String ENCRYPTED_PREFS_NAME = "secure_thing_encrypted_prefs";
    
    // Keys
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    /**
     * There are two separate first-run flags; initializeDefaultValues runs its setup branch when
     * either is still true, and it clears both.
     */
    private static final String KEY_FIRST_RUN = "first_run";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PASSWORD_HASH = "password_hash";
    /**
     * This key is used in both stores: a plain-store value is moved to the encrypted store by
     * migrateOldPreferences, and clearSensitiveData removes it from both.
     */
    private static final String KEY_PATTERN = "pattern";
    private static final String KEY_BIOMETRIC = "biometric_enabled";
    private static final String KEY_AUTO_LOCK = "auto_lock_time";
    private static final String KEY_THEME_COLOR = "theme_color";
    private static final String KEY_DARK_MODE = "dark_mode";
    private static final String KEY_AUTH_BG_URI = "auth_bg_uri";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_CRASH_INFO = "crash_info";
    /**
     * This plain-store crash entry holds the text without the timestamp that saveCrashInfo adds to
     * the encrypted copy.
     */
    private static final String KEY_LAST_CRASH = "last_crash";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_CURRENT_ICON_ALIAS = "current_icon_alias";
    /**
     * This holds the same string as KEY_BIOMETRIC, so both constants name one entry in the plain
     * store.
     */
    private static final String KEY_BIOMETRIC_ENABLED = "biometric_enabled";
    private static final String KEY_SECURITY_LEVEL = "security_level";
    private static final String KEY_APP_LOCK_ENABLED = "app_lock_enabled";
    private static final String KEY_STEALTH_MODE = "stealth_mode";
    private static final String KEY_PIN_ATTEMPTS = "pin_attempts";
    private static final String KEY_LAST_PIN_ATTEMPT_TIME = "last_pin_attempt_time";
    private static final String KEY_USER_REGISTERED = "user_registered";
    private static final String KEY_SHOW_HIDDEN_FILES = "show_hidden_files";
    private static final String KEY_COMPRESS_IMAGES = "compress_images";
    private static final String KEY_AUTO_BACKUP_ENABLED = "auto_backup_enabled";
    private static final String KEY_LAST_BACKUP_TIME = "last_backup_time";
    private static final String KEY_ENCRYPTION_VERSION = "encryption_version";
    
    // Default values
    private static final int DEFAULT_AUTO_LOCK_TIME = 30; // seconds
    private static final String DEFAULT_USER_NAME = "User";
    private static final String DEFAULT_ICON_ALIAS = "com.dorvovex.securething.activities.AuthenticationActivity";
    private static final int DEFAULT_SECURITY_LEVEL = 2;
    /**
     * A store with no version entry reads as 1, so any install that never wrote one falls below
     * this value and goes through upgradeEncryption.
     */
    private static final int CURRENT_ENCRYPTION_VERSION = 2;
    
    // Security constants
    private static final int MAX_PIN_ATTEMPTS = 5;
    private static final long PIN_LOCKOUT_TIME = 300000; // 5 minutes
    
    // Password hashing parameters
    private static final String HASH_PREFIX = "pbkdf2$";
    /**
     * The algorithm name is not written into the stored hash string, so changing it would make
     * every existing pbkdf2$ entry fail to verify.
     */
    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1";
    /**
     * This count is written into each new hash string, and matchesPbkdf2Hash reads the count back
     * from there, so changing it leaves older hashes verifiable.
     */
    private static final int PBKDF2_ITERATIONS = 100000;
    private static final int SALT_LENGTH = 16;
    /**
     * 256 bits is 32 bytes, which becomes 44 Base64 characters in the stored string; the 16-byte
     * salt becomes 24.
     */
    private static final int HASH_LENGTH_BITS = 256;
    
    private final SharedPreferences preferences;
    /**
     * This is either an EncryptedSharedPreferences instance or, if that could not be created, a
     * plain file under the same name; the other methods treat both alike.
     */
    private final SharedPreferences encryptedPreferences;
    /**
     * The application context is kept rather than the caller's, so holding this helper does not
     * keep an Activity alive.
     */
    private final Context context;
    
    public PreferenceHelper(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        
        // Initialize encrypted preferences
        SharedPreferences tempEncryptedPrefs;
        try {
            // This creates the AES-256-GCM master key in the Android Keystore on first use and
            // returns its alias on later calls.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            // Key names are encrypted with AES-256-SIV, which is deterministic so lookups by name
            // still work; values use AES-256-GCM.
            tempEncryptedPrefs = EncryptedSharedPreferences.create(
                ENCRYPTED_PREFS_NAME,
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            // On failure the same file name is opened as plain SharedPreferences, so every value
            // meant for the encrypted store is then kept unencrypted.
            Log.e(TAG, "Failed to create encrypted preferences", e);
            // Fallback to regular preferences
            tempEncryptedPrefs = context.getSharedPreferences(ENCRYPTED_PREFS_NAME, Context.MODE_PRIVATE);
        }
        // The field is assigned before initializeDefaultValues runs, because that method reads and
        // writes this store.
        this.encryptedPreferences = tempEncryptedPrefs;
        
        // Initialize default values
        initializeDefaultValues();
    }
    
    private void initializeDefaultValues() {
        // Both flags default to true when absent, so this branch runs on a fresh install, after
        // clearAllPreferences, and on the next construction after setUserRegistered(false).
        if (isFirstRun() || isFirstLaunch()) {
            // Mark first run complete
            setFirstRun(false);
            // Both flags are cleared before the migration steps, so an exception further down
            // leaves them false and this branch is not retried on the next construction.
            setFirstLaunch(false);
            
            // Migrate old password to hashed version if needed
            if (!preferences.getString(KEY_PASSWORD, "").isEmpty() && 
                encryptedPreferences.getString(KEY_PASSWORD_HASH, null) == null) {
                // The plain password is migrated here only when no hash exists yet; hashing runs
                // 100000 PBKDF2 iterations on the calling thread.
                String oldPassword = preferences.getString(KEY_PASSWORD, "");
                setPasswordHash(oldPassword);
                // Clear old password
                preferences.edit().remove(KEY_PASSWORD).apply();
            }
            
            // Migrate other old preferences
            migrateOldPreferences();
            
            // Write default values explicitly
            if (getUserName().equals(DEFAULT_USER_NAME)) {
                // Writing the value getUserName already returned stores the default explicitly so
                // the key exists; a name stored earlier that differs from the default is left
                // alone.
                setUserName(DEFAULT_USER_NAME);
            }
            if (getAutoLockTime() == DEFAULT_AUTO_LOCK_TIME) {
                // The same applies here: an absent entry reads as 30 and gets written as 30, while
                // a stored 120 is kept.
                setAutoLockTime(DEFAULT_AUTO_LOCK_TIME);
            }
            
            // Set default icon alias
            setCurrentIconAlias(DEFAULT_ICON_ALIAS);
            
            // Set default security level
            setSecurityLevel(DEFAULT_SECURITY_LEVEL);
            
            // Set encryption version
            setEncryptionVersion(CURRENT_ENCRYPTION_VERSION);
            
            // Generate and store user ID
            generateAndStoreUserId();
        }
        
        // Handle encryption upgrades
        if (getEncryptionVersion() < CURRENT_ENCRYPTION_VERSION) {
            // For example, a store holding no version reads as 1 here, and upgradeEncryption
            // writes 2; right after the first-run branch the version is already 2, so this step is
            // skipped.
            upgradeEncryption();
        }
    }
    
    /**
     * This runs after the first branch of initializeDefaultValues, which removes KEY_PASSWORD once
     * hashed. The password step here therefore acts only when a hash already existed, and then it
     * replaces that hash with one made from the plain password.
     */
    private void migrateOldPreferences() {
        // Migrate password
        String oldPassword = preferences.getString(KEY_PASSWORD, "");
        if (!oldPassword.isEmpty()) {
            setPasswordHash(oldPassword);
            preferences.edit().remove(KEY_PASSWORD).apply();
        }
        
        // Migrate pattern
        String oldPattern = preferences.getString(KEY_PATTERN, "");
        if (!oldPattern.isEmpty()) {
            // The pattern is copied unchanged, not hashed, before the plain copy is removed.
            encryptedPreferences.edit().putString(KEY_PATTERN, oldPattern).apply();
            preferences.edit().remove(KEY_PATTERN).apply();
        }
        
        // Migrate user ID
        String oldUserId = preferences.getString(KEY_USER_ID, null);
        if (oldUserId != null && !oldUserId.isEmpty()) {
            encryptedPreferences.edit().putString(KEY_USER_ID, oldUserId).apply();
            preferences.edit().remove(KEY_USER_ID).apply();
        }
        
        // Migrate crash info
        String oldCrashInfo = preferences.getString(KEY_LAST_CRASH, null);
        if (oldCrashInfo != null && !oldCrashInfo.isEmpty()) {
            // saveCrashInfo stamps the text with the current time rather than the original crash
            // time and writes KEY_LAST_CRASH again; the removal on the next line follows, so the
            // plain copy ends up gone.
            saveCrashInfo(oldCrashInfo);
            preferences.edit().remove(KEY_LAST_CRASH).apply();
        }
    }
    
    private void generateAndStoreUserId() {
        // getUserId itself generates and stores a UUID when none is found, so an ID exists after
        // this call either way.
        if (getUserId() == null) {
            String userId = UUID.randomUUID().toString();
            setUserId(userId);
        }
    }
    
    private void upgradeEncryption() {
        Log.i(TAG, "Upgrading encryption from version " + getEncryptionVersion() + " to " + CURRENT_ENCRYPTION_VERSION);
        
        // Only the version number is updated
        setEncryptionVersion(CURRENT_ENCRYPTION_VERSION);
    }
    
    // First run methods
    public boolean isFirstRun() {
        return preferences.getBoolean(KEY_FIRST_RUN, true);
    }
    
    public void setFirstRun(boolean firstRun) {
        preferences.edit().putBoolean(KEY_FIRST_RUN, firstRun).apply();
    }
    
    // User registration methods
    public boolean isUserRegistered() {
        // Check explicit registration flag first
        if (preferences.getBoolean(KEY_USER_REGISTERED, false)) {
            return true;
        }
        
        // Fallback: check if user has set up authentication
        boolean hasAuth = getPasswordHash() != null || !getPassword().isEmpty() || !getPattern().isEmpty();
        // The constructor clears the first-run flag. A saved pattern with the registration flag
        // never set therefore reads as registered once any instance has been constructed.
        boolean hasBeenOnboarded = !isFirstRun();
        
        return hasAuth && hasBeenOnboarded;
    }
    
    public void setUserRegistered(boolean registered) {
        preferences.edit().putBoolean(KEY_USER_REGISTERED, registered).apply();
        
        // If user is no longer registered, clear sensitive data
        if (!registered) {
            // This clears the credentials and name, then resets both first-run flags so the next
            // constructor runs the setup branch again.
            clearUserData();
            setFirstRun(true);
            setFirstLaunch(true);
        }
    }
    
    /**
     * PIN counters, crash info and the other settings stay. Unlike clearSensitiveData, this also
     * drops the user name and user ID but leaves the PIN counters.
     */
    public void clearUserData() {
        // Clear regular preferences
        preferences.edit()
                .remove(KEY_PASSWORD)
                .remove(KEY_USER_NAME)
                .remove(KEY_USER_REGISTERED)
                .apply();
        
        // Clear encrypted preferences
        encryptedPreferences.edit()
                .remove(KEY_PASSWORD_HASH)
                .remove(KEY_PATTERN)
                .remove(KEY_USER_ID)
                .apply();
    }
    
    // Secure password methods
    public String getPasswordHash() {
        return encryptedPreferences.getString(KEY_PASSWORD_HASH, null);
    }
    
    /**
     * This takes the plain password, not a hash. Each call draws a new salt, so the same password
     * gives a different stored string every time.
     */
    public void setPasswordHash(String password) {
        String hash = hashPassword(password);
        encryptedPreferences.edit().putString(KEY_PASSWORD_HASH, hash).apply();
    }
    
    public boolean verifyPassword(String password) {
        String storedHash = getPasswordHash();
        if (storedHash == null || storedHash.isEmpty()) {
            // Fallback to the old plain password
            String oldPassword = getPassword();
            // An empty stored password never matches, so with no credentials at all every input is
            // rejected.
            return !oldPassword.isEmpty() && oldPassword.equals(password);
        }
        
        // Only strings starting with "pbkdf2$" take the PBKDF2 path; anything else is treated as a
        // legacy 64-character SHA-256 hex string.
        if (storedHash.startsWith(HASH_PREFIX)) {
            return matchesPbkdf2Hash(password, storedHash);
        }
        
        // Older hashes were stored as plain SHA-256 hex; rehash on success
        String legacyHash = legacyHashPassword(password);
        // legacyHashPassword returns null when SHA-256 is unavailable, which counts as no match;
        // otherwise the two hex strings are compared byte by byte.
        if (legacyHash != null && MessageDigest.isEqual(
                storedHash.getBytes(StandardCharsets.UTF_8),
                legacyHash.getBytes(StandardCharsets.UTF_8))) {
            // This rewrites the entry in PBKDF2 form, so the next check of this password takes the
            // prefix branch.
            setPasswordHash(password);
            return true;
        }
        return false;
    }
    
    private String hashPassword(String password) {
        byte[] salt = new byte[SALT_LENGTH];
        new SecureRandom().nextBytes(salt);
        byte[] hash = pbkdf2(password, salt, PBKDF2_ITERATIONS);
        // This produces "pbkdf2$100000$" followed by 24 Base64 characters of salt, "$" and 44
        // Base64 characters of hash. NO_WRAP keeps line breaks out of the string.
        return HASH_PREFIX + PBKDF2_ITERATIONS + "$"
                + Base64.encodeToString(salt, Base64.NO_WRAP) + "$"
                + Base64.encodeToString(hash, Base64.NO_WRAP);
    }
    
    private boolean matchesPbkdf2Hash(String password, String storedHash) {
        // The string is split on a literal '$', escaped for the regex. Base64 output contains no
        // '$', so a well-formed entry gives exactly three parts.
        String[] parts = storedHash.substring(HASH_PREFIX.length()).split("\\$");
        if (parts.length != 3) {
            return false;
        }
        try {
            // A NumberFormatException from here and an IllegalArgumentException from Base64.decode
            // both reach the catch below, as does PBEKeySpec's rejection of a zero or negative
            // count.
            int iterations = Integer.parseInt(parts[0]);
            byte[] salt = Base64.decode(parts[1], Base64.NO_WRAP);
            byte[] expected = Base64.decode(parts[2], Base64.NO_WRAP);
            byte[] actual = pbkdf2(password, salt, iterations);
            // Every derived byte must equal the stored one; arrays of different length never
            // match.
            return MessageDigest.isEqual(expected, actual);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Malformed password hash", e);
            return false;
        }
    }
    
    private byte[] pbkdf2(String password, byte[] salt, int iterations) {
        // PBEKeySpec keeps its own copy of the password characters, and clearPassword in the
        // finally block wipes it whether or not derivation succeeds.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_LENGTH_BITS);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
            return factory.generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Error hashing password", e);
            // This exception is unchecked and is not caught in matchesPbkdf2Hash, so
            // setPasswordHash and verifyPassword pass it on to their callers.
            throw new IllegalStateException("Password hashing unavailable", e);
        } finally {
            spec.clearPassword();
        }
    }
    
    private String legacyHashPassword(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Single-digit hex is padded with '0', for example 0x0A gives "a" and then "0a",
                // so the 32-byte digest always gives 64 characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Error hashing password", e);
            return null;
        }
    }
    
    // User name methods
    public String getUserName() {
        return preferences.getString(KEY_USER_NAME, DEFAULT_USER_NAME);
    }
    
    public void setUserName(String name) {
        preferences.edit().putString(KEY_USER_NAME, name).apply();
    }
    
    // Legacy password methods
    @Deprecated
    public String getPassword() {
        // This returns "" rather than null when absent, which the isEmpty checks in
        // verifyPassword, isUserRegistered and the assessment depend on.
        return preferences.getString(KEY_PASSWORD, "");
    }
    
    @Deprecated
    public void setPassword(String password) {
        // The password is stored as plain text in the plain store; verifyPassword reads it only
        // while no hash is stored.
        preferences.edit().putString(KEY_PASSWORD, password).apply();
    }
    
    // Pattern methods (now using encrypted preferences)
    public String getPattern() {
        return encryptedPreferences.getString(KEY_PATTERN, "");
    }
    
    public void setPattern(String pattern) {
        encryptedPreferences.edit().putString(KEY_PATTERN, pattern).apply();
    }
    
    // Biometric methods
    public boolean isBiometricEnabled() {
        // Both reads hit the same entry, because the two constants hold the same string.
        return preferences.getBoolean(KEY_BIOMETRIC, false) || 
               preferences.getBoolean(KEY_BIOMETRIC_ENABLED, false);
    }
    
    public void setBiometricEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_BIOMETRIC, enabled).apply();
        preferences.edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply();
    }
    
    // Auto-lock methods
    public int getAutoLockTime() {
        return preferences.getInt(KEY_AUTO_LOCK, DEFAULT_AUTO_LOCK_TIME);
    }
    
    public void setAutoLockTime(int seconds) {
        preferences.edit().putInt(KEY_AUTO_LOCK, seconds).apply();
    }
    
    // Theme methods
    public int getThemeColor() {
        // This stores a color resource ID, not a color value; the default is
        // R.color.colorPrimary's ID.
        return preferences.getInt(KEY_THEME_COLOR, R.color.colorPrimary);
    }
    
    public void setThemeColor(int colorResId) {
        preferences.edit().putInt(KEY_THEME_COLOR, colorResId).apply();
    }
    
    public void setDarkMode(boolean enabled) {
        preferences.edit().putBoolean(KEY_DARK_MODE, enabled).apply();
    }
    
    public boolean getDarkMode() {
        return preferences.getBoolean(KEY_DARK_MODE, false);
    }
    
    // Alternative dark mode methods
    public void setDarkModeEnabled(boolean enabled) {
        // This pair and setDarkMode/getDarkMode share KEY_DARK_MODE, so either pair reads what the
        // other wrote.
        preferences.edit().putBoolean(KEY_DARK_MODE, enabled).apply();
    }
    
    public boolean isDarkModeEnabled() {
        return preferences.getBoolean(KEY_DARK_MODE, false);
    }
    
    // Authentication background methods
    public void setAuthBackgroundUri(String uri) {
        preferences.edit().putString(KEY_AUTH_BG_URI, uri).apply();
    }
    
    public String getAuthBackgroundUri() {
        return preferences.getString(KEY_AUTH_BG_URI, null);
    }
    
    public void clearAuthBackground() {
        preferences.edit().remove(KEY_AUTH_BG_URI).apply();
    }
    
    // User ID methods
    public String getUserId() {
        // This never returns null. It reads the encrypted store first, then moves a plain-store
        // value over, and otherwise generates and stores a random UUID.
        String userId = encryptedPreferences.getString(KEY_USER_ID, null);
        if (userId == null || userId.isEmpty()) {
            // Check if it exists in regular preferences (migration case)
            userId = preferences.getString(KEY_USER_ID, null);
            if (userId != null && !userId.isEmpty()) {
                // Migrate to encrypted storage
                encryptedPreferences.edit().putString(KEY_USER_ID, userId).apply();
                preferences.edit().remove(KEY_USER_ID).apply();
            } else {
                // Generate new user ID
                userId = UUID.randomUUID().toString();
                encryptedPreferences.edit().putString(KEY_USER_ID, userId).apply();
            }
        }
        return userId;
    }
    
    // Crash reporting methods
    public void saveCrashInfo(String crashInfo) {
        // The timestamp is milliseconds since the epoch, kept only in the encrypted copy, with '|'
        // as separator.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String crashWithTimestamp = timestamp + "|" + crashInfo;
        encryptedPreferences.edit().putString(KEY_CRASH_INFO, crashWithTimestamp).apply();
        // Also save to regular preferences
        preferences.edit().putString(KEY_LAST_CRASH, crashInfo).apply();
    }
    
    public String getLastCrashInfo() {
        // Try encrypted storage first
        String crashInfo = encryptedPreferences.getString(KEY_CRASH_INFO, null);
        // The encrypted copy wins; the plain one is read only when no encrypted entry exists, with
        // a fixed message as the last default.
        if (crashInfo != null) {
            // Extract just the crash info part (after timestamp)
            String[] parts = crashInfo.split("\\|", 2);
            // A limit of 2 splits only at the first '|', so crash text containing '|' survives:
            // "123|a|b" gives "a|b".
            return parts[1];
        }
        
        // Fallback to regular storage
        return preferences.getString(KEY_LAST_CRASH, "No crash info available");
    }
    
    public boolean isFirstLaunch() {
        return preferences.getBoolean(KEY_FIRST_LAUNCH, true);
    }
    
    /**
     * This setter is private: only setup and setUserRegistered change this flag.
     */
    private void setFirstLaunch(boolean firstLaunch) {
        preferences.edit().putBoolean(KEY_FIRST_LAUNCH, firstLaunch).apply();
    }
    
    private void setUserId(String userId) {
        encryptedPreferences.edit().putString(KEY_USER_ID, userId).apply();
    }
    
    // Security methods
    public int getSecurityLevel() {
        return preferences.getInt(KEY_SECURITY_LEVEL, DEFAULT_SECURITY_LEVEL);
    }
    
    public void setSecurityLevel(int level) {
        preferences.edit().putInt(KEY_SECURITY_LEVEL, level).apply();
    }
    
    public boolean isAppLockEnabled() {
        return preferences.getBoolean(KEY_APP_LOCK_ENABLED, false);
    }
    
    public void setAppLockEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_APP_LOCK_ENABLED, enabled).apply();
    }
    
    public boolean isStealthMode() {
        return preferences.getBoolean(KEY_STEALTH_MODE, false);
    }
    
    public void setStealthMode(boolean enabled) {
        preferences.edit().putBoolean(KEY_STEALTH_MODE, enabled).apply();
    }
    
    // Security lockout methods
    public int getPinAttempts() {
        // The counters live in the encrypted store and start at 0 when absent.
        return encryptedPreferences.getInt(KEY_PIN_ATTEMPTS, 0);
    }
    
    public void setPinAttempts(int attempts) {
        encryptedPreferences.edit().putInt(KEY_PIN_ATTEMPTS, attempts).apply();
    }
    
    public long getLastPinAttemptTime() {
        return encryptedPreferences.getLong(KEY_LAST_PIN_ATTEMPT_TIME, 0);
    }
    
    public void setLastPinAttemptTime(long time) {
        encryptedPreferences.edit().putLong(KEY_LAST_PIN_ATTEMPT_TIME, time).apply();
    }
    
    public boolean isPinLockoutActive() {
        int attempts = getPinAttempts();
        // For example, 5 attempts with the last one 120000 ms ago gives an active lockout, since
        // 120000 < 300000.
        if (attempts >= MAX_PIN_ATTEMPTS) {
            long lastAttempt = getLastPinAttemptTime();
            long timeSinceLast = System.currentTimeMillis() - lastAttempt;
            // Once the window passes, attempts stay at 5 or more until resetPinAttempts, so the
            // next failed attempt raises the count and starts a new 5-minute lockout.
            return timeSinceLast < PIN_LOCKOUT_TIME;
        }
        return false;
    }
    
    public long getRemainingLockoutTime() {
        if (isPinLockoutActive()) {
            long lastAttempt = getLastPinAttemptTime();
            long timeSinceLast = System.currentTimeMillis() - lastAttempt;
            // Following the example above, 300000 − 120000 = 180000 ms remain.
            return PIN_LOCKOUT_TIME - timeSinceLast;
        }
        return 0;
    }
    
    public void resetPinAttempts() {
        encryptedPreferences.edit()
                .putInt(KEY_PIN_ATTEMPTS, 0)
                .putLong(KEY_LAST_PIN_ATTEMPT_TIME, 0)
                .apply();
    }
    
    public void incrementPinAttempts() {
        int currentAttempts = getPinAttempts();
        // The time is stamped on every attempt, so the lockout window counts from the latest
        // failure, not the first.
        setPinAttempts(currentAttempts + 1);
        setLastPinAttemptTime(System.currentTimeMillis());
    }
    
    // Icon alias methods
    public String getCurrentIconAlias() {
        return preferences.getString(KEY_CURRENT_ICON_ALIAS, DEFAULT_ICON_ALIAS);
    }
    
    public void setCurrentIconAlias(String alias) {
        preferences.edit().putString(KEY_CURRENT_ICON_ALIAS, alias).apply();
    }
    
    // Miscellaneous settings
    public boolean isShowHiddenFiles() {
        return preferences.getBoolean(KEY_SHOW_HIDDEN_FILES, false);
    }
    
    public void setShowHiddenFiles(boolean show) {
        preferences.edit().putBoolean(KEY_SHOW_HIDDEN_FILES, show).apply();
    }
    
    public boolean isCompressImages() {
        // Image compression defaults to on when no value is stored; the other flags here default
        // to off.
        return preferences.getBoolean(KEY_COMPRESS_IMAGES, true);
    }
    
    public void setCompressImages(boolean compress) {
        preferences.edit().putBoolean(KEY_COMPRESS_IMAGES, compress).apply();
    }
    
    public boolean isAutoBackupEnabled() {
        return preferences.getBoolean(KEY_AUTO_BACKUP_ENABLED, false);
    }
    
    public void setAutoBackupEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_AUTO_BACKUP_ENABLED, enabled).apply();
    }
    
    public long getLastBackupTime() {
        return preferences.getLong(KEY_LAST_BACKUP_TIME, 0);
    }
    
    public void setLastBackupTime(long time) {
        preferences.edit().putLong(KEY_LAST_BACKUP_TIME, time).apply();
    }
    
    // Security and encryption methods
    public int getEncryptionVersion() {
        // This defaults to 1 when absent, which makes older stores compare below
        // CURRENT_ENCRYPTION_VERSION.
        return encryptedPreferences.getInt(KEY_ENCRYPTION_VERSION, 1);
    }
    
    private void setEncryptionVersion(int version) {
        encryptedPreferences.edit().putInt(KEY_ENCRYPTION_VERSION, version).apply();
    }
    
    /**
     * This returns the raw entry with its timestamp prefix, unlike getLastCrashInfo.
     */
    public String getCrashInfo() {
        return encryptedPreferences.getString(KEY_CRASH_INFO, null);
    }
    
    public void clearCrashInfo() {
        // Both copies are removed, so getLastCrashInfo then falls back to its fixed message.
        encryptedPreferences.edit().remove(KEY_CRASH_INFO).apply();
        preferences.edit().remove(KEY_LAST_CRASH).apply();
    }
    
    // Utility methods
    public String getSecurityAssessment() {
        // Points add up to at most 20+20+15+15+10 = 80, the EXCELLENT threshold, so that rating
        // needs every check to pass, and the score is shown out of 80.
        StringBuilder assessment = new StringBuilder();
        int score = 0;
        
        // Password security (20 points)
        if (getPasswordHash() != null || !getPassword().isEmpty()) {
            // A plain legacy password earns these points the same as a hash.
            score += 20;
            assessment.append("✅ Password set\n");
        } else {
            assessment.append("❌ No password set\n");
        }
        
        // Biometric security (20 points)
        if (isBiometricEnabled()) {
            score += 20;
            assessment.append("✅ Biometric authentication enabled\n");
        } else {
            assessment.append("⚠️ Biometric authentication disabled\n");
        }
        
        // Auto-lock timeout (15 points)
        int autoLockTime = getAutoLockTime();
        // For example, 120 seconds misses the first branch and earns 10 points; 301 earns none.
        if (autoLockTime <= 60) {
            score += 15;
            assessment.append("✅ Auto-lock set to 1 minute or less\n");
        } else if (autoLockTime <= 300) {
            score += 10;
            assessment.append("⚠️ Auto-lock set to 5 minutes or less\n");
        } else {
            assessment.append("❌ Auto-lock time too long\n");
        }
        
        // Encryption version (15 points)
        if (getEncryptionVersion() >= CURRENT_ENCRYPTION_VERSION) {
            score += 15;
            assessment.append("✅ Latest encryption version\n");
        } else {
            assessment.append("❌ Outdated encryption\n");
        }
        
        // Stealth mode (10 points)
        if (isStealthMode()) {
            // No line is added when stealth mode is off, only the missing points.
            score += 10;
            assessment.append("✅ Stealth mode enabled\n");
        }
        
        String rating = getSecurityRating(score);
        // Inserting at position 0 puts the rating heading above the check lines, after the score
        // is final.
        assessment.insert(0, rating + "\n\n");
        
        return assessment.toString();
    }
    
    private String getSecurityRating(int score) {
        // For example, password 20 + biometric 20 + auto-lock 30 s 15 + version 2 15 = 70, which
        // rates GOOD.
        if (score >= 80) {
            return "🔒 Security Level: EXCELLENT (" + score + "/80)";
        } else if (score >= 60) {
            return "🔒 Security Level: GOOD (" + score + "/80)";
        } else if (score >= 40) {
            return "⚠️ Security Level: FAIR (" + score + "/80)";
        } else {
            return "❌ Security Level: POOR (" + score + "/80)";
        }
    }
    
    public void clearAllPreferences() {
        preferences.edit().clear().apply();
        encryptedPreferences.edit().clear().apply();
        // With both stores cleared, the first-run flags read as true again, so this rewrites
        // defaults, the encryption version and a new user ID.
        initializeDefaultValues();
    }
    
    public void clearSensitiveData() {
        // Clear only sensitive data while keeping other preferences
        encryptedPreferences.edit()
                .remove(KEY_PASSWORD_HASH)
                .remove(KEY_PIN_ATTEMPTS)
                .remove(KEY_LAST_PIN_ATTEMPT_TIME)
                .remove(KEY_CRASH_INFO)
                .remove(KEY_PATTERN)
                .apply();
        
        // The pattern is removed from the plain store too, covering stores whose pattern was never
        // migrated; the user ID and user name stay.
        preferences.edit()
                .remove(KEY_PASSWORD)
                .remove(KEY_PATTERN)
                .apply();
    }
    
    /**
     * The export holds only display settings, with no credentials, user ID or PIN state; the date
     * uses Date's default toString.
     */
    public String exportSettings() {
        StringBuilder export = new StringBuilder();
        export.append("SecureThing Settings Export\n");
        export.append("Generated: ").append(new Date()).append("\n\n");
        
        export.append("User Name: ").append(getUserName()).append("\n");
        export.append("Dark Mode: ").append(isDarkModeEnabled()).append("\n");
        export.append("Auto-lock Time: ").append(getAutoLockTime()).append("s\n");
        export.append("Biometric Enabled: ").append(isBiometricEnabled()).append("\n");
        export.append("Security Level: ").append(getSecurityLevel()).append("\n");
        export.append("Show Hidden Files: ").append(isShowHiddenFiles()).append("\n");
        export.append("Compress Images: ").append(isCompressImages()).append("\n");
        export.append("Auto Backup: ").append(isAutoBackupEnabled()).append("\n");
        export.append("Current Icon: ").append(getCurrentIconAlias()).append("\n");
        
        return export.toString();
    }
    
    // Validation methods
    public boolean validatePreferences() {
        try {
            // Check if basic preferences are accessible
            preferences.getAll();
            // This reads every entry of both stores; any exception while reading makes the method
            // return false.
            encryptedPreferences.getAll();
            
            // Check if essential settings have valid values
            String userName = getUserName();
            int autoLockTime = getAutoLockTime();
            
            // An auto-lock time of 0 or less fails validation.
            return userName != null && !userName.isEmpty() && autoLockTime > 0;
        } catch (Exception e) {
            Log.e(TAG, "Preferences validation failed", e);
            return false;
        }
    }
    
    // Credential clearing methods
    public void clearPassword() {
        // Only the plain legacy password is removed; a stored hash and pattern remain.
        preferences.edit().remove(KEY_PASSWORD).apply();
    }

    public void clearPattern() {
        encryptedPreferences.edit().remove(KEY_PATTERN).apply();
    }

    public void clearPasswordHash() {
        encryptedPreferences.edit().remove(KEY_PASSWORD_HASH).apply();
    }

    public void batchUpdate(Runnable updateOperation) {
        SharedPreferences.Editor editor = preferences.edit();
        SharedPreferences.Editor encryptedEditor = encryptedPreferences.edit();
        
        // updateOperation runs on the calling thread before either editor here is applied.
        updateOperation.run();
        
        editor.apply();
        encryptedEditor.apply();
    }
}
