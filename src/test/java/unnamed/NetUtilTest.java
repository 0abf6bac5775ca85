/*
 * Checks three NetUtil helpers: URL encoding and decoding of text, flattening a parsed XML element
 * into a table keyed by dotted paths, and unescaping XML entities.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.Hashtable;

import org.junit.Test;

public class NetUtilTest {

    @Test
    public void urlEncodesUtf8AndReservedCharacters() {
        // The text mixes spaces, reserved signs, a newline and two non-ASCII letters, so each
        // encoding rule is exercised.
        String text = "a b;c=d:e&f%g+h/i\nj.k-l*m_n \u00e9\u20ac";
        String encoded = NetUtil.urlEncode(text);
        // Spaces become '+', reserved signs and the newline become %XX, and ".", "-", "*" and "_"
        // pass unchanged; é becomes its two UTF-8 bytes and the euro sign three.
        assertEquals("a+b%3Bc%3Dd%3Ae%26f%25g%2Bh%2Fi%0Aj.k-l*m_n+%C3%A9%E2%82%AC", encoded);
        // Decoding must give back the exact input, so the round trip loses nothing.
        assertEquals(text, NetUtil.urlDecode(encoded));
        // Null encodes to an empty string rather than throwing.
        assertEquals("", NetUtil.urlEncode(null));
    }

    @Test
    public void flattensAnEntryIntoPaths() throws Exception {
        XmlElement entry = XmlParser.parse(new StringReader("<entry><id>7</id><date>1700000000000</date>"
                + "<comments><comment><body>hi</body><from><name>bob</name></from></comment><comment><body>yo</body></comment></comments>"
                + "<likes><from><name>ann</name></from><from><name>cy</name></from></likes></entry>"));
        // Repeated child elements get a zero-based index in brackets, single ones get none, and
        // each leaf's text is the value.
        Hashtable table = NetUtil.toTable(entry);
        assertEquals("7", table.get("id"));
        assertEquals("1700000000000", table.get("date"));
        assertEquals("hi", table.get("comments.comment[0].body"));
        assertEquals("bob", table.get("comments.comment[0].from.name"));
        assertEquals("yo", table.get("comments.comment[1].body"));
        // There are only two comments, so index 2 has no entry.
        assertNull(table.get("comments.comment[2].body"));
        assertEquals("cy", table.get("likes.from[1].name"));
    }

    @Test
    public void unescapesXmlEntities() {
        // Named entities and the numeric &#65; are both replaced.
        assertEquals("<a & 'b'> \"c\" A", NetUtil.unescape("&lt;a &amp; &apos;b&apos;&gt; &quot;c&quot; &#65;"));
    }
}
