package unnamed;

import android.util.LruCache;

/** A memory cache that keeps at most maxSize entries, evicting the least recently used. */
public class LruMemoryCache<K, V> extends LruCache<K, V> {

    public LruMemoryCache(int maxSize) {
        super(maxSize);
    }
}
