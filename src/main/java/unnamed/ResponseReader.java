package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * Reads what the server sends on a connection. A line that starts with a digit is a packet and
 * goes to ServerConnection.handlePacket; any other non-empty line is the response to a request,
 * key=value fields each ended by ';' with URL-encoded values, and goes to handleResponse. When
 * expectData has announced a block of raw bytes (a file), that many bytes are read next and go to
 * deliverFileData. On a socket the reading runs in its own thread until the stream ends; an HTTP
 * body is read in the caller's thread.
 */
final class ResponseReader implements Runnable {
    private final InputStream in;
    private final ServerConnection owner;
    private final HttpConnection http;
    private final byte[] buffer = new byte[1024];
    private int position;
    private int length;
    private int expectedLength = -1;
    private Hashtable expectedData;
    private volatile long lastActivity;
    private volatile boolean closed;

    ResponseReader(InputStream in, ServerConnection owner, HttpConnection http) {
        this.in = in;
        this.owner = owner;
        this.http = http;
        this.lastActivity = System.currentTimeMillis();
    }

    /**
     * Reads in a thread of its own (socket), or reads the whole body now in this thread (HTTP).
     */
    public void start(boolean background) {
        if (background) {
            new Thread(this).start();
            return;
        }
        try {
            if (this.takeExpectedData()) {
                return;
            }
            String line;
            while ((line = this.readLine()) != null) {
                if (line.length() > 0) {
                    this.owner.handlePacket(line);
                }
            }
        } catch (IOException e) {
        }
    }

    public void run() {
        try {
            String line;
            while (!this.closed && (line = this.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                if (Character.isDigit(line.charAt(0))) {
                    this.owner.handlePacket(line);
                } else {
                    this.owner.handleResponse(parseFields(line));
                    this.takeExpectedData();
                }
            }
        } catch (IOException e) {
        }
        if (!this.closed) {
            this.owner.markDisconnected();
        }
    }

    /**
     * Announces that the next length bytes are the content belonging to data.
     */
    public synchronized void expectData(int length, Hashtable data) {
        this.expectedLength = length;
        this.expectedData = data;
    }

    public long getLastActivity() {
        return this.lastActivity;
    }

    /**
     * Stops reading and closes the stream; the connection is not told of the end.
     */
    public void close() {
        this.closed = true;
        try {
            this.in.close();
        } catch (IOException e) {
        }
    }

    private boolean takeExpectedData() throws IOException {
        int size;
        Hashtable data;
        synchronized (this) {
            size = this.expectedLength;
            data = this.expectedData;
            this.expectedLength = -1;
            this.expectedData = null;
        }
        if (data == null) {
            return false;
        }
        if (size < 0 && this.http != null) {
            size = (int)this.http.getLength();
        }
        byte[] bytes = new byte[Math.max(size, 0)];
        for (int i = 0; i < bytes.length; i++) {
            int b = this.read();
            if (b < 0) {
                throw new IOException("end of stream in a data block");
            }
            bytes[i] = (byte)b;
        }
        this.owner.deliverFileData(bytes, data);
        return true;
    }

    private static Hashtable parseFields(String line) {
        Hashtable fields = new Hashtable();
        int start = 0;
        while (start < line.length()) {
            int end = line.indexOf(';', start);
            if (end < 0) {
                end = line.length();
            }
            int equals = line.indexOf('=', start);
            if (equals > start && equals < end) {
                fields.put(line.substring(start, equals), NetUtil.urlDecode(line.substring(equals + 1, end)));
            }
            start = end + 1;
        }
        return fields;
    }

    /**
     * The next line without its '\n' (a '\r' is dropped), or null at the end of the stream.
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int b;
        while ((b = this.read()) != '\n') {
            if (b < 0) {
                if (line.size() == 0) {
                    return null;
                }
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        try {
            return new String(line.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(line.toByteArray());
        }
    }

    private int read() throws IOException {
        if (this.position == this.length) {
            this.length = this.in.read(this.buffer);
            this.position = 0;
            if (this.length <= 0) {
                this.length = 0;
                return -1;
            }
            this.lastActivity = System.currentTimeMillis();
        }
        return this.buffer[this.position++] & 0xff;
    }
}
