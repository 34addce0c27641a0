/*
 * Checks that zak keeps ten drawables and, on an eleventh put, evicts the one used least recently.
 */
package com.google.android.gms.internal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class zakTest {

    @Test
    public void theEleventhPutEvictsTheLeastRecentlyUsedDrawable() {
        zak cache = new zak();
        for (int i = 0; i < 10; i++) {
            cache.put(i, new ColorDrawable(i));
        }
        // Reading key 0 marks it recent, so key 1 becomes the oldest entry and is the one dropped
        // by the next put.
        cache.get(0);
        cache.put(10, new ColorDrawable(10));

        assertEquals(10, cache.size());
        assertNotNull(cache.get(0));
        assertNull(cache.get(1));
    }
}
