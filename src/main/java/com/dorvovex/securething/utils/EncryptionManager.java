/*
 * Encrypts and decrypts files and strings with a password, hashes files with SHA-256, and
 * overwrites files before deleting them. Both encrypt paths derive a key through cipher() from the
 * password and a fresh random salt, then write the salt, the IV and the GCM output in that order.
 * Both decrypt paths read the salt and IV back in the same order to rebuild the same key. Files
 * stream through transform in 8 KB chunks, while strings are packed into one Base64 buffer. One
 * process-wide instance shares a single SecureRandom, and public methods report failure as false
 * or null instead of throwing.
 */
package com.dorvovex.securething.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption: AES-256-GCM with a key derived by PBKDF2 (100,000 iterations) from
 * the password and a 256-bit random salt, and a 96-bit random IV. Salt and IV are stored in
 * front of the ciphertext; the GCM tag at its end makes any change to the data fail decryption.
 */
public class EncryptionManager {
    private static final String TAG = "EncryptionManager";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 100000;
    private static final int KEY_BITS = 256;
    /**
     * 32 salt bytes plus 12 IV bytes make a 44-byte header that every decrypt path skips; the
     * layout has no version field, so changing these sizes stops existing data from reading back.
     */
    private static final int SALT_LENGTH = 32;
    private static final int IV_LENGTH = 12;
    /**
     * GCM appends a 16-byte tag, so ciphertext is always 16 bytes longer than its plaintext.
     */
    private static final int TAG_BITS = 128;
    private static final int BUFFER_SIZE = 8192;

    /**
     * Created lazily on first request; the Context passed to getInstance is not used.
     */
    private static EncryptionManager instance;
    private final SecureRandom random = new SecureRandom();

    private EncryptionManager() {
    }

    /**
     * The one instance of this process.
     */
    public static synchronized EncryptionManager getInstance(Context context) {
        // The method is synchronized so two threads cannot both see null and build two instances.
        if (instance == null) {
            instance = new EncryptionManager();
        }
        return instance;
    }

    /**
     * Encrypts source into destination. Returns false on any failure and leaves no destination.
     */
    public boolean encryptFile(File source, File destination, String password) {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            // A new salt and IV for every file means the same file and password give different
            // output each time.
            byte[] salt = randomBytes(SALT_LENGTH);
            byte[] iv = randomBytes(IV_LENGTH);
            // Salt and IV go out before any ciphertext; decryptFile reads them back in exactly
            // this order.
            out.write(salt);
            out.write(iv);
            transform(in, out, cipher(Cipher.ENCRYPT_MODE, password, salt, iv));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "File encryption failed", e);
            // try-with-resources has already closed both streams when the catch runs, so the
            // partly written destination can be removed.
            destination.delete();
            return false;
        }
    }

    /**
     * Decrypts source into destination. A wrong password, changed data or a missing file returns
     * false, and no partial plaintext is left behind.
     */
    public boolean decryptFile(File source, File destination, String password) {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            // readFully loops because a single read may return fewer bytes; a source shorter than
            // 44 bytes throws "File too short", which is caught and returns false.
            byte[] salt = readFully(in, SALT_LENGTH);
            byte[] iv = readFully(in, IV_LENGTH);
            // GCM releases the plaintext only once the tag checks out
            transform(in, out, cipher(Cipher.DECRYPT_MODE, password, salt, iv));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "File decryption failed", e);
            destination.delete();
            // The same cleanup as encryption, so a wrong password does not leave a truncated
            // output file behind.
            return false;
        }
    }

    /**
     * Encrypts text to Base64, or null on failure.
     */
    public String encryptString(String plainText, String password) {
        try {
            byte[] salt = randomBytes(SALT_LENGTH);
            byte[] iv = randomBytes(IV_LENGTH);
            byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, password, salt, iv)
                    .doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // For a 5-byte text the buffer holds 32 + 12 + (5 + 16) = 65 bytes before Base64
            // encoding.
            byte[] combined = new byte[SALT_LENGTH + IV_LENGTH + cipherText.length];
            System.arraycopy(salt, 0, combined, 0, SALT_LENGTH);
            System.arraycopy(iv, 0, combined, SALT_LENGTH, IV_LENGTH);
            System.arraycopy(cipherText, 0, combined, SALT_LENGTH + IV_LENGTH, cipherText.length);
            // NO_WRAP gives a single line with no newlines; decryptString decodes with the same
            // flag.
            return Base64.encodeToString(combined, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "String encryption failed", e);
            return null;
        }
    }

    /**
     * Decrypts Base64 text made by encryptString, or null on failure.
     */
    public String decryptString(String encryptedText, String password) {
        try {
            // Invalid Base64 or fewer than 44 decoded bytes throw here or in arraycopy, and the
            // catch returns null.
            byte[] combined = Base64.decode(encryptedText, Base64.NO_WRAP);
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(combined, 0, salt, 0, SALT_LENGTH);
            System.arraycopy(combined, SALT_LENGTH, iv, 0, IV_LENGTH);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, password, salt, iv)
                    .doFinal(combined, SALT_LENGTH + IV_LENGTH, combined.length - SALT_LENGTH - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "String decryption failed", e);
            return null;
        }
    }

    /**
     * Overwrites the file with random bytes, then deletes it.
     */
    public boolean secureDelete(File file) {
        if (file == null || !file.exists()) return false;
        // Mode "rws" makes each write reach storage, content and metadata, before it returns.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rws")) {
            byte[] buffer = new byte[BUFFER_SIZE];
            // Overwrites from position 0 in buffer-sized chunks, trimming the last one: a
            // 20000-byte file takes 8192, 8192, then 3616 bytes.
            long remaining = raf.length();
            while (remaining > 0) {
                random.nextBytes(buffer);
                int n = (int) Math.min(buffer.length, remaining);
                raf.write(buffer, 0, n);
                remaining -= n;
            }
        } catch (IOException e) {
            // A failed overwrite is only logged; the file is still deleted, and the result
            // reflects just the delete.
            Log.e(TAG, "Overwrite before delete failed", e);
        }
        return file.delete();
    }

    /**
     * SHA-256 of the file's bytes in lower-case hex, or null when it cannot be read.
     */
    public String calculateFileHash(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x prints each byte as two hex digits, treating negative bytes as unsigned, so
                // the hash is always 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e(TAG, "Hash calculation failed", e);
            return null;
        }
    }

    /**
     * Runs all 100,000 PBKDF2 rounds on each call; no key is cached between calls.
     */
    private Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
        // Wipes the spec's copy of the password characters once the key bytes have been derived.
        spec.clearPassword();
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }

    private static void transform(InputStream in, OutputStream out, Cipher cipher) throws Exception {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            byte[] part = cipher.update(buffer, 0, read);
            // update may return null while the cipher holds data back, which GCM does while
            // decrypting.
            if (part != null) out.write(part);
        }
        // When encrypting, doFinal emits the remaining bytes and the tag; when decrypting, it
        // checks the tag and throws on a mismatch.
        out.write(cipher.doFinal());
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(bytes, off, length - off);
            // A negative count means end of stream before the header was complete.
            if (n < 0) throw new IOException("File too short");
            off += n;
        }
        return bytes;
    }
}
