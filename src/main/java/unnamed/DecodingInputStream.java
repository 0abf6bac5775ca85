package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the content of a batch packet (type 36) after its Base64 decoding: the packet lines in
 * UTF-8, passed on as they are.
 */
final class DecodingInputStream extends InputStream {
    private final InputStream in;

    DecodingInputStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return this.in.read();
    }

    public int read(byte[] bytes, int offset, int count) throws IOException {
        return this.in.read(bytes, offset, count);
    }

    public void close() throws IOException {
        this.in.close();
    }
}
