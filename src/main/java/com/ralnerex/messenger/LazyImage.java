/*
 * Decodes one image from a record that lies at a byte offset in either a stored data entry or a
 * bundled resource, and caches it. getImage reads on the first call and returns the cached image
 * until releaseImage drops it; missing data or an IOException yields null, and the next call tries
 * again.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class LazyImage {
    private Image image;
    private final String resourcePath;
    private final int offset;
    /**
     * True reads the bytes through Storage.read; false opens the path as a resource of the MIDlet
     * class.
     */
    private final boolean fromStorage;

    public LazyImage(String path, boolean fromStorage, int offset) {
        this.resourcePath = path;
        this.offset = offset;
        this.fromStorage = fromStorage;
    }

    public final void releaseImage() {
        image = null;
    }

    public final Image getImage() {
        if (image != null) {
            return image;
        }
        InputStream in;
        DataInputStream data;
        in = null;
        try {
            if (this.fromStorage) {
                final byte[] imageData = unnamed.Storage.read(this.resourcePath);
                if (imageData != null) {
                    in = new ByteArrayInputStream(imageData);
                }
            } else {
                in = AppMIDlet.getInstance().getClass().getResourceAsStream(this.resourcePath);
            }

            if (in == null) {
                return image;
            } else {
                data = new DataInputStream(in);
                // Layout from offset: a UTF string, an int byte count, then that many image bytes.
                // skip may pass over fewer bytes than asked, so it is repeated to the offset
                long left = this.offset;
                // A zero skip is followed by a one-byte read to tell a stall from end of stream;
                // the end throws EOFException, which the catch turns into a null result.
                while (left > 0) {
                    final long skipped = data.skip(left);
                    if (skipped > 0) {
                        left -= skipped;
                    } else if (data.read() >= 0) {
                        left--;
                    } else {
                        throw new EOFException();
                    }
                }
            }

            data.readUTF(); // skip the leading UTF string
            final byte[] bytes = new byte[data.readInt()];

            int offset = 0, remaining = bytes.length;
            // read may fill less than asked, so the loop runs until every counted byte is in, e.g.
            // a count of 500 read as 300 then 200 ends after two passes.
            while (remaining > 0) {
                final int nread = data.read(bytes, offset, remaining);
                if (nread < 0) {
                    throw new EOFException();
                }
                remaining -= nread;
                offset += nread;
            }

            this.image = Image.createImage(bytes, 0, bytes.length);
        } catch (IOException e) {

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {

            }
        }

        return image;
    }
}
