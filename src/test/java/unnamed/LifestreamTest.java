package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import server.StandInServer;

/**
 * The lifestream, with the MIDlet signed in as alice1 and a raw protocol peer as her buddy bobby1.
 */
public class LifestreamTest {

    private final MidletHarness h = new MidletHarness();
    private ProtocolPeer bob;

    @After
    public void tearDown() throws Exception {
        h.close(); // its server's stop closes bob's connection too
    }

    /** Signs alice1 in (both buddies, both with the lifestream on) and shows the lifestream tab. */
    private void signIn() throws Exception {
        StandInServer server = h.startServer();
        ProtocolPeer alice = ProtocolPeer.signUp(server, "alice1", "secret1");
        bob = ProtocolPeer.signUp(server, "bobby1", "secret2");
        alice.befriend("bobby1");
        bob.befriend("alice1");
        alice.close();
        bob.send("enable_lifestream", "e_network", "RALNEREX", "e_enabled", "1", "e_limit", "25");
        h.start();
        h.call(h.call(h.app(), "getOptions"), "setShowDyk", Boolean.FALSE);
        h.script("F L R wait:7 L L wait:24", false).waitFocus().script("F wait:10 F type:alice1 D F type:secret1 R wait:0", false);
        waitFocus("contactstree_main");
        h.left();
        waitFocus("post_lifestream_button");
    }

