package com.dorvovex.securething.fragments;

/**
 * Files tab with the vault's audio files only.
 */
public class AudioFilesFragment extends AllFilesFragment {

    /**
     * Reloads the tab's list.
     */
    public void loadAudio() {
        loadFiles();
    }

    @Override
    protected String getFileType() {
        return "audio";
    }

    @Override
    protected String getEmptyText() {
        return "No audio files found";
    }
}
