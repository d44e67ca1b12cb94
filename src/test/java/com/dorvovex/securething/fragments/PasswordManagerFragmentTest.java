/*
 * Runs the main screen with a registered user, switches the bottom navigation to the password
 * manager, and drives that fragment inside fragment_container through typed fields and clicks.
 * save fills platform, username and password and then presses save; answer checks the latest
 * AlertDialog's title and then presses one of its buttons; list lays out the RecyclerView at
 * 1080x1920 so rows can be fetched by position; clipboard reads the primary clip's text. The tests
 * cover validation, duplicates, editing, deleting, search filtering, and that edits and hidden
 * entries stay correct when list positions shift.
 */
package com.dorvovex.securething.fragments;

import static com.dorvovex.securething.TestSupport.click;
import static com.dorvovex.securething.TestSupport.idle;
import static com.dorvovex.securething.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvovex.securething.R;
import com.dorvovex.securething.TestSupport;
import com.dorvovex.securething.activities.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordManagerFragmentTest {
    private MainActivity activity;
    private View root;

    @Before
    public void setUp() {
        TestSupport.registerUser();
        // Selecting the item fires the navigation listener; the idle lets the fragment transaction
        // commit before the views are looked up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.nav_password_manager);
        idle();
        root = activity.findViewById(R.id.fragment_container);
    }

    /**
     * Does not idle; the tests read the toast and the list right after the click.
     */
    private void save(String platform, String user, String password) {
        type(root, R.id.etPlatform, platform);
        type(root, R.id.etUsername, user);
        type(root, R.id.etPassword, password);
        click(root, R.id.btnSave);
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        RecyclerView rv = root.findViewById(R.id.recyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Uses the framework AlertDialog class; checking the title first ensures the button press goes
     * to the expected dialog, and the idle lets its handler finish.
     */
    private static void answer(String title, int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Throws if nothing has been copied yet, so call it only after a copy click.
     */
    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void saveRefusesEmptyFieldsAndAsksOnDuplicates() {
        // An empty username is refused and nothing is stored.
        save("github", "", "pw1");
        assertEquals("Please fill all required fields", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list().getAdapter().getItemCount());

        save("github", "alice", "pw1");
        assertEquals("Password saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("1", text(R.id.tvPasswordCount));
        // A successful save clears the form fields.
        assertEquals("", text(R.id.etPlatform));

        // The duplicate check ignores case: a different-case platform and username match the saved
        // entry. Declining keeps one entry, and the fields stay filled, so pressing save again
        // asks once more; accepting stores the second entry anyway.
        save("GitHub", "ALICE", "pw2");
        answer("Duplicate Entry", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list().getAdapter().getItemCount());
        click(root, R.id.btnSave);
        answer("Duplicate Entry", DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", text(R.id.tvPasswordCount));
    }

    @Test
    public void editDeleteAndSearch() {
        save("github", "alice", "pw1");
        save("facebook", "bob", "pw2");

        // Tapping a row loads it into the form and switches the button to update mode; saving
        // updates that entry in place, so the count stays 2 and the button text goes back to
        // normal.
        row(0).performClick();
        idle();
        assertEquals("github", text(R.id.etPlatform));
        assertEquals("pw1", text(R.id.etPassword));
        assertEquals("Update Password", text(R.id.btnSave));
        type(root, R.id.etPassword, "pw9");
        click(root, R.id.btnSave);
        assertEquals("Password updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Save Password", text(R.id.btnSave));
        assertEquals(2, list().getAdapter().getItemCount());
        // Copy puts the edited password, not the old one, on the clipboard.
        row(0).findViewById(R.id.btnCopy).performClick();
        assertEquals("pw9", clipboard());

        // Search filters the list by text typed into etSearch; clearing it restores every entry.
        type(root, R.id.etSearch, "face");
        assertEquals(1, list().getAdapter().getItemCount());
        type(root, R.id.etSearch, "");
        assertEquals(2, list().getAdapter().getItemCount());

        // Declining the delete keeps both rows; confirming removes row 1 and leaves the first
        // saved entry at row 0.
        row(1).findViewById(R.id.btnDelete).performClick();
        answer("Delete Password", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list().getAdapter().getItemCount());
        row(1).findViewById(R.id.btnDelete).performClick();
        answer("Delete Password", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Password deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(R.id.tvPasswordCount));
        assertEquals("github", ((TextView) row(0).findViewById(R.id.tvPlatform)).getText().toString());
    }

    @Test
    public void deletingAnEntryAboveTheOneEditedStillUpdatesTheEditedOne() {
        save("github", "alice", "pw1");
        save("spotify", "bob", "pw2");
        save("twitter", "carol", "pw3");
        // Trace: the list holds [pw1, pw2, pw3] and the row at index 1 is edited; deleting index 0
        // leaves [pw2, pw3], and the save must turn it into [pw9, pw3]. An edit tracked by its old
        // position 1 would overwrite pw3 instead.
        row(1).performClick();
        idle();
        row(0).findViewById(R.id.btnDelete).performClick();
        answer("Delete Password", DialogInterface.BUTTON_POSITIVE);
        type(root, R.id.etPassword, "pw9");
        click(root, R.id.btnSave);
        assertEquals("Password updated", ShadowToast.getTextOfLatestToast());
        row(0).findViewById(R.id.btnCopy).performClick();
        assertEquals("pw9", clipboard());
        row(1).findViewById(R.id.btnCopy).performClick();
        assertEquals("pw3", clipboard());
    }

    @Test
    public void changesWhileSearchingKeepTheHiddenPasswords() {
        save("github", "alice", "pw1");
        save("facebook", "bob", "pw2");
        type(root, R.id.etSearch, "face");
        // With the filter on, the only shown row is deleted; the count of 1 shows the filtered-out
        // entry is still stored.
        row(0).findViewById(R.id.btnDelete).performClick();
        answer("Delete Password", DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", text(R.id.tvPasswordCount));

        type(root, R.id.etSearch, "git");
        // An adapter count of 2 after this save means the hidden entry was kept alongside the new
        // one.
        save("twitter", "carol", "pw3");
        assertEquals("2", text(R.id.tvPasswordCount));
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void generateFillsPasswordAndLoginOpensWebPage() {
        click(root, R.id.btnGenerate);
        // Generate fills the password field with 12 characters.
        assertEquals(12, text(R.id.etPassword).length());

        save("github", "alice", "pw1");
        // Tapping the platform icon asks to log in; confirming starts an ACTION_VIEW intent to
        // that platform's login page and copies the entry's password to the clipboard.
        row(0).findViewById(R.id.ivPlatformIcon).performClick();
        idle();
        answer("Login to GitHub", DialogInterface.BUTTON_POSITIVE);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://github.com/login", web.getDataString());
        assertEquals("pw1", clipboard());
    }
}
