package com.dorvovex.securething.fragments;

import com.dorvovex.securething.R;

/**
 * Files tab with the vault's image files only.
 */
public class PhotosFragment extends AllFilesFragment {

    /**
     * Reloads the tab's list.
     */
    public void loadPhotos() {
        loadFiles();
    }

    @Override
    protected String getFileType() {
        return "image";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_photos;
    }
}
