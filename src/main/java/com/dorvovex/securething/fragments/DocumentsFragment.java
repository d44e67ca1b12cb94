package com.dorvovex.securething.fragments;

/**
 * Files tab with the vault's document files only.
 */
public class DocumentsFragment extends AllFilesFragment {

    /**
     * Reloads the tab's list.
     */
    public void loadDocuments() {
        loadFiles();
    }

    @Override
    protected String getFileType() {
        return "document";
    }

    @Override
    protected String getEmptyText() {
        return "No documents found";
    }
}
