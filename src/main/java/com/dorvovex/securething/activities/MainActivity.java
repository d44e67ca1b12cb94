/*
 * The main screen after unlock. onCreate applies the saved dark-mode setting before inflating,
 * clears temporary files, and builds the toolbar, the Files pager with its tabs and the bottom
 * navigation. The navigation listener swaps between the pager and single fragments in one
 * container. Import and Settings open through result launchers, whose callbacks import each picked
 * file or reapply the theme and subtitle. onStop, onStart and startActivityForResult share
 * backgroundSince and openingOwnScreen to time how long the app was away, and call lock when that
 * exceeds the auto-lock setting.
 */
package com.dorvovex.securething.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.dorvovex.securething.R;
import com.dorvovex.securething.adapters.HomePagerAdapter;
import com.dorvovex.securething.fragments.AppLockFragment;
import com.dorvovex.securething.fragments.HistoryFragment;
import com.dorvovex.securething.fragments.HomeFragment;
import com.dorvovex.securething.fragments.PasswordManagerFragment;
import com.dorvovex.securething.utils.AuthHelper;
import com.dorvovex.securething.utils.FileUtils;
import com.dorvovex.securething.utils.HistoryManager;
import com.dorvovex.securething.utils.PreferenceHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.List;

/**
 * The hub that registration and unlock lead to: Home, Files, Passwords, History and App Lock
 * through the bottom navigation, and Import, Settings and Lock in the toolbar. Locks itself
 * again after more than the auto-lock seconds in the background.
 */
public class MainActivity extends AppCompatActivity {
    private PreferenceHelper preferenceHelper;
    private AuthHelper authHelper;
    private HistoryManager historyManager;
    private Toolbar toolbar;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private HomePagerAdapter pagerAdapter;
    /**
     * Set when Home is selected and cleared by showFilesPager; importFiles refreshes it only when
     * it is non-null.
     */
    private HomeFragment homeFragment;
    /**
     * The elapsedRealtime value at the last stop that counts as leaving the app, or 0 when none is
     * pending. elapsedRealtime keeps counting through sleep and ignores clock changes.
     */
    private long backgroundSince;
    /**
     * True from the launch of one of this app's screens or pickers until the next onStop, so that
     * stop is not timed.
     */
    private boolean openingOwnScreen;

    /**
     * OpenMultipleDocuments lets several files be picked at once; importFiles receives the whole
     * list.
     */
    private final ActivityResultLauncher<String[]> importLauncher = registerForActivityResult(
            new ActivityResultContracts.OpenMultipleDocuments(), this::importFiles);

