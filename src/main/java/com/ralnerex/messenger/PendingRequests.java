package com.ralnerex.messenger;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.TaskQueue;

/**
 * Loads image data for an ImageCache in the background, one key at a time. A key already loading
 * is not queued again, and a key that failed three times is not tried again.
 */
final class PendingRequests {

    private final ImageCache cache;

    private final Vector activeKeys = new Vector();

    private final Hashtable retryCounts = new Hashtable();

    private final TaskQueue queue = new TaskQueue();

    PendingRequests(final ImageCache cache) {
        this.cache = cache;
    }

    final synchronized void request(final String key) {
        final Integer retries = (Integer) retryCounts.get(key);
        if (activeKeys.contains(key) || (retries != null && retries.intValue() >= 3)) {
            return;
        }
        activeKeys.addElement(key);
        queue.enqueue(new ResourceFetchTask(this, key, retries));
    }

    static ImageCache getCache(final PendingRequests requests) {
        return requests.cache;
    }

    static Hashtable getRetryCounts(final PendingRequests requests) {
        return requests.retryCounts;
    }

    static Vector getActiveKeys(final PendingRequests requests) {
        return requests.activeKeys;
    }
}
