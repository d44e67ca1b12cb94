package com.dorvovex.securething.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovex.securething.TestSupport;
import com.dorvovex.securething.views.PatternLockView.Dot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthHelperTest {
    private static List<Dot> dots(int... ids) {
        List<Dot> list = new ArrayList<>();
        for (int id : ids) list.add(new Dot(id));
        return list;
    }

    @Test
    public void patternAcceptsTheSavedDotsOnly() {
        AuthHelper auth = new AuthHelper(TestSupport.app());
        assertFalse(auth.authenticatePattern(dots(0, 1, 2, 5)));
        assertTrue(auth.setupPattern(dots(0, 1, 2, 5)));
        assertTrue(auth.authenticatePattern(dots(0, 1, 2, 5)));
        assertFalse(auth.authenticatePattern(dots(0, 1, 2, 4)));
        assertFalse(auth.authenticatePattern(dots(5, 2, 1, 0)));
        assertFalse(auth.authenticatePattern(dots(0, 1, 2)));
        assertFalse(auth.authenticatePattern(dots()));
    }
}
