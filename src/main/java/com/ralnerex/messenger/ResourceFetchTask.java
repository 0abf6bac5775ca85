/*
 * Fetches one keyed resource for a PendingRequests owner: the owner's disk cache first, then
 * NetUtil, saving a non-empty download to disk. Any bytes found go to the in-memory cache and
 * clear the key's retry count; an exception instead raises that count by one, starting at 1.
 * Afterwards the key is removed from the owner's active list.
 */
package com.ralnerex.messenger;

import unnamed.NetUtil;

final class ResourceFetchTask implements Runnable {
    private final String key;
    private final Integer retries;
    private final PendingRequests owner;

    ResourceFetchTask(PendingRequests owner, final String key, final Integer retries) {
        this.owner = owner;
        this.key = key;
        this.retries = retries;
    }

    public final void run() {
        boolean success = false;
        try {
            byte[] data;
            data = ImageCache.getDiskCache(PendingRequests.getCache(owner)).load(key);
            if (data == null) {
                data = NetUtil.load(key, true);
                if (data != null && data.length > 0) {
                    ImageCache.getDiskCache(PendingRequests.getCache(owner)).save(key, data);
                    success = true;
                }
            }

            if (data != null) {
                ImageCache.storeData(PendingRequests.getCache(owner), key, data);
                PendingRequests.getRetryCounts(owner).remove(key);
            }
        } catch (Exception e) {
            PendingRequests.getRetryCounts(owner).put(key, retries == null ? new Integer(1)
                    : new Integer(retries.intValue() + 1));
        }
        PendingRequests.getActiveKeys(owner).removeElement(key);

        // Only a successful network download sleeps two seconds; disk hits return at once.
        if (success) {
            // pause after each download
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
        }
    }
}
