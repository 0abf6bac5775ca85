package unnamed;

/**
 * Holds a large value (picture bytes, then their Base64 text) that is freed as soon as it is sent.
 */
public final class SyncHolder {
    private Object value;

    public SyncHolder(Object value) {
        this.value = value;
    }

    public synchronized Object getValue() {
        return this.value;
    }

    public synchronized void setValue(Object value) {
        this.value = value;
    }

    public synchronized void clear() {
        this.value = null;
    }
}
