package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import unnamed.LruMemoryCache;

/**
 * Capacity 10 is passed straight to LruMemoryCache. Keys can be any Object and values are
 * Drawables.
 */
public final class zak extends LruMemoryCache<Object, Drawable> {
    public zak() {
        super(10);
    }
}
