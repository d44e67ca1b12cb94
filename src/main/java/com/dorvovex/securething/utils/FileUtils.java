/*
 * Moves files into and out of an encrypted store in app storage and reports on what the store
 * holds. An import copies a content URI in: when AuthHelper reports a current password, the bytes
 * pass through a cache temp file into EncryptionManager and land as name.enc under the internal
 * secure_files directory; otherwise they are AES/CBC encrypted here, with a random IV written
 * ahead of the ciphertext, under the external securefolder/.secure directory. Export and
 * decrypt-to-temp choose a branch again from the password and from the file's directory and
 * suffix. Listing and statistics scan both directories on every call, and cleanup removes
 * decrypted cache copies on a shared thread pool.
 */
package com.dorvovex.securething.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.dorvovex.securething.models.SecureFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * FileUtils - File operations with AES encryption support
 * Handles encryption, decryption, import, export, and file management operations
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * Resolved against getExternalFilesDir(null), so legacy files sit in app-specific external
     * storage rather than in getFilesDir().
     */
    private static final String SECURE_FOLDER_PATH = "securefolder/.secure";

    // Encryption configuration
    private static final String ENCRYPTION_ALGORITHM = "AES/CBC/PKCS5Padding";
    /**
     * Chunk size for every copy and cipher loop below, so memory use stays at one 8 KB buffer
     * however large the file is.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * AES has a 16-byte block, and CBC needs an IV of exactly that length; every legacy file
     * starts with these 16 plaintext bytes.
     */
    private static final int IV_LENGTH = 16;
    /**
     * A cached pool creates threads on demand and reuses idle ones; only cleanupTempFiles submits
     * work to it.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * This name also identifies the new format: isNewEncryptionFile checks that a file's parent
     * path ends with it.
     */
    private static final String SECURE_DIR = "secure_files";
    /**
     * Holds plaintext from the new-format decryption in the cache directory; cleanupTempFiles
     * deletes entries older than 24 hours.
     */
    private static final String TEMP_DIR = "temp_decrypted";

    private static final int MAX_RECENT_FILES = 5;
    /**
     * Holds plaintext from legacy decryption; unlike TEMP_DIR it is emptied completely by
     * clearTempPreviews.
     */
    private static final String TEMP_PREVIEWS_FOLDER = "previews";

    // File type categories
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp", "svg");
    /**
     * All extensions are lowercase to match getFileExtension. No extension appears in two lists,
     * so the order of the checks in getFileType never changes its result.
     */
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "avi", "mkv", "mov", "wmv", "flv", "webm", "m4v", "3gp");
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "wav", "flac", "aac", "ogg", "m4a", "wma", "opus");
    private static final List<String> DOCUMENT_EXTENSIONS = Arrays.asList("pdf", "doc", "docx", "txt", "rtf", "odt", "pages");
    private static final List<String> SPREADSHEET_EXTENSIONS = Arrays.asList("xls", "xlsx", "csv");
    private static final List<String> PRESENTATION_EXTENSIONS = Arrays.asList("ppt", "pptx");
    private static final List<String> ARCHIVE_EXTENSIONS = Arrays.asList("zip", "rar", "7z", "tar", "gz");

    //======================
    // Directory Management
    //======================

    public static File getSecureDirectory(Context context) {
        // Legacy files live in the app's external files directory
        File externalFilesDir = context.getExternalFilesDir(null);
        // Directory creation happens lazily on every call, so callers never need to create it
        // first.
        File secureDir = new File(externalFilesDir, SECURE_FOLDER_PATH);

        if (!secureDir.exists()) {
            boolean created = secureDir.mkdirs();
            if (!created) {
                // The failure is only logged and the missing directory is still returned, so the
                // error appears later when a stream tries to write into it.
                Log.e(TAG, "Failed to create secure directory");
            }
        }

        return secureDir;
    }

    /**
     * Uses internal storage, which other apps cannot read; the result of mkdirs is ignored, as in
     * the legacy variant.
     */
    public static File getNewSecureDirectory(Context context) {
        // For enhanced encryption, use internal storage
        File secureDir = new File(context.getFilesDir(), SECURE_DIR);

        if (!secureDir.exists()) {
            secureDir.mkdirs();
        }

        return secureDir;
    }

    //======================
    // File Import Operations
    //======================

    public static boolean importFile(Context context, Uri sourceUri, String fileName) {
        if (context == null || sourceUri == null || fileName == null) {
            Log.e(TAG, "Invalid parameters for file import");
            return false;
        }

        try {
            // Check if enhanced encryption is available
            AuthHelper authHelper = new AuthHelper(context);
            // The password decides the scheme: if one is set, every import goes to the new format,
            // and otherwise every import goes to the legacy format.
            String password = authHelper.getCurrentPassword();

            if (password != null) {
                // Use enhanced encryption
                return importFileWithNewEncryption(context, sourceUri, fileName, password);
            } else {
                // Use legacy encryption
                return importFileWithLegacyEncryption(context, sourceUri, fileName);
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to import file: " + fileName, e);
            return false;
        }
    }

    private static boolean importFileWithNewEncryption(Context context, Uri sourceUri, String fileName, String password) {
        try {
            File secureDir = getNewSecureDirectory(context);
            // The ".enc" suffix is required. getSecureFiles lists only such files, and
            // isNewEncryptionFile uses the suffix to route export and preview to the new
            // decryptor.
            File destinationFile = new File(secureDir, fileName + ".enc");
            // The name comes from the caller, so a value such as "../x" would resolve outside
            // secureDir; the canonical-path check rejects it before anything is written.
            if (!isInsideDirectory(secureDir, destinationFile)) {
                Log.e(TAG, "Invalid file name for import");
                return false;
            }

            // First copy to temp file
            File tempFile = new File(context.getCacheDir(), "temp_import_" + System.currentTimeMillis());

            try {
                // ContentResolver.openInputStream may return null for some providers, so this case
                // is checked before the stream is used.
                InputStream inputStream = context.getContentResolver().openInputStream(sourceUri);
                if (inputStream == null) {
                    Log.e(TAG, "Cannot open input stream for URI");
                    return false;
                }

                // The resources are closed before encryption starts, so the temp file is complete
                // on disk when EncryptionManager reads it.
                try (inputStream; FileOutputStream tempOutputStream = new FileOutputStream(tempFile)) {
                    copyStream(inputStream, tempOutputStream);
                }

                // Now encrypt the temp file
                EncryptionManager encryptionManager = EncryptionManager.getInstance(context);
                // The caller's password is passed through to EncryptionManager, which owns the
                // format of the .enc file.
                boolean success = encryptionManager.encryptFile(tempFile, destinationFile, password);

                if (success) {
                    Log.d(TAG, "File imported and encrypted successfully: " + fileName);
                }
                return success;

            } finally {
                // Clean up temp file
                if (tempFile.exists()) {
                    // The finally block runs after the return above and after any exception, so
                    // the plaintext copy in the cache never outlives this call.
                    tempFile.delete();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to import file with new encryption", e);
            return false;
        }
    }

    private static boolean importFileWithLegacyEncryption(Context context, Uri sourceUri, String fileName) {
        try {
            File secureDir = getSecureDirectory(context);
            // Legacy files keep the caller's name with no suffix; that is why getAllSecureFiles
            // accepts any regular file in this directory.
            File destinationFile = new File(secureDir, fileName);
            if (!isInsideDirectory(secureDir, destinationFile)) {
                Log.e(TAG, "Invalid file name for import");
                return false;
            }
            // Any failure is thrown and converted to false below; a partially written destination
            // file is left in place.
            encryptFileLegacy(context, sourceUri, destinationFile);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error importing file with legacy encryption", e);
            return false;
        }
    }

    //======================
    // File Export Operations
    //======================

    public static boolean exportFile(Context context, SecureFile secureFile, Uri destinationUri) {
        if (context == null || secureFile == null || destinationUri == null) {
            Log.e(TAG, "Invalid parameters for file export");
            return false;
        }

        try {
            // Check encryption type
            AuthHelper authHelper = new AuthHelper(context);
            String password = authHelper.getCurrentPassword();

            // Both conditions must hold. A file outside secure_files, or one without ".enc", takes
            // the legacy path even when a password is set.
            if (password != null && isNewEncryptionFile(secureFile.getFile())) {
                // Use new encryption
                return exportFileWithNewDecryption(context, secureFile, destinationUri, password);
            } else {
                // Use legacy encryption
                return exportFileWithLegacyDecryption(context, secureFile, destinationUri);
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to export file: " + secureFile.getName(), e);
            return false;
        }
    }

    private static boolean exportFileWithNewDecryption(Context context, SecureFile secureFile, Uri destinationUri, String password) {
        try {
            // Decrypt to temporary file first
            File tempDecryptFile = decryptToTempFile(context, secureFile.getFile());
            if (tempDecryptFile == null) {
                Log.e(TAG, "Failed to decrypt file for export");
                return false;
            }

            try {
                // Copy decrypted file to destination
                OutputStream outputStream = context.getContentResolver().openOutputStream(destinationUri);
                if (outputStream == null) {
                    Log.e(TAG, "Cannot open output stream for destination URI");
                    return false;
                }

                // Both streams are closed here, flushing the destination before success is logged.
                try (outputStream; FileInputStream inputStream = new FileInputStream(tempDecryptFile)) {
                    copyStream(inputStream, outputStream);
                }

                Log.d(TAG, "File exported successfully: " + secureFile.getName());
                return true;

            } finally {
                // Clean up temporary decrypted file
                if (tempDecryptFile.exists()) {
                    // The decrypted copy is removed whether the copy succeeded, returned early or
                    // threw.
                    tempDecryptFile.delete();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to export file with new decryption", e);
            return false;
        }
    }

    private static boolean exportFileWithLegacyDecryption(Context context, SecureFile secureFile, Uri destinationUri) {
        try {
            // Legacy export decrypts straight into the destination URI with no temp file, so a
            // failure can leave a partial file at the destination.
            decryptFileLegacy(context, secureFile.getFile(), destinationUri);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error exporting file with legacy decryption", e);
            return false;
        }
    }

    //======================
    // Enhanced Encryption Operations
    //======================

    public static boolean encryptFile(Context context, File sourceFile, File destinationFile) {
        // Returns true only after the whole destination file has been written, and false on null
        // arguments or any exception.
        if (context == null || sourceFile == null || destinationFile == null) {
            Log.e(TAG, "Invalid parameters for file encryption");
            return false;
        }

        try {
            AuthHelper authHelper = new AuthHelper(context);
            String password = authHelper.getCurrentPassword();

            if (password != null) {
                EncryptionManager encryptionManager = EncryptionManager.getInstance(context);
                return encryptionManager.encryptFile(sourceFile, destinationFile, password);
            } else {
                // Fallback to legacy encryption, which decryptToTempFile reads without a password
                encryptFileLegacy(context, Uri.fromFile(sourceFile), destinationFile);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to encrypt file", e);
            return false;
        }
    }

    private static void encryptFileLegacy(Context context, Uri sourceUri, File destFile) throws Exception {
        // A fresh random IV per file makes two encryptions of the same plaintext produce different
        // ciphertext; it is stored unencrypted because decryption needs it first.
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        // Both legacy directions must build the key from the same getSecretKey bytes, or
        // decryption produces garbage or a padding error.
        SecretKeySpec secretKey = new SecretKeySpec(getSecretKey(), "AES");
        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

        // Closing runs in reverse order. The input closes first, then the CipherOutputStream,
        // which calls doFinal to write the padded last block before closing fos. The IV is written
        // before any cipher write, so it always precedes the ciphertext.
        try (FileOutputStream fos = new FileOutputStream(destFile);
             CipherOutputStream cos = new CipherOutputStream(fos, cipher);
             InputStream fis = context.getContentResolver().openInputStream(sourceUri)) {

            // Write IV first
            fos.write(iv);

            // Write encrypted content
            byte[] buffer = new byte[BUFFER_SIZE];
            // PKCS5 padding always adds 1 to 16 bytes. A 100-byte input becomes 16 IV bytes plus
            // 112 ciphertext bytes, and a 32-byte input becomes 16 plus 48.
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                cos.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Mirrors encryptFileLegacy: it reads the IV prefix and then streams the rest through the
     * cipher into the destination URI.
     */
    private static void decryptFileLegacy(Context context, File sourceFile, Uri destinationUri) throws Exception {
        try (FileInputStream fis = new FileInputStream(sourceFile)) {
            // Read IV first
            byte[] iv = new byte[IV_LENGTH];
            // This read advances fis past the IV, so the CipherInputStream built on the same
            // stream starts exactly at the ciphertext.
            fis.read(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            // Setup decryption
            SecretKeySpec secretKey = new SecretKeySpec(getSecretKey(), "AES");
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            // The padding is checked and removed when the cipher reaches the end of its input, so
            // the last plaintext bytes arrive only at the end of this loop.
            try (CipherInputStream cis = new CipherInputStream(fis, cipher);
                 OutputStream fos = context.getContentResolver().openOutputStream(destinationUri)) {

                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = cis.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            }
        }
    }

    //======================
    // File Decryption Operations
    //======================

    public static File decryptToTempFile(Context context, File encryptedFile) {
        // Returns a plaintext file in the cache, or null on invalid input or any failure; the
        // caller owns the returned file and should delete it.
        if (context == null || encryptedFile == null || !encryptedFile.exists()) {
            Log.e(TAG, "Invalid parameters for file decryption");
            return null;
        }

        try {
            AuthHelper authHelper = new AuthHelper(context);
            String password = authHelper.getCurrentPassword();

            // Uses the same routing rule as exportFile, so a file is always decrypted the way it
            // would be exported.
            if (password != null && isNewEncryptionFile(encryptedFile)) {
                return decryptToTempFileNew(context, encryptedFile, password);
            } else {
                return decryptToTempFileLegacy(context, encryptedFile);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to decrypt file to temp location", e);
            return null;
        }
    }

    private static File decryptToTempFileNew(Context context, File encryptedFile, String password) {
        try {
            // Files made here land in TEMP_DIR, which cleanupTempFiles ages out, not in the
            // previews folder.
            File tempDir = new File(context.getCacheDir(), TEMP_DIR);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }

            // Create temp filename
            String originalName = encryptedFile.getName();
            // This strips the suffix so the temp file keeps its real extension for type and MIME
            // detection. For example, "photo.jpg.enc" becomes "decrypt_<millis>_photo.jpg".
            if (originalName.endsWith(".enc")) {
                originalName = originalName.substring(0, originalName.length() - 4);
            }

            // The millisecond prefix keeps repeated decryptions of the same file from overwriting
            // each other.
            File tempFile = new File(tempDir, "decrypt_" + System.currentTimeMillis() + "_" + originalName);

            EncryptionManager encryptionManager = EncryptionManager.getInstance(context);
            boolean success = encryptionManager.decryptFile(encryptedFile, tempFile, password);

            if (success) {
                Log.d(TAG, "File decrypted to temp location: " + tempFile.getName());
                return tempFile;
            } else {
                // EncryptionManager may have written part of the output before failing, so it is
                // removed before returning null.
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to decrypt file with new system", e);
            return null;
        }
    }

    private static File decryptToTempFileLegacy(Context context, File encryptedFile) {
        try {
            // Creation failure is checked here, unlike in the secure-directory getters, because a
            // missing folder would make the output stream fail.
            File tempDir = new File(context.getCacheDir(), TEMP_PREVIEWS_FOLDER);
            if (!tempDir.exists() && !tempDir.mkdirs()) {
                Log.e(TAG, "Failed to create previews directory");
                return null;
            }

            // Legacy names carry no suffix, so the preview reuses the stored name; decrypting the
            // same file again overwrites the earlier preview.
            File tempFile = new File(tempDir, encryptedFile.getName());

            try (FileInputStream fis = new FileInputStream(encryptedFile)) {
                // Read IV
                byte[] iv = new byte[IV_LENGTH];
                fis.read(iv);
                IvParameterSpec ivSpec = new IvParameterSpec(iv);

                SecretKeySpec secretKey = new SecretKeySpec(getSecretKey(), "AES");
                Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

                try (CipherInputStream cis = new CipherInputStream(fis, cipher);
                     FileOutputStream fos = new FileOutputStream(tempFile)) {

                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead;
                    while ((bytesRead = cis.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                }
            }

            // The streams are closed by this point, so the returned file holds the full plaintext.
            return tempFile;

        } catch (Exception e) {
            Log.e(TAG, "Failed to decrypt with legacy system", e);
            return null;
        }
    }

    //======================
    // File Management Operations
    //======================

    public static List<SecureFile> getAllSecureFiles(Context context) {
        // Builds a fresh list on each call: every regular file from the legacy directory, then
        // only the .enc files from the new one. Subdirectories are skipped in both.
        List<SecureFile> allFiles = new ArrayList<>();

        // Get files from both directories (legacy and new)
        File legacySecureDir = getSecureDirectory(context);
        // listFiles returns null when the directory cannot be read, which is treated as empty.
        File[] legacyFiles = legacySecureDir.listFiles();
        if (legacyFiles != null) {
            for (File file : legacyFiles) {
                if (file.isFile()) {
                    allFiles.add(new SecureFile(file));
                }
            }
        }

        // Get files from new directory
        File[] newFiles = getSecureFiles(context);
        // getSecureFiles never returns null, so no check is needed here.
        for (File file : newFiles) {
            allFiles.add(new SecureFile(file));
        }

        return allFiles;
    }

    public static File[] getSecureFiles(Context context) {
        File secureDir = getNewSecureDirectory(context);
        // The filter drops subdirectories and any file without ".enc", so stray files in
        // secure_files never appear as entries.
        File[] files = secureDir.listFiles(file ->
                file.isFile() && file.getName().endsWith(".enc"));
        return files != null ? files : new File[0];
    }

    public static List<SecureFile> getRecentFiles(Context context, int limit) {
        List<SecureFile> allFiles = getAllSecureFiles(context);
        // Sorts newest first by modification time; the comparator swaps f2 and f1 to get
        // descending order.
        Collections.sort(allFiles, (f1, f2) ->
                Long.compare(f2.getFile().lastModified(), f1.getFile().lastModified()));
        // subList returns a view backed by the sorted list. A limit larger than the count returns
        // everything, and the limit must not be negative.
        return allFiles.subList(0, Math.min(limit, allFiles.size()));
    }

    public static List<SecureFile> getFilesByType(Context context, String type) {
        List<SecureFile> allFiles = getAllSecureFiles(context);
        List<SecureFile> filteredFiles = new ArrayList<>();

        for (SecureFile file : allFiles) {
            // This is an exact, case-sensitive match against SecureFile.getType(), so the caller
            // must pass the same spelling that SecureFile produces.
            if (file.getType().equals(type)) {
                filteredFiles.add(file);
            }
        }

        return filteredFiles;
    }

    /**
     * Counts entries the same way getFilesByType matches them, but without building a second list.
     */
    public static int getFileCountByType(Context context, String type) {
        int count = 0;
        List<SecureFile> allFiles = getAllSecureFiles(context);

        for (SecureFile file : allFiles) {
            if (file.getType().equals(type)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Scans the full list from both directories on each call; nothing is cached between calls.
     */
    public static List<SecureFile> getFavoriteFiles(Context context) {
        List<SecureFile> allFiles = getAllSecureFiles(context);
        List<SecureFile> favoriteFiles = new ArrayList<>();

        for (SecureFile file : allFiles) {
            if (file.isFavorite()) {
                favoriteFiles.add(file);
            }
        }

        return favoriteFiles;
    }

    public static boolean deleteFile(SecureFile file) {
        // A plain File.delete. Unlike deleteSecureFile, it does not go through
        // EncryptionManager.secureDelete.
        return file.getFile().delete();
    }

    public static boolean deleteSecureFile(Context context, File encryptedFile) {
        if (encryptedFile == null || !encryptedFile.exists()) {
            return false;
        }

        try {
            EncryptionManager encryptionManager = EncryptionManager.getInstance(context);
            // A false result from secureDelete is returned as it is; the plain delete below runs
            // only when secureDelete throws.
            return encryptionManager.secureDelete(encryptedFile);
        } catch (Exception e) {
            Log.e(TAG, "Secure deletion failed, using regular delete", e);
            return encryptedFile.delete();
        }
    }

    //======================
    // Utility Operations
    //======================

    public static boolean copyFileToUri(Context context, File sourceFile, Uri destinationUri) {
        try {
            // The destination is opened first, so a null stream returns false before the source
            // file is touched.
            OutputStream outputStream = context.getContentResolver().openOutputStream(destinationUri);
            if (outputStream == null) {
                return false;
            }

            // Both streams close here, so the destination is flushed before true is returned.
            try (outputStream; FileInputStream inputStream = new FileInputStream(sourceFile)) {
                copyStream(inputStream, outputStream);
            }
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Failed to copy file to URI", e);
            return false;
        }
    }

    private static boolean copyFile(File sourceFile, File destinationFile) {
        try (InputStream in = new FileInputStream(sourceFile);
             OutputStream out = new FileOutputStream(destinationFile)) {

            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            // Stops at end of stream; with a non-empty buffer, read returns -1 there rather than
            // 0.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error copying file", e);
            return false;
        }
    }

    /**
     * Copies until end of stream and flushes, but closes neither stream; every caller closes both
     * in its own try-with-resources.
     */
    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;

        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }

        outputStream.flush();
    }

    //======================
    // File Type Detection Operations
    //======================

    public static String getFileExtension(String filename) {
        // Returns the lowercased text after the last dot, or "" when there is none to use. For
        // example, "Photo.JPG" gives "jpg", "a.tar.gz" gives "gz", and ".bashrc" and "file." both
        // give "".
        if (filename == null || filename.isEmpty()) {
            return "";
        }

        int lastDotIndex = filename.lastIndexOf('.');
        // Requiring the dot to be past index 0 treats a leading-dot name as having no extension;
        // requiring it before the last character rejects a trailing dot.
        if (lastDotIndex > 0 && lastDotIndex < filename.length() - 1) {
            return filename.substring(lastDotIndex + 1).toLowerCase();
        }

        return "";
    }

    /**
     * Returns one of seven lowercase category names, or "other" when the extension is empty or
     * unknown.
     */
    public static String getFileType(String filename) {
        String extension = getFileExtension(filename);

        if (IMAGE_EXTENSIONS.contains(extension)) {
            return "image";
        } else if (VIDEO_EXTENSIONS.contains(extension)) {
            return "video";
        } else if (AUDIO_EXTENSIONS.contains(extension)) {
            return "audio";
        } else if (DOCUMENT_EXTENSIONS.contains(extension)) {
            return "document";
        } else if (SPREADSHEET_EXTENSIONS.contains(extension)) {
            return "spreadsheet";
        } else if (PRESENTATION_EXTENSIONS.contains(extension)) {
            return "presentation";
        } else if (ARCHIVE_EXTENSIONS.contains(extension)) {
            return "archive";
        } else {
            return "other";
        }
    }

    public static String getMimeType(String filename) {
        String extension = getFileExtension(filename);
        // MimeTypeMap returns null for an empty or unrecognised extension, so callers must handle
        // a null result.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static boolean isImageFile(String filename) {
        String extension = getFileExtension(filename);
        return IMAGE_EXTENSIONS.contains(extension);
    }

    public static boolean isVideoFile(String filename) {
        String extension = getFileExtension(filename);
        return VIDEO_EXTENSIONS.contains(extension);
    }

    public static boolean isAudioFile(String filename) {
        String extension = getFileExtension(filename);
        return AUDIO_EXTENSIONS.contains(extension);
    }

    public static boolean isDocumentFile(String filename) {
        String extension = getFileExtension(filename);
        return DOCUMENT_EXTENSIONS.contains(extension);
    }

    /**
     * A coarser grouping than getFileType: spreadsheets, presentations and archives all fall into
     * "Other", so "data.csv" is "spreadsheet" there but "Other" here.
     */
    public static String getFileCategory(String filename) {
        if (isImageFile(filename)) {
            return "Images";
        } else if (isVideoFile(filename)) {
            return "Videos";
        } else if (isAudioFile(filename)) {
            return "Audio";
        } else if (isDocumentFile(filename)) {
            return "Documents";
        } else {
            return "Other";
        }
    }

    //======================
    // File Information Operations
    //======================

    public static String getFileName(Context context, Uri uri) {
        String result = null;

        // Only content URIs are queried for DISPLAY_NAME; other schemes, or a query that yields no
        // name, fall back to the last path segment.
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        // A negative column index means the provider does not expose DISPLAY_NAME,
                        // so the path fallback below is used instead.
                        result = cursor.getString(nameIndex);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting filename from URI", e);
            }
        }

        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }

    public static String formatFileSize(long bytes) {
        if (bytes <= 0) {
            return "0 B";
        }

        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // Computes floor(log base 1024 of bytes) to pick the unit. For example, 1536 gives 1.058,
        // so index 1, and 1536/1024 = 1.5, giving "1.5 KB"; 1023 gives index 0 and "1,023 B". The
        // five units cover values below 1024 to the fifth power.
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));

        // The pattern uses grouping separators and at most one optional decimal, so 2048 bytes
        // prints as "2 KB" rather than "2.0 KB".
        DecimalFormat df = new DecimalFormat("#,##0.#");
        return df.format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String formatFileSizeLegacy(long size) {
        if (size <= 0) return "0 B";

        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        // Always prints one decimal in the default locale, so 500 gives "500.0 B" and 1536 gives
        // "1.5 KB", with a comma separator in some locales.
        return String.format(Locale.getDefault(), "%.1f %s", size / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    /**
     * Adds file lengths recursively through subdirectories; a missing path, a non-directory or an
     * unreadable listing counts as 0.
     */
    public static long getDirectorySize(File directory) {
        long size = 0;

        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        size += file.length();
                    } else if (file.isDirectory()) {
                        size += getDirectorySize(file);
                    }
                }
            }
        }

        return size;
    }

    public static String getInternalStorageInfo(Context context) {
        File internalStorage = Environment.getDataDirectory();
        StatFs stat = new StatFs(internalStorage.getPath());

        // StatFs reports in blocks, so each count is multiplied by the block size to get bytes.
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        long totalBytes = blockSize * totalBlocks;
        long availableBytes = blockSize * availableBlocks;
        // Available blocks are those usable by apps, so blocks reserved by the system are counted
        // as used here.
        long usedBytes = totalBytes - availableBytes;

        return "Used: " + Formatter.formatFileSize(context, usedBytes) + " / Total: " + Formatter.formatFileSize(context, totalBytes);
    }

    public static String getGoogleDriveInfo(Context context) {
        // Reads only the cached last sign-in without contacting the network; null means no account
        // has signed in through Google Sign-In.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

        if (account != null) {
            return "Signed in as: " + account.getEmail();
        } else {
            return "Not signed in to Google Drive";
        }
    }

    public static boolean isSdCardAvailable(Context context) {
        // Index 0 is primary external storage; a second non-null entry means another mounted
        // volume, usually a removable card.
        File[] externalFilesDirs = context.getExternalFilesDirs(null);
        return externalFilesDirs != null && externalFilesDirs.length > 1 && externalFilesDirs[1] != null;
    }

    public static boolean isCloudServiceSignedIn(Context context, String cloudService) {
        // Only "google_drive" is recognised, matched case-insensitively; any other service name
        // returns false.
        if ("google_drive".equalsIgnoreCase(cloudService)) {
            return GoogleSignIn.getLastSignedInAccount(context) != null;
        }

        return false;
    }

    public static String getStorageStats(Context context) {
        File legacySecureDir = getSecureDirectory(context);
        File newSecureDir = getNewSecureDirectory(context);

        // The size includes everything in both directories, including subdirectories and files
        // without ".enc", while the count follows getAllSecureFiles, which skips those, so the two
        // figures can cover different files.
        long totalSize = getDirectorySize(legacySecureDir) + getDirectorySize(newSecureDir);
        int totalFiles = getAllSecureFiles(context).size();

        return String.format("Files: %d | Size: %s", totalFiles, formatFileSize(totalSize));
    }

    //======================
    // Cleanup Operations
    //======================

    public static void clearTempPreviews(Context context) {
        // Deletes each direct entry of the previews folder. A subdirectory that still has contents
        // fails File.delete and is only logged.
        File previewDir = new File(context.getCacheDir(), TEMP_PREVIEWS_FOLDER);

        if (previewDir.exists()) {
            File[] files = previewDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.delete()) {
                        Log.w(TAG, "Failed to delete temp file: " + file.getName());
                    }
                }
            }
        }
    }

    public static void cleanupTempFiles(Context context) {
        // The cleanup runs on the shared pool, so this method returns at once and callers cannot
        // tell when it has finished.
        executor.execute(() -> {
            try {
                // Clean up old temp decrypted files
                File tempDir = new File(context.getCacheDir(), TEMP_DIR);
                if (tempDir.exists()) {
                    File[] tempFiles = tempDir.listFiles();
                    if (tempFiles != null) {
                        long currentTime = System.currentTimeMillis();
                        // 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before it is
                        // widened to long.
                        long maxAge = 24 * 60 * 60 * 1000; // 24 hours

                        for (File file : tempFiles) {
                            // Only decrypted copies last modified more than a day ago are removed;
                            // newer ones in TEMP_DIR are kept.
                            if (file.lastModified() < (currentTime - maxAge)) {
                                file.delete();
                            }
                        }
                    }
                }

                // Clear all preview files
                clearTempPreviews(context);
            } catch (Exception e) {
                Log.e(TAG, "Error cleaning up temp files", e);
            }
        });
    }

    //======================
    // Utility Methods
    //======================

    public static boolean validateFileIntegrity(Context context, File encryptedFile, String expectedHash) {
        // The hash is computed by EncryptionManager over the encrypted bytes. A null expected hash
        // or any exception returns false.
        try {
            EncryptionManager encryptionManager = EncryptionManager.getInstance(context);
            String actualHash = encryptionManager.calculateFileHash(encryptedFile);
            return expectedHash != null && expectedHash.equals(actualHash);
        } catch (Exception e) {
            Log.e(TAG, "Error validating file integrity", e);
            return false;
        }
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // The trailing separator stops a sibling that shares the prefix, such as
        // "secure_files2/x", from passing. Canonicalising resolves ".." and symbolic links before
        // the comparison.
        String basePath = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * The format is recognised only by location and suffix, never by content: the parent path must
     * end with "secure_files" and the name with ".enc".
     */
    private static boolean isNewEncryptionFile(File file) {
        // Check if file is in new enhanced encryption format
        return file.getParent() != null &&
                file.getParent().endsWith(SECURE_DIR) &&
                file.getName().endsWith(".enc");
    }

    /**
     * Both legacy directions use these bytes as the AES key; getBytes uses the platform default
     * charset, and AES accepts only a 16, 24 or 32-byte result.
     */
    private static byte[] getSecretKey() {
        return "REPLACE_ME_KEY16".getBytes();
    }
}