    private final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Reapplied on every return from Settings, whatever the result code, so a newly
                // saved color shows without being reported in the result.
                applyThemeColor();
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    // Only an OK result carrying new_username changes the subtitle; otherwise it
                    // keeps the name set in setupToolbar.
                    String newUsername = result.getData().getStringExtra("new_username");
                    if (newUsername != null) {
                        toolbar.setSubtitle(newUsername);
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate because the night mode below reads from it.
        preferenceHelper = new PreferenceHelper(this);
        // Dark mode applies before the first inflation, as in SettingsActivity
        AppCompatDelegate.setDefaultNightMode(preferenceHelper.isDarkModeEnabled()
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        authHelper = new AuthHelper(this);
        historyManager = new HistoryManager(this);
        // Runs on each creation of this activity, before any screen opened from here can reach the
        // viewer.
        FileUtils.cleanupTempFiles(this);

        setupToolbar();
        setupFilesPager();
        setupBottomNavigation();
        // Must follow setupToolbar, since it colors the toolbar field set there.
        applyThemeColor();
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setSubtitle(preferenceHelper.getUserName());
    }

    private void setupFilesPager() {
        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new HomePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Tab names in HomePagerAdapter's page order
        String[] titles = {"All", "Photos", "Videos", "Documents", "Audio"};
        tabLayout = findViewById(R.id.tabLayout);
        // The position indexes titles, so the adapter must not have more pages than the five
        // titles listed.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(titles[position])).attach();
    }

    private void setupBottomNavigation() {
        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        // Each selection builds a new fragment, so a screen's state does not survive switching
        // away. Unknown ids return false, which leaves the item unselected.
        bottomNavigation.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) {
                homeFragment = new HomeFragment();
                showFragment(homeFragment);
            } else if (id == R.id.nav_documents) {
                showFilesPager();
            } else if (id == R.id.nav_password_manager) {
                showFragment(new PasswordManagerFragment());
            } else if (id == R.id.nav_history) {
                showFragment(new HistoryFragment());
            } else if (id == R.id.nav_app_lock) {
                showFragment(new AppLockFragment());
            } else {
                return false;
            }
            return true;
        });
        // This fires the listener above because no reselection listener is set, so the screen
        // always opens on Home with the pager hidden.
        bottomNavigation.setSelectedItemId(R.id.nav_home);
    }

    private void showFragment(Fragment fragment) {
        viewPager.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
        // commitNow applies the replacement synchronously, so findFragmentById in showFilesPager
        // sees the fragment as soon as this returns.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitNow();
    }

    private void showFilesPager() {
        // The shown fragment is removed instead of just hiding its container, which ends its
        // lifecycle; a fragment left in a hidden container would stay resumed.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commitNow();
        }
        homeFragment = null;
        findViewById(R.id.fragment_container).setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        // Reloads every tab, because files may have changed while another screen was shown.
        pagerAdapter.refreshAllFragments();
    }

    /**
     * The saved theme colour (a colour resource id) on the toolbar and the bottom navigation,
     * whose items are white or black, whichever reads better on it: the checked one in full, the
     * others dimmed.
     */
    private void applyThemeColor() {
        int color = ContextCompat.getColor(this, preferenceHelper.getThemeColor());
        toolbar.setBackgroundColor(color);
        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setBackgroundColor(color);
        // Picks whichever of white or black has the higher contrast ratio with the bar color, with
        // white winning ties. For example, dark navy gives white and pale yellow gives black.
        int onColor = ColorUtils.calculateContrast(Color.WHITE, color)
                >= ColorUtils.calculateContrast(Color.BLACK, color) ? Color.WHITE : Color.BLACK;
        // The checked-state entry must come before the empty catch-all because the first matching
        // state set wins. Alpha 0xB3 is 179 of 255, about 70% opacity.
        ColorStateList itemColors = new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{onColor, ColorUtils.setAlphaComponent(onColor, 0xB3)});
        bottomNavigation.setItemIconTintList(itemColors);
        bottomNavigation.setItemTextColor(itemColors);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nav_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_import) {
            importLauncher.launch(new String[]{"*/*"});
            return true;
        } else if (id == R.id.nav_settings) {
            // Launched for a result so the callback can update the theme and the subtitle.
            settingsLauncher.launch(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == R.id.nav_lock) {
            lock();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void importFiles(List<Uri> uris) {
        // Cancelling the picker gives an empty list, so there is no toast and no refresh.
        if (uris == null || uris.isEmpty()) return;
        int imported = 0;
        for (Uri uri : uris) {
            String fileName = FileUtils.getFileName(this, uri);
            // Each file is logged with its own result, and one failure does not stop the rest. For
            // example, 3 picked with 1 failing shows "Imported 2 of 3 files".
            boolean success = FileUtils.importFile(this, uri, fileName);
            historyManager.logFileOperation("Import", fileName, success);
            if (success) imported++;
        }
        Toast.makeText(this, imported == uris.size()
                ? imported + " file(s) imported"
                : "Imported " + imported + " of " + uris.size() + " files", Toast.LENGTH_SHORT).show();
        // The pager tabs are always reloaded, but Home only when it is the fragment currently
        // shown.
        pagerAdapter.refreshAllFragments();
        if (homeFragment != null) {
            homeFragment.refreshData();
        }
    }

    /**
     * Ends the session and goes back to the unlock screen, through the launcher component in use
     * (the chosen icon's alias of AuthenticationActivity, or AuthenticationActivity itself).
     */
    private void lock() {
        // The session ends before the unlock screen starts, so that screen finds no active login.
        authHelper.logout();
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // NEW_TASK allows the start from this context, CLEAR_TOP removes screens above an existing
        // unlock screen, and finish closes this one in any case.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back in front after more than the auto-lock seconds away: lock
        if (backgroundSince > 0 && SystemClock.elapsedRealtime() - backgroundSince
                > preferenceHelper.getAutoLockTime() * 1000L) {
            // For example, with an auto-lock of 30, backgroundSince of 100000 and a return at
            // 131000, 31000 is greater than 30000, so the app locks; a return at 130000 does not
            // lock.
            lock();
        }
        // Reset on every start, so a later start without a timed stop is not measured from an old
        // value.
        backgroundSince = 0;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Every screen or picker opened from here passes through this; time in it is not time away
        openingOwnScreen = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only time with the app in the background counts towards auto-lock
        if (!openingOwnScreen && !isChangingConfigurations()) {
            // A configuration change such as rotation is skipped, since the activity stops only to
            // be recreated.
            backgroundSince = SystemClock.elapsedRealtime();
        }
        // Cleared on every stop, so one launch excuses only the stop that follows it.
        openingOwnScreen = false;
    }
}
