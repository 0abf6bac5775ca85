/*
 * Drives the MIDlet through MidletHarness with key presses and reflective calls, while a
 * ProtocolPeer signed in as bobby sends requests and collects packets, and checks pictures
 * travelling both ways. Each test begins with signInWithBuddy, which starts the server and the
 * MIDlet, and tearDown closes the harness afterwards. Pictures passed on unchanged are compared
 * byte for byte, and pictures the MIDlet decodes are checked by the colour of their centre pixel.
 * The helpers openChat and waitLastMessage poll the app's buddy list and the chat's children until
 * the expected state appears.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Pictures between the MIDlet, signed in as alice, and her buddy bobby (a raw protocol peer):
 * a profile picture chosen in the phone's files, bobby's picture on his profile, a picture sent
 * into the chat and one received there, and the camera's snapshots.
 */
public class PictureJobsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own harness and no state
     * carries over.
     */
    private final MidletHarness h = new MidletHarness();
    /**
     * Set by each test's sign-in; it is not closed separately.
     */
    private ProtocolPeer bob;

    @After
    public void tearDown() throws Exception {
        h.close(); // its server's stop closes bob's connection too
    }

    @Test
    public void profilePictureChosenInTheFilesReachesTheBuddy() throws Exception {
        // These PNG bytes are compared later with what the server serves, so the upload must pass
        // them on unchanged.
        byte[] red = PhoneFiles.picture(40, 30, Color.RED, "png");
        new PhoneFiles().write("c/Pictures/me.png", red);
        bob = ProtocolPeer.signInWithBuddy(h, "alice", "bobby");
        PhoneFiles.browseForOwnPicture(h);
        // Each id is one file explorer entry in turn: the drive root, the folder, then the file.
        PhoneFiles.choose(h, "c/", "Pictures/", "me.png");
        PhoneFiles.waitPopup(h, "fileimageok");
        h.leftSoft();

        // The type-14 packet for alice carries the new picture's URL in its "file" field; fetching
        // that URL must yield the bytes written above.
        String url = bob.waitPacket(14, "user", "alice").get("file");
        assertArrayEquals(red, ProtocolPeer.get(url));
        final Object picture = h.find("picture");
        // The image arrives after the packet, so the test polls until the component holds one,
        // then checks that its URL matches the one bobby received.
        h.waitFor("the new own picture", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(h.get(picture, "image") != null);
            }
        });
        assertEquals(url, h.call(picture, "getUrl"));
    }

    @Test
    public void buddysPictureShowsOnHisProfileAndBesideHisChat() throws Exception {
        bob = ProtocolPeer.signInWithBuddy(h, "alice", "bobby");
        // set_picture carries the PNG as Base64 in e_data.
        bob.send("set_picture", "e_network", "MASTER",
                "e_data", Base64.getEncoder().encodeToString(PhoneFiles.picture(60, 40, Color.BLUE, "png")));
        // False: bobby has sent nothing yet, so his entry is only focused, not opened, before
        // "View profile".
        openChat(false);
        h.menu("View profile");
        final Object picture = h.find("picture");
        h.waitFor("bobby's picture", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(h.get(picture, "image") != null);
            }
        });
        assertEquals(h.dump(), "bobby", h.text("displayname"));
        // The mask drops the alpha byte, leaving 0xff for pure blue in RGB.
        assertEquals(0xff, centre((Image) h.get(picture, "image")) & 0xffffff);

        h.rightSoft();
        bob.send("send_message", "e_user", "alice", "e_network", "RALNEREX", "e_message", "hi");
        // Bobby's message stars his entry, which openChat(true) waits for before opening the chat.
        openChat(true);
        // The avatar is reached through the attachment of the chat component with id "bobby".
        final Object avatar = h.get(h.get(h.find("bobby"), "attachment"), "avatar");
        h.waitFor("bobby's picture beside the chat", new Callable<Boolean>() {
            public Boolean call() {
                // Here the whole pixel is compared, alpha included: opaque blue is 0xff0000ff.
                return Boolean.valueOf(centre((Image) h.call(avatar, "getImage")) == 0xff0000ff);
            }
        });
    }

    @Test
    public void pictureFromTheFilesReachesTheChatAndOneReceivedOpensThere() throws Exception {
        byte[] green = PhoneFiles.picture(30, 20, Color.GREEN, "png");
        new PhoneFiles().write("c/small.png", green);
        bob = ProtocolPeer.signInWithBuddy(h, "alice", "bobby");
        // Bobby messages first so that openChat(true) finds a starred entry and opens the chat
        // instead of a composer.
        bob.send("send_message", "e_user", "alice", "e_network", "RALNEREX", "e_message", "hi");
        openChat(true);
        h.menu("Send picture");
        PhoneFiles.fromFiles(h);
        PhoneFiles.choose(h, "c/", "small.png");
        PhoneFiles.waitPopup(h, "fileimageok");
        h.leftSoft();

        // Sending a picture yields two type-3 packets from alice: a notice text, then one whose
        // msg is the picture's URL. waitPacket takes the first match in arrival order, so they are
        // read in that order.
        assertEquals("alice is sending you a picture.", bob.waitPacket(3, "from", "alice").get("msg"));
        assertArrayEquals(green, ProtocolPeer.get(bob.waitPacket(3, "from", "alice").get("msg")));
        waitLastMessage(true);

        String blue = Base64.getEncoder().encodeToString(PhoneFiles.picture(30, 20, Color.BLUE, "png"));
        // e_length is the length of the Base64 text, not of the decoded picture.
        bob.send("send_file", "e_user", "alice", "e_network", "RALNEREX", "e_file", "image.png",
                "e_length", String.valueOf(blue.length()), "e_data", blue);
        // A received picture first shows up as not yet downloaded.
        final Object received = waitLastMessage(false);
        // Each poll moves the focus down once if it is not yet on the picture, so the focus steps
        // there over several polls.
        h.waitFor("the focus on the picture received", new Callable<Boolean>() {
            public Boolean call() {
                if (h.focused() != received) {
                    h.down();
                }
                return Boolean.valueOf(h.focused() == received);
            }
        });
        assertEquals(h.dump(), "Download", h.softKeys()[1]);
        // Firing on the focused picture downloads it; afterwards the same message is last and
        // marked downloaded.
        h.fire();
        waitLastMessage(true);
        assertEquals(0xff, centre((Image) h.get(received, "image")) & 0xffffff);
        // The second soft key's label changes once the download has finished.
        h.waitFor("the keys of the picture downloaded", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(!"Download".equals(h.softKeys()[1]));
            }
        });
    }

    /** The camera (a stand-in here) is offered beside the files: its snapshot becomes the own picture and goes into the chat. */
    @Test
    public void snapshotFromTheCameraReachesTheProfileAndTheChat() throws Exception {
        bob = ProtocolPeer.signInWithBuddy(h, "alice", "bobby");
        PhoneFiles.ownPicture(h);
        // The left soft key answers the source choice with the camera, the opposite of fromFiles;
        // fire then presses the Snap key.
        h.leftSoft();
        h.fire();
        PhoneFiles.waitPopup(h, "imageok");
        h.leftSoft();
        // The snapshot's content is unknown, so the test only checks that the served bytes decode
        // as an image.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(ProtocolPeer.get(bob.waitPacket(14, "user", "alice").get("file")))));
        h.rightSoft();
        bob.send("send_message", "e_user", "alice", "e_network", "RALNEREX", "e_message", "hi");
        openChat(true);
        h.menu("Send picture");
        PhoneFiles.waitPopup(h, "selectpicsrc");
        h.leftSoft();
        assertEquals(h.dump(), "Snap", h.softKeys()[1]);
        h.fire();
        // Fire confirms the tp_ok popup, which sends the snapshot.
        PhoneFiles.waitPopup(h, "tp_ok");
        h.fire();
        assertEquals("alice is sending you a picture.", bob.waitPacket(3, "from", "alice").get("msg"));
        assertNotNull(ImageIO.read(new ByteArrayInputStream(ProtocolPeer.get(bob.waitPacket(3, "from", "alice").get("msg")))));
        waitLastMessage(true);
    }

    /**
     * Selects bobby in the contact list and opens his chat (open), once his message arrived:
     * before it, the key opens the composer of a new chat instead.
     */
    private void openChat(boolean open) {
        // Polls until any buddy list item reports isStarred, which marks an unread message.
        if (open) {
            h.waitFor("bobby's message", new Callable<Boolean>() {
                public Boolean call() {
                    for (Object c : (Vector<?>) h.call(h.call(h.app(), "getBuddyList"), "collectItems")) {
                        if (Boolean.TRUE.equals(h.call(c, "isStarred"))) {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                }
            });
        }
        // Moves down at most five times until the second soft key reads "Chat", meaning a buddy is
        // focused; if it never does, the loop just ends.
        for (int i = 0; i < 5 && !"Chat".equals(h.softKeys()[1]); i++) {
            h.down();
        }
        if (open) {
            h.fire();
            h.waitFor("the chat", new Callable<Boolean>() {
                public Boolean call() {
                    return Boolean.valueOf(h.find("bobby") != null);
                }
            });
        }
    }

    /** Waits until the chat's last message is a picture (downloaded or not) and returns it. */
    private Object waitLastMessage(final boolean downloaded) {
        // A one-element array lets the anonymous Callable hand out the last message, since it can
        // only capture final locals.
        final Object[] last = new Object[1];
        h.waitFor("a picture in the chat", new Callable<Boolean>() {
            public Boolean call() {
                java.util.Vector<?> messages = (java.util.Vector<?>) h.call(h.find("bobby"), "getChildren");
                last[0] = messages.lastElement();
                // The type is checked by simple class name because the message is only reached
                // reflectively.
                return Boolean.valueOf(last[0].getClass().getSimpleName().equals("ImageMessage")
                        && h.call(last[0], "isDownloaded").equals(Boolean.valueOf(downloaded)));
            }
        });
        return last[0];
    }

    /**
     * Reads one ARGB pixel at the centre; for a 30 by 20 picture that is (15, 10).
     */
    private static int centre(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return rgb[0];
    }
}
