/*
 * Checks AuthHelper's pattern lock and password hashing against the application context. The
 * pattern test covers the saved dots, order, length, an empty list and clearing sensitive data.
 * The hash test recomputes the key independently from the stored salt, which pins the stored
 * format.
 */
package com.dorvovex.securething.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.dorvovex.securething.TestSupport;
import com.dorvovex.securething.views.PatternLockView.Dot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AuthHelperTest {
    /**
     * Builds Dot objects in the given order; dots() with no ids gives an empty list.
     */
    private static List<Dot> dots(int... ids) {
        List<Dot> list = new ArrayList<>();
        for (int id : ids) list.add(new Dot(id));
        return list;
    }

    @Test
    public void patternAcceptsTheSavedDotsOnly() {
        AuthHelper auth = new AuthHelper(TestSupport.app());
        // Before any pattern is set up, even the right dots are refused.
        assertFalse(auth.authenticatePattern(dots(0, 1, 2, 5)));
        assertTrue(auth.setupPattern(dots(0, 1, 2, 5)));
        assertTrue(auth.authenticatePattern(dots(0, 1, 2, 5)));
        assertFalse(auth.authenticatePattern(dots(0, 1, 2, 4)));
        // The same dots reversed and a three-dot prefix are both refused, so order and length both
        // count.
        assertFalse(auth.authenticatePattern(dots(5, 2, 1, 0)));
        assertFalse(auth.authenticatePattern(dots(0, 1, 2)));
        assertFalse(auth.authenticatePattern(dots()));

        // Clearing sensitive data removes the saved pattern, so it stops matching.
        new PreferenceHelper(TestSupport.app()).clearSensitiveData();
        assertFalse(auth.authenticatePattern(dots(0, 1, 2, 5)));
    }

    @Test
    public void passwordHashIsDerivedWithPbkdf2AndVerifies() throws Exception {
        AuthHelper auth = new AuthHelper(TestSupport.app());
        String stored = auth.hashPassword("secret12");
        assertTrue(auth.verifyPasswordHash("secret12", stored));
        assertFalse(auth.verifyPasswordHash("secret13", stored));

        // The stored value is NO_WRAP Base64 of a 16-byte salt followed by the derived key;
        // recomputing PBKDF2WithHmacSHA256 with 100000 iterations and a 256-bit length must give
        // the bytes after the salt, so changing the salt length, the iterations or the layout
        // fails this test.
        byte[] combined = Base64.decode(stored, Base64.NO_WRAP);
        byte[] salt = Arrays.copyOf(combined, 16);
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("secret12".toCharArray(), salt, 100000, 256)).getEncoded();
        assertArrayEquals(expected, Arrays.copyOfRange(combined, 16, combined.length));
    }
}
