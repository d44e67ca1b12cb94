/*
 * Builds the home screen. It shows per-category file counts, a horizontal strip of up to ten
 * recent files, a horizontal strip of favorites, and entries that start FileListActivity with a
 * filter type and title or FileViewerActivity with a file path. onCreateView wires the views and
 * loads data once. Each onResume registers an app-private receiver for the favorites-updated
 * action and reloads everything through refreshData, and onPause unregisters it. Favorites are
 * read from FavoritesManager and copied into a list that the favorites adapter was built on.
 */
package com.dorvovex.securething.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvovex.securething.R;
import com.dorvovex.securething.activities.FileListActivity;
import com.dorvovex.securething.activities.FileViewerActivity;
import com.dorvovex.securething.adapters.FavoriteFilesAdapter;
import com.dorvovex.securething.adapters.RecentFilesAdapter;
import com.dorvovex.securething.models.SecureFile;
import com.dorvovex.securething.utils.FavoritesManager;
import com.dorvovex.securething.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click and toggle listener for both adapters, so taps in either strip come back here.
 */
public class HomeFragment extends Fragment implements
        RecentFilesAdapter.OnRecentFileClickListener,
        FavoriteFilesAdapter.OnFavoriteFileClickListener {


    // UI Components
    private TextView tvImageCount, tvDocumentCount, tvAudioCount, tvVideoCount, tvArchiveCount;
    private TextView tvFavoritesCount, tvRecentCount;
    private RecyclerView recyclerFavoriteFiles;

    /**
     * Toggled against emptyFavoritesView so exactly one of the favorites list and the empty-state
     * placeholder is visible.
     */
    private View favoritesSection;
    private View emptyFavoritesView;

    /**
     * Null until the first refresh finds at least one favorite, which is how refreshFavorites
     * decides between creating and notifying.
     */
    private RecentFilesAdapter recentFilesAdapter;
    private FavoriteFilesAdapter favoriteFilesAdapter;

    private FavoritesManager favoritesManager;

    // Data
    private List<SecureFile> recentFiles = new ArrayList<>();
    private List<SecureFile> favoriteFiles = new ArrayList<>();

    // Broadcast receiver for favorites updates
    private BroadcastReceiver favoritesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This action string must match the one onFavoriteToggle sends and the one the
            // onResume filter accepts.
            if ("com.dorvovex.securething.FAVORITES_UPDATED".equals(intent.getAction())) {
                refreshFavorites();
            }
        }
    };

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // The steps below depend on their order: initializeViews fills the fields that
        // refreshFavorites and updateFileCounts dereference, and favoritesManager must exist
        // before setupFavoriteFiles reads from it.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Initialize favorites manager
        favoritesManager = new FavoritesManager(requireContext());

        // Initialize UI
        initializeViews(view);

        // Setup recent files
        setupRecentFiles(view);

        // Setup favorite files
        setupFavoriteFiles(view);

        // Setup file categories
        setupFileCategories(view);

        // Setup quick access actions
        setupQuickAccess(view);

        // Update file counts
        updateFileCounts(view);

        // Setup search
        setupSearch(view);

        return view;
    }

    private void initializeViews(View view) {
        // File count labels
        tvImageCount = view.findViewById(R.id.tvImageCount);
        tvDocumentCount = view.findViewById(R.id.tvDocumentCount);
        tvAudioCount = view.findViewById(R.id.tvAudioCount);
        tvVideoCount = view.findViewById(R.id.tvVideoCount);
        tvArchiveCount = view.findViewById(R.id.tvArchiveCount);
        tvFavoritesCount = view.findViewById(R.id.tvFavoritesCount);
        tvRecentCount = view.findViewById(R.id.tvRecentCount);

        recyclerFavoriteFiles = view.findViewById(R.id.recyclerFavoriteFiles);

        favoritesSection = view.findViewById(R.id.favoritesSection);
        emptyFavoritesView = view.findViewById(R.id.emptyFavoritesView);

        // View All buttons
        view.findViewById(R.id.tvViewAllRecent).setOnClickListener(v -> {
            openFileList("recent", "Recent Files");
        });

        view.findViewById(R.id.tvViewAllFavorites).setOnClickListener(v -> {
            openFileList("favorites", "Favorites");
        });
    }

    private void setupSearch(View view) {
        // Opens the list with the "search" filter type and, unlike openFileList, applies no
        // transition animation.
        View etSearch = view.findViewById(R.id.etSearch);
        etSearch.setOnClickListener(v -> {
            // Open the file list in search mode
            Intent intent = new Intent(getActivity(), FileListActivity.class);
            intent.putExtra("filter_type", "search");
            intent.putExtra("title", "Search Files");
            startActivity(intent);
        });
    }

    private void setupRecentFiles(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerRecentFiles);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // Caps the strip at ten entries; refreshData reuses the same limit.
        recentFiles = FileUtils.getRecentFiles(requireContext(), 10);

        // This list object is handed to the adapter; refreshData later clears and refills it in
        // place instead of replacing it.
        recentFilesAdapter = new RecentFilesAdapter(recentFiles, this);
        recyclerView.setAdapter(recentFilesAdapter);
        updateRecentCount();
    }

    private void setupFavoriteFiles(View view) {
        recyclerFavoriteFiles.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The first call creates the adapter only if favorites already exist; otherwise the empty
        // state is shown and no adapter is set.
        refreshFavorites();
    }

    private void refreshFavorites() {
        // Clears and refills the same list object rather than assigning a new one, so an existing
        // adapter built on it sees the new contents after notifyDataSetChanged.
        favoriteFiles.clear();
        favoriteFiles.addAll(favoritesManager.getFavoriteFiles());

        // When the list becomes empty the adapter is left untouched; the recycler is simply hidden
        // until favorites exist again.
        if (favoriteFiles.isEmpty()) {
            showEmptyFavoritesState();
        } else {
            showFavoritesContent();

            // Initialize or update adapter
            if (favoriteFilesAdapter == null) {
                favoriteFilesAdapter = new FavoriteFilesAdapter(favoriteFiles, this);
                recyclerFavoriteFiles.setAdapter(favoriteFilesAdapter);
            } else {
                favoriteFilesAdapter.notifyDataSetChanged();
            }
        }

        // Update favorites count in UI
        updateFavoritesCount();
    }

    private void showEmptyFavoritesState() {
        recyclerFavoriteFiles.setVisibility(View.GONE);
        emptyFavoritesView.setVisibility(View.VISIBLE);
    }

    private void showFavoritesContent() {
        recyclerFavoriteFiles.setVisibility(View.VISIBLE);
        emptyFavoritesView.setVisibility(View.GONE);
    }

    private void updateRecentCount() {
        if (tvRecentCount != null) {
            int count = recentFiles.size();
            // For example, 0 gives "No recent files", 1 gives "1 file" and 3 gives "3 files".
            String countText = count == 0 ? "No recent files" :
                    count == 1 ? "1 file" :
                            count + " files";
            tvRecentCount.setText(countText);
        }
    }

    private void updateFavoritesCount() {
        if (tvFavoritesCount != null) {
            int count = favoriteFiles.size();
            // For example, 0 gives "No favorites yet", 1 gives "1 favorite" and 4 gives "4
            // favorites".
            String countText = count == 0 ? "No favorites yet" :
                    count == 1 ? "1 favorite" :
                            count + " favorites";
            tvFavoritesCount.setText(countText);
        }
    }

    private void setupFileCategories(View view) {
        // Category click listeners
        view.findViewById(R.id.layoutImages).setOnClickListener(v ->
                openFileList("image", "Images"));

        view.findViewById(R.id.layoutDocuments).setOnClickListener(v ->
                openFileList("document", "Documents"));

        view.findViewById(R.id.layoutAudio).setOnClickListener(v ->
                openFileList("audio", "Audio Files"));

        view.findViewById(R.id.layoutVideos).setOnClickListener(v ->
                openFileList("video", "Videos"));

        view.findViewById(R.id.layoutArchives).setOnClickListener(v ->
                openFileList("archive", "Archives"));
    }

    /**
     * Makes one FileUtils count call per category on every invocation, including each onResume.
     * The extension labels are fixed text, so a count of 3 images reads "JPG, PNG, GIF • 3 files".
     */
    private void updateFileCounts(View view) {
        Context context = requireContext();

        // Get counts for each category
        String imageInfo = "JPG, PNG, GIF • " + FileUtils.getFileCountByType(context, "image") + " files";
        String docInfo = "PDF, DOC, XLS • " + FileUtils.getFileCountByType(context, "document") + " files";
        String audioInfo = "MP3, WAV, AAC • " + FileUtils.getFileCountByType(context, "audio") + " files";
        String videoInfo = "MP4, AVI, MKV • " + FileUtils.getFileCountByType(context, "video") + " files";
        String archiveInfo = "ZIP, RAR, 7Z • " + FileUtils.getFileCountByType(context, "archive") + " files";

        // Update labels
        tvImageCount.setText(imageInfo);
        tvDocumentCount.setText(docInfo);
        tvAudioCount.setText(audioInfo);
        tvVideoCount.setText(videoInfo);
        tvArchiveCount.setText(archiveInfo);
    }

    /**
     * The filter type and title travel as the "filter_type" and "title" extras.
     */
    private void openFileList(String filterType, String title) {
        Intent intent = new Intent(getActivity(), FileListActivity.class);
        intent.putExtra("filter_type", filterType);
        intent.putExtra("title", title);
        startActivity(intent);

        // Add animation
        if (getActivity() != null) {
            // Only runs while attached, since getActivity is null after the fragment is detached.
            getActivity().overridePendingTransition(
                    R.animator.slide_in_right,
                    R.animator.slide_out_left
            );
        }
    }

    @Override
    public void onRecentFileClick(SecureFile file) {
        // Open file viewer
        openFileViewer(file);
    }

    @Override
    public void onFavoriteFileClick(SecureFile file) {
        // Open file viewer
        openFileViewer(file);
    }

    /**
     * Stores the change first, then redraws locally, then broadcasts the file path and new state
     * to this app alone, so its other listeners can follow. While resumed, this fragment's own
     * receiver also gets the broadcast and refreshes again.
     */
    @Override
    public void onFavoriteToggle(SecureFile file, boolean isFavorite) {
        if (isFavorite) {
            favoritesManager.addToFavorites(file);
        } else {
            favoritesManager.removeFromFavorites(file);
        }
        refreshFavorites();

        Intent updateIntent = new Intent("com.dorvovex.securething.FAVORITES_UPDATED");
        updateIntent.setPackage(requireContext().getPackageName());
        // Sends the absolute path of the underlying file, whereas openFileViewer passes getPath().
        updateIntent.putExtra("file_path", file.getFile().getAbsolutePath());
        updateIntent.putExtra("is_favorite", isFavorite);
        requireContext().sendBroadcast(updateIntent);
    }

    private void openFileViewer(SecureFile file) {
        Intent intent = new Intent(getActivity(), FileViewerActivity.class);
        intent.putExtra("file_path", file.getPath());
        startActivity(intent);
        if (getActivity() != null) {
            getActivity().overridePendingTransition(
                    R.animator.slide_in_right,
                    R.animator.slide_out_left
            );
        }
    }

    /**
     * Runs after the view exists, so refreshData's getView check passes. On first display this
     * reloads the data that onCreateView just loaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Register broadcast receiver
        IntentFilter filter = new IntentFilter("com.dorvovex.securething.FAVORITES_UPDATED");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which matches the
        // package-targeted intent sent in onFavoriteToggle.
        ContextCompat.registerReceiver(
                requireContext(),
                favoritesUpdateReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
        );

        refreshData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister broadcast receiver
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered. The catch lets onPause finish in that case.
            requireContext().unregisterReceiver(favoritesUpdateReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver wasn't registered
        }
    }

    /**
     * Does nothing when the fragment has no view, so it can be called before the view is created
     * or after it is destroyed.
     */
    public void refreshData() {
        if (getView() != null) {
            // Refresh recent files
            recentFiles.clear();
            // Refills the list object the recent adapter holds and then notifies it.
            recentFiles.addAll(FileUtils.getRecentFiles( requireContext(), 10));
            if (recentFilesAdapter != null) {
                recentFilesAdapter.notifyDataSetChanged();
            }
            updateRecentCount();

            // Refresh favorites
            refreshFavorites();

            // Refresh file counts
            updateFileCounts(getView());
        }
    }

    /**
     * Picks the unit from the base-1024 magnitude. For example, 1536 gives a digitGroups value of
     * 1 (log10 1536 / log10 1024 ≈ 1.06, truncated), then 1536 / 1024 = 1.5, giving "1.5 KB". 500
     * stays in bytes as "500.0 B".
     */
    private String formatFileSize(long size) {
        if (size <= 0) return "0 B";

        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        return String.format("%.1f %s",
                size / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    /**
     * Runs after onCreateView returns, so setupQuickAccess sets the listeners a second time.
     * setOnClickListener replaces the previous listener, so each view still has one.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupQuickAccess(view);
    }

    // Setup quick access actions
    private void setupQuickAccess(View view) {
        // Recent files quick access
        View layoutRecent = view.findViewById(R.id.layoutRecent);
        layoutRecent.setOnClickListener(v ->
                openFileList("recent", "Recent Files"));

        // Favorites quick access
        View layoutFavorites = view.findViewById(R.id.layoutFavorites);
        // Scrolls first, then reloads favorites only when the placeholder is showing, which covers
        // favorites added while the list looked empty.
        layoutFavorites.setOnClickListener(v -> {
            // Scroll to favorites section
            scrollToFavoritesSection();

            // If the list is empty, reload favorites
            if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
                refreshFavorites();
            }
        });
    }

    private void scrollToFavoritesSection() {
        if (getView() != null) {
            NestedScrollView scrollView = getView().findViewById(R.id.nestedScrollView);

            LinearLayout favoritesSection = getView().findViewById(R.id.favoritesSection);

            // Posted so the computation runs after layout, when getTop returns the section's
            // laid-out position.
            scrollView.post(() -> {
                // Stops 16 dp above the section so its top edge is not flush with the viewport.
                int scrollTo = favoritesSection.getTop() - dpToPx(16);
                scrollView.smoothScrollTo(0, scrollTo);

                // Briefly highlight the section
                favoritesSection.setBackgroundResource(R.drawable.section_highlight);
                // Resets the highlight on the main thread after 1000 ms, whether or not the scroll
                // has finished.
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                        favoritesSection.setBackgroundResource(android.R.color.transparent), 1000);
            });
        }
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Truncates toward zero; at density 2.0, 16 dp becomes 32 px, and at 1.5 it becomes 24 px.
        return (int) (dp * density);
    }
}
