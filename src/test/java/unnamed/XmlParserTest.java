/*
 * Checks XmlParser and XmlElement together: parsing a layout-like document and a feed entry,
 * entity and character references, and null for malformed input. Round-trip tests build an element
 * tree in code, write it with toString, then parse it back from its bytes. These trees follow the
 * shapes named in their comments. A change to escaping, to how null attribute values are written,
 * or to which element names are accepted shows up here. Queries go through getChild, getChildren,
 * getAttribute, getAttributeText and getText.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class XmlParserTest {

    private static XmlElement parse(String s) {
        return XmlParser.parse(new StringReader(s));
    }

    /** As the program reads stored records: bytes of toString() through an InputStreamReader. */
    private static XmlElement reparse(XmlElement e) {
        // getBytes and InputStreamReader both use the platform default charset, so the bytes
        // decode to the same characters that toString produced.
        return XmlParser.parse(new InputStreamReader(new ByteArrayInputStream(e.toString().getBytes())));
    }

    @Test
    public void layoutLikeDocument() {
        // The document holds a declaration, comments (one wrapping markup) and a single-quoted
        // attribute. It also has an entity, a space before /> and nested children, and the
        // assertions below depend on each of these.
        String layout = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!-- screens -->\n"
                + "<layout>\n"
                + "  <tabcontrol id=\"contactstree\" title='%TXT_CONTACTS%'>\n"
                + "    <panel id=\"contactstree_main\" layout=\"vertical\" transparent=\"false\">\n"
                + "      <label id=\"l1\" text=\"Name &amp; nick\" center=\"true\"/>\n"
                + "      <editbox id=\"user\" type=\"password\" length=\"32\" />\n"
                + "      <!-- a comment <label id=\"no\"/> -->\n"
                + "      <combobox id=\"sortby\"><item text=\"a\"/><item text=\"b\"/></combobox>\n"
                + "    </panel>\n"
                + "  </tabcontrol>\n"
                + "</layout>\n";
        XmlElement root = parse(layout);
        assertNotNull(root);
        assertEquals("layout", root.getName());
        // The declaration, the comment and the whitespace between tags make no children, so layout
        // has exactly one.
        assertEquals(1, root.getChildren().size());
        XmlElement tabs = root.getChild("tabcontrol");
        assertEquals("contactstree", tabs.getAttribute("id"));
        assertEquals("%TXT_CONTACTS%", tabs.getAttributeText("title"));
        assertNull(root.getChild("nothing"));
        XmlElement panel = (XmlElement) tabs.getChildren().elementAt(0);
        assertEquals("panel", panel.getName());
        assertTrue(panel.hasAttribute("layout"));
        assertFalse(panel.hasAttribute("style"));
        // For an absent attribute getAttributeText gives an empty string, while getAttribute gives
        // null.
        assertEquals("", panel.getAttributeText("style"));
        assertNull(panel.getAttribute("style"));
        Vector items = panel.getChildren();
        // Three, not four: the label inside the comment is not parsed as an element.
        assertEquals(3, items.size());
        XmlElement label = (XmlElement) items.elementAt(0);
        assertEquals("Name & nick", label.getAttribute("text"));
        // A self-closing element has null children, not an empty Vector.
        assertNull(label.getChildren());
        XmlElement edit = (XmlElement) items.elementAt(1);
        assertEquals("editbox", edit.getName());
        assertEquals("32", edit.getAttribute("length"));
        XmlElement combo = (XmlElement) items.elementAt(2);
        assertEquals(2, combo.getChildren().size());
        assertEquals("b", ((XmlElement) combo.getChildren().elementAt(1)).getAttribute("text"));
    }

    @Test
    public void entitiesAndCharacterReferences() {
        XmlElement e = parse("<a t=\"&lt;b&gt; &quot;q&quot; &apos;s&apos; &#65;&#x42;\">x &amp; y &lt;z&gt;</a>");
        // &#65; is a decimal reference and &#x42; a hexadecimal one, giving A and B.
        assertEquals("<b> \"q\" 's' AB", e.getAttribute("t"));
        assertEquals("x & y <z>", e.getText());
    }

    @Test
    public void textContentOfAFeedEntry() {
        XmlElement entry = parse("<entry>\n  <id>42_7</id>\n  <date>1262304000</date>\n"
                + "  <comments><comment><body>Nice &amp; sunny</body><from><name>Bob</name></from></comment></comments>\n"
                + "</entry>");
        assertEquals("entry", entry.getName());
        // Only newlines and indentation lie between entry's children, and its text reads as empty.
        assertEquals("", entry.getText());
        assertEquals("42_7", entry.getChild("id").getText());
        assertEquals("1262304000", entry.getChild("date").getText());
        XmlElement comment = entry.getChild("comments").getChild("comment");
        assertEquals("Nice & sunny", comment.getChild("body").getText());
        assertEquals("Bob", comment.getChild("from").getChild("name").getText());
    }

    @Test
    public void unreadableInputGivesNull() {
        // Each case gives null rather than an exception: no input, no element, a mismatched end
        // tag, an unclosed quote, an unquoted value and an unclosed comment.
        assertNull(parse(""));
        assertNull(parse("just text"));
        assertNull(parse("<a><b></a>"));
        assertNull(parse("<a x=\"1>"));
        assertNull(parse("<a x=1/>"));
        assertNull(parse("<a><!-- open"));
    }

    @Test
    public void settingsRecordRoundTrip() {
        // Built the way Settings.save builds the "settings16" record.
        XmlElement root = new XmlElement("settings", null, null);
        XmlElement account = new XmlElement("account", null, null);
        XmlElement tag = new XmlElement("username", null, null);
        tag.setAttribute("value", "alice");
        account.addChild(tag);
        tag = new XmlElement("password", null, null);
        tag.setAttribute("value", "p<&>\"'w");
        account.addChild(tag);
        root.addChild(account);
        XmlElement qts = new XmlElement("quicktexts", null, null);
        // The null entries check that a null value leaves the attribute out, so it reads back as
        // null, while the empty string reads back as empty.
        String[] texts = {"Hi!", null, "", "a = b", null, "x"};
        for (int i = 0; i < texts.length; i++) {
            XmlElement t = new XmlElement("text", null, null);
            t.setAttribute("value", texts[i]);
            qts.addChild(t);
        }
        root.addChild(qts);
        XmlElement lang = new XmlElement("language", null, null);
        lang.setAttribute("value", null);
        root.addChild(lang);
        XmlElement built = new XmlElement("buildnr", null, null);
        built.setAttribute("value", "" + 94);
        root.addChild(built);

        XmlElement back = reparse(root);
        assertEquals("settings", back.getName());
        assertEquals("alice", back.getChild("account").getChild("username").getAttribute("value"));
        // All five characters that need escaping in a quoted attribute come back unchanged.
        assertEquals("p<&>\"'w", back.getChild("account").getChild("password").getAttribute("value"));
        Vector q = back.getChild("quicktexts").getChildren();
        assertEquals(6, q.size());
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], ((XmlElement) q.elementAt(i)).getAttribute("value"));
        }
        assertNull(back.getChild("language").getAttribute("value"));
        assertEquals("94", back.getChild("buildnr").getAttribute("value"));
    }

    @Test
    public void recentChatsRecordRoundTrip() {
        // Built the way RecentChats.saveChats builds the "recentchats" record.
        XmlElement doc = new XmlElement("recentchats", null, null);
        doc.setAttribute("accountID", "alice");
        // Element names here hold @ and '.', and the second one begins with a digit; the parser
        // must read both back as names.
        XmlElement key = new XmlElement("MSNalice@hotmail.com", null, null);
        Hashtable attr = new Hashtable();
        attr.put("userID", "bob@hotmail.com");
        attr.put("lastChat", String.valueOf(1262304000123L));
        key.addChild(new XmlElement("contact", null, attr));
        doc.addChild(key);
        doc.addChild(new XmlElement("1and1.user-name_x", null, null));

        XmlElement back = reparse(doc);
        assertEquals("alice", back.getAttribute("accountID"));
        Vector keys = back.getChildren();
        assertEquals(2, keys.size());
        XmlElement k = (XmlElement) keys.elementAt(0);
        assertEquals("MSNalice@hotmail.com", k.getName());
        XmlElement c = (XmlElement) k.getChildren().elementAt(0);
        assertEquals("bob@hotmail.com", c.getAttribute("userID"));
        // The 13-digit millisecond time survives as attribute text and parses back to the same
        // long.
        assertEquals(1262304000123L, Long.parseLong(c.getAttribute("lastChat")));
        XmlElement empty = back.getChild("1and1.user-name_x");
        assertNotNull(empty);
        // The empty element stays empty after the round trip: its children are null.
        assertNull(empty.getChildren());
    }

    @Test
    public void settingsStoreRecordRoundTrip() {
        // Built the way SettingsStore.save writes nested tables.
        XmlElement root = new XmlElement("settingslifestream", null, null);
        root.setAttribute("id", "lifestream");
        // Passing root as parent adds the new element to root, as the reparsed tree shows, without
        // any addChild call.
        XmlElement table = new XmlElement("accounts", root, null);
        new XmlElement("FACEBOOKalice", table, null).setAttribute("value", "1");
        new XmlElement("limit", root, null).setAttribute("value", "20");

        XmlElement back = reparse(root);
        assertEquals("lifestream", back.getAttribute("id"));
        assertEquals("1", back.getChild("accounts").getChild("FACEBOOKalice").getAttribute("value"));
        assertEquals("20", back.getChild("limit").getAttribute("value"));
        // Equal strings mean toString writes the reparsed tree exactly as it wrote the built one,
        // order included.
        assertEquals(root.toString(), back.toString());
    }

    @Test
    public void removingAnAttributeAndTextSerialization() {
        XmlElement e = new XmlElement("a", null, null);
        e.setAttribute("x", "1");
        assertTrue(e.hasAttribute("x"));
        // Setting null removes an attribute already present, and an element left with no
        // attributes or children is written self-closing.
        e.setAttribute("x", null);
        assertFalse(e.hasAttribute("x"));
        assertEquals("<a/>", e.toString());
        XmlElement t = parse("<t>1 &lt; 2</t>");
        // Text is written with < escaped again and reads back unescaped.
        assertEquals("<t>1 &lt; 2</t>", t.toString());
        assertEquals("1 < 2", reparse(t).getText());
    }
}
