/*
 * Holds a named cached value with a timestamp and a size that is worked out once and then reused.
 * Equality and hash code depend only on the name, so two entries with the same name but different
 * values are equal. The static helpers read or update the fields of an entry that is passed in.
 */
package unnamed;

final class CacheEntry {
    private int size;
	private final String name;
	private final Object value;
	private long timestamp;
	
	CacheEntry(final String name, final Object value) {
        // -1 means the size has not been computed yet, and sizeOf replaces it on the first call.
        this.size = -1;
		this.value = value;
		this.name = name;
		this.timestamp = System.currentTimeMillis();
	}
	
	public final String getName() {
		return this.name;
	}
	
	public final String toString() {
		return this.name;
	}

	public final boolean equals(final Object o) {
		if (this == o) {
            return true;
        }
		if (o == null) {
            return false;
        }
		if (this.getClass() != o.getClass()) {
            return false;
        }
		final CacheEntry cacheEntry = (CacheEntry) o;
		if (this.name == null) {
            if (cacheEntry.name != null) {
                return false;
            }
        }
		else if (!this.name.equals(cacheEntry.name)) {
            return false;
        }
		return true;
	}
	
	public final int hashCode() {
		// Hashes only the name, to agree with equals. A null name hashes to 31.
		return 31 + ((this.name == null) ? 0 : this.name.hashCode());
	}

    // byte arrays count by their length, any other value as one unit
    static int sizeOf(final CacheEntry cacheEntry) {
        final Object value;
        // The size is computed only while it is still -1 and then stored. For example, a 10-byte
        // array gives 10 on the first call, and later calls return the stored 10. A null value
        // sets and returns 0 on every call.
        if ((value = cacheEntry.value) != null && cacheEntry.size == -1) {
            if (value instanceof byte[]) {
                cacheEntry.size = ((byte[])value).length;
            }
            else {
                cacheEntry.size = 1;
            }
        }
        else if (value == null) {
            cacheEntry.size = 0;
        }
        return cacheEntry.size;
    }

    static void setTimestamp(final CacheEntry cacheEntry, final long timestamp) {
        cacheEntry.timestamp = timestamp;
    }

    static Object getValue(final CacheEntry cacheEntry) {
        return cacheEntry.value;
    }

    static long getTimestamp(final CacheEntry cacheEntry) {
        return cacheEntry.timestamp;
    }
}
