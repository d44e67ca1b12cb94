/*
 * Builds the settings screen: onCreate applies the saved night mode, registers the activity result
 * launchers and then calls setupUI, where each section finds its views and attaches listeners that
 * read and write through PreferenceHelper, AuthHelper, IconManager and EncryptionManager. Image
 * selection uses launchers registered before the activity starts: a storage-permission launcher
 * that, below Android 10, reopens whichever picker pendingIconPick names, plus separate pickers
 * for the auth background, a custom app icon and a shortcut image. Icon changes, custom icon
 * creation, icon reset and the encryption round-trip run on one single-thread executor behind a
 * shared non-cancelable progress dialog, and each posts its result back with runOnUiThread. Dark
 * mode and color choices are saved and then the activity is recreated, so onCreate runs again with
 * the new values.
 */
package com.dorvovex.securething.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.dorvovex.securething.R;
import com.dorvovex.securething.adapters.IconSelectionAdapter;
import com.dorvovex.securething.utils.AuthHelper;
import com.dorvovex.securething.utils.BiometricHelper;
import com.dorvovex.securething.utils.EncryptionManager;
import com.dorvovex.securething.utils.IconManager;
import com.dorvovex.securething.utils.PreferenceHelper;
import com.dorvovex.securething.utils.VersionUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds view references found by the setup methods, which later handlers and onResume read; a
 * recreate builds a new instance that repeats all setup and registration.
 */
public class SettingsActivity extends AppCompatActivity {
    private BiometricHelper biometricHelper;
    private PreferenceHelper preferenceHelper;
    private AuthHelper authHelper;
    private EncryptionManager encryptionManager;
    /**
     * Scaled 192x192 copy of the image chosen for a pinned shortcut; stays null until
     * imagePickerLauncher succeeds, and the create button refuses to continue while it is null.
     */
    private Bitmap selectedBitmap;
    private EditText etShortcutName;
    private ImageView ivSelectedImage;

    // Storage permission launcher for the image pickers
    private ActivityResultLauncher<String> requestPermissionLauncher;

    // Which picker to open once the storage permission is granted
    private boolean pendingIconPick;

    // For background image selection
    private ActivityResultLauncher<Intent> bgPickerLauncher;

    // Icon customization components
    private IconManager iconManager;
    private IconSelectionAdapter iconAdapter;
    private ImageView ivBackgroundPreview;
    private RecyclerView recyclerIconOptions;
    private ImageView ivCurrentIcon;
    private MaterialCardView cardIconCustomization;
    private MaterialButton btnSelectCustomIcon;
    private MaterialButton btnResetIcon;
    /**
     * Single worker thread, so icon changes, custom icon creation, icon resets and encryption
     * tests run one at a time in the order they were submitted; it is shut down in onDestroy.
     */
    private ExecutorService executorService;
    /**
     * Created lazily on first use and reused for every background task, so a second show only
     * replaces the message of the same dialog.
     */
    private ProgressDialog progressDialog;

    // Image picker for custom icons
    private ActivityResultLauncher<Intent> iconPickerLauncher;

