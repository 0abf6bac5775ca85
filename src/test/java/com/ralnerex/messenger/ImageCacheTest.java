/*
 * Checks the image cache's placeholder-then-picture behaviour. bobby signs up and uploads a 60x40
 * red PNG, and the server's packet 14 carries the picture's URL. After the MIDlet starts, the
 * cache hands out a placeholder at once, and the same one on repeat calls, until a loaded picture
 * replaces it. Once the server stops, a new cache can find the picture only in phone storage.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import server.StandInServer;
import unnamed.MidletHarness;
import unnamed.PhoneFiles;
import unnamed.ProtocolPeer;

/**
 * The program's image cache (MessengerApp.getImageCache()) and its loader, with a picture the
 * stand-in server serves: a placeholder first, then the picture scaled to the placeholder's size,
 * kept on the phone for the next start.
 */
public class ImageCacheTest {

    private final MidletHarness h = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    @Test
    public void servesThePlaceholderUntilLoadedThenTheScaledPictureAlsoFromTheDiskCache() throws Exception {
        StandInServer server = h.startServer();
        ProtocolPeer bob = ProtocolPeer.signUp(server, "bobby", "secret2");
        bob.send("set_picture", "e_network", "MASTER",
                "e_data", Base64.getEncoder().encodeToString(PhoneFiles.picture(60, 40, Color.RED, "png")));
        // The server answers the upload with packet 14, whose "file" field is the picture's URL.
        final String url = bob.waitPacket(14, "user", "bobby").get("file");
        bob.close();
        h.typed().start();

        final ImageCache cache = MessengerApp.getInstance().getImageCache();
        final Image placeholder = cache.getImage(url);
        assertSame(placeholder, cache.getImage(url));
        Image picture = loaded(cache, url, placeholder);
        // The picture is scaled to the placeholder's size, not kept at 60x40.
        assertEquals(placeholder.getWidth(), picture.getWidth());
        assertEquals(placeholder.getHeight(), picture.getHeight());
        assertEquals(0xff0000, centre(picture) & 0xffffff);

        server.stop();
        // With the server stopped, this fresh cache can only get the red picture from what the
        // first cache stored on the phone.
        ImageCache afresh = new ImageCache();
        assertEquals(0xff0000, centre(loaded(afresh, url, afresh.getImage(url))) & 0xffffff);
    }

    /** Waits until the cache gives another image than the placeholder for the URL. */
    private Image loaded(final ImageCache cache, final String url, final Image placeholder) {
        // Polls through the harness until the cache returns an image other than the placeholder.
        h.waitFor("the picture loaded", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(cache.getImage(url) != placeholder);
            }
        });
        Image picture = cache.getImage(url);
        assertNotSame(placeholder, picture);
        return picture;
    }

    private static int centre(Image image) {
        int[] rgb = new int[1];
        // Reads the middle pixel with its alpha byte; callers mask it off.
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return rgb[0];
    }
}
