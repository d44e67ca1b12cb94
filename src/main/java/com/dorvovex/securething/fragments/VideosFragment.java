package com.dorvovex.securething.fragments;

/**
 * Files tab with the vault's video files only.
 */
public class VideosFragment extends AllFilesFragment {

    /**
     * Reloads the tab's list.
     */
    public void loadVideos() {
        loadFiles();
    }

    @Override
    protected String getFileType() {
        return "video";
    }

    @Override
    protected String getEmptyText() {
        return "No videos found";
    }
}
