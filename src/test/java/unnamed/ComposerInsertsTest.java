package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.StandInServer;

/**
 * The composer's inserts, driven through the whole MIDlet: emoticons (the picker, the pack
 * download from the stand-in server) and quick texts. alice5 signs in on the client; bobby5, her
 * buddy, is a raw peer.
 */
public class ComposerInsertsTest {

    private final MidletHarness h = new MidletHarness();
    private ProtocolPeer bob;

    @Before
    public void signIn() throws Exception {
        StandInServer server = h.startServer();
        ProtocolPeer alice = ProtocolPeer.signUp(server, "alice5", "secret1");
        bob = ProtocolPeer.signUp(server, "bobby5", "secret1");
        alice.befriend("bobby5");
        bob.befriend("alice5");
        alice.close();
        h.start().script("F L R wait:7 L L wait:24", false).waitFocus().script("F F type:alice5 D F type:secret1 R", false);
        login();
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    @Test
    public void emoticonIsDrawnInTheChatAndGoesIntoTheComposer() throws Exception {
        bob.send("send_message", "e_user", "alice5", "e_network", "RALNEREX", "e_message", "hi :)");
        h.waitFor("bob's chat", new Callable<Boolean>() {
            public Boolean call() {
                return ((Vector<?>) h.get(h.content(0), "tabs")).toString().indexOf("bobby5") >= 0;
            }
        });
        h.script("D F", false);
        // the built-in pack's blank face (standard.eep) is drawn where ":)" stands
        h.waitFor("the emoticon drawn", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return shows(0xfff4b0);
            }
        });
        h.script("L F wait:1 cmd:Insert_emoticon wait:0", false);
        assertEquals(h.dump(), "emoselect", h.focusedId());
        h.fire().waitPanel(1);
        assertEquals(":)", composerText());
    }

    @Test
    public void downloadedPackIsOfferedAndStaysAfterARestart() throws Exception {
        h.script("D F wait:1 cmd:Insert_emoticon wait:0", false);
        assertEquals(h.dump(), 15, emoticons());
        h.call(h.find("emoselect"), "setDownloading", Boolean.TRUE); // a tap on the button meanwhile does nothing
        Object button = h.find("download");
        h.tap(5 - (Integer) h.call(button, "toLocalX", 0), 5 - (Integer) h.call(button, "toLocalY", 0));
        assertEquals(h.dump(), "emoselect", h.focusedId());
        h.call(h.find("emoselect"), "setDownloading", Boolean.FALSE);
        h.script("U F wait:17", false);
        h.waitFor("the download question's keys", new Callable<Boolean>() { // set once the size is known
            public Boolean call() {
                return Boolean.valueOf("Yes".equals(h.softKeys()[1]));
            }
        });
        h.fire();
        h.waitFor("the pack installed", new Callable<Boolean>() { // the bubble shows before the picker is refilled
            public Boolean call() {
                return h.popups().equals("[emosuccess]") && emoticons() == 21;
            }
        });
        assertTrue(h.dump(), h.find("download") == null);

        h.restart().script("R", false);
        login();
        h.script("D F wait:1 cmd:Insert_emoticon wait:0", false);
        assertEquals(h.dump(), 21, emoticons());
        assertTrue(h.dump(), h.find("download") == null);
    }

    @Test
    public void quickTextGoesIntoTheComposerAndIsEdited() throws Exception {
        h.script("D F wait:1 cmd:Insert_quick_text wait:0 D F wait:1", false);
        assertEquals("How are you?", composerText());
        h.script("cmd:Insert_quick_text wait:0 D L type:See_you_at_8 F wait:1", false);
        assertEquals("How are you?See you at 8", composerText());
        String stored = new String((byte[]) h.statics("unnamed.Storage", "read", "settings16"), "UTF-8");
        assertTrue(stored, stored.indexOf("<text value=\"See you at 8\"/>") > 0);
    }

    /** With direct input the quick text shows in the chat's field at once, and FIRE sends it. */
    @Test
    public void quickTextGoesIntoTheChatWithDirectInput() throws Exception {
        h.call(h.call(h.app(), "getOptions"), "setDirectTextInput", Boolean.TRUE);
        h.script("D F", false);
        h.menu("Insert quick text");
        h.script("D F", false);
        assertEquals(h.dump(), "Send", h.softKeys()[1]);
        h.fire();
        assertEquals("How are you?", bob.waitPacket(3, "from", "alice5").get("msg"));
    }

    /** Waits for the contact list after the sign-in and closes the tip shown meanwhile. */
    private void login() {
        h.waitPanel(0).waitFor("the tip", new Callable<Boolean>() {
            public Boolean call() {
                return h.popups().equals("[dyk]");
            }
        });
        h.fire();
    }

    private int emoticons() {
        int n = 0;
        for (Object c : ((Vector<?>) h.call(h.find("emoselect"), "getChildren")).toArray()) {
            n += c.getClass().getSimpleName().equals("EmoticonItem") ? 1 : 0;
        }
        return n;
    }

    private String composerText() {
        h.waitFor("the composer", new Callable<Boolean>() {
            public Boolean call() {
                return h.display().getCurrent() instanceof TextBox;
            }
        });
        return ((TextBox) h.display().getCurrent()).getString();
    }

    private boolean shows(int rgb) throws Exception {
        BufferedImage shot = h.shot();
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                if ((shot.getRGB(x, y) & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }
}
