/*
 * Checks that createImpl, given a null first argument, yields an implementation whose
 * hookClassLoader returns false for "H" and true for "G", "HG" and the empty string.
 */
package org.norvevik.runtime.loader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ImplSelectorTest {

    @Test
    public void onlyTheHuaweiSettingFindsNothingToLoad() {
        assertTrue(ImplSelector.createImpl(null, "G").hookClassLoader());
        assertTrue(ImplSelector.createImpl(null, "HG").hookClassLoader());
        assertTrue(ImplSelector.createImpl(null, "").hookClassLoader());
        assertFalse(ImplSelector.createImpl(null, "H").hookClassLoader());
    }
}
