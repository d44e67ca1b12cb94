/*
 * Opens FileViewerActivity on content placed in the vault and checks what it shows and does: text
 * and images, the back arrow, the favorite, info and export menu items, delete after confirmation
 * with a history entry, and an empty state for stored bytes that cannot be decrypted. Each test
 * builds its own viewer with open, whose setup() runs create, start and resume so the views are
 * filled on return. Work that finishes asynchronously, such as export and delete, is flushed with
 * TestSupport.idle before its outcome is read.
 */
package com.dorvovex.securething.activities;

import static com.dorvovex.securething.TestSupport.importFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dorvovex.securething.R;
import com.dorvovex.securething.TestSupport;
import com.dorvovex.securething.models.ActivityHistoryItem;
import com.dorvovex.securething.models.SecureFile;
import com.dorvovex.securething.utils.FavoritesManager;
import com.dorvovex.securething.utils.FileUtils;
import com.dorvovex.securething.utils.HistoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileViewerActivityTest {
    /**
     * Twenty bytes: "Hello vault" is 11, the newline 1 and "line two" 8, which is why the info
     * dialog below must report "Size: 20 B".
     */
    private static final byte[] TEXT = "Hello vault\nline two".getBytes();

    /**
     * Only the vault path travels in the "file_path" extra, so the viewer has to load and read the
     * file itself.
     */
    private static FileViewerActivity open(SecureFile file) {
        Intent intent = new Intent(TestSupport.app(), FileViewerActivity.class)
                .putExtra("file_path", file.getPath());
        return Robolectric.buildActivity(FileViewerActivity.class, intent).setup().get();
    }

    @Test
    public void showsTextAndImages() throws Exception {
        FileViewerActivity text = open(importFile("notes.txt", TEXT));
        TextView textView = text.findViewById(R.id.textView);
        assertEquals(View.VISIBLE, textView.getVisibility());
        assertEquals(new String(TEXT), textView.getText().toString());
        Toolbar toolbar = text.findViewById(R.id.toolbar);
        assertEquals("notes.txt", toolbar.getTitle().toString());
        // Clicks every ImageButton child of the toolbar; the navigation arrow is one of them, so
        // after the loop the activity must be finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue("the back arrow finishes", text.isFinishing());

        // A 4x4 bitmap compressed to PNG gives real image bytes, so the image path gets a picture
        // it can decode rather than arbitrary data.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, png);
        FileViewerActivity image = open(importFile("pic.png", png.toByteArray()));
        assertEquals(View.VISIBLE, image.findViewById(R.id.photoView).getVisibility());
        // A hidden empty state is the sign that decoding succeeded.
        assertEquals(View.GONE, image.findViewById(R.id.layoutEmptyState).getVisibility());
    }

    @Test
    public void favoriteInfoAndExport() throws Exception {
        SecureFile file = importFile("notes.txt", TEXT);
        FileViewerActivity activity = open(file);
        ShadowActivity shadow = shadowOf(activity);

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadow.clickMenuItem(R.id.action_favorite));
        // Each test starts with a fresh app, so the favorite just added is the only entry and sits
        // at index 0.
        assertEquals(file.getPath(),
                new FavoritesManager(activity).getFavoriteFiles().get(0).getPath());

        assertTrue(shadow.clickMenuItem(R.id.action_info));
        TextView info = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Only the first three lines of the message are fixed here; anything after the size line
        // may vary.
        assertTrue(info.getText().toString().startsWith("Name: notes.txt\nType: document\nSize: 20 B\n"));

        assertTrue(shadow.clickMenuItem(R.id.action_export));
        // Export starts a picker for a result, suggesting the file's own name as the title of the
        // new document.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals("notes.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(activity.getCacheDir(), "exported.txt");
        // The result names a file in the cache directory as the export destination.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        TestSupport.idle();
        // The exported bytes must equal the content as imported, not the form it is stored in.
        assertArrayEquals(TEXT, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void deleteAfterConfirmRemovesTheFileAndLogsIt() throws Exception {
        SecureFile file = importFile("notes.txt", TEXT);
        FileViewerActivity activity = open(file);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_delete));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deleting only happens once the positive button of the confirmation dialog is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertTrue(FileUtils.getAllSecureFiles(activity).isEmpty());
        assertFalse(file.getFile().exists());
        assertTrue(activity.isFinishing());
        ActivityHistoryItem latest = new HistoryManager(activity).getActivityHistory().get(0);
        assertEquals("FILE_OPERATION", latest.getActivityType());
        // The description doubles as the failure message, so a failing run prints what was
        // actually logged.
        assertTrue(latest.getDescription(), latest.getDescription().startsWith("Delete successful"));
    }

    @Test
    public void undecryptableFileShowsEmptyState() throws Exception {
        // Too short to hold an IV and a block, not a whole block, and a block with bad padding.
        String[] garbage = {"0123456789abcdef0123", "0123456789abcdef0123456789abcdef"};
        for (String content : garbage) {
            // Writing straight into the secure directory skips importFile, so these raw bytes are
            // read as if they were stored ciphertext; the same name is reused, so each pass
            // overwrites the last.
            File file = new File(FileUtils.getSecureDirectory(TestSupport.app()), "junk.txt");
            Files.write(file.toPath(), content.getBytes());
            FileViewerActivity activity = open(new SecureFile(file));
            // The content is the failure message, identifying which input did not reach the empty
            // state.
            assertEquals(content, View.VISIBLE,
                    activity.findViewById(R.id.layoutEmptyState).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.textView).getVisibility());
        }
    }
}
