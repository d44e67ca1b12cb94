/*
 * Keeps the user's favorite files in the app's private SharedPreferences. The favorites are a
 * string set of absolute paths, plus one metadata string per favorite, stored under a key built
 * from the path's hashCode. Adding or removing a favorite writes the set first and then the
 * matching metadata entry, each with its own apply. getFavoriteFiles rebuilds SecureFile objects
 * from the stored paths. It keeps a path only when the file still exists and has a metadata entry,
 * and it drops any path whose file is gone. A favorite is identified only by its absolute path, so
 * a file that is moved or renamed no longer matches.
 */
package com.dorvovex.securething.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dorvovex.securething.models.SecureFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavoritesManager {
    private static final String PREFS_NAME = "SecureThing";
    private static final String FAVORITES_KEY = "favorites";
    private static final String FAVORITES_METADATA_PREFIX = "fav_meta_";

    /**
     * Opened under the shared file name SecureThing. The favorites set and the fav_meta_ keys sit
     * alongside any other values stored in that file.
     */
    private SharedPreferences prefs;
    private Context context;

    public FavoritesManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Add a file to favorites
     */
    public boolean addToFavorites(SecureFile secureFile) {
        // The stored set is copied into a new HashSet before being changed. The set returned by
        // getStringSet must not be modified, and writing a fresh set is what makes the change
        // persist.
        Set<String> favorites = new HashSet<>(prefs.getStringSet(FAVORITES_KEY, new HashSet<>()));
        String filePath = secureFile.getFile().getAbsolutePath();

        // add returns false when the path is already present. In that case nothing is written and
        // the method reports false.
        if (favorites.add(filePath)) {
            prefs.edit().putStringSet(FAVORITES_KEY, favorites).apply();
            // Save metadata for quick access
            saveFavoriteMetadata(filePath, secureFile);
            return true;
        }
        return false;
    }

    /**
     * Remove a file from favorites
     */
    public boolean removeFromFavorites(SecureFile secureFile) {
        Set<String> favorites = new HashSet<>(prefs.getStringSet(FAVORITES_KEY, new HashSet<>()));
        String filePath = secureFile.getFile().getAbsolutePath();

        // A path that is not in the set leaves both the set and any metadata untouched, and false
        // is returned.
        if (favorites.remove(filePath)) {
            prefs.edit().putStringSet(FAVORITES_KEY, favorites).apply();
            // Remove metadata
            removeFavoriteMetadata(filePath);
            return true;
        }
        return false;
    }

    /**
     * Check if a file is in favorites
     */
    public boolean isFavorite(SecureFile secureFile) {
        // The stored set is read without copying, since it is only queried here.
        Set<String> favorites = prefs.getStringSet(FAVORITES_KEY, new HashSet<>());
        return favorites.contains(secureFile.getFile().getAbsolutePath());
    }

    /**
     * Check if a file path is in favorites
     */
    public boolean isFavorite(String filePath) {
        Set<String> favorites = prefs.getStringSet(FAVORITES_KEY, new HashSet<>());
        return favorites.contains(filePath);
    }

    /**
     * Toggle favorite status
     */
    public boolean toggleFavorite(SecureFile secureFile) {
        // The return value is the new state, not whether anything changed: true means the file is
        // now a favorite.
        if (isFavorite(secureFile)) {
            removeFromFavorites(secureFile);
            return false; // Removed from favorites
        } else {
            addToFavorites(secureFile);
            return true; // Added to favorites
        }
    }

    /**
     * Get all favorite file paths
     */
    public Set<String> getFavoriteFilePaths() {
        // Returns the preferences' own set rather than a copy, so callers must not modify it.
        return prefs.getStringSet(FAVORITES_KEY, new HashSet<>());
    }

    /**
     * Get all favorite files as SecureFile objects
     */
    public List<SecureFile> getFavoriteFiles() {
        Set<String> favoritePaths = getFavoriteFilePaths();
        List<SecureFile> favoriteFiles = new ArrayList<>();

        // Example: stored paths a and b, where a exists with metadata and b no longer exists on
        // disk. The result holds only a, and b is removed from the stored set along with its
        // metadata.
        for (String path : favoritePaths) {
            File file = new File(path);
            if (file.exists()) {
                // A path that exists but has no metadata, or has fewer than five fields, is left
                // out of the result. It still stays in the stored set.
                SecureFile secureFile = getFavoriteMetadata(path);
                if (secureFile != null) {
                    favoriteFiles.add(secureFile);
                }
            } else {
                // Remove non-existent files from favorites
                removeFromFavoritesByPath(path);
            }
        }

        return favoriteFiles;
    }

    /**
     * Get favorites count
     */
    public int getFavoritesCount() {
        return prefs.getStringSet(FAVORITES_KEY, new HashSet<>()).size();
    }

    /**
     * Clear all favorites
     */
    public void clearAllFavorites() {
        Set<String> favorites = prefs.getStringSet(FAVORITES_KEY, new HashSet<>());
        SharedPreferences.Editor editor = prefs.edit();

        // Remove all metadata
        for (String path : favorites) {
            // Metadata keys are rebuilt from each path exactly as saveFavoriteMetadata made them.
            // All removals go out in one apply, together with the set removal.
            editor.remove(FAVORITES_METADATA_PREFIX + path.hashCode());
        }

        // Clear favorites set
        editor.remove(FAVORITES_KEY);
        editor.apply();
    }

    /**
     * Save file metadata for favorites
     */
    private void saveFavoriteMetadata(String filePath, SecureFile secureFile) {
        // Example: a path whose hashCode is 42 is stored under fav_meta_42. Paths with equal
        // hashCodes map to the same key.
        String metadataKey = FAVORITES_METADATA_PREFIX + filePath.hashCode();
        SharedPreferences.Editor editor = prefs.edit();

        // Save basic metadata
        StringBuilder metadata = new StringBuilder();
        // Fields are joined with '|' in this order: name, size, last modified, type, then path.
        // getFavoriteMetadata checks only that at least five fields come back.
        metadata.append(secureFile.getName()).append("|");
        metadata.append(secureFile.getSize()).append("|");
        metadata.append(secureFile.getLastModified()).append("|");
        metadata.append(secureFile.getType()).append("|");
        metadata.append(filePath);

        editor.putString(metadataKey, metadata.toString());
        editor.apply();
    }

    /**
     * Get file metadata for favorites
     */
    private SecureFile getFavoriteMetadata(String filePath) {
        String metadataKey = FAVORITES_METADATA_PREFIX + filePath.hashCode();
        String metadata = prefs.getString(metadataKey, null);

        if (metadata != null) {
            try {
                String[] parts = metadata.split("\\|");
                if (parts.length >= 5) {
                    // The stored fields are not read back. The SecureFile is built from the path
                    // alone.
                    return new SecureFile(new File(filePath));
                }
            } catch (Exception e) {
                // Invalid metadata, remove it
                removeFavoriteMetadata(filePath);
            }
        }

        return null;
    }

    /**
     * Remove file metadata
     */
    private void removeFavoriteMetadata(String filePath) {
        String metadataKey = FAVORITES_METADATA_PREFIX + filePath.hashCode();
        prefs.edit().remove(metadataKey).apply();
    }

    /**
     * Remove from favorites by path (for cleanup)
     */
    private void removeFromFavoritesByPath(String filePath) {
        Set<String> favorites = new HashSet<>(prefs.getStringSet(FAVORITES_KEY, new HashSet<>()));
        if (favorites.remove(filePath)) {
            prefs.edit().putStringSet(FAVORITES_KEY, favorites).apply();
            removeFavoriteMetadata(filePath);
        }
    }

    /**
     * Get favorites sorted by last modified
     */
    public List<SecureFile> getRecentFavorites(int limit) {
        // Example: with five favorites and a limit of 3, the three newest are returned, and a
        // limit of 0 gives an empty list. A negative limit makes subList throw
        // IndexOutOfBoundsException. The result is a view backed by the new list.
        List<SecureFile> allFavorites = getFavoriteFiles();

        // Sort by last modified date
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // f2 is compared with f1, so the newest comes first. Below API 24 no sort runs, and
            // the order is whatever the stored set yields.
            allFavorites.sort((f1, f2) -> Long.compare(f2.getLastModified(), f1.getLastModified()));
        }

        // Return limited number
        return allFavorites.subList(0, Math.min(limit, allFavorites.size()));
    }
}
