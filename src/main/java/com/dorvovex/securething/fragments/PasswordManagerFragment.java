/*
 * Keeps a list of credential entries (platform, username, password, notes) that the user can add,
 * edit, search, delete, copy from and hand to a platform login, and stores the whole list as one
 * JSON string under a single preferences key. onCreateView opens the store, loads the list, and
 * then wires the form, the search box, the generator button and the adapter callbacks. The list
 * object in passwordItems is shared with PasswordAdapter and is what savePasswords serializes.
 * editingPosition decides whether Save appends a new entry or replaces an existing one. The store
 * must be opened and the list loaded before the adapter is built, because loading can replace the
 * list object the adapter receives.
 */
package com.dorvovex.securething.fragments;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorvovex.securething.R;
import com.dorvovex.securething.adapters.PasswordAdapter;
import com.dorvovex.securething.models.PasswordItem;
import com.dorvovex.securething.utils.PlatformIconManager;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class PasswordManagerFragment extends Fragment {
    private PasswordAdapter adapter;
    /**
     * Loading may swap this for the deserialized list, so the adapter must only be built after
     * loadSavedPasswords has run.
     */
    private List<PasswordItem> passwordItems = new ArrayList<>();
    private SharedPreferences sharedPreferences;
    private static final String TAG = "PasswordManagerFragment";
    private static final String PREFS_NAME = "PasswordManagerPrefs";
    private static final String SECURE_PREFS_NAME = "PasswordManagerSecurePrefs";
    private static final String PASSWORDS_KEY = "saved_passwords";
    private TextView tvPasswordCount;
    /**
     * -1 means the form adds a new entry; any other value is the index in passwordItems of the
     * entry being edited. Deletes shift it and saves reset it.
     */
    private int editingPosition = -1;
    private EditText etPlatform;
    private ImageView ivPlatformIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_manager, container, false);
        // The store must be open before loadSavedPasswords reads from it, and loading must finish
        // before the adapter at the next steps takes the list.
        sharedPreferences = openPasswordStore();
        loadSavedPasswords();

        etPlatform = view.findViewById(R.id.etPlatform);
        EditText etUsername = view.findViewById(R.id.etUsername);
        EditText etPassword = view.findViewById(R.id.etPassword);
        EditText etNotes = view.findViewById(R.id.etNotes);
        EditText etSearch = view.findViewById(R.id.etSearch);
        Button btnGenerate = view.findViewById(R.id.btnGenerate);
        Button btnSave = view.findViewById(R.id.btnSave);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        ivPlatformIcon = view.findViewById(R.id.ivPlatformIcon);
        tvPasswordCount = view.findViewById(R.id.tvPasswordCount);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the same list object, so set, add and remove on passwordItems followed
        // by updateList keep the screen and the stored data in step.
        adapter = new PasswordAdapter(passwordItems);
        recyclerView.setAdapter(adapter);

        updatePasswordCount();
        setupPlatformIconWatcher();

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs the adapter filter on every keystroke, including the clearing done before
                // saves, edits and deletes, which restores the full list.
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        btnGenerate.setOnClickListener(v -> {
            // Twelve characters, each drawn from the pool in generateRandomPassword.
            String generatedPassword = generateRandomPassword(12);
            etPassword.setText(generatedPassword);
        });

        btnSave.setOnClickListener(v -> {
            etSearch.setText(""); // the search filters passwordItems in place; restore it first
            String platform = etPlatform.getText().toString().trim();
            String username = etUsername.getText().toString().trim();
            // The password is not trimmed, so leading or trailing spaces stay part of it, unlike
            // the other fields.
            String password = etPassword.getText().toString();
            String notes = etNotes.getText().toString().trim();

            // Notes are optional; only platform, username and password must be non-blank.
            if (platform.isEmpty() || username.isEmpty() || password.isEmpty()) {
                Toast.makeText(getContext(), "Please fill all required fields", Toast.LENGTH_SHORT).show();
                return;
            }

            // Case-insensitive match on platform plus username, so "Gmail"/"Bob" clashes with
            // "gmail"/"bob". The entry being edited is skipped so it never counts as a duplicate
            // of itself.
            boolean isDuplicate = false;
            for (int i = 0; i < passwordItems.size(); i++) {
                if (i == editingPosition) continue;
                PasswordItem existing = passwordItems.get(i);
                if (existing.getPlatform().equalsIgnoreCase(platform) &&
                        existing.getUsername().equalsIgnoreCase(username)) {
                    isDuplicate = true;
                    break;
                }
            }

            if (isDuplicate) {
                // The save is deferred to the dialog's Save Anyway button; Cancel leaves the form
                // filled and editingPosition unchanged.
                showDuplicateDialog(platform, username, () -> {
                    savePasswordItem(platform, username, password, notes, etPlatform, etUsername, etPassword, etNotes, btnSave);
                });
                return;
            }

            savePasswordItem(platform, username, password, notes, etPlatform, etUsername, etPassword, etNotes, btnSave);
        });

        adapter.setOnItemClickListener(new PasswordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The item is read at the adapter's position before the search is cleared;
                // clearing can change indices, so the position is then recomputed by looking that
                // item up in the list.
                PasswordItem item = passwordItems.get(position);
                etSearch.setText("");
                position = passwordItems.indexOf(item);
                etPlatform.setText(item.getPlatform());
                etUsername.setText(item.getUsername());
                etPassword.setText(item.getPassword());
                etNotes.setText(item.getNotes());
                // From here on Save replaces this index instead of appending.
                editingPosition = position;
                btnSave.setText("Update Password");
                updatePlatformIcon(item.getPlatform());
                Toast.makeText(getContext(), "Editing: " + item.getPlatform(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDeleteClick(int position) {
                PasswordItem item = passwordItems.get(position);
                // The raw adapter position is passed on; the delete dialog resolves it to the real
                // index after clearing the search.
                showDeleteConfirmationDialog(item.getPlatform(), position);
            }

            @Override
            public void onCopyUsername(int position) {
                // Positions past the end of the list are ignored rather than throwing.
                if (position < passwordItems.size()) {
                    PasswordItem item = passwordItems.get(position);
                    copyToClipboard("username", item.getUsername());
                    Toast.makeText(getContext(), "Username copied to clipboard", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCopyNotes(int position) {
                if (position < passwordItems.size()) {
                    PasswordItem item = passwordItems.get(position);
                    // Empty notes copy nothing and show no toast.
                    if (!item.getNotes().isEmpty()) {
                        copyToClipboard("notes", item.getNotes());
                        Toast.makeText(getContext(), "Notes copied to clipboard", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onPlatformIconClick(int position) {
                if (position < passwordItems.size()) {
                    PasswordItem item = passwordItems.get(position);
                    showLoginConfirmationDialog(item);
                }
            }
        });

        return view;
    }

    /**
     * Keeps the preview icon, its click action and its description in sync with each edit of the
     * platform field.
     */
    private void setupPlatformIconWatcher() {
        if (etPlatform != null) {
            etPlatform.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updatePlatformIcon(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }
    }

    /**
     * Each call replaces the icon's click listener with one bound to this platformName, so the
     * latest text always decides what a click does.
     */
    private void updatePlatformIcon(String platformName) {
        if (ivPlatformIcon != null) {
            int iconResource = PlatformIconManager.getIconResource(platformName);
            ivPlatformIcon.setImageResource(iconResource);

            // Add click listener for quick login
            ivPlatformIcon.setOnClickListener(v -> {
                // A blank platform makes the click do nothing; username and password are read from
                // the form at click time, not when the listener was set.
                if (!platformName.trim().isEmpty()) {
                    EditText etUsername = getView().findViewById(R.id.etUsername);
                    EditText etPassword = getView().findViewById(R.id.etPassword);

                    String username = etUsername.getText().toString().trim();
                    String password = etPassword.getText().toString();

                    if (!username.isEmpty() && !password.isEmpty()) {
                        showQuickLoginDialog(platformName, username, password);
                    } else {
                        Toast.makeText(getContext(), "Please enter username and password first", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Content description naming the login target
            String displayName = PlatformIconManager.getDisplayName(platformName);
            // The description is refreshed together with the icon so it always names the current
            // platform.
            ivPlatformIcon.setContentDescription("Click to login to " + displayName);
        }
    }

    /**
     * Confirms a login for a saved entry, showing the password only in masked form; nothing
     * happens unless Login is pressed.
     */
    private void showLoginConfirmationDialog(PasswordItem item) {
        String displayName = PlatformIconManager.getDisplayName(item.getPlatform());

        new AlertDialog.Builder(getContext())
                .setTitle("Login to " + displayName)
                .setMessage("Do you want to login to " + displayName + " using:\n\n" +
                        "Username: " + item.getUsername() + "\n" +
                        "Password: " + maskPassword(item.getPassword()) + "\n\n" +
                        "This will open the app/website and copy your password to clipboard.")
                .setIcon(PlatformIconManager.getIconResource(item.getPlatform()))
                .setPositiveButton("Login", (dialog, which) -> {
                    // The full, unmasked credentials are passed on only after the user confirms.
                    PlatformIconManager.openPlatformLogin(getContext(),
                            item.getPlatform(),
                            item.getUsername(),
                            item.getPassword());
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Same confirmation as for saved entries, but with the unsaved values typed into the form.
     */
    private void showQuickLoginDialog(String platform, String username, String password) {
        String displayName = PlatformIconManager.getDisplayName(platform);

        new AlertDialog.Builder(getContext())
                .setTitle("Quick Login to " + displayName)
                .setMessage("Login to " + displayName + " with current credentials?\n\n" +
                        "Username: " + username + "\n" +
                        "Password: " + maskPassword(password))
                .setIcon(PlatformIconManager.getIconResource(platform))
                .setPositiveButton("Login", (dialog, which) -> {
                    PlatformIconManager.openPlatformLogin(getContext(), platform, username, password);
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Hides all but the first and last two characters, e.g. "hunter22" becomes "hu••••22".
     */
    private String maskPassword(String password) {
        // Up to four characters would be revealed entirely by the two-and-two rule, so a fixed
        // mask is shown; "abcd" gives "••••".
        if (password.length() <= 4) {
            return "••••";
        }
        return password.substring(0, 2) + "••••" + password.substring(password.length() - 2);
    }

    private void showDeleteConfirmationDialog(String platform, int position) {
        new AlertDialog.Builder(getContext())
                .setTitle("Delete Password")
                .setMessage("Are you sure you want to delete the password for \"" + platform + "\"?\n\nThis action cannot be undone.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Delete", (dialog, which) -> {
                    // The item is taken at the adapter position before the search is cleared,
                    // because clearing can change indices.
                    PasswordItem item = passwordItems.get(position);
                    ((EditText) requireView().findViewById(R.id.etSearch)).setText("");
                    // The real index in the full list, used below to keep editingPosition on the
                    // same entry.
                    int removed = passwordItems.indexOf(item);
                    passwordItems.remove(item);
                    // Keep editingPosition on the entry being edited
                    if (removed == editingPosition) editingPosition = -1;
                    else if (removed < editingPosition) editingPosition--;
                    adapter.updateList(passwordItems);
                    // Deletes are persisted at once, then the count is refreshed from the list
                    // size.
                    savePasswords();
                    updatePasswordCount();
                    Toast.makeText(getContext(), "Password deleted", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .show();
    }

    /**
     * onConfirm runs only on Save Anyway; Cancel just closes the dialog.
     */
    private void showDuplicateDialog(String platform, String username, Runnable onConfirm) {
        new AlertDialog.Builder(getContext())
                .setTitle("Duplicate Entry")
                .setMessage("A password for \"" + platform + "\" with username \"" + username + "\" already exists.\n\nDo you want to save it anyway?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Save Anyway", (dialog, which) -> onConfirm.run())
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * The form widgets are passed in because the caller holds them as locals; only etPlatform also
     * exists as a field.
     */
    private void savePasswordItem(String platform, String username, String password,
                                  String notes, EditText etPlatform, EditText etUsername,
                                  EditText etPassword, EditText etNotes, Button btnSave) {
        PasswordItem item = new PasswordItem(platform, username, password, notes);
        // An edit replaces the entry in place and resets the form to add mode, including the
        // button label.
        if (editingPosition >= 0) {
            passwordItems.set(editingPosition, item);
            editingPosition = -1;
            btnSave.setText("Save Password");
            Toast.makeText(getContext(), "Password updated", Toast.LENGTH_SHORT).show();
        } else {
            passwordItems.add(item);
            Toast.makeText(getContext(), "Password saved", Toast.LENGTH_SHORT).show();
        }
        // Screen, store and count are refreshed in that order after every save.
        adapter.updateList(passwordItems);
        savePasswords();
        updatePasswordCount();
        etPlatform.setText("");
        etUsername.setText("");
        etPassword.setText("");
        etNotes.setText("");
        // Resets the preview icon and rebinds its click listener to a blank platform, so clicking
        // it does nothing until text is typed.
        updatePlatformIcon("");
    }

    /**
     * requireContext throws if the fragment is not attached, so this runs only from user actions
     * on a live view.
     */
    private void copyToClipboard(String label, String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    private void updatePasswordCount() {
        if (tvPasswordCount != null) {
            // Shows the size of the full list, not the number of filtered results.
            tvPasswordCount.setText(String.valueOf(passwordItems.size()));
        }
    }

    /**
     * The saved passwords live in an EncryptedSharedPreferences file; those an earlier version
     * kept in the plain PREFS_NAME file move into it on first open. Where the encrypted store
     * cannot be created, the plain file is used as before.
     */
    private SharedPreferences openPasswordStore() {
        // The plain file is opened first so it can both serve as the fallback and supply any data
        // to migrate.
        SharedPreferences plain = requireContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        try {
            SharedPreferences secure = EncryptedSharedPreferences.create(
                    SECURE_PREFS_NAME,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    requireContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            // Migration runs only while the plain file still holds the key; once moved, later
            // opens find null and skip it.
            String plainPasswords = plain.getString(PASSWORDS_KEY, null);
            if (plainPasswords != null) {
                // commit writes synchronously, so the copy is on disk before the plain entry is
                // removed on the next line.
                secure.edit().putString(PASSWORDS_KEY, plainPasswords).commit();
                plain.edit().remove(PASSWORDS_KEY).commit();
            }
            return secure;
        } catch (GeneralSecurityException | IOException e) {
            // On failure all reads and writes go to the plain file for this fragment instance.
            Log.e(TAG, "Failed to create encrypted password store", e);
            return plain;
        }
    }

    /**
     * A missing key or JSON that parses to null keeps the empty list created with the field.
     */
    private void loadSavedPasswords() {
        String json = sharedPreferences.getString(PASSWORDS_KEY, null);
        if (json != null) {
            Type type = new TypeToken<List<PasswordItem>>() {}.getType();
            // Gson needs the TypeToken to build a list of PasswordItem rather than generic maps.
            List<PasswordItem> loadedItems = new Gson().fromJson(json, type);
            if (loadedItems != null) {
                passwordItems = loadedItems;
            }
        }
    }

    /**
     * Writes the whole list every time; apply stores it in the background without blocking the UI
     * thread.
     */
    private void savePasswords() {
        String json = new Gson().toJson(passwordItems);
        sharedPreferences.edit().putString(PASSWORDS_KEY, json).apply();
    }

    private String generateRandomPassword(int length) {
        // 72 characters: 26 upper case, 26 lower case, 10 digits and 10 symbols.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()";
        StringBuilder sb = new StringBuilder();
        SecureRandom random = new SecureRandom();

        for (int i = 0; i < length; i++) {
            // nextInt(72) gives 0 to 71, so each character is picked with equal chance.
            int index = random.nextInt(chars.length());
            sb.append(chars.charAt(index));
        }
        return sb.toString();
    }
}
