package com.dorvovex.securething.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.dorvovex.securething.fragments.AllFilesFragment;
import com.dorvovex.securething.fragments.AudioFilesFragment;
import com.dorvovex.securething.fragments.DocumentsFragment;
import com.dorvovex.securething.fragments.PhotosFragment;
import com.dorvovex.securething.fragments.VideosFragment;

/**
 * Five fixed pages, in order: all files, photos, videos, documents, audio. Each field keeps the
 * fragment last built for its page, so refreshAllFragments reaches only pages created so far and
 * skips the rest as null. A position outside 0 to 4 gets an AllFilesFragment that no field holds,
 * so refresh never reaches it.
 */
public class HomePagerAdapter extends FragmentStateAdapter { private AllFilesFragment allFilesFragment; private PhotosFragment photosFragment; private VideosFragment videosFragment; private DocumentsFragment documentsFragment; private AudioFilesFragment audioFilesFragment; public HomePagerAdapter(@NonNull FragmentActivity fragmentActivity) { super(fragmentActivity); } @NonNull @Override public Fragment createFragment(int position) { switch (position) { case 0: return allFilesFragment = new AllFilesFragment(); case 1: return photosFragment = new PhotosFragment(); case 2: return videosFragment = new VideosFragment(); case 3: return documentsFragment = new DocumentsFragment(); case 4: return audioFilesFragment = new AudioFilesFragment(); default: return new AllFilesFragment(); } } @Override public int getItemCount() { return 5; } /** * Reloads the files in every fragment created so far. * Call this after adding new files to the vault. */ public void refreshAllFragments() { if (allFilesFragment != null) { allFilesFragment.loadFiles(); } if (photosFragment != null) { photosFragment.loadPhotos(); } if (videosFragment != null) { videosFragment.loadVideos(); } if (documentsFragment != null) { documentsFragment.loadDocuments(); } if (audioFilesFragment != null) { audioFilesFragment.loadAudio(); } } }
