/*
 * Shows HistoryFragment through TestSupport.show and logs entries directly through a
 * HistoryManager, then checks that the activity and failed-login lists reflect them, including
 * entries added while the fragment is displayed. list() lays a RecyclerView out at 1000x4000 so
 * rows can be fetched by position. The tests cover newest-first ordering, the selfie viewer, a
 * delete that also removes the photo file, clear-all with its confirmation, and button labels
 * fitting on a narrow screen drawn with native graphics.
 */
package com.dorvovex.securething.fragments;

import static com.dorvovex.securething.TestSupport.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.text.Layout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvovex.securething.R;
import com.dorvovex.securething.TestSupport;
import com.dorvovex.securething.utils.HistoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
    /**
     * Built from the application context; the fragment shows what is logged through this instance.
     */
    private final HistoryManager history = new HistoryManager(TestSupport.app());

    /**
     * Each call measures and lays out again, which findViewHolderForAdapterPosition needs before
     * it can return a bound row.
     */
    private static RecyclerView list(HistoryFragment f, int id) {
        RecyclerView rv = f.requireView().findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        return rv;
    }

    @Test
    public void activitiesShowNewestFirstAndNewOnesArriveWhileShown() throws Exception {
        history.logActivity("APP_LAUNCH", "first", null);
        // The short sleeps keep the timestamps apart, so newest-first ordering is decided and
        // "second" sits at position 0.
        Thread.sleep(5);
        history.logActivity("FILE_ACCESS", "second", null);
        HistoryFragment f = show(new HistoryFragment());
        RecyclerView rv = list(f, R.id.recyclerActivityHistory);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("second", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tvDescription)).getText().toString());
        // The fragment is resumed, and the entry logged below appears after an idle without the
        // fragment being shown again.
        assertTrue(f.isResumed());

        Thread.sleep(5);
        history.logActivity("SETTINGS_CHANGE", "third", null);
        TestSupport.idle();
        assertEquals(3, list(f, R.id.recyclerActivityHistory).getAdapter().getItemCount());
    }

    @Test
    public void failedLoginPhotoCanBeViewedDeletedAndAllCleared() {
        history.logActivity("APP_LAUNCH", "started", null);
        // Passing an 8x8 bitmap makes a photo file get written; its path is read back from the
        // stored entry.
        history.logFailedLoginAttempt("10.0.0.1", "Pixel", "wrong1",
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        File photo = new File(history.getFailedLoginAttempts().get(0).getSelfiePath());
        assertTrue(photo.exists());

        HistoryFragment f = show(new HistoryFragment());
        RecyclerView rv = list(f, R.id.recyclerFailedLogins);
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = rv.findViewHolderForAdapterPosition(0).itemView;

        // Viewing opens a dialog with the photo visible, and its close button dismisses it.
        row.findViewById(R.id.btnViewSelfie).performClick();
        TestSupport.idle();
        AlertDialog viewer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.photoView).getVisibility());
        viewer.findViewById(R.id.btnClose).performClick();
        assertFalse(viewer.isShowing());

        // Deleting removes both the entry and its photo file, empties the list and shows the empty
        // label.
        row.findViewById(R.id.btnDelete).performClick();
        TestSupport.idle();
        assertTrue(history.getFailedLoginAttempts().isEmpty());
        assertFalse(photo.exists());
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, f.requireView().findViewById(R.id.tvEmptyFailedLogins).getVisibility());

        // A failed login with a null photo is still logged and listed.
        history.logFailedLoginAttempt("10.0.0.2", "Pixel", "wrong2", null);
        TestSupport.idle();
        assertEquals(1, rv.getAdapter().getItemCount());
        // Clearing asks for confirmation first; the positive button empties the failed-login list.
        TestSupport.click(f.requireView(), R.id.btnClearHistory);
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, f.requireView().findViewById(R.id.tvEmptyFailedLogins).getVisibility());
        // clearAllHistory itself logs a SECURITY "History cleared" entry, so that one row stays.
        RecyclerView activities = list(f, R.id.recyclerActivityHistory);
        assertEquals(1, activities.getAdapter().getItemCount());
        assertEquals("History cleared", history.getActivityHistory().get(0).getDescription());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void failedLoginButtonsShowTheirWholeWordsOnANarrowScreen() {
        history.logFailedLoginAttempt("10.0.0.1", "Pixel", "wrong1",
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        HistoryFragment f = show(new HistoryFragment());
        RecyclerView rv = f.requireView().findViewById(R.id.recyclerFailedLogins);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        for (int id : new int[]{R.id.btnViewSelfie, R.id.btnDelete}) {
            TextView button = row.findViewById(id);
            Layout text = button.getLayout();
            // Each label must take exactly one line, have no ellipsized characters, and be no
            // wider than the button minus its total left and right padding.
            assertEquals(button.getText() + " on one line", 1, text.getLineCount());
            assertEquals(button.getText() + " not cut", 0, text.getEllipsisCount(0));
            assertTrue(button.getText() + " fits", text.getLineWidth(0)
                    <= button.getWidth() - button.getTotalPaddingLeft() - button.getTotalPaddingRight());
        }
    }
}
