/*
 * Imports five files, one per type category, before every test, then checks how the vault's
 * fragments and FileListActivity list them. names() forces a layout of the RecyclerView so its
 * rows exist, reads each row's name, and returns the sorted names as text, so checks do not depend
 * on order. Tests cover each tab's filter and that every row click starts FileViewerActivity with
 * that row's path, including a file not added by import. They also cover FileListActivity's filter
 * types, its title, and how search narrows the list or shows the empty view.
 */
package com.dorvovex.securething.activities;

import static com.dorvovex.securething.TestSupport.importFile;
import static com.dorvovex.securething.TestSupport.show;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvovex.securething.R;
import com.dorvovex.securething.TestSupport;
import com.dorvovex.securething.fragments.AllFilesFragment;
import com.dorvovex.securething.fragments.AudioFilesFragment;
import com.dorvovex.securething.fragments.DocumentsFragment;
import com.dorvovex.securething.fragments.PhotosFragment;
import com.dorvovex.securething.fragments.VideosFragment;
import com.dorvovex.securething.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileBrowsingTest {

    @Before
    public void importOneFileOfEachType() throws Exception {
        // Each extension falls into a different category, so each filter should match exactly one
        // file, and the all-files and recent lists show all five.
        for (String name : new String[]{"a.jpg", "b.mp4", "c.txt", "d.mp3", "e.zip"}) {
            importFile(name, ("content of " + name).getBytes());
        }
    }

    /** Sorted names shown in the grid's rows. */
    private static String names(RecyclerView grid) {
        // An exact 1000x4000 px measure lays out every row; the assertion after the loop fails if
        // any adapter item got no child view.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Appending "" turns the CharSequence into a String.
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tvFileName)).getText() + "");
        }
        assertEquals(grid.getAdapter().getItemCount(), names.size());
        // Sorting removes any dependence on adapter order; List.toString gives the "[a.jpg,
        // b.mp4]" form the expected values use.
        Collections.sort(names);
        return names.toString();
    }

    @Test
    public void eachFilesTabShowsOnlyItsFiles() {
        // Pairs each fragment with its expected names; the fragment's simple class name becomes
        // the assertion message.
        Object[][] cases = {
                {new AllFilesFragment(), "[a.jpg, b.mp4, c.txt, d.mp3, e.zip]"},
                {new PhotosFragment(), "[a.jpg]"},
                {new VideosFragment(), "[b.mp4]"},
                {new DocumentsFragment(), "[c.txt]"},
                {new AudioFilesFragment(), "[d.mp3]"}};
        for (Object[] c : cases) {
            Fragment f = show((Fragment) c[0]);
            RecyclerView grid = f.requireView().findViewById(R.id.recyclerView);
            assertEquals(c[0].getClass().getSimpleName(), c[1], names(grid));
        }
    }

    @Test
    public void everyRowOpensTheViewerForItsOwnFileEvenWhenDamaged() throws Exception {
        // Twenty plain bytes written straight into the secure directory rather than through
        // importFile, so the list must also handle a file it did not create.
        File damaged = new File(FileUtils.getSecureDirectory(TestSupport.app()), "junk.txt");
        Files.write(damaged.toPath(), "0123456789abcdef0123".getBytes());
        Fragment f = show(new AllFilesFragment());
        RecyclerView grid = f.requireView().findViewById(R.id.recyclerView);
        // Called here only for its layout, so getChildAt returns real rows.
        names(grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            row.performClick();
            // getNextStartedActivity removes the intent it returns, so each loop sees only the
            // intent started by its own row.
            Intent viewer = shadowOf(f.requireActivity()).getNextStartedActivity();
            assertEquals(FileViewerActivity.class.getName(), viewer.getComponent().getClassName());
            String name = ((TextView) row.findViewById(R.id.tvFileName)).getText().toString();
            // The viewer's "file_path" extra must end in the same name the row shows.
            assertEquals(name, new File(viewer.getStringExtra("file_path")).getName());
        }
    }

    private static FileListActivity list(String filter, String title) {
        // "filter_type" picks which files are listed, and "title" sets the action bar title.
        Intent intent = new Intent(TestSupport.app(), FileListActivity.class)
                .putExtra("filter_type", filter).putExtra("title", title);
        return Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
    }

    @Test
    public void fileListShowsFilesOfTheFilterType() {
        String[][] cases = {
                {"image", "[a.jpg]"}, {"video", "[b.mp4]"}, {"document", "[c.txt]"},
                {"audio", "[d.mp3]"}, {"archive", "[e.zip]"},
                {"recent", "[a.jpg, b.mp4, c.txt, d.mp3, e.zip]"}};
        for (String[] c : cases) {
            FileListActivity activity = list(c[0], "Title " + c[0]);
            assertEquals("Title " + c[0], activity.getSupportActionBar().getTitle().toString());
            assertEquals(c[0], c[1], names(activity.findViewById(R.id.recyclerView)));
            // The search box is hidden for every filter other than "search".
            assertEquals(View.GONE, activity.findViewById(R.id.searchInput).getVisibility());
        }
    }

    @Test
    public void searchNarrowsByNameAndShowsEmptyViewWithoutMatch() {
        FileListActivity activity = list("search", "Search");
        EditText input = activity.findViewById(R.id.searchInput);
        assertEquals(View.VISIBLE, input.getVisibility());
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        assertEquals(5, grid.getAdapter().getItemCount());

        // The upper-case query still matches "c.txt", so matching ignores case.
        input.setText("C.T");
        // Idling runs any filtering the text change posted before rows are read.
        TestSupport.idle();
        assertEquals("[c.txt]", names(grid));
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());

        input.setText("nothing-like-this");
        TestSupport.idle();
        // No match leaves the adapter empty and turns the empty view visible.
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
    }
}
