package com.dorvovex.securething.models;

import com.dorvovex.securething.utils.FileUtils;

import java.io.File;

/**
 * A file stored in the vault. The name is the one the user knows: the ".enc" ending of the
 * newer encrypted format is not part of it.
 */
public class SecureFile {
    private final File file;
    private boolean favorite;

    public SecureFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * The original file name, without the ".enc" ending of the encrypted format.
     */
    public String getName() {
        String name = file.getName();
        return name.endsWith(".enc") ? name.substring(0, name.length() - 4) : name;
    }

    /**
     * Absolute path of the stored (encrypted) file.
     */
    public String getPath() {
        return file.getAbsolutePath();
    }

    public long getSize() {
        return file.length();
    }

    public long getLastModified() {
        return file.lastModified();
    }

    /**
     * One of FileUtils.getFileType's categories: image, video, audio, document, ...
     */
    public String getType() {
        return FileUtils.getFileType(getName());
    }

    public boolean isImage() {
        return "image".equals(getType());
    }

    public boolean isVideo() {
        return "video".equals(getType());
    }

    public boolean isAudio() {
        return "audio".equals(getType());
    }

    public boolean isFavorite() {
        return favorite;
    }
}
