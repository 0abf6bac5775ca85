/*
 * Loads emoticon packs from the record store that TestRms sets up, and checks how RichText splits
 * text around their codes. The built-in pack is loaded once before all tests. The registries are
 * static, so what one test loads stays visible to the others, and assertions are written to hold
 * in any order. pack() writes a minimal pack in DataOutputStream form: a fingerprint, a name, two
 * ints of 1, an owner, one code, a source string, an image name, then the image length and its
 * bytes.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CachedStripImage;
import unnamed.Storage;
import unnamed.TestRms;

/**
 * Parsing emoticon packs (the built-in one, the stand-in server's one and broken ones) and
 * matching their codes in text. Registries are static per network, so each test uses its own
 * owner or only adds to what the others left.
 */
public class EmoticonRegistryTest {

    @BeforeClass
    public static void loadPacks() throws IOException {
        TestRms.init();
        Storage.write("standard", read(EmoticonRegistryTest.class.getResourceAsStream("/standard.eep")));
        EmoticonRegistry.loadPack("standard", true);
    }

    @Test
    public void builtInPackRegistersItsCodesPerOwnerLongestFirst() {
        // The built-in pack's 15 codes are visible to DEFAULT, OTHER and a null owner alike.
        assertEquals(15, EmoticonRegistry.forOwner(ClientInfo.DEFAULT).getCodes().size());
        Vector codes = EmoticonRegistry.forOwner(ClientInfo.RALNEREX).getCodes();
        // Each code is at least as long as the next one.
        for (int i = 1; i < codes.size(); i++) {
            assertTrue(codes + "", ((String) codes.elementAt(i - 1)).length() >= ((String) codes.elementAt(i)).length());
        }
        assertEquals(15, EmoticonRegistry.forOwner(ClientInfo.OTHER).getSources().size());
        assertEquals(15, EmoticonRegistry.forOwner(null).getCodes().size());
        CachedStripImage smile = EmoticonRegistry.forOwner(ClientInfo.RALNEREX).getSource(":)");
        assertEquals(":)", smile.getCode(ClientInfo.RALNEREX));
        assertEquals(16, smile.getWidth());
        assertEquals(16, smile.getHeight());
        // one strip per source string, shared by the networks
        assertSame(smile, EmoticonRegistry.forOwner(ClientInfo.DEFAULT).getSource(":)"));
    }

    @Test
    public void serverPackAddsItsCodesToItsNetworkOnly() throws IOException {
        // The path is relative, so it resolves against the working directory, which must be the
        // project root.
        Storage.write("Ralnerex", read(new java.io.FileInputStream("stubs/server/data/emos/Ralnerex")));
        EmoticonRegistry.loadPack("Ralnerex", true);
        EmoticonRegistry ralnerex = EmoticonRegistry.forOwner(ClientInfo.RALNEREX);
        // The server pack adds 6 codes to the built-in 15, making 21, and "(coffee)", the longest,
        // comes first.
        assertEquals("(coffee)", ralnerex.getCodes().elementAt(0));
        assertNotNull(ralnerex.getSource("(sun)"));
        assertEquals(21, ralnerex.getSources().size());
        assertNull(EmoticonRegistry.forOwner(ClientInfo.DEFAULT).getSource("(sun)"));
        // loading the same pack again adds nothing
        EmoticonRegistry.loadPack("Ralnerex", true);
        assertEquals(21, ralnerex.getSources().size());
        assertEquals(21, ralnerex.getCodes().size());
    }

    @Test
    public void brokenPacksRegisterNothingOrOnlyTheirCodes() throws IOException {
        // A pack whose fingerprint does not match is skipped entirely, so FACEBOOK gets no codes.
        Storage.write("foreign", pack("otherPackFormat", "FACEBOOK", ":x", 10));
        EmoticonRegistry.loadPack("foreign", true);
        assertEquals(0, EmoticonRegistry.forOwner(ClientInfo.FACEBOOK).getCodes().size());

        byte[] whole = pack("ralneRexEmoticonPack", "FACEBOOK", ":x", 10);
        // Dropping the last 4 bytes shortens the image data. The code before it still registers,
        // so FACEBOOK ends up with one code.
        byte[] cut = new byte[whole.length - 4];
        System.arraycopy(whole, 0, cut, 0, cut.length);
        Storage.write("cut", cut);
        EmoticonRegistry.loadPack("cut", true);
        assertEquals(1, EmoticonRegistry.forOwner(ClientInfo.FACEBOOK).getCodes().size());
        // an absent pack is no error
        EmoticonRegistry.loadPack("absent", true);
    }

    @Test
    public void codesInTextBecomeTheirEmoticons() {
        CachedStripImage smile = EmoticonRegistry.forOwner(ClientInfo.RALNEREX).getSource(":)");
        CachedStripImage cry = EmoticonRegistry.forOwner(ClientInfo.RALNEREX).getSource(":'(");
        // "hi:)there `cff0000`:'(" splits into "hi", the smile, "there ", the colour 0xff0000 from
        // the backtick mark, and the crying face.
        Object[] items = new RichText("hi:)there `cff0000`:'(", ClientInfo.RALNEREX).toItems(true);
        assertEquals(5, items.length);
        assertEquals("hi", items[0]);
        assertSame(smile, items[1]);
        assertEquals("there ", items[2]);
        assertEquals(new Integer(0xff0000), items[3]);
        assertSame(cry, items[4]);
        // without emoticons, or for a network without codes, the text stays text
        assertEquals(":) x", new RichText(":) x", ClientInfo.RALNEREX).toItems(false)[0]);
        assertEquals(":) x", new RichText(":) x", null).toItems(true)[0]);
        // FACEBOOK holds at most the ":x" code from the cut pack, so ":)" stays one text item.
        assertEquals(1, new RichText(":) x", ClientInfo.FACEBOOK).toItems(true).length);
    }

    private static byte[] pack(String fingerprint, String owner, String code, int imageLength) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(fingerprint);
        out.writeUTF("test");
        out.writeInt(1);
        out.writeInt(1);
        out.writeUTF(owner);
        out.writeUTF(code);
        out.writeUTF("t/0:0:8:8:1");
        out.writeUTF("t");
        out.writeInt(imageLength);
        out.write(new byte[imageLength]);
        return bytes.toByteArray();
    }

    /**
     * Copies until read returns 0 or -1, then closes the stream.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
