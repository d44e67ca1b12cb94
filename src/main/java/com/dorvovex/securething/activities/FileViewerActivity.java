/*
 * Opens one vault file named by the file_path extra. showFile decrypts it through FileUtils into a
 * temporary file, logs the view and shows the result in the view matching its type, or shows the
 * empty state when decryption returns null. The temporary file stays in decryptedFile for the
 * activity's lifetime, is read again by showInfo for the size, and is deleted in onDestroy.
 * Favoriting also broadcasts the new state within the app, and export goes through a system
 * document picker whose result arrives in exportTo.
 */
package com.dorvovex.securething.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvovex.securething.R;
import com.dorvovex.securething.models.SecureFile;
import com.dorvovex.securething.utils.FavoritesManager;
import com.dorvovex.securething.utils.FileUtils;
import com.dorvovex.securething.utils.HistoryManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Shows one vault file (extra "file_path"), decrypted to a temporary file: images, video and
 * audio in their views, text documents as text, anything else by name and size. Its menu
 * favorites, exports, deletes and describes the file.
 */
public class FileViewerActivity extends AppCompatActivity {
    private SecureFile secureFile;
    /**
     * Null until showFile runs, and stays null when decryption fails; showInfo and onDestroy both
     * check for that.
     */
    private File decryptedFile;
    private FavoritesManager favoritesManager;
    private HistoryManager historyManager;

    /**
     * Registered as a field initialiser so it exists before the activity starts, which the result
     * API requires. The input is the suggested file name, and the callback receives null when the
     * user cancels.
     */
    private final ActivityResultLauncher<String> exportLauncher = registerForActivityResult(
            new ActivityResultContracts.CreateDocument("*/*"), this::exportTo);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_viewer);

        // Callers must supply file_path, because File's constructor throws NullPointerException on
        // a null path.
        secureFile = new SecureFile(new File(getIntent().getStringExtra("file_path")));
        favoritesManager = new FavoritesManager(this);
        historyManager = new HistoryManager(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar shows the activity's title, so set it there
        setTitle(secureFile.getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        showFile();
    }

    private void showFile() {
        // Returns null when the file cannot be decrypted; then only the empty state is shown and
        // nothing is logged.
        decryptedFile = FileUtils.decryptToTempFile(this, secureFile.getFile());
        if (decryptedFile == null) {
            findViewById(R.id.layoutEmptyState).setVisibility(View.VISIBLE);
            return;
        }
        // Logged only after a successful decryption, so a failed open leaves no "Viewed" entry.
        historyManager.logFileAccess(secureFile.getName(), "Viewed");
        String name = secureFile.getName();
        if (secureFile.isImage()) {
            ImageView photoView = findViewById(R.id.photoView);
            photoView.setImageBitmap(BitmapFactory.decodeFile(decryptedFile.getAbsolutePath()));
            photoView.setVisibility(View.VISIBLE);
        } else if (secureFile.isVideo() || secureFile.isAudio()) {
            // Audio shares the VideoView, which plays the stream through the same media player,
            // just without a picture.
            VideoView videoView = findViewById(R.id.videoView);
            videoView.setVideoURI(Uri.fromFile(decryptedFile));
            videoView.setVisibility(View.VISIBLE);
            videoView.start();
        } else {
            TextView textView = findViewById(R.id.textView);
            // Only names ending in .txt, in any case, are read as UTF-8 text. Any other file shows
            // its name and then its decrypted size on a second line.
            textView.setText(name.toLowerCase().endsWith(".txt") ? readText(decryptedFile)
                    : name + "\n" + FileUtils.formatFileSize(decryptedFile.length()));
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any read error yields an empty string, so the text view shows blank instead of the screen
     * failing.
     */
    private static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_favorite) {
            toggleFavorite();
        } else if (id == R.id.action_export) {
            // The vault file's name is offered as the default in the save picker; the chosen Uri
            // arrives in exportTo.
            exportLauncher.launch(secureFile.getName());
        } else if (id == R.id.action_delete) {
            confirmDelete();
        } else if (id == R.id.action_info) {
            showInfo();
        } else {
            // Unhandled ids go to the superclass; the home arrow never reaches here because the
            // toolbar's navigation listener finishes the activity.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void toggleFavorite() {
        // toggleFavorite returns the new state, which drives both the broadcast extras and the
        // toast.
        boolean isFavorite = favoritesManager.toggleFavorite(secureFile);
        Intent updateIntent = new Intent("com.dorvovex.securething.FAVORITES_UPDATED");
        // setPackage limits delivery to receivers inside this app.
        updateIntent.setPackage(getPackageName());
        updateIntent.putExtra("file_path", secureFile.getPath());
        updateIntent.putExtra("is_favorite", isFavorite);
        sendBroadcast(updateIntent);
        Toast.makeText(this, isFavorite ? "Added to favorites" : "Removed from favorites",
                Toast.LENGTH_SHORT).show();
    }

    private void exportTo(Uri destination) {
        // Null when the picker is cancelled; nothing is exported or logged then.
        if (destination == null) return;
        boolean success = FileUtils.exportFile(this, secureFile, destination);
        historyManager.logFileOperation("Export", secureFile.getName(), success);
        Toast.makeText(this, success ? "File exported successfully" : "Export failed",
                Toast.LENGTH_SHORT).show();
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle("Delete File")
                .setMessage("Permanently delete " + secureFile.getName() + "?")
                .setPositiveButton("Delete", (dialog, which) -> {
                    // The favorite removal and the history entry happen whether or not the delete
                    // succeeded, and the screen closes in both cases.
                    boolean success = FileUtils.deleteSecureFile(this, secureFile.getFile());
                    favoritesManager.removeFromFavorites(secureFile);
                    historyManager.logFileOperation("Delete", secureFile.getName(), success);
                    Toast.makeText(this, success ? "File deleted" : "Delete failed",
                            Toast.LENGTH_SHORT).show();
                    finish();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showInfo() {
        String info = "Name: " + secureFile.getName()
                + "\nType: " + secureFile.getType()
                // The user's file, not the larger stored one (unless it could not be decrypted)
                + "\nSize: " + FileUtils.formatFileSize(decryptedFile != null
                        ? decryptedFile.length() : secureFile.getSize())
                + "\nModified: " + DateFormat.format("MMM dd, yyyy HH:mm", secureFile.getLastModified());
        new AlertDialog.Builder(this)
                .setTitle("File Info")
                .setMessage(info)
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (decryptedFile != null) {
            // Removes the decrypted copy when the screen is destroyed; the result of delete is not
            // checked.
            decryptedFile.delete();
        }
    }
}
