/*
 * Converts values for the network and downloads files by URL. urlEncode and urlDecode map strings
 * to and from their UTF-8 form with %XX escapes. unescape resolves XML entities in parsed text.
 * toTable walks an XmlElement tree recursively through addChildren and addElement, building
 * dotted, indexed paths. load performs a single HTTP GET, with an optional ConnectionGuard watch
 * that is started, refreshed after each read and released in the finally block.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Text and HTTP helpers: URL encoding of request and packet values, XML entities, flattening of
 * an XML entry into a table, and the download of a file by URL.
 */
public final class NetUtil {
    /**
     * Indexed by a 4-bit value to give one uppercase hex digit.
     */
    private static final String HEX = "0123456789ABCDEF";

    private NetUtil() {
    }

    /**
     * Encodes the UTF-8 bytes of a value: letters, digits and . - * _ stay, a space becomes '+',
     * every other byte %XX. Null gives "".
     */
    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        byte[] bytes = utf8(value);
        StringBuffer buffer = new StringBuffer(bytes.length + 16);
        for (int i = 0; i < bytes.length; i++) {
            // The mask makes bytes of non-ASCII characters 128 to 255 rather than negative, so
            // both HEX lookups stay in range; 'é' (UTF-8 C3 A9) becomes "%C3%A9".
            int b = bytes[i] & 0xff;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '.' || b == '-' || b == '*' || b == '_') {
                buffer.append((char)b);
            } else if (b == ' ') {
                buffer.append('+');
            } else {
                buffer.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
            }
        }
        return buffer.toString();
    }

    /**
     * Reverses urlEncode: '+' is a space, %XX a byte, the bytes are read as UTF-8.
     */
    public static String urlDecode(String value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < value.length() && Character.digit(value.charAt(i + 1), 16) >= 0 && Character.digit(value.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c < 0x80) {
                out.write(c);
            } else {
                // A character above 0x7F is written as its UTF-8 bytes, so the decoded escapes and
                // the literal characters form one UTF-8 byte sequence.
                byte[] bytes = utf8(String.valueOf(c));
                out.write(bytes, 0, bytes.length);
            }
        }
        try {
            // If UTF-8 is unavailable, the bytes are decoded with the platform default encoding.
            return new String(out.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(out.toByteArray());
        }
    }

    /**
     * Replaces the XML entities amp, lt, gt, quot, apos and numeric ones (&amp;#n;) by their characters.
     */
    public static String unescape(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // end is the next ';' anywhere after i. An '&' with no ';' after it is copied
            // unchanged.
            int end = text.indexOf(';', i);
            if (c != '&' || end < 0) {
                buffer.append(c);
                continue;
            }
            String entity = text.substring(i + 1, end);
            if (entity.equals("amp")) {
                buffer.append('&');
            } else if (entity.equals("lt")) {
                buffer.append('<');
            } else if (entity.equals("gt")) {
                buffer.append('>');
            } else if (entity.equals("quot")) {
                buffer.append('"');
            } else if (entity.equals("apos")) {
                buffer.append('\'');
            } else if (entity.startsWith("#") && entity.length() > 1 && isNumber(entity.substring(1))) {
                buffer.append((char)Integer.parseInt(entity.substring(1)));
            } else {
                // For an unknown entity only the '&' is copied; the rest is then copied character
                // by character on later passes.
                buffer.append(c);
                continue;
            }
            // Moves i to the ';', and the loop's increment then steps past it.
            i = end;
        }
        return buffer.toString();
    }

    /**
     * Flattens the leaf texts below an element into a table keyed by their path below it:
     * "id", "comments.comment[0].body", "likes.from[1].name". Every element is stored under its
     * name with the index among its same-named siblings; the first one also without the index.
     */
    public static Hashtable toTable(XmlElement element) {
        Hashtable table = new Hashtable();
        addChildren(table, "", element);
        return table;
    }

    private static void addChildren(Hashtable table, String prefix, XmlElement element) {
        Vector children = element.getChildren();
        if (children == null) {
            return;
        }
        // Counts children per name, giving each one its index among its same-named siblings.
        Hashtable counts = new Hashtable();
        for (int i = 0; i < children.size(); i++) {
            XmlElement child = (XmlElement)children.elementAt(i);
            String name = child.getName();
            Integer count = (Integer)counts.get(name);
            int index = count == null ? 0 : count.intValue();
            counts.put(name, new Integer(index + 1));
            String path = new StringBuffer(prefix).append(name).toString();
            String indexed = new StringBuffer(path).append('[').append(index).append(']').toString();
            addElement(table, indexed, child);
            // With two <comment> children under <comments>, the keys are comments.comment[0].body,
            // comments.comment.body and comments.comment[1].body.
            if (index == 0) {
                addElement(table, path, child);
            }
        }
    }

    private static void addElement(Hashtable table, String path, XmlElement element) {
        // An element with no children vector is a leaf and is stored under the full path; any
        // other element adds its children below the path plus a dot.
        if (element.getChildren() == null) {
            table.put(path, element.getText());
        } else {
            addChildren(table, path + ".", element);
        }
    }

    /**
     * Fetches a URL with HTTP GET and returns its body. With guarded set, a connection that
     * stalls is closed by the ConnectionGuard.
     */
    public static byte[] load(String url, boolean guarded) throws IOException {
        HttpConnection connection = null;
        InputStream in = null;
        Thread thread = Thread.currentThread();
        try {
            // The true flag asks Connector.open for timeout exceptions.
            connection = (HttpConnection)Connector.open(HttpHelper.prepareUrl(url), Connector.READ, true);
            if (guarded) {
                // Registered before the request, so a stall in getResponseCode is also watched.
                ConnectionGuard.getInstance().watch(thread, connection);
            }
            connection.setRequestMethod(HttpConnection.GET);
            HttpHelper.addHeaders(connection);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                // Any status other than 200, redirects included, fails with an IOException such as
                // "HTTP 404".
                throw new IOException(new StringBuffer().append("HTTP ").append(connection.getResponseCode()).toString());
            }
            in = connection.openInputStream();
            // getLength returns -1 when the length is unknown; the value only sizes the buffer,
            // with 1024 as the fallback.
            int length = (int)connection.getLength();
            ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 1024);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (guarded) {
                    // Refreshed after every chunk, so a download that keeps receiving data is not
                    // treated as stalled.
                    ConnectionGuard.getInstance().refresh(thread);
                }
            }
            return out.toByteArray();
        } finally {
            if (guarded) {
                // Released before closing, on success and on failure, so the guard no longer holds
                // this thread.
                ConnectionGuard.getInstance().release(thread);
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static boolean isNumber(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        // Rejects more than five digits; every caller passes at least one character.
        return text.length() < 6;
    }

    private static byte[] utf8(String value) {
        try {
            return value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default encoding when UTF-8 is unsupported.
            return value.getBytes();
        }
    }
}
