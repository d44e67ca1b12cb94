/*
 * Controls entry to MainActivity. On creation it repairs stored registration flags that disagree
 * with each other, asks for the camera permission and then the notification permission, and then
 * does one of three things: shows a registration form, shows a password or biometric unlock
 * screen, or moves straight on when AuthHelper reports a valid session. Both layouts share a
 * background image that the user can replace with a long press, and the chosen URI is kept in
 * PreferenceHelper. Wrong passwords are counted in this activity. From the third one on, the front
 * camera is bound through CameraX, a photo is taken after one second, and it is passed to
 * HistoryManager with device details, a local IPv4 address and the text that was entered. Every
 * unlock path ends in startMainActivity, which finishes this activity.
 */
package com.dorvovex.securething.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.common.util.concurrent.ListenableFuture;
import com.dorvovex.securething.R;
import com.dorvovex.securething.utils.AuthHelper;
import com.dorvovex.securething.utils.BiometricHelper;
import com.dorvovex.securething.utils.HistoryManager;
import com.dorvovex.securething.utils.PreferenceHelper;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * One activity serves both registration and unlock by swapping its content view, so fields such as
 * tvSessionInfo are only meaningful for the layout that set them.
 */
public class AuthenticationActivity extends AppCompatActivity {
    private static final String TAG = "AuthenticationActivity";
    /**
     * Matched in onRequestPermissionsResult. The notification request uses the literal 101, which
     * that method does not handle.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 103;


    // UI Components
    private ImageView backgroundImageView;
    /**
     * Assigned only in showAuthentication, so it is null while the registration layout is shown;
     * the update methods check for null before using it.
     */
    private TextView tvFailedAttemptsWarning;
    private TextView tvSessionInfo;
    /**
     * Looked up in initializeCommonViews for whichever layout is current.
     * captureSelfieForFailedLogin posts its delayed capture on this view.
     */
    private PreviewView previewView; // Camera Preview View

    // Helpers
    private PreferenceHelper preferenceHelper;
    private AuthHelper authHelper;
    private BiometricHelper biometricHelper;
    /**
     * All four are created in initializeHelpers, before any other onCreate step reads preferences
     * or sessions.
     */
    private HistoryManager historyManager;

    // Activity Result Launchers
    private ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * Both launchers are registered from onCreate, which meets the rule that
     * registerForActivityResult must be called before the activity reaches the started state.
     */
    private ActivityResultLauncher<Intent> bgPickerLauncher;

    // State variables
    private int failedAttempts = 0;
    /**
     * Stops activateSelfieMode from starting the camera twice, and lets bindCameraUseCases skip
     * binding when a provider future completes after selfie mode has already ended.
     */
    private boolean isSelfieModeActive = false;
    /**
     * With a value of 3, the third consecutive wrong password takes the first photo, and every
     * later wrong password takes another. The counter only resets after a successful password or
     * when the unlock screen is rebuilt.
     */
    private static final int MAX_ATTEMPTS_BEFORE_SELFIE = 3;

