/*
 * Keeps size-limited byte blocks across runs. load reads a block file straight from Storage, while
 * save also maintains the index held in memory, which getIndex fills from Storage on first use and
 * writeIndex writes back after each save. A save drops any record sharing the new block's file
 * name, sums the rest, sorts them by stored time, deletes blocks from the front until the new data
 * fits, then writes the block and adds its record. Both public methods are synchronized because
 * they share the index and the files; an IOException makes load return null and save return early.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Byte blocks by key kept in Storage up to a total size. Each block is stored under the store
 * name plus a hash of its key, led by the key itself; the store name holds the index, one record
 * per block (UTF key, long time stored, int size). When the total passes the limit the oldest
 * blocks go first.
 */
public final class PersistentCache {

    /**
     * Limit on the summed data lengths in the index; the key headers inside block files are not
     * counted.
     */
    private final int maxBytes;

    /**
     * Name of the index record and prefix of every block file name.
     */
    private final String store;

    /** index records as byte arrays, read from Storage on first use */
    private Vector index;

    public PersistentCache(final int maxBytes, final String store) {
        this.maxBytes = maxBytes;
        this.store = store;
    }

    /**
     * @return the bytes stored under the key, or null
     */
    public final synchronized byte[] load(final String key) {
        final byte[] blob = Storage.read(blobName(key));
        if (blob == null) {
            return null;
        }
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
            // Different keys can hash to the same file name, so a block led by another key counts
            // as absent.
            if (!key.equals(in.readUTF())) {
                return null;
            }
            final byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    public final synchronized void save(final String key, final byte[] data) {
        try {
            final Vector records = getIndex();
            int total = data.length;
            for (int i = records.size() - 1; i >= 0; i--) {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
                final String name = in.readUTF();
                in.readLong();
                final int size = in.readInt();
                // Comparing file names rather than keys also drops the record of a colliding key,
                // whose file the new block overwrites.
                if (blobName(name).equals(blobName(key))) {
                    records.removeElementAt(i);
                } else {
                    total += size;
                }
            }
            // oldest first
            final TimestampComparator order = new TimestampComparator();
            // Insertion sort with TimestampComparator; a record moves left only while its
            // neighbour compares greater, so equal records keep their order.
            for (int i = 1; i < records.size(); i++) {
                final byte[] r = (byte[]) records.elementAt(i);
                int j = i;
                while (j > 0 && order.compare((byte[]) records.elementAt(j - 1), r) > 0) {
                    records.setElementAt(records.elementAt(j - 1), j);
                    j--;
                }
                records.setElementAt(r, j);
            }
            // Example: limit 100, records of 40 then 30, new data 50 gives a total of 120; the 40
            // block is deleted, leaving 80, which fits.
            while (total > maxBytes && !records.isEmpty()) {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.firstElement()));
                final String name = in.readUTF();
                in.readLong();
                total -= in.readInt();
                Storage.delete(blobName(name));
                records.removeElementAt(0);
            }
            // Reached only when the new data alone exceeds the limit: every record was evicted,
            // and only the emptied index is written.
            if (total > maxBytes) {
                writeIndex(records);
                return;
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.writeInt(data.length);
            out.write(data);
            // A failed block write adds no record, though the index is still written.
            if (Storage.write(blobName(key), bytes.toByteArray())) {
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);
                out.writeUTF(key);
                out.writeLong(System.currentTimeMillis());
                out.writeInt(data.length);
                records.addElement(bytes.toByteArray());
            }
            writeIndex(records);
        } catch (IOException e) {
        }
    }

    private String blobName(final String key) {
        return store + Integer.toHexString(key.hashCode());
    }

    /**
     * Stored index layout: an int count, then each record as an int length followed by its bytes.
     */
    private Vector getIndex() throws IOException {
        if (index == null) {
            index = new Vector();
            final byte[] stored = Storage.read(store);
            if (stored != null) {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored));
                for (int n = in.readInt(); n > 0; n--) {
                    final byte[] r = new byte[in.readInt()];
                    in.readFully(r);
                    index.addElement(r);
                }
            }
        }
        return index;
    }

    private void writeIndex(final Vector records) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(records.size());
        for (int i = 0; i < records.size(); i++) {
            final byte[] r = (byte[]) records.elementAt(i);
            out.writeInt(r.length);
            out.write(r);
        }
        Storage.write(store, bytes.toByteArray());
    }
}
