package com.dorvovex.securething.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.dorvovex.securething.fragments.AllFilesFragment;
import com.dorvovex.securething.fragments.AudioFilesFragment;
import com.dorvovex.securething.fragments.DocumentsFragment;
import com.dorvovex.securething.fragments.PhotosFragment;
import com.dorvovex.securething.fragments.VideosFragment;

/**
 * Five fixed pages, in order: all files, photos, videos, documents, audio. Each field keeps the
 * fragment last built for its page, or the one the pager restored under its tag ("f" + position)
 * after a rotation, so refreshAllFragments reaches every page that exists and skips the rest as
 * null. A position outside 0 to 4 gets an AllFilesFragment that no field holds, so refresh never
 * reaches it.
 */
public class HomePagerAdapter extends FragmentStateAdapter {
    private AllFilesFragment allFilesFragment;
    private PhotosFragment photosFragment;
    private VideosFragment videosFragment;
    private DocumentsFragment documentsFragment;
    private AudioFilesFragment audioFilesFragment;
    private final FragmentManager fragmentManager;

    public HomePagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        fragmentManager = fragmentActivity.getSupportFragmentManager();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return allFilesFragment = new AllFilesFragment();
            case 1:
                return photosFragment = new PhotosFragment();
            case 2:
                return videosFragment = new VideosFragment();
            case 3:
                return documentsFragment = new DocumentsFragment();
            case 4:
                return audioFilesFragment = new AudioFilesFragment();
            default:
                return new AllFilesFragment();
        }
    }

    @Override
    public int getItemCount() {
        return 5;
    }

    /**
     * Reloads the files in every fragment created so far.
     * Call this after adding new files to the vault.
     */
    public void refreshAllFragments() {
        if (allFilesFragment == null) allFilesFragment = (AllFilesFragment) fragmentManager.findFragmentByTag("f0");
        if (photosFragment == null) photosFragment = (PhotosFragment) fragmentManager.findFragmentByTag("f1");
        if (videosFragment == null) videosFragment = (VideosFragment) fragmentManager.findFragmentByTag("f2");
        if (documentsFragment == null) documentsFragment = (DocumentsFragment) fragmentManager.findFragmentByTag("f3");
        if (audioFilesFragment == null) audioFilesFragment = (AudioFilesFragment) fragmentManager.findFragmentByTag("f4");
        if (allFilesFragment != null) {
            allFilesFragment.loadFiles();
        }
        if (photosFragment != null) {
            photosFragment.loadPhotos();
        }
        if (videosFragment != null) {
            videosFragment.loadVideos();
        }
        if (documentsFragment != null) {
            documentsFragment.loadDocuments();
        }
        if (audioFilesFragment != null) {
            audioFilesFragment.loadAudio();
        }
    }
}