    // CameraX components
    private ProcessCameraProvider cameraProvider;
    /**
     * Stays null until bindCameraUseCases first runs. The delayed capture task treats null as a
     * camera that is not ready yet.
     */
    private ImageCapture imageCapture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters here: helpers must exist before validateAppState reads preferences, and
        // the flags must be repaired before determineInitialScreen branches on them.
        try {
            // Initialize helpers first
            initializeHelpers();

            // Validate app state and fix inconsistencies
            validateAppState();

            // Initialize activity result launchers
            initializeLaunchers();

            // Request necessary permissions
            requestRequiredPermissions();

            // Determine which screen to show based on app state
            determineInitialScreen();

        } catch (Exception e) {
            // Any exception from the steps above, including one from a helper constructor, falls
            // back to the registration form.
            Log.e(TAG, "Error in onCreate", e);
            // Fallback to registration if something goes wrong
            showRegistration();
        }
    }

    /**
     * Every onCreate records one launch event through HistoryManager, and onDestroy records the
     * matching exit.
     */
    private void initializeHelpers() {
        preferenceHelper = new PreferenceHelper(this);
        authHelper = new AuthHelper(this);
        biometricHelper = new BiometricHelper(this);
        historyManager = new HistoryManager(this);

        // Log app launch
        historyManager.logAppLaunch();
    }

    /**
     * Validate app state and fix inconsistencies
     */
    private void validateAppState() {
        // The four values are read once, and both checks below use these snapshots. When both
        // conditions hold, the second check simply repeats the same reset.
        boolean isFirstRun = preferenceHelper.isFirstRun();
        boolean isUserRegistered = preferenceHelper.isUserRegistered();
        String userName = preferenceHelper.getUserName();
        String passwordHash = preferenceHelper.getPasswordHash();

        Log.d(TAG, "State validation - FirstRun: " + isFirstRun +
                ", Registered: " + isUserRegistered +
                ", HasName: " + (userName != null && !userName.isEmpty()) +
                ", HasPassword: " + (passwordHash != null && !passwordHash.isEmpty()));

        // Fix inconsistent state: not the first run, but the user is not registered or data is missing
        if (!isFirstRun && (!isUserRegistered || userName == null || userName.isEmpty() || passwordHash == null || passwordHash.isEmpty())) {
            // For example, firstRun false, registered true, name "A" and an empty password hash
            // trigger this reset, so the registration form appears instead of an unlock screen
            // that could never succeed.
            Log.w(TAG, "Inconsistent app state detected - resetting to first run");
            preferenceHelper.setFirstRun(true);
            preferenceHelper.setUserRegistered(false);
            preferenceHelper.clearUserData();
        }

        // Additional check: if the registration flag is set but user data is missing, reset
        if (isUserRegistered && (userName == null || userName.isEmpty() || passwordHash == null || passwordHash.isEmpty())) {
            // This also catches a registered flag with missing data while firstRun is still true,
            // a case the check above skips because it requires firstRun to be false.
            Log.w(TAG, "User marked as registered but missing data - resetting");
            preferenceHelper.setFirstRun(true);
            preferenceHelper.setUserRegistered(false);
            preferenceHelper.clearUserData();
        }
    }

    /**
     * The permission callback is only reached from pickBackgroundImage on devices below Android Q.
     * The picker callback stores the image the user selects.
     */
    private void initializeLaunchers() {
        // Image picker permission launcher
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    // A grant continues straight into the picker, so the user does not have to
                    // long-press again.
                    if (isGranted) {
                        launchImagePicker();
                    } else {
                        Toast.makeText(this, "Permission needed to select images", Toast.LENGTH_SHORT).show();
                    }
                });

        // Background picker result launcher
        bgPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker, or a result with no Intent, is ignored and leaves the
                    // current background unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri selectedImageUri = result.getData().getData();
                        handleBackgroundImageSelection(selectedImageUri);
                    }
                });
    }

    /**
     * Only one runtime permission dialog is asked for at a time. When the camera is already
     * granted, the notification request is made here; otherwise it is made from the camera result.
     */
    private void requestRequiredPermissions() {
        // Request camera permission for security features
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            // A second request made while this one is pending is dropped, so the notification
            // request follows the camera result in onRequestPermissionsResult
            return;
        }

        // Request notification permission for Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Notification permission only exists as a runtime permission from Android 13, so
            // older devices skip it.
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }

    /**
     * Determine which screen to show based on app state
     */
    private void determineInitialScreen() {
        // Debug logging
        Log.d(TAG, "First run: " + preferenceHelper.isFirstRun());
        Log.d(TAG, "User registered: " + preferenceHelper.isUserRegistered());
        // The checks run in this order: first-run flag, then registration flag, then session. A
        // leftover session therefore never bypasses registration once validateAppState has reset
        // the flags.
        Log.d(TAG, "Session valid: " + authHelper.isSessionValid());

        // Case 1: First time app launch - show registration
        if (preferenceHelper.isFirstRun()) {
            Log.d(TAG, "Showing registration for first-time user");
            showRegistration();
            return;
        }

        // Case 2: User exists but hasn't completed registration properly
        if (!preferenceHelper.isUserRegistered()) {
            Log.d(TAG, "User not registered - showing registration");
            showRegistration();
            return;
        }

        // Case 3: User is registered and has valid session - go to main app
        if (authHelper.isSessionValid()) {
            Log.d(TAG, "Valid session found - going to main activity");
            startMainActivity();
            return;
        }

        // Case 4: User is registered but session expired - show authentication
        Log.d(TAG, "Session expired - showing authentication");
        // Reached only when the user is registered and AuthHelper reports no valid session.
        showAuthentication();
    }

    /**
     * Builds the registration screen. The input fields are captured by the click lambda instead of
     * being stored in fields.
     */
    private void showRegistration() {
        // setContentView must come first, because initializeCommonViews and the findViewById calls
        // below search the layout that is currently set.
        setContentView(R.layout.activity_register);

        // Initialize views for registration layout
        initializeCommonViews(); // Initialize common elements like background

        // Registration specific views
        TextInputEditText etName = findViewById(R.id.etName);
        TextInputEditText etPassword = findViewById(R.id.etPassword);
        TextInputEditText etConfirmPassword = findViewById(R.id.etConfirmPassword);
        MaterialButton btnRegister = findViewById(R.id.btnRegister);

        btnRegister.setOnClickListener(v -> handleRegistration(etName, etPassword, etConfirmPassword));
    }

    /**
     * Validates the input, stores the name and password, sets the flags, and then opens a session
     * through AuthHelper. Only a successful session moves on to MainActivity.
     */
    private void handleRegistration(TextInputEditText etName, TextInputEditText etPassword, TextInputEditText etConfirmPassword) {
        // All three values are trimmed. The unlock screen trims the same way, so leading or
        // trailing spaces never affect a match.
        String name = etName.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String confirmPassword = etConfirmPassword.getText().toString().trim();

        if (!validateRegistrationInput(name, password, confirmPassword)) {
            return; // Validation failed, error already shown
        }

        try {
            // Store user data
            preferenceHelper.setUserName(name);
            // The trimmed password is passed as entered. The flags are written after the user
            // data, so an exception between these calls leaves registered false and firstRun true,
            // as the catch below also sets.
            preferenceHelper.setPasswordHash(password);
            preferenceHelper.setUserRegistered(true);
            preferenceHelper.setFirstRun(false);

            // Enable biometrics if available
            if (biometricHelper.isBiometricAvailable()) {
                // Biometrics are only switched on here. setupBiometricAuthentication and the
                // biometric failure path switch them off.
                preferenceHelper.setBiometricEnabled(true);
            }

            // Create session
            if (authHelper.authenticate(password)) {
                historyManager.logAuthentication("Registration", true);
                Toast.makeText(this, "Registration successful!", Toast.LENGTH_SHORT).show();
                startMainActivity();
            } else {
                // When authenticate returns false, the stored name and password stay, but the
                // flags revert, so the next launch shows registration again.
                preferenceHelper.setUserRegistered(false);
                preferenceHelper.setFirstRun(true);
                Toast.makeText(this, "Registration failed - please try again", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            // This is the same flag rollback as the failed-session branch. The exception message
            // is shown to the user.
            Log.e(TAG, "Registration error", e);
            // Clean up if registration failed partway through
            preferenceHelper.setUserRegistered(false);
            preferenceHelper.setFirstRun(true);
            Toast.makeText(this, "Registration error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The checks run in order and the first failure shows its own toast. For example, "abc" and
     * "abc" pass the match check but fail the length check, because 3 < 4. A single character name
     * passes.
     */
    private boolean validateRegistrationInput(String name, String password, String confirmPassword) {
        if (name.isEmpty()) {
            Toast.makeText(this, "Please enter your name", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (password.isEmpty() || confirmPassword.isEmpty()) {
            Toast.makeText(this, "Please enter both password fields", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!password.equals(confirmPassword)) {
            Toast.makeText(this, "Passwords don't match", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (password.length() < 4) {
            Toast.makeText(this, "Password must be at least 4 characters", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Builds the unlock screen. The biometric setup may open the system prompt right away, before
     * the user has typed anything.
     */
    private void showAuthentication() {
        setContentView(R.layout.activity_authentication);

        // Initialize views for authentication layout
        initializeCommonViews(); // Initialize common elements like background, preview view

        // Authentication specific views
        TextInputEditText etPassword = findViewById(R.id.etPassword);
        MaterialButton btnUnlock = findViewById(R.id.btnUnlock);
        TextView tvUseBiometric = findViewById(R.id.tvUseBiometric);
        // Both are kept as fields so updateFailedAttemptsWarning and updateSessionInfo can reach
        // them later, including from onResume.
        tvFailedAttemptsWarning = findViewById(R.id.tvFailedAttemptsWarning);
        // The counter is reset at the end of this method, so each new showing of the unlock screen
        // starts counting toward the photo threshold from zero.
        tvSessionInfo = findViewById(R.id.tvSessionInfo);

        // Set up click listeners
        btnUnlock.setOnClickListener(v -> handlePasswordAuthentication(etPassword));

        // Set up biometric authentication
        setupBiometricAuthentication(tvUseBiometric);

        // Show session info if available
        updateSessionInfo();

        // Reset failed attempts counter when showing auth screen fresh
        failedAttempts = 0;
    }

    /**
     * Both screens call this after setContentView. It finds the background and preview views,
     * loads the saved background and attaches the long-press picker.
     */
    private void initializeCommonViews() {
        backgroundImageView = findViewById(R.id.backgroundImageView);
        previewView = findViewById(R.id.previewView); // Initialize PreviewView

        // Load background image
        loadBackgroundImage();

        // Set up background picker
        setupBackgroundImagePicker();
    }

    /**
     * An empty entry only shows a toast and does not count as a failed attempt.
     */
    private void handlePasswordAuthentication(TextInputEditText etPassword) {
        String enteredPassword = etPassword.getText().toString().trim();

        if (enteredPassword.isEmpty()) {
            Toast.makeText(this, "Please enter your password", Toast.LENGTH_SHORT).show();
            return;
        }

        if (authHelper.authenticate(enteredPassword)) {
            // Successful authentication
            historyManager.logAuthentication("Password", true);
            failedAttempts = 0; // Reset failed attempts

            // For example, the user name "Ana" gives "Welcome back, Ana!", while a missing or
            // empty name replaces the whole text with "Authentication successful!".
            String welcomeMessage = "Welcome back";
            String userName = preferenceHelper.getUserName();
            if (userName != null && !userName.isEmpty()) {
                welcomeMessage += ", " + userName + "!";
            } else {
                welcomeMessage = "Authentication successful!";
            }

            Toast.makeText(this, welcomeMessage, Toast.LENGTH_SHORT).show();
            startMainActivity();

        } else {
            // Failed authentication
            handleFailedAuthentication(enteredPassword, etPassword);
        }
    }

    /**
     * The counter is incremented before the threshold test. Attempts 1 and 2 only show the
     * warning, and attempt 3 and every later one also start a capture.
     */
    private void handleFailedAuthentication(String enteredPassword, TextInputEditText etPassword) {
        failedAttempts++;
        historyManager.logAuthentication("Password", false);

        Toast.makeText(this, "Invalid password", Toast.LENGTH_SHORT).show();
        // The field is cleared after each miss, so the next attempt starts from empty input.
        etPassword.setText(""); // Clear the input

        // Update failed attempts warning display
        updateFailedAttemptsWarning();

        // Check if we've reached the selfie threshold
        if (failedAttempts >= MAX_ATTEMPTS_BEFORE_SELFIE) {
            // The rejected text is passed along so it can be recorded with the photo and device
            // details.
            captureSelfieForFailedLogin(enteredPassword);
        }
    }

    /**
     * Example: after the third failure the text is "Failed attempts: 3" followed by the warning
     * line. Because that same failure has already started a capture, the warning appears from the
     * third attempt onward. This does nothing on the registration layout, where the view is null.
     */
    private void updateFailedAttemptsWarning() {
        if (tvFailedAttemptsWarning != null) {
            String warningText = "Failed attempts: " + failedAttempts;
            if (failedAttempts >= MAX_ATTEMPTS_BEFORE_SELFIE) {
                warningText += "\n🚨 Security photo will be taken on next failed attempt";
            }
            tvFailedAttemptsWarning.setText(warningText);
            tvFailedAttemptsWarning.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The session text is shown only while AuthHelper reports a valid session, and the view is
     * hidden otherwise.
     */
    private void updateSessionInfo() {
        if (tvSessionInfo != null && authHelper.isSessionValid()) {
            String sessionInfo = authHelper.getAuthStatusInfo();
            tvSessionInfo.setText(sessionInfo);
            tvSessionInfo.setVisibility(View.VISIBLE);
        } else if (tvSessionInfo != null) {
            tvSessionInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Set up biometric authentication display
     */
    private void setupBiometricAuthentication(TextView tvUseBiometric) {
        // Only BIOMETRIC_SUCCESS offers the prompt, and BIOMETRIC_ERROR_NONE_ENROLLED links to
        // security settings. Any other status hides the option and turns the stored preference
        // off, so it stays off until handleRegistration sets it again.
        if (preferenceHelper.isBiometricEnabled() && tvUseBiometric != null) {
            int biometricStatus = biometricHelper.getAuthenticationStatus();

            switch (biometricStatus) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    tvUseBiometric.setVisibility(View.VISIBLE);
                    tvUseBiometric.setText("Use Biometric or Screen Lock");
                    // The prompt opens both on tap and immediately below, as soon as the unlock
                    // screen is built.
                    tvUseBiometric.setOnClickListener(v -> authenticateWithBiometric());

                    // Auto-trigger biometric authentication on first load
                    authenticateWithBiometric();
                    break;

                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    tvUseBiometric.setVisibility(View.VISIBLE);
                    tvUseBiometric.setText("Set up biometrics in device settings");
                    tvUseBiometric.setOnClickListener(v -> {
                        Toast.makeText(this, "Please enroll biometrics in device settings",
                                Toast.LENGTH_LONG).show();
                        try {
                            // Opening the settings screen can throw when no activity handles the
                            // action, so the exception is caught and logged.
                            startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to open security settings", e);
                        }
                    });
                    break;

                default:
                    // Hide biometric option if not available
                    tvUseBiometric.setVisibility(View.GONE);
                    preferenceHelper.setBiometricEnabled(false);
                    break;
            }
        } else if (tvUseBiometric != null) {
            tvUseBiometric.setVisibility(View.GONE);
        }
    }

    /**
     * The biometric prompt only proves user presence. A session is then opened either by
     * re-running the stored password through authenticate or, when only a hash is stored, by
     * asking AuthHelper for a biometric session.
     */
    private void authenticateWithBiometric() {
        biometricHelper.authenticate(new BiometricHelper.BiometricCallback() {
            @Override
            public void onSuccess() {
                // The callback may not arrive on the main thread, so the toasts and the activity
                // switch are posted to the UI thread.
                runOnUiThread(() -> {
                    try {
                        // Check if we have stored password for fallback
                        String storedPassword = preferenceHelper.getPassword();
                        String storedPasswordHash = preferenceHelper.getPasswordHash();

                        // The stored password is tried first, and the hash-only route is used only
                        // when no password is stored. If both are empty, authSuccess stays false
                        // and the else branch runs.
                        boolean authSuccess = false;

                        // Try to authenticate with stored password if available
                        if (storedPassword != null && !storedPassword.isEmpty()) {
                            authSuccess = authHelper.authenticate(storedPassword);
                        } else if (storedPasswordHash != null && !storedPasswordHash.isEmpty()) {
                            // If we only have hash, create session directly for biometric auth
                            authSuccess = authHelper.createBiometricAuthenticatedSession();
                        }

                        if (authSuccess) {
                            historyManager.logAuthentication("Biometric", true);

                            String welcomeMessage = "Biometric authentication successful";
                            String userName = preferenceHelper.getUserName();
                            if (userName != null && !userName.isEmpty()) {
                                welcomeMessage = "Welcome back, " + userName + "!";
                            }

                            Toast.makeText(AuthenticationActivity.this, welcomeMessage, Toast.LENGTH_SHORT).show();
                            startMainActivity();
                        } else {
                            // Biometric worked but couldn't create session - fall back to password
                            Toast.makeText(AuthenticationActivity.this,
                                    "Please use password authentication", Toast.LENGTH_SHORT).show();
                            // Turning biometrics off means the next unlock screen hides the
                            // option, so the user is steered to the password.
                            preferenceHelper.setBiometricEnabled(false);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "Biometric authentication error", e);
                        Toast.makeText(AuthenticationActivity.this,
                                "Authentication error. Please use password.", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // Don't show error for user cancellation
                    if (!error.toLowerCase().contains("cancel")) {
                        // Any error text that contains "cancel", in any letter case, is treated as
                        // the user backing out: nothing is logged and nothing is shown.
                        historyManager.logAuthentication("Biometric", false);
                        Toast.makeText(AuthenticationActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Starts the front camera and, one second later, takes a photo into the cache directory. Both
     * the success and error paths log the attempt and end selfie mode.
     */
    private void captureSelfieForFailedLogin(String enteredPassword) {
        // Check camera permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Without camera permission, the camera is never started and logFailedLoginWithSelfie
            // is not called. The miss is still counted and logged by handleFailedAuthentication.
            Toast.makeText(this, "Camera permission required for security", Toast.LENGTH_SHORT).show();
            return;
        }

        // Start the camera in this activity
        activateSelfieMode();

        // Wait briefly before capturing
        previewView.postDelayed(() -> {
            // The one-second delay gives the provider future and binding time to complete. If no
            // ImageCapture exists yet, selfie mode ends so a late provider result does not bind
            // the camera.
            if (imageCapture == null) {
                // The camera is not ready yet; leave selfie mode so it is not bound later
                deactivateSelfieMode();
                return;
            }

            // Create temporary file for selfie
            File tempFile = new File(getCacheDir(), "temp_selfie_" + System.currentTimeMillis() + ".jpg");
            // A timestamp in the file name keeps repeated captures from overwriting each other in
            // the cache directory.
            ImageCapture.OutputFileOptions outputFileOptions =
                    new ImageCapture.OutputFileOptions.Builder(tempFile).build();

            // Callbacks run on the main executor, so they can update views and show toasts
            // directly.
            imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(this),
                    new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onImageSaved(@NonNull ImageCapture.OutputFileResults output) {
                            processSecurityPhoto(enteredPassword, tempFile);
                        }

                        @Override
                        public void onError(@NonNull ImageCaptureException exception) {
                            // A capture error still records the attempt, with a null photo.
                            logFailedLoginWithSelfie(enteredPassword, null);
                            deactivateSelfieMode();
                            Toast.makeText(AuthenticationActivity.this, "Security photo capture failed", Toast.LENGTH_SHORT).show();
                        }
                    });
        }, 1000);
    }

    /**
     * Decodes the saved JPEG into a Bitmap, logs it with the attempt, and always ends selfie mode
     * in the finally block.
     */
    private void processSecurityPhoto(String enteredPassword, File tempFile) {
        Bitmap selfieBitmap = null;

        try {
            // Decode the image file
            selfieBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                    Uri.fromFile(tempFile));

            // Logging happens after decoding, so a file that cannot be decoded still produces a
            // log entry through the catch, with no photo.
            logFailedLoginWithSelfie(enteredPassword, selfieBitmap);

            // Clean up temp file
            if (tempFile.exists()) {
                // The result of delete is ignored, and the file is removed only on the success
                // path.
                tempFile.delete();
            }

            Toast.makeText(this, "Security photo captured and logged", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            logFailedLoginWithSelfie(enteredPassword, null);
        } finally {
            // Runs on both outcomes, so the camera is unbound and the background view is shown
            // again.
            deactivateSelfieMode();
        }
    }

    /**
     * Shows the preview in place of the background, then gets the camera provider asynchronously;
     * binding happens in the future's listener.
     */
    private void activateSelfieMode() {
        // A second call while the camera is already active does nothing, so repeated failures
        // cannot stack up camera startups.
        if (isSelfieModeActive) return;

        isSelfieModeActive = true;

        // Hide background image and show camera preview
        if (previewView != null) {
            previewView.setVisibility(View.VISIBLE);
            backgroundImageView.setVisibility(View.GONE);
        }

        // Start camera for selfie
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

        // The listener runs on the main thread. If selfie mode ended before the provider was
        // ready, bindCameraUseCases returns without binding.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                bindCameraUseCases();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                Toast.makeText(this, "Camera initialization failed", Toast.LENGTH_SHORT).show();
                deactivateSelfieMode();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Creates a fresh Preview and ImageCapture and binds them to the front camera under this
     * activity's lifecycle. Each call replaces imageCapture.
     */
    private void bindCameraUseCases() {
        if (cameraProvider == null || !isSelfieModeActive) return;

        // Preview use case
        Preview preview = new Preview.Builder().build();
        // The preview renders into previewView, which activateSelfieMode has made visible.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Image capture use case
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build();

        // Use the front camera
        CameraSelector cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;

        // unbindAll runs first, so only these two use cases stay bound. Binding to the lifecycle
        // also stops the camera when the activity is destroyed.
        try {
            // Unbind use cases before rebinding
            cameraProvider.unbindAll();

            // Bind use cases to camera
            cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Camera binding failed", Toast.LENGTH_SHORT).show();
            deactivateSelfieMode();
        }
    }

    /**
     * Can be called more than once and from any selfie path. Clearing the flag first stops a
     * pending provider listener from binding afterwards.
     */
    private void deactivateSelfieMode() {
        isSelfieModeActive = false;

        // Hide camera preview and show background image
        if (previewView != null) {
            previewView.setVisibility(View.GONE);
            if (backgroundImageView != null) { // Ensure backgroundImageView is not null
                backgroundImageView.setVisibility(View.VISIBLE);
            }
        }

        // Unbind camera
        if (cameraProvider != null) {
            // Releases the camera while keeping the provider for the next activation.
            cameraProvider.unbindAll();
        }
    }

    /**
     * Builds a device string of the form "manufacturer model (Android release)", adds the first
     * local IPv4 address, and passes both to HistoryManager with the entered text and the photo,
     * which may be null.
     */
    private void logFailedLoginWithSelfie(String enteredPassword, Bitmap selfieBitmap) {
        // Get device info
        String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";

        // Get local IP address
        String ipAddress = getLocalIpAddress();

        // Log the failed attempt with details
        historyManager.logFailedLoginAttempt(ipAddress, deviceInfo, enteredPassword, selfieBitmap);

        // This toast appears on every call, including error paths where it follows or precedes
        // other toasts.
        Toast.makeText(this, "Security incident logged", Toast.LENGTH_SHORT).show();
    }

    /**
     * Walks all network interfaces in their enumeration order and returns the first non-loopback
     * address whose text contains no colon, which skips IPv6 addresses. It returns "Unknown" when
     * nothing matches or the lookup throws.
     */
    private String getLocalIpAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (isIPv4) {
                            return sAddr;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Unknown";
    }

    /**
     * Loads the saved background each time it is called, including from onResume. Re-taking the
     * persistable grant throws when the grant is no longer held; that case falls back to the
     * default background and clears the saved URI.
     */
    private void loadBackgroundImage() {
        String imageUri = preferenceHelper.getAuthBackgroundUri();
        if (backgroundImageView != null) { // Ensure backgroundImageView is not null
            if (imageUri != null && !imageUri.isEmpty()) {
                try {
                    Uri uri = Uri.parse(imageUri);
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Clearing the background drawable keeps the chosen image from being drawn
                    // over another drawable.
                    backgroundImageView.setBackground(null);
                    backgroundImageView.setImageURI(uri);
                    backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } catch (Exception e) {
                    e.printStackTrace();
                    setDefaultBackground();
                    // Clearing the preference stops every later onResume from failing and showing
                    // the same toast again.
                    preferenceHelper.setAuthBackgroundUri(null);
                    Toast.makeText(this, "Background image no longer accessible, using default", Toast.LENGTH_SHORT).show();
                }
            } else {
                setDefaultBackground();
            }
        }
    }

    private void setDefaultBackground() {
        if (backgroundImageView != null) { // Ensure backgroundImageView is not null
            // Setting a null URI first drops the previous image before the gradient resource is
            // applied.
            backgroundImageView.setImageURI(null);
            backgroundImageView.setImageResource(R.drawable.bg_gradient);
            backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * A null URI is ignored. The persistable grant is taken before the URI is saved, so when it
     * throws a SecurityException, the stored background stays as it was.
     */
    private void handleBackgroundImageSelection(Uri selectedImageUri) {
        if (selectedImageUri != null) {
            try {
                getContentResolver().takePersistableUriPermission(
                        selectedImageUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);

                preferenceHelper.setAuthBackgroundUri(selectedImageUri.toString());
                loadBackgroundImage(); // Reload with the new image
                Toast.makeText(this, "Background image updated successfully", Toast.LENGTH_SHORT).show();
                // The history entry uses fixed labels, not the actual URIs.
                historyManager.logSettingsChange("Background Image", "Previous Image", "New Image");
            } catch (SecurityException e) {
                Toast.makeText(this, "Couldn't access the image: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Attaches the picker to both the image view and the content root, so a long press anywhere on
     * the screen that no child view consumes opens the picker.
     */
    private void setupBackgroundImagePicker() {
        // Allow user to long-press the background to select a custom image
        if (backgroundImageView != null) {
            backgroundImageView.setOnLongClickListener(v -> {
                pickBackgroundImage();
                return true;
            });
        }
        // Also allow long-press on the content root view
        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            rootView.setOnLongClickListener(v -> {
                pickBackgroundImage();
                return true;
            });
        }
    }

    /**
     * On Android 13 and later, and from Q up, the picker opens directly. Below Q,
     * READ_EXTERNAL_STORAGE is checked first, and when it is missing it is requested through the
     * launcher, whose grant callback opens the picker.
     */
    private void pickBackgroundImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launchImagePicker();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            launchImagePicker(); // READ_EXTERNAL_STORAGE is not strictly needed with ACTION_OPEN_DOCUMENT
        } else {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker();
            } else {
                requestPermissionLauncher.launch(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
    }

    private void launchImagePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String[] mimeTypes = {"image/jpeg", "image/png", "image/gif", "image/webp"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            bgPickerLauncher.launch(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Error opening image picker: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes any MainActivity instances stacked above an existing one,
     * and finish takes this screen off the back stack, so Back from MainActivity does not return
     * here.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clear any previous activities and go to main
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish(); // Close authentication activity
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Handles only the camera request. The result is reported with a toast, and then the
        // notification request that requestRequiredPermissions held back is made here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Camera permission granted for security features", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Camera permission denied. Security feature disabled.", Toast.LENGTH_SHORT).show();
            }
            // Whether the camera was granted or denied, Android 13 and later still ask for
            // notifications when they are not yet granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }

    @Override
    protected void onResume() {
        // When the user comes back with a valid session, the session is extended and its info
        // refreshed. An expired session is left as it is.
        super.onResume();
        // Extend an active session and refresh its info
        if (authHelper.isSessionValid()) {
            authHelper.extendSession();
            updateSessionInfo();
        }
        // The view is null before any layout is set, for example after onCreate has moved on to
        // MainActivity; the check skips the reload in that case.
        if (backgroundImageView != null) {
            loadBackgroundImage(); // Refresh in case it was changed by user interaction
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unbinds the camera in case selfie mode was active when the activity was destroyed.
        // logAppExit pairs with the launch event logged in initializeHelpers.
        super.onDestroy();
        // Ensure camera is released if activity is destroyed
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        historyManager.logAppExit();
    }

    /**
     * While the camera preview is showing, Back closes it and keeps the user on this screen;
     * otherwise Back behaves as usual.
     */
    @Override
    public void onBackPressed() {
        // If in selfie mode, exit it. Otherwise, default behavior.
        if (isSelfieModeActive) {
            deactivateSelfieMode();
        } else {
            super.onBackPressed();
        }
    }
}