    private void waitFocus(final String id) {
        h.waitFor("focus on " + id, new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(id.equals(h.focusedId()));
            }
        });
    }

    /** Waits until the lifestream list shows the row of that id with a text holding part, and rests. */
    private void waitRow(final String id, final String part) {
        final Object list = h.find("lifestream_main");
        h.waitFor(id + " showing " + part, new Callable<Boolean>() {
            public Boolean call() {
                Object row = h.call(list, "find", id);
                return Boolean.valueOf(row != null && h.text(row).indexOf(part) >= 0 && h.get(list, "refreshTimer") == null);
            }
        });
        h.flush();
    }

    /** Takes bob's packets 27 until one whose entry holds every part. */
    private String bobSees(String... parts) {
        while (true) {
            String entry = bob.waitPacket(27).get("content");
            boolean all = true;
            for (String p : parts) {
                all &= entry.indexOf(p) >= 0;
            }
            if (all) {
                return entry;
            }
        }
    }

    @Test
    public void anUpdateIsSeenCommentedAndLikedBothWays() throws Exception {
        signIn();
        // bob posts; alice sees it in the lifestream, opens it, comments and likes
        bob.send("post_message", "e_network", "RALNEREX", "e_message", "Hello from bob");
        waitRow("e1", "Hello from bob");
        Object row = h.find("e1");
        int bottom = ((Integer) h.call(row, "getY")).intValue() + ((Integer) h.call(row, "getHeight")).intValue();
        assertTrue("the row is drawn whole\n" + h.dump(), bottom <= ((Integer) h.call(h.call(h.call(row, "getContainer"), "getContainer"), "getHeight")).intValue());
        h.script("D F", false);
        assertEquals(h.dump(), "e1", h.focusedId());
        assertTrue(h.dump(), h.find("lifestream_details") != null);
        h.script("D F D F type:Nice_one", false);
        // the list behind the details takes the entry as sent again; the focus stays in the details
        waitRow("e1", "1 Comments");
        assertEquals(h.dump(), "add_comment_button", h.focusedId());
        h.script("D F D F", false);
        assertEquals(h.dump(), "Unlike", h.text("like_button"));
        bobSees("<likes_count>1</likes_count>", "<comments_count>1</comments_count>",
                "<body>Nice one</body>", "<comment><body>Nice one</body>", "<from><name>alice1</name></from></comment>",
                "<likes><from><name>alice1</name></from></likes>");

        // alice posts; bob sees it, comments and likes; alice sees both in the list and the details
        h.rightSoft();
        waitFocus("post_lifestream_button");
        h.script("F type:Hi_from_alice", false);
        String id = bob.waitPacket(27, "from", "alice1").get("content").replaceAll(".*<id>(.*)</id>.*", "$1");
        waitRow(id, "Hi from alice");
        bob.send("comment", "e_network", "RALNEREX", "e_entry", id, "e_comment", "Welcome");
        bob.send("like", "e_network", "RALNEREX", "e_entry", id, "e_enabled", "1");
        waitRow(id, "1 Likes");
        assertTrue(h.dump(), h.text(id).indexOf("Hi from alice") >= 0 && h.text(id).indexOf("1 Comments") >= 0);
        h.script("D F D F", false);
        assertTrue(h.dump(), h.text("comment").indexOf("bobby1") >= 0 && h.text("comment").indexOf("Welcome") >= 0);
        h.script("D D D F", false);
        assertEquals(h.dump(), "bobby1 likes this", h.text("like_label"));
    }

    /** Hands an entry to the program as the server's packet 27 would, from bobby1. */
    private void receive(String entry) {
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("type", "xml");
        data.put("from", "bobby1");
        data.put("content", entry);
        h.call(h.call(h.app(), "getEventHandler"), "handleServerEvent", Integer.valueOf(27), "alice1", "RALNEREX", data);
    }

    @Test
    public void entriesAreReadWithTheirCommentsAndLikesNewestFirst() throws Exception {
        signIn();
        long now = System.currentTimeMillis();
        receive("<entry><id>x1</id><date>" + now + "</date><message>today</message></entry>");
        // 30 days is more than an int holds in milliseconds
        receive("<entry><id>x2</id><date>" + (now - 30L * 86400000L) + "</date><message>last month</message></entry>");
        receive("<entry><id>x3</id><date>" + (now - 3600000L) + "</date><message>an hour ago</message>"
                + "<user_likes>true</user_likes><likes_count>3</likes_count><comments_count>2</comments_count>"
                + "<comments><comment><body>first</body><date>" + (now - 60000L) + "</date><from><name>carol1</name></from></comment>"
                + "<comment><body>second</body><date>" + now + "</date><from><name>dave1</name></from></comment></comments>"
                + "<likes><from><name>bobby1</name></from></likes></entry>");
        waitRow("x3", "an hour ago");
        Object list = h.find("lifestream_main");
        assertEquals(h.dump(), "[post_lifestream_button, x1, x3, x2]", String.valueOf(h.call(list, "getChildren")));
        assertTrue(h.dump(), h.text("x3").indexOf("2 Comments, 3 Likes") >= 0);

        h.script("D D F D F", false);
        assertEquals(h.dump(), "`itree.3/1` Comments (2)", h.text(h.focused()));
        Object content = ((Vector<?>) h.call(h.find("comments"), "getChildren")).elementAt(1);
        Vector<?> comments = (Vector<?>) h.call(content, "getChildren");
        assertEquals(h.dump(), 3, comments.size());
        assertTrue(h.dump(), h.text(comments.elementAt(1)).startsWith("`c0`carol1 ") && h.text(comments.elementAt(1)).endsWith("first"));
        assertTrue(h.dump(), h.text(comments.elementAt(2)).startsWith("`c0`dave1 ") && h.text(comments.elementAt(2)).endsWith("second"));
        h.script("D D D D F", false);
        assertEquals(h.dump(), "Unlike", h.text("like_button"));
        assertEquals(h.dump(), "You, bobby1 and 1 person like this", h.text("like_label"));
    }

    @Test
    public void theLifestreamIsTurnedOffAndOnInTheSettings() throws Exception {
        signIn();
        bob.send("post_message", "e_network", "RALNEREX", "e_message", "Hello from bob");
        waitRow("e1", "Hello from bob");
        // Settings, the Lifestreams tab: untick the account
        h.script("R RIGHT RIGHT RIGHT", false);
        assertEquals(h.dump(), "RALNEREXalice1", h.focusedId());
        h.script("F L LEFT", false);
        assertEquals(h.dump(), "promo_btn", h.focusedId());
        assertEquals(h.dump(), "Choose your lifestreams", h.text("promo_title"));
        // the promo's button leads to the same settings: tick it again, the server sends the entry again
        h.script("F F L LEFT", false);
        waitRow("e1", "Hello from bob");
    }
}
