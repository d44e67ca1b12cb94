/*
 * Drives MainActivity for a registered user: bottom navigation between fragments and the documents
 * pager, the files tabs and their empty pages, importing through the document picker, settings
 * results, manual and automatic locking, theme colours, and favorites on the home screen. setUp
 * registers before building, so every test begins on HomeFragment inside the fragment container.
 * select switches the bottom item and idles, laidOut forces a layout so RecyclerView has view
 * holders to click, and importTwoFiles answers the import picker with two cached files. The held
 * controller lets tests recreate, pause, stop and restart the same activity.
 */
package com.dorvovex.securething.activities;

import static com.dorvovex.securething.TestSupport.app;
import static com.dorvovex.securething.TestSupport.click;
import static com.dorvovex.securething.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.dorvovex.securething.R;
import com.dorvovex.securething.TestSupport;
import com.dorvovex.securething.fragments.AppLockFragment;
import com.dorvovex.securething.fragments.HistoryFragment;
import com.dorvovex.securething.fragments.HomeFragment;
import com.dorvovex.securething.fragments.PasswordManagerFragment;
import com.dorvovex.securething.fragments.VideosFragment;
import com.dorvovex.securething.models.SecureFile;
import com.dorvovex.securething.utils.FavoritesManager;
import com.dorvovex.securething.utils.FileUtils;
import com.dorvovex.securething.utils.IconManager;
import com.dorvovex.securething.utils.PreferenceHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tests can step this activity's lifecycle themselves, as away and the rotation test
     * do.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.registerUser();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private Fragment shown() {
        // Returns null while the documents pager is shown, since no fragment occupies the
        // container then.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View select(int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(itemId);
        idle();
        // Returns the container so callers can search the newly shown fragment's views, as
        // favoritePictureShowsItsThumbnail does.
        return activity.findViewById(R.id.fragment_container);
    }

    /**
     * findViewHolderForAdapterPosition returns null until the RecyclerView has been measured and
     * laid out, so this forces an exact 1080x1920 pass at the origin first.
     */
    static RecyclerView laidOut(View root, int id) {
        RecyclerView rv = root.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private static void assertStarted(Activity from, Class<?> target) {
        // getNextStartedActivity pops the intent, so each call consumes one start; with none
        // started, next is null and the check throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
    }

    private Uri writeCacheFile(String name) throws Exception {
        File f = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Each file holds "content of " plus its own name, e.g. "content of a.txt".
            out.write(("content of " + name).getBytes());
        }
        return Uri.fromFile(f);
    }

    private void importTwoFiles() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.nav_import);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // ClipData is how a multi-select picker returns several documents: newRawUri makes the
        // first item and addItem appends the second, with no single data Uri set.
        ClipData clip = ClipData.newRawUri("files", writeCacheFile("a.txt"));
        clip.addItem(new ClipData.Item(writeCacheFile("b.jpg")));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        // Idling lets the import finish before callers count files.
        idle();
    }

    @Test
    public void checkedNavigationItemStandsOutOnEveryThemeColour() {
        // The bar is painted in the theme colour in light and dark mode alike
        int[] themeColours = {R.color.colorPrimary, R.color.colorAccent, R.color.green, R.color.purple};
        // Each colour is stored first and then a fresh MainActivity is built, since the bar
        // colours are read when an activity starts.
        for (int themeColour : themeColours) {
            new PreferenceHelper(activity).setThemeColor(themeColour);
            BottomNavigationView nav = Robolectric.buildActivity(MainActivity.class).setup().get()
                    .findViewById(R.id.bottom_navigation);
            int bar = ((ColorDrawable) nav.getBackground()).getColor();
            int checked = nav.getItemTextColor().getColorForState(new int[]{android.R.attr.state_checked}, 0);
            int icon = nav.getItemIconTintList().getColorForState(new int[]{android.R.attr.state_checked}, 0);
            assertEquals(checked, icon);
            // 4.5 is the WCAG minimum contrast ratio for normal text.
            assertTrue("readable on " + Integer.toHexString(bar), ColorUtils.calculateContrast(checked, bar) >= 4.5);
            // The unchecked label colour must differ from the checked one, so selection is visible
            // beyond icon tint.
            assertTrue(nav.getItemTextColor().getColorForState(new int[0], 0) != checked);
        }
    }

    @Test
    public void bottomNavigationShowsEachScreen() {
        assertTrue(shown() instanceof HomeFragment);
        // Pairs of bottom-navigation item and the fragment class it must show; ending on home
        // checks the way back.
        Object[][] cases = {
                {R.id.nav_password_manager, PasswordManagerFragment.class},
                {R.id.nav_history, HistoryFragment.class},
                {R.id.nav_app_lock, AppLockFragment.class},
                {R.id.nav_home, HomeFragment.class}};
        for (Object[] c : cases) {
            select((Integer) c[0]);
            assertTrue(((Class<?>) c[1]).isInstance(shown()));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_container).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.viewPager).getVisibility());
        }
        // Documents is the one item that swaps to the ViewPager2 and leaves the container empty.
        select(R.id.nav_documents);
        assertNull(shown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewPager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_container).getVisibility());
    }

    @Test
    public void filesScreenNamesItsTabsAndAnEmptyPageSaysWhatItLacks() throws Exception {
        // One imported picture keeps the vault non-empty while leaving the Videos page with
        // nothing to list.
        TestSupport.importFile("a.jpg", "picture".getBytes());
        select(R.id.nav_documents);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        String[] names = {"All", "Photos", "Videos", "Documents", "Audio"};
        assertEquals(names.length, tabs.getTabCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText().toString());
        }
        tabs.getTabAt(2).select();
        idle();
        assertEquals(2, ((ViewPager2) activity.findViewById(R.id.viewPager)).getCurrentItem());
        // ViewPager2's FragmentStateAdapter tags each page "f" plus its item id, which is the
        // position here, so "f2" is the third tab's page.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f2");
        assertTrue(page instanceof VideosFragment);
        TextView empty = page.requireView().findViewById(R.id.emptyView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No videos found", empty.getText().toString());

        select(R.id.nav_home);
        // The tab strip belongs to the documents screen only and hides on leaving it.
        assertEquals(View.GONE, tabs.getVisibility());
    }

    @Test
    public void importedFilesShowOnHomeAndInTheVault() throws Exception {
        importTwoFiles();
        assertEquals(2, FileUtils.getAllSecureFiles(activity).size());
        View home = shown().requireView();
        assertEquals(2, ((RecyclerView) home.findViewById(R.id.recyclerRecentFiles)).getAdapter().getItemCount());
        // The count text uses the plural form for two.
        assertEquals("2 files", ((TextView) home.findViewById(R.id.tvRecentCount)).getText().toString());
    }

    @Test
    public void filesPagesRestoredByARotationShowNewImports() throws Exception {
        select(R.id.nav_documents);
        // recreate() destroys and rebuilds the activity as a rotation would, so controller.get()
        // now returns a new instance whose pages come back from saved state.
        controller.recreate();
        activity = controller.get();
        select(R.id.nav_documents);
        importTwoFiles();
        Fragment all = activity.getSupportFragmentManager().findFragmentByTag("f0");
        // The restored "All" page must still pick up files imported after the rebuild.
        assertEquals(2, ((RecyclerView) all.requireView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void settingsResultRenamesAndLockReturnsToLogin() {
        assertEquals("Alice", ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle().toString());
        shadowOf(activity).clickMenuItem(R.id.nav_settings);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // A RESULT_OK with "new_username" must update the toolbar subtitle without restarting the
        // activity.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK,
                new Intent().putExtra("new_username", "Bob"));
        idle();
        assertEquals("Bob", ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle().toString());

        shadowOf(activity).clickMenuItem(R.id.nav_lock);
        assertStarted(activity, AuthenticationActivity.class);
        // Locking both opens the authentication screen and finishes the main one, so Back cannot
        // return to it.
        assertTrue(activity.isFinishing());
    }

    /** Stopped for the given seconds, then started again; the user-leave hint comes with Home. */
    private static void away(ActivityController<MainActivity> c, boolean home, int seconds) {
        (home ? c.userLeaving() : c).pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        c.restart();
    }

    @Test
    public void autoLockCountsTimeAwayButNotTheAppsOwnScreens() throws Exception {
        // With the limit at 5, an absence of 3 seconds must not lock and one of 6 must.
        new PreferenceHelper(activity).setAutoLockTime(5);
        away(controller, true, 3);
        controller.resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Settings, a file opened from Home and the Import picker are the app's own
        importTwoFiles();
        // Drops any intent left from the import so the per-opener check below starts empty.
        shadowOf(activity).clearNextStartedActivities();
        Runnable[] openers = {
                () -> shadowOf(activity).clickMenuItem(R.id.nav_settings),
                () -> laidOut(shown().requireView(), R.id.recyclerRecentFiles)
                        .findViewHolderForAdapterPosition(0).itemView.performClick(),
                () -> shadowOf(activity).clickMenuItem(R.id.nav_import)};
        for (Runnable open : openers) {
            open.run();
            // Confirms the opener really started something; the call also pops that intent so the
            // next check sees only a lock.
            assertTrue(shadowOf(activity).getNextStartedActivity() != null);
            away(controller, false, 6);
            controller.resume();
            // Time spent in the app's own screens is longer than the limit yet must not lock.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        assertTrue(!activity.isFinishing());

        // Screen off, with no user-leave hint, and Home both lock after more than the time
        away(controller, false, 6);
        assertStarted(activity, AuthenticationActivity.class);
        assertTrue(activity.isFinishing());
        // A second activity is needed because the first is already finishing after locking.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        away(again, true, 6);
        assertStarted(again.get(), AuthenticationActivity.class);
    }

    @Test
    public void lockReachesTheUnlockScreenWhicheverIconIsInUse() {
        new IconManager(activity).changeAppIcon("com.dorvovex.securething.OrangeIcon");
        // checkActivities(true) makes starting an intent that the manifest cannot resolve throw,
        // so a lock intent that misses the enabled icon alias fails here.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.nav_lock);
        Intent next = shadowOf(activity).getNextStartedActivity();
        ActivityInfo target = activity.getPackageManager().resolveActivity(next, 0).activityInfo;
        // The lock intent must resolve to an entry whose targetActivity is AuthenticationActivity,
        // whichever icon entry is enabled.
        assertEquals(AuthenticationActivity.class.getName(), target.targetActivity);
    }

    @Test
    public void themeColourChosenInSettingsIsOnTheBarsOnReturn() {
        shadowOf(activity).clickMenuItem(R.id.nav_settings);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // No idle: the recreate() this posts loops forever under Robolectric.
        settings.findViewById(R.id.colorGreen).performClick();
        // A cancelled result with no data must still bring the newly chosen colour onto both bars.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        int green = activity.getColor(R.color.green);
        assertEquals(green, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(green, ((ColorDrawable) activity.findViewById(R.id.bottom_navigation).getBackground()).getColor());
    }

    @Test
    public void homeOpensCategoriesFilesAndTracksFavorites() throws Exception {
        importTwoFiles();
        View home = shown().requireView();
        // Tapping the images category opens FileListActivity filtered to "image".
        click(home, R.id.layoutImages);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("image", list.getStringExtra("filter_type"));

        RecyclerView recent = laidOut(home, R.id.recyclerRecentFiles);
        recent.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the path of a file that exists in the vault.
        assertTrue(new File(viewer.getStringExtra("file_path")).exists());

        SecureFile file = FileUtils.getAllSecureFiles(activity).get(0);
        new FavoritesManager(activity).addToFavorites(file);
        // Reselecting home rebuilds its view so the favorite added directly through the manager is
        // counted.
        select(R.id.nav_home);
        home = shown().requireView();
        // The count text uses the singular for one.
        assertEquals("1 favorite", ((TextView) home.findViewById(R.id.tvFavoritesCount)).getText().toString());
        RecyclerView favorites = laidOut(home, R.id.recyclerFavoriteFiles);
        assertEquals(1, favorites.getAdapter().getItemCount());
        // The heart button inside the item removes the favorite.
        favorites.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnFavorite).performClick();
        idle();
        assertEquals("No favorites yet", ((TextView) home.findViewById(R.id.tvFavoritesCount)).getText().toString());
        assertEquals(0, new FavoritesManager(activity).getFavoritesCount());
        // The removal must broadcast FAVORITES_UPDATED; findFirst().get() throws if none was sent,
        // and setPackage limits it to this app.
        Intent update = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(sent -> "com.dorvovex.securething.FAVORITES_UPDATED".equals(sent.getAction()))
                .findFirst().get();
        assertEquals(activity.getPackageName(), update.getPackage());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void favoritePictureShowsItsThumbnail() throws Exception {
        // A solid 64x64 red PNG makes a loaded thumbnail recognisable by any single pixel.
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        new FavoritesManager(activity).addToFavorites(TestSupport.importFile("red.png", png.toByteArray()));
        RecyclerView favorites = laidOut(select(R.id.nav_home), R.id.recyclerFavoriteFiles);
        ImageView thumbnail = favorites.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivThumbnail);
        // Glide decodes on its own threads and posts the result to the main looper
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds of wall time; dispatching pre-draw lets Glide's wait for
        // the view's size complete, and idle runs what it posts back.
        while (!isRed(thumbnail.getDrawable())) {
            if (System.currentTimeMillis() > end) fail("the thumbnail never showed the picture");
            Thread.sleep(50);
            favorites.getViewTreeObserver().dispatchOnPreDraw();
            idle();
        }
    }

    /**
     * Anything but a BitmapDrawable, null included, counts as not yet loaded; otherwise the centre
     * pixel decides, e.g. (32, 32) for a 64x64 bitmap.
     */
    private static boolean isRed(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.RED;
    }
}
