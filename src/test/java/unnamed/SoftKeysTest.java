package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class SoftKeysTest {

    private final MidletHarness h = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    /**
     * A phone whose soft keys send other codes: the key pressed on each calibration screen becomes
     * that soft key, is saved with the options and works the soft keys after a restart.
     */
    @Test
    public void calibratedKeyCodesWorkTheSoftKeysAfterARestart() throws Exception {
        h.startServer();
        h.start().fire().key(-21).key(-22).waitPanel(7);
        h.restart();
        assertEquals(9, h.panel());
        h.key(MidletHarness.SOFT_LEFT);
        assertNull(h.softMenu());
        h.key(-21);
        assertEquals("[>I already have an account, About, Handler Menu, Quit]", Arrays.toString(h.softMenu()));
        assertMenuOnTop();
        h.key(-22);
        assertNull(h.softMenu());
    }

    /**
     * Where the open menu paints (the pixels it draws alike over any background), the screen shows
     * the menu alone: the screen under it does not show through.
     */
    private void assertMenuOnTop() throws Exception {
        BufferedImage shot = h.shot();
        int w = shot.getWidth();
        int[] magenta = menuOver(0xff00ff, w, shot.getHeight());
        int[] green = menuOver(0x00ff00, w, shot.getHeight());
        for (int i = 0; i < magenta.length; i++) {
            if (magenta[i] == green[i]) {
                assertEquals("pixel " + i % w + "," + i / w, magenta[i] & 0xffffff, shot.getRGB(i % w, i / w) & 0xffffff);
            }
        }
    }

    private int[] menuOver(final int background, int w, int height) {
        final Image menu = Image.createImage(w, height);
        h.onEventThread(new Runnable() {
            public void run() {
                Graphics g = menu.getGraphics();
                g.setColor(background);
                g.fillRect(0, 0, menu.getWidth(), menu.getHeight());
                h.call(h.call(h.screens(), "getSoftKeys"), "paintMenu", g);
            }
        });
        int[] rgb = new int[w * height];
        menu.getRGB(rgb, 0, w, 0, 0, w, height);
        return rgb;
    }
}
