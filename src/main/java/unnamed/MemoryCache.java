package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Values by key up to a capacity counted by CacheEntry.sizeOf (a byte array by its length, any
 * other value as one). The least recently used entries make room for new ones.
 */
public final class MemoryCache {

    private final int capacity;

    private final Hashtable entries = new Hashtable();

    private int used;

    public MemoryCache(final int capacity) {
        this.capacity = capacity;
    }

    public final synchronized Object get(final String key) {
        final CacheEntry entry = (CacheEntry) entries.get(key);
        if (entry == null) {
            return null;
        }
        CacheEntry.setTimestamp(entry, System.currentTimeMillis());
        return CacheEntry.getValue(entry);
    }

    /**
     * Stores the value under the key; a null value removes the key.
     */
    public final synchronized void put(final String key, final Object value) {
        final CacheEntry old = (CacheEntry) entries.remove(key);
        if (old != null) {
            used -= CacheEntry.sizeOf(old);
        }
        if (value == null) {
            return;
        }
        final CacheEntry entry = new CacheEntry(key, value);
        final int size = CacheEntry.sizeOf(entry);
        while (!entries.isEmpty() && used + size > capacity) {
            CacheEntry oldest = null;
            for (final Enumeration e = entries.elements(); e.hasMoreElements();) {
                final CacheEntry c = (CacheEntry) e.nextElement();
                if (oldest == null || CacheEntry.getTimestamp(c) < CacheEntry.getTimestamp(oldest)) {
                    oldest = c;
                }
            }
            entries.remove(oldest.getName());
            used -= CacheEntry.sizeOf(oldest);
        }
        entries.put(key, entry);
        used += size;
    }
}
