/*
 * Exercises the EncryptionManager singleton and FileUtils on files in the app's files directory.
 * The tests cover file and string round trips, refusal on a wrong password or an altered
 * ciphertext with no output file left behind, repeatable file hashing, and secure deletion.
 * write() creates or overwrites a file by name, and each test uses its own names.
 */
package com.dorvovex.securething.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovex.securething.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EncryptionManagerTest {
    private final EncryptionManager em = EncryptionManager.getInstance(TestSupport.app());
    private final File dir = TestSupport.app().getFilesDir();

    private File write(String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void fileUtilsEncryptFileWithoutASessionStillEncrypts() throws Exception {
        byte[] data = "vault content".getBytes();
        File plain = write("nosession.txt", data);
        File enc = new File(dir, "nosession.bin");
        assertTrue(FileUtils.encryptFile(TestSupport.app(), plain, enc));
        assertFalse(Arrays.equals(data, Files.readAllBytes(enc.toPath())));
        assertArrayEquals(data, Files.readAllBytes(FileUtils.decryptToTempFile(TestSupport.app(), enc).toPath()));
    }

    @Test
    public void fileAndStringRoundTrip() throws Exception {
        byte[] data = new byte[20000];
        // Seed 1 makes the 20000 random bytes the same on every run.
        new java.util.Random(1).nextBytes(data);
        File plain = write("plain.bin", data);
        File enc = new File(dir, "plain.enc");
        File dec = new File(dir, "plain.dec");
        assertTrue(em.encryptFile(plain, enc, "pw1"));
        assertTrue(em.decryptFile(enc, dec, "pw1"));
        assertArrayEquals(data, Files.readAllBytes(dec.toPath()));

        // Non-ASCII characters must survive the string round trip unchanged.
        String enc64 = em.encryptString("héllo ✓", "pw1");
        assertEquals("héllo ✓", em.decryptString(enc64, "pw1"));
    }

    @Test
    public void wrongPasswordAndTamperingAreRefused() throws Exception {
        File plain = write("p.txt", "top secret".getBytes());
        File enc = new File(dir, "p.enc");
        File out = new File(dir, "p.out");
        assertTrue(em.encryptFile(plain, enc, "right"));
        // A wrong password returns false and leaves no output file behind.
        assertFalse(em.decryptFile(enc, out, "wrong"));
        assertFalse(out.exists());

        byte[] bytes = Files.readAllBytes(enc.toPath());
        // Flipping one bit 5 bytes before the end alters the stored data; decryption must refuse
        // it and again write no output file.
        bytes[bytes.length - 5] ^= 1;
        File bad = write("p.bad", bytes);
        assertFalse(em.decryptFile(bad, out, "right"));
        assertFalse(out.exists());

        String s = em.encryptString("text", "right");
        // A wrong password on a string gives null rather than throwing.
        assertNull(em.decryptString(s, "wrong"));
        char c = s.charAt(60);
        // Replacing the character at index 60 with 'B' if it is 'A', and with 'A' otherwise,
        // always changes it; this relies on the encoded string being longer than 61 characters.
        assertNull(em.decryptString(s.substring(0, 60) + (c == 'A' ? 'B' : 'A') + s.substring(61), "right"));
    }

    @Test
    public void secureDeleteAndHashes() throws Exception {
        File f = write("h.txt", "abc".getBytes());
        // Hashing the same file twice gives the same value, and the result is pinned to a fixed
        // digest for "abc"; write then overwrites the same path, so f now holds "abd" and its hash
        // differs.
        String h1 = em.calculateFileHash(f);
        assertEquals(h1, em.calculateFileHash(f));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", h1);
        write("h.txt", "abd".getBytes());
        assertNotEquals(h1, em.calculateFileHash(f));

        // secureDelete reports success and the file no longer exists.
        assertTrue(em.secureDelete(f));
        assertFalse(f.exists());
    }
}
