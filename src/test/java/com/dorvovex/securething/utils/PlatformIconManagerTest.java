/*
 * Runs PlatformIconManager.getDisplayName under Robolectric over input names, expecting
 * unrecognised or too-short fragments to give "Unknown Platform".
 */
package com.dorvovex.securething.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformIconManagerTest {
    @Test
    public void partialNamesMatchWholeWordsOrASingleKeyOnly() {
        // Each row is {input, expected name}: "goo" stays unknown while "tube" resolves.
        String[][] cases = {
                {"Roblox", "Unknown Platform"},
                {"goo", "Unknown Platform"},
                {"My Netflix", "Netflix"},
                {"facebook.com", "Facebook"},
                {"my google drive", "Google Drive"},
                {"tube", "YouTube"}};
        for (String[] c : cases) {
            // The input doubles as the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], PlatformIconManager.getDisplayName(c[0]));
        }
    }
}