    /**
     * Order matters: preferences load and the night mode is set before super.onCreate so the first
     * layout inflation already uses the saved theme; the launchers are registered here, before the
     * activity reaches STARTED, as registerForActivityResult requires; setupUI runs last because
     * its click handlers use those launchers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialize preferences first to apply theme
        preferenceHelper = new PreferenceHelper(this);

        // Apply selected theme (Light/Dark)
        AppCompatDelegate.setDefaultNightMode(
                preferenceHelper.isDarkModeEnabled() ?
                        AppCompatDelegate.MODE_NIGHT_YES :
                        AppCompatDelegate.MODE_NIGHT_NO
        );

        // Now call super and set content view
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Initialize other components
        initializeServices();

        // Shared by both pickers below Android 10; pendingIconPick, set just before the request,
        // decides which picker opens after a grant. A denial only shows a toast and neither picker
        // opens.
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        if (pendingIconPick) {
                            launchIconImagePicker();
                        } else {
                            launchBackgroundImagePicker();
                        }
                    } else {
                        Toast.makeText(this, "Permission needed to select images",
                                Toast.LENGTH_SHORT).show();
                    }
                });

        // Register background picker
        bgPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // A cancelled picker returns a result code other than RESULT_OK or no data,
                    // and either case leaves the stored background unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri selectedImageUri = result.getData().getData();
                        if (selectedImageUri != null) {
                            handleBackgroundImageResult(selectedImageUri);
                        }
                    }
                });

        // Register icon picker
        iconPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // Same guard as the background picker; only a non-null content URI reaches
                    // handleCustomIconSelection.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri selectedImageUri = result.getData().getData();
                        if (selectedImageUri != null) {
                            handleCustomIconSelection(selectedImageUri);
                        }
                    }
                });

        setupUI();
    }

    /**
     * Creates the helpers every setup method relies on, so it must run before setupUI;
     * EncryptionManager comes from getInstance rather than a new object.
     */
    private void initializeServices() {
        biometricHelper = new BiometricHelper(this);
        authHelper = new AuthHelper(this);
        encryptionManager = EncryptionManager.getInstance(this);
        iconManager = new IconManager(this);
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Runs once per activity instance after initializeServices; setupIconCustomization here
     * assigns ivCurrentIcon before onResume calls updateCurrentIconDisplay, and
     * setupBackgroundSelection assigns the preview that loadBackgroundPreview needs.
     */
    private void setupUI() {
        setupToolbar();

        // Setup icon customization
        setupIconCustomization();

        // Setup background selection
        setupBackgroundSelection();

        setupShortcutSection();
        setupBiometricSwitch();
        setupAutoLockSettings();
        setupPasswordChange();
        setupUsernameChange();
        setupThemeColors();
        setupAppVersion();
        setupUpdateCheck();
        setupDarkModeToggle();

        // Setup encryption test section
        setupSecuritySettings();
    }

    // Setup icon customization
    private void setupIconCustomization() {
        cardIconCustomization = findViewById(R.id.cardIconCustomization);
        recyclerIconOptions = findViewById(R.id.recyclerIconOptions);
        btnSelectCustomIcon = findViewById(R.id.btnSelectCustomIcon);
        btnResetIcon = findViewById(R.id.btnResetIcon);
        ivCurrentIcon = findViewById(R.id.ivCurrentIcon);

        // Setup RecyclerView with grid layout
        recyclerIconOptions.setLayoutManager(new GridLayoutManager(this, 3));

        // Create adapter
        iconAdapter = new IconSelectionAdapter(iconManager.getAvailableIcons(),
                this::onIconSelected);
        recyclerIconOptions.setAdapter(iconAdapter);
        // Marks the grid entry whose alias matches the icon currently active, so the highlight
        // reflects the saved state from the start.
        iconAdapter.updateSelection(iconManager.getCurrentIconOption().alias);

        // Update current icon display
        updateCurrentIconDisplay();

        // Setup button listeners
        btnSelectCustomIcon.setOnClickListener(v -> selectCustomIcon());
        btnResetIcon.setOnClickListener(v -> resetToDefaultIcon());
    }

    /**
     * Prefers a 96-pixel bitmap preview from IconManager and falls back to the option's drawable
     * resource when no preview is returned; does nothing when there is no current option or the
     * view has not been found yet.
     */
    private void updateCurrentIconDisplay() {
        IconManager.IconOption currentIcon = iconManager.getCurrentIconOption();
        if (currentIcon != null && ivCurrentIcon != null) {
            // Try to get actual app icon first
            Bitmap iconPreview = iconManager.getIconPreview(currentIcon, 96);
            if (iconPreview != null) {
                ivCurrentIcon.setImageBitmap(iconPreview);
            } else {
                ivCurrentIcon.setImageResource(currentIcon.iconResourceId);
            }
        }
    }

    /**
     * The switch runs off the main thread under a non-cancelable progress dialog, and the result
     * block returns to the main thread because it touches views. Highlight and preview change only
     * on success, so a failure leaves the grid showing the previous icon.
     */
    private void onIconSelected(IconManager.IconOption iconOption) {
        showProgressDialog("Changing app icon...");

        executorService.execute(() -> {
            boolean success = iconManager.changeAppIcon(iconOption.alias);

            runOnUiThread(() -> {
                hideProgressDialog();
                if (success) {
                    updateCurrentIconDisplay();
                    iconAdapter.updateSelection(iconOption.alias);
                    Toast.makeText(this, "App icon changed to " + iconOption.displayName,
                            Toast.LENGTH_SHORT).show();

                    // Show restart dialog
                    showIconChangeDialog();
                } else {
                    Toast.makeText(this, "Failed to change app icon", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Android 10 (API 29) and newer open the system document picker directly; only older versions
     * check READ_EXTERNAL_STORAGE, and when it is missing the flag routes the permission callback
     * back to the icon picker.
     */
    private void selectCustomIcon() {
        // Check permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launchIconImagePicker();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            launchIconImagePicker();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                launchIconImagePicker();
            } else {
                pendingIconPick = true;
                requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
    }

    private void launchIconImagePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String[] mimeTypes = {"image/jpeg", "image/png", "image/gif", "image/webp"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

            iconPickerLauncher.launch(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Error opening image picker: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Validation runs on the main thread before the progress dialog appears, so a rejected image
     * never shows the dialog. Unlike onIconSelected, a success here only shows a toast; the
     * current icon preview and grid selection are not refreshed.
     */
    private void handleCustomIconSelection(Uri imageUri) {
        if (!iconManager.isValidIconImage(imageUri)) {
            Toast.makeText(this, "Please select a valid image (48x48 to 2048x2048 pixels)",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressDialog("Creating custom icon...");

        executorService.execute(() -> {
            boolean success = iconManager.createCustomIcon(imageUri);

            runOnUiThread(() -> {
                hideProgressDialog();
                if (success) {
                    Toast.makeText(this, "Custom icon created successfully", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Failed to create custom icon", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Asks for confirmation first; Cancel changes nothing. On confirm, the reset and the custom
     * icon cleanup both run on the worker thread, and success reflects only resetToDefaultIcon, so
     * a stored custom icon is deleted even when the reset itself fails.
     */
    private void resetToDefaultIcon() {
        new AlertDialog.Builder(this)
                .setTitle("Reset App Icon")
                .setMessage("Reset to the default app icon?")
                .setPositiveButton("Reset", (dialog, which) -> {
                    showProgressDialog("Resetting icon...");

                    executorService.execute(() -> {
                        boolean success = iconManager.resetToDefaultIcon();

                        // Also delete any custom icon
                        if (iconManager.hasCustomIcon()) {
                            iconManager.deleteCustomIcon();
                        }

                        runOnUiThread(() -> {
                            hideProgressDialog();
                            if (success) {
                                updateCurrentIconDisplay();
                                // Highlights the entry keyed by this alias, the one treated here
                                // as the default option after a reset.
                                iconAdapter.updateSelection("com.dorvovex.securething.activities.AuthenticationActivity");
                                Toast.makeText(this, "Icon reset to default", Toast.LENGTH_SHORT).show();
                                showIconChangeDialog();
                            } else {
                                Toast.makeText(this, "Failed to reset icon", Toast.LENGTH_SHORT).show();
                            }
                        });
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Called only from the success paths of onIconSelected and resetToDefaultIcon, which run after
     * the background work completes.
     */
    private void showIconChangeDialog() {
        // The icon change may finish after the screen was closed or rotated
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle("Icon Changed")
                .setMessage("The app icon has been changed. You may need to restart the app or " +
                        "wait a few moments for the change to appear on your home screen.")
                .setPositiveButton("OK", null)
                .show();
    }

    // Setup security settings for testing encryption
    private void setupSecuritySettings() {
        // Both buttons are looked up with null checks, so a layout without them skips the wiring
        // instead of throwing.
        MaterialButton btnTestEncryption = findViewById(R.id.btnTestEncryption);
        MaterialButton btnSecurityInfo = findViewById(R.id.btnSecurityInfo);

        if (btnTestEncryption != null) {
            btnTestEncryption.setOnClickListener(v -> testEncryption());
        }

        if (btnSecurityInfo != null) {
            btnSecurityInfo.setOnClickListener(v -> showSecurityInfo());
        }
    }

    /**
     * Round-trips a string through encryptString and decryptString with the same password on the
     * worker thread. The timestamp makes each run's input differ; a null ciphertext and a
     * decrypted value unequal to the input both throw into the one catch, as does any exception
     * from the manager, and its message ends up in the failure toast.
     */
    private void testEncryption() {
        showProgressDialog("Testing encryption...");

        executorService.execute(() -> {
            try {
                // Test data
                String testData = "SecureThing Test Data: " + System.currentTimeMillis();
                String password = "test_password_123";

                // Test encryption
                String encrypted = encryptionManager.encryptString(testData, password);
                if (encrypted == null) {
                    throw new Exception("Encryption failed");
                }

                // Test decryption
                String decrypted = encryptionManager.decryptString(encrypted, password);
                if (!testData.equals(decrypted)) {
                    throw new Exception("Decryption verification failed");
                }

                // Success
                runOnUiThread(() -> {
                    hideProgressDialog();
                    Toast.makeText(this, "✅ Encryption test passed successfully!",
                            Toast.LENGTH_LONG).show();
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    hideProgressDialog();
                    Toast.makeText(this, "❌ Encryption test failed: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * The dialog text is built from string literals on each call; nothing in it is read from
     * EncryptionManager.
     */
    private void showSecurityInfo() {
        String info = "🔐 Security Information\n\n" +
                "• Encryption: AES-256-GCM\n" +
                "• Key Derivation: PBKDF2 (100,000 iterations)\n" +
                "• Random Number Generator: SecureRandom\n" +
                "• Key Storage: Android Keystore\n" +
                "• Authentication: GCM Authentication Tag\n" +
                "• Salt Length: 256 bits\n" +
                "• IV Length: 96 bits (GCM standard)\n\n" +
                "This app uses industry-standard encryption to protect your files.";

        new AlertDialog.Builder(this)
                .setTitle("Security Details")
                .setMessage(info)
                .setPositiveButton("OK", null)
                .show();
    }

    // Handle background image selection result
    private void handleBackgroundImageResult(Uri selectedImageUri) {
        // Take persistable permission
        try {
            // Taking a persistable grant keeps read access to the document after the app restarts,
            // so the stored URI can be reopened later; if the provider offers no persistable grant
            // this throws SecurityException and nothing is saved.
            getContentResolver().takePersistableUriPermission(selectedImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Save the URI to preferences
            preferenceHelper.setAuthBackgroundUri(selectedImageUri.toString());

            // Update preview
            loadBackgroundPreview();

            Toast.makeText(this, "Background image updated successfully", Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Toast.makeText(this, "Couldn't access the image: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Background image selection
    private void setupBackgroundSelection() {
        // The preview view is kept in a field so loadBackgroundPreview can refresh it from
        // onResume and after each pick or clear.
        MaterialButton btnSelectBg = findViewById(R.id.btnSelectBg);
        MaterialButton btnClearBg = findViewById(R.id.btnClearBg);
        ivBackgroundPreview = findViewById(R.id.ivBackgroundPreview);

        loadBackgroundPreview();

        btnSelectBg.setOnClickListener(v -> pickBackgroundImage());
        // Clearing removes the stored URI, so the following loadBackgroundPreview takes the
        // default gradient branch.
        btnClearBg.setOnClickListener(v -> {
            preferenceHelper.clearAuthBackground();
            loadBackgroundPreview();
            Toast.makeText(this, "Background reset to default", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Shows the stored background URI or the bg_gradient drawable. Any failure, such as a revoked
     * grant or a malformed string, resets the preview to the gradient and stores null, so later
     * calls go straight to the default branch. Returns early when called before
     * setupBackgroundSelection has found the view.
     */
    private void loadBackgroundPreview() {
        if (ivBackgroundPreview == null) return;

        String imageUri = preferenceHelper.getAuthBackgroundUri();
        if (imageUri != null && !imageUri.isEmpty()) {
            try {
                Uri uri = Uri.parse(imageUri);

                // Re-grant permission when viewing
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                ivBackgroundPreview.setImageURI(uri);
                ivBackgroundPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } catch (Exception e) {
                e.printStackTrace();
                // Fallback to default
                ivBackgroundPreview.setImageResource(R.drawable.bg_gradient);
                ivBackgroundPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                preferenceHelper.setAuthBackgroundUri(null);
            }
        } else {
            ivBackgroundPreview.setImageResource(R.drawable.bg_gradient);
            ivBackgroundPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Same version split as selectCustomIcon, but the flag is set to false so a granted permission
     * opens the background picker.
     */
    private void pickBackgroundImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launchBackgroundImagePicker();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            launchBackgroundImagePicker();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                launchBackgroundImagePicker();
            } else {
                pendingIconPick = false;
                requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Unlike the icon picker, this intent also adds FLAG_GRANT_PERSISTABLE_URI_PERMISSION, which
     * handleBackgroundImageResult depends on when it takes a persistable grant.
     */
    private void launchBackgroundImagePicker() {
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
            Toast.makeText(this, "Error opening image picker: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The switch state is set before the listener is attached, so restoring it does not save the
     * preference or recreate the activity. A toggle saves the choice, changes the global night
     * mode and recreates this screen, whose onCreate then reads the same saved value.
     */
    private void setupDarkModeToggle() {
        TextView tvDarkModeLabel = findViewById(R.id.tvDarkModeLabel);
        SwitchMaterial switchDarkMode = findViewById(R.id.switchDarkMode);

        // Initialize switch state from saved preference
        boolean isDarkMode = preferenceHelper.isDarkModeEnabled();
        switchDarkMode.setChecked(isDarkMode);
        updateDarkModeLabel(tvDarkModeLabel, isDarkMode);

        // Handle theme toggle
        switchDarkMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferenceHelper.setDarkModeEnabled(isChecked);
            AppCompatDelegate.setDefaultNightMode(
                    isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO
            );
            updateDarkModeLabel(tvDarkModeLabel, isChecked);

            // Recreate activity to apply theme change
            recreate();
        });
    }

    /**
     * The label names the mode the switch would turn on: with dark mode on it reads Turn on Light
     * Mode.
     */
    private void updateDarkModeLabel(TextView label, boolean isDarkMode) {
        label.setText(isDarkMode ? "Turn on Light Mode" : "Turn on Dark Mode");
    }

    /**
     * Both the toolbar navigation icon and onSupportNavigateUp route to onBackPressed, so the two
     * paths behave alike.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Handle toolbar navigation click
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    // Shortcut creation
    private void setupShortcutSection() {
        etShortcutName = findViewById(R.id.etShortcutName);
        ivSelectedImage = findViewById(R.id.ivSelectedImage);
        MaterialButton btnPickImage = findViewById(R.id.btnPickImage);
        MaterialButton btnCreateShortcut = findViewById(R.id.btnCreateShortcut);

        btnPickImage.setOnClickListener(v -> pickImage());
        // Checks run in order: an empty or whitespace-only name is rejected before the image is
        // checked, so a user missing both sees only the name message.
        btnCreateShortcut.setOnClickListener(v -> {
            String label = etShortcutName.getText().toString().trim();
            if(label.isEmpty()){
                Toast.makeText(this, "Please enter a shortcut name", Toast.LENGTH_SHORT).show();
                return;
            }
            if(selectedBitmap == null){
                Toast.makeText(this, "Please pick an icon image", Toast.LENGTH_SHORT).show();
                return;
            }
            createCustomShortcut(label, selectedBitmap);
        });
    }

    /**
     * The switch is restored before the listener exists. Turning it on when biometrics are
     * unavailable calls setChecked(false), which fires this listener again with false: that nested
     * call skips the check and stores false, then the outer call returns without writing.
     */
    private void setupBiometricSwitch() {
        SwitchMaterial switchBiometric = findViewById(R.id.switchBiometric);
        switchBiometric.setChecked(preferenceHelper.isBiometricEnabled());
        switchBiometric.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && !biometricHelper.isBiometricAvailable()) {
                Toast.makeText(this, "Biometric authentication not available", Toast.LENGTH_SHORT).show();
                buttonView.setChecked(false);
                return;
            }
            preferenceHelper.setBiometricEnabled(isChecked);
        });
    }

    /**
     * Shows the stored value as text. Input goes through Integer.parseInt: 4 or any negative
     * number is rejected by the minimum of 5, 30 is saved, and an empty field or text like 3.5
     * throws NumberFormatException and shows the number message.
     */
    private void setupAutoLockSettings() {
        TextInputEditText etLockTimeout = findViewById(R.id.etLockTimeout);
        etLockTimeout.setText(String.valueOf(preferenceHelper.getAutoLockTime()));

        MaterialButton btnSaveTimeout = findViewById(R.id.btnSaveTimeout);
        btnSaveTimeout.setOnClickListener(v -> {
            try {
                int timeout = Integer.parseInt(etLockTimeout.getText().toString());
                if (timeout < 5) {
                    Toast.makeText(this, "Minimum timeout is 5 seconds", Toast.LENGTH_SHORT).show();
                    return;
                }
                preferenceHelper.setAutoLockTime(timeout);
                Toast.makeText(this, "Auto-lock time saved", Toast.LENGTH_SHORT).show();
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Please enter a valid number", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Both fields are trimmed before checking, so " abcdef " counts as the six-character abcdef.
     * Emptiness is checked first, then the match, then the length, so abc12 typed twice fails only
     * on the six-character rule. The fields are cleared only after changePassword is called.
     */
    private void setupPasswordChange() {
        TextInputEditText etNewPassword = findViewById(R.id.etNewPassword);
        TextInputEditText etConfirmPassword = findViewById(R.id.etConfirmPassword);
        MaterialButton btnChangePassword = findViewById(R.id.btnChangePassword);

        btnChangePassword.setOnClickListener(v -> {
            String newPassword = etNewPassword.getText().toString().trim();
            String confirmPassword = etConfirmPassword.getText().toString().trim();
            if (newPassword.isEmpty() || confirmPassword.isEmpty()) {
                Toast.makeText(this, "Please enter both fields", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!newPassword.equals(confirmPassword)) {
                Toast.makeText(this, "Passwords don't match", Toast.LENGTH_SHORT).show();
                return;
            }
            if (newPassword.length() < 6) {
                Toast.makeText(this, "Password must be at least 6 characters", Toast.LENGTH_SHORT).show();
                return;
            }
            authHelper.changePassword(newPassword);
            Toast.makeText(this, "Password changed successfully", Toast.LENGTH_SHORT).show();
            etNewPassword.setText("");
            etConfirmPassword.setText("");
        });
    }

    private void setupUsernameChange() {
        TextInputEditText etNewUsername = findViewById(R.id.etNewUsername);
        MaterialButton btnChangeUsername = findViewById(R.id.btnChangeUsername);

        // The name is read once at setup to fill the field; the "same as current" check below reads
        // the name stored now.
        String currentUsername = preferenceHelper.getUserName();
        if (currentUsername != null && !currentUsername.isEmpty()) {
            etNewUsername.setText(currentUsername);
        }

        // The comparison reads the stored name at click time, so after one change, pressing again
        // with the same text reports it as unchanged. Each success replaces the result Intent, so
        // the caller receives the latest name under new_username when this activity finishes.
        btnChangeUsername.setOnClickListener(v -> {
            String newUsername = etNewUsername.getText().toString().trim();
            if (newUsername.isEmpty()) {
                Toast.makeText(this, "Username cannot be empty", Toast.LENGTH_SHORT).show();
                return;
            }
            if (newUsername.equals(preferenceHelper.getUserName())) {
                Toast.makeText(this, "New username same as current", Toast.LENGTH_SHORT).show();
                return;
            }
            preferenceHelper.setUserName(newUsername);
            Toast.makeText(this, "Username changed successfully", Toast.LENGTH_SHORT).show();

            // Send the new username back to the caller
            Intent resultIntent = new Intent();
            resultIntent.putExtra("new_username", newUsername);
            setResult(RESULT_OK, resultIntent);
        });
    }

    /**
     * All four swatches share onColorSelected, which maps the clicked view's id to a color
     * resource.
     */
    private void setupThemeColors() {
        findViewById(R.id.colorPrimary).setOnClickListener(this::onColorSelected);
        findViewById(R.id.colorAccent).setOnClickListener(this::onColorSelected);
        findViewById(R.id.colorGreen).setOnClickListener(this::onColorSelected);
        findViewById(R.id.colorPurple).setOnClickListener(this::onColorSelected);
    }

    /**
     * If the package lookup fails the label keeps its layout text and only the stack trace is
     * printed.
     */
    private void setupAppVersion() {
        TextView tvAppVersion = findViewById(R.id.tvAppVersion);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvAppVersion.setText("Version: " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The activity itself is passed as the context for VersionUtils.checkForUpdate.
     */
    private void setupUpdateCheck() {
        MaterialButton btnCheckUpdates = findViewById(R.id.btnCheckUpdates);
        btnCheckUpdates.setOnClickListener(v -> VersionUtils.checkForUpdate(this));
    }

    /**
     * ACTION_PICK on the external images collection; the result arrives in imagePickerLauncher
     * below.
     */
    private void pickImage() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        imagePickerLauncher.launch(pickPhoto);
    }

    /**
     * Registered in a field initializer, which runs during construction and so before the activity
     * is STARTED, as registration requires. The picked image is scaled to exactly 192x192 without
     * filtering and without keeping its aspect ratio, so a 1000x500 photo is squeezed into a
     * square. A load failure shows a toast and keeps any earlier selection.
     */
    private final ActivityResultLauncher<Intent> imagePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Uri imageUri = result.getData().getData();
                    try {
                        selectedBitmap = Bitmap.createScaledBitmap(
                                MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri), 192, 192, false);
                        ivSelectedImage.setImageBitmap(selectedBitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show();
                    }
                }
            });

    /**
     * The id embeds the current time in milliseconds, so each request produces a new pinned
     * shortcut rather than updating an earlier one. ShortcutInfoCompat requires its intent to
     * carry an action, hence ACTION_MAIN. requestPinShortcut returns false when the launcher does
     * not support pinning; true means only that the request was sent, since the launcher can still
     * ask the user to confirm.
     */
    private void createCustomShortcut(String label, Bitmap iconBitmap) {
        Intent shortcutIntent = new Intent(this, MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(this, "custom_shortcut_" + System.currentTimeMillis())
                .setShortLabel(label)
                .setIcon(IconCompat.createWithBitmap(iconBitmap))
                .setIntent(shortcutIntent)
                .build();

        boolean success = ShortcutManagerCompat.requestPinShortcut(this, shortcut, null);
        Toast.makeText(this, success ? "Shortcut created on home screen" : "Launcher doesn't support pinned shortcuts", Toast.LENGTH_SHORT).show();
    }

    /**
     * Resource ids are never 0, so 0 marks a view that matches none of the four swatches, and then
     * nothing is saved. Tapping colorGreen, for example, stores R.color.green and recreates the
     * activity.
     */
    public void onColorSelected(View view) {
        int colorResId = 0;
        int id = view.getId();
        if (id == R.id.colorPrimary) colorResId = R.color.colorPrimary;
        else if (id == R.id.colorAccent) colorResId = R.color.colorAccent;
        else if (id == R.id.colorGreen) colorResId = R.color.green;
        else if (id == R.id.colorPurple) colorResId = R.color.purple;

        if (colorResId != 0) {
            preferenceHelper.setThemeColor(colorResId);
            recreate();
        }
    }

    // Helper methods for progress dialog
    private void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Does nothing when the dialog was never created or is not showing, so the result blocks and
     * onDestroy can call it unconditionally.
     */
    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Also runs right after onCreate on first start, so both previews load twice then; returning
     * from a picker or another screen re-reads both.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Refresh background in case it was changed elsewhere
        loadBackgroundPreview();
        updateCurrentIconDisplay();
    }

    /**
     * shutdown lets already queued tasks finish, and their runOnUiThread blocks may still run
     * after this point, which is why showIconChangeDialog checks isFinishing and isDestroyed. The
     * progress dialog is dismissed here so it does not outlive the window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
        hideProgressDialog();
    }

    /**
     * Returning true marks the up navigation as handled after delegating to onBackPressed.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
