/*
 * Runs the MIDlet through MidletHarness against a buddy signed in with ProtocolPeer, with
 * PhoneFiles writing a fake phone file system. The first test browses for the own picture: the
 * drives, then a folder listing only subfolders and pictures, the up entry, and a refresh that
 * picks up a new file. The second test picks a picture too big to send. Without the media
 * capabilities it is refused; with them it is scaled down and sent. waitEntries polls the
 * explorer's children until their sorted ids match.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/**
 * Browsing the phone's files (JSR-75) for a picture, from the own picture in the settings, and
 * the scaling of a picture too big to be sent as it is.
 */
public class FileBrowserTest {

    private final MidletHarness h = new MidletHarness();
    private ProtocolPeer bob;

    @After
    public void tearDown() throws Exception {
        h.close(); // its server's stop closes bob's connection too
    }

    @Test
    public void listsFoldersAndPicturesAndGoesBackUpToTheDrives() throws Exception {
        PhoneFiles files = new PhoneFiles();
        files.write("c/Pictures/a.png", PhoneFiles.picture(4, 4, Color.RED, "png"));
        files.write("c/Pictures/b.gif", PhoneFiles.picture(4, 4, Color.RED, "gif"));
        // A text file is neither folder nor picture and is absent from every expected listing.
        files.write("c/Pictures/notes.txt", new byte[] {'x'});
        new File(files.root, "c/Pictures/Holiday").mkdir();
        bob = ProtocolPeer.signInWithBuddy(h, "alice", "bobby");
        PhoneFiles.browseForOwnPicture(h);
        // The top level of the browser lists the drives.
        waitEntries("[c/, e/]");
        PhoneFiles.choose(h, "c/", "Pictures/");
        waitEntries("[, Holiday/, a.png, b.gif]");
        assertEquals("c/Pictures/", h.text("fileexplorer_title"));

        PhoneFiles.choose(h, "");
        waitEntries("[, Pictures/]");
        // A file written after the listing shows only after Refresh, the left soft key.
        files.write("c/new.jpg", PhoneFiles.picture(4, 4, Color.RED, "jpg"));
        assertEquals("Refresh", h.softKeys()[0]);
        h.leftSoft();
        waitEntries("[, Pictures/, new.jpg]");
        PhoneFiles.choose(h, "");
        waitEntries("[c/, e/]");
    }

    @Test
    public void aBigPictureIsScaledDownWhereTheDeviceCanElseRefused() throws Exception {
        byte[] big = PhoneFiles.noise(1000, 750);
        // Guards the premise: the noise picture must be over 200 KiB to be too big to send as it
        // is.
        assertTrue(big.length > 200 * 1024);
        new PhoneFiles().write("c/big.jpg", big);
        bob = ProtocolPeer.signInWithBuddy(h, "alice", "bobby");
        // clearProperty returns the value that start set, which is restored below. While the
        // property is cleared, the picture is refused.
        String capabilities = System.clearProperty("supports.mediacapabilities");
        PhoneFiles.browseForOwnPicture(h);
        PhoneFiles.choose(h, "c/", "big.jpg");
        PhoneFiles.waitPopup(h, "fileimagefail");
        h.leftSoft();

        System.setProperty("supports.mediacapabilities", capabilities);
        assertEquals(h.dump(), "picture", h.focusedId());
        h.fire();
        PhoneFiles.fromFiles(h);
        PhoneFiles.choose(h, "big.jpg");
        PhoneFiles.waitPopup(h, "fileimageok");
        Object data = ((Object[]) h.call(h.call(h.screens(), "getPopups"), "getCurrentData"))[0];
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream((byte[]) h.call(data, "getValue")));
        // The 1000 × 750 picture arrives as 300 × 225, the same 4:3 shape.
        assertEquals(300, sent.getWidth());
        assertEquals(225, sent.getHeight());
    }

    /** Waits until the file explorer lists these entries (ids in order of name; "" is the way up). */
    private void waitEntries(final String ids) {
        h.waitFor("the entries " + ids, new Callable<Boolean>() {
            public Boolean call() {
                // A TreeSet sorts the ids, so the comparison does not depend on display order, and
                // the up entry "" sorts first. The title is dropped because it is a child but not
                // an entry.
                TreeSet<String> shown = new TreeSet<String>();
                for (Object entry : ((Vector<?>) h.call(h.find("fileexplorer"), "getChildren")).toArray()) {
                    shown.add(String.valueOf(h.call(entry, "getId")));
                }
                shown.remove("fileexplorer_title");
                return Boolean.valueOf(shown.toString().equals(ids));
            }
        });
    }
}
