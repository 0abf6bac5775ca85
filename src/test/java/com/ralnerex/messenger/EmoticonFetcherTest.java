/*
 * Drives EmoticonFetcher against the harness's server. Results come back through a Navigator
 * callback on the fetcher's own thread. The recorder queues each TabEvent under a lock and wakes
 * next(), which waits up to 20 seconds for one. Event id 34 carries the size, 31 follows a
 * finished download, and 35 follows both the stopped server and the error page. The frames of the
 * downloaded pack are then drawn and their centre pixels compared.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import server.StandInServer;
import unnamed.CachedStripImage;
import unnamed.MidletHarness;
import unnamed.Navigator;
import unnamed.Storage;
import unnamed.TabEvent;

/**
 * The size check and the download of an emoticon pack against the stand-in server, and the images
 * cut from the downloaded pack, in the MIDlet started by the harness (typed).
 */
public class EmoticonFetcherTest {

    private final MidletHarness h = new MidletHarness();
    private final Vector events = new Vector();
    /**
     * Called from the fetcher's thread. notifyAll wakes a next() blocked on the same vector.
     */
    private final Navigator recorder = new Navigator() {
        public void handleEvent(TabEvent e) {
            synchronized (events) {
                events.addElement(e);
                events.notifyAll();
            }
        }
    };

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    @Test
    public void sizeCheckDownloadAndTheFramesOfThePack() throws Exception {
        StandInServer server = h.typed().startServer();
        h.start();
        EmoticonFetcher fetcher = MessengerApp.getInstance().getEmoticonFetcher();

        fetcher.checkSize(recorder, "Ralnerex");
        TabEvent checked = next();
        assertEquals(34, checked.getId());
        // The first element of the int array is the pack's size in bytes, and it matches the
        // length of the record that the download later stores.
        assertEquals(6488, ((int[]) checked.getData())[0]);

        fetcher.download(recorder, "Ralnerex");
        assertEquals(31, next().getId());
        assertEquals(6488, Storage.read("Ralnerex").length);
        assertTrue(MessengerApp.getInstance().getOptions().containsEmoPack("Ralnerex"));
        // each code shows its own frame of the strip, read back from the stored pack by offset
        assertEquals(0xffd000, centre(EmoticonRegistry.forOwner(ClientInfo.RALNEREX).getSource("(sun)")));
        assertEquals(0xff80c0, centre(EmoticonRegistry.forOwner(ClientInfo.RALNEREX).getSource("(cake)")));
        // a strip of two frames from there shows its second frame (beer) in the second 256 ms
        int beer = centre(EmoticonRegistry.forOwner(ClientInfo.RALNEREX).getSource("(beer)"));
        // Elapsed time shifted right by 8 counts 256 ms slices. The loop waits for an odd slice;
        // for example, 300 ms gives 1, when a two-frame strip shows its second frame.
        while ((unnamed.GameCanvas.getElapsedTime() >> 8) % 2 == 0) {
            Thread.sleep(5);
        }
        assertEquals(beer, centre(new CachedStripImage("rx/0:0:16:16:2")));

        server.stop();
        fetcher.checkSize(recorder, "Ralnerex");
        assertEquals(35, next().getId());

        // an error page in the server's place is not offered as a pack
        HttpServer error = HttpServer.create(new InetSocketAddress("localhost", server.getHttpPort()), 0);
        error.createContext("/", new HttpHandler() {
            public void handle(HttpExchange e) throws IOException {
                e.sendResponseHeaders(500, 600);
                e.getResponseBody().write(new byte[600]);
                e.close();
            }
        });
        error.start();
        try {
            fetcher.checkSize(recorder, "Oops");
            assertEquals(35, next().getId());
        } finally {
            error.stop(0);
        }
    }

    private TabEvent next() throws InterruptedException {
        synchronized (events) {
            long end = System.currentTimeMillis() + 20000;
            // Loops to survive spurious wakeups, waiting only for the time left until the
            // deadline.
            while (events.isEmpty() && System.currentTimeMillis() < end) {
                events.wait(end - System.currentTimeMillis());
            }
            // Fails with "no event" when the deadline passes with the queue still empty.
            assertNotNull("no event", events.isEmpty() ? null : events.firstElement());
            TabEvent e = (TabEvent) events.firstElement();
            events.removeElementAt(0);
            return e;
        }
    }

    /**
     * Draws the emoticon onto a blank image of its own size and reads the pixel at (8, 8), the
     * middle of a 16x16 frame. The alpha byte is masked off.
     */
    private static int centre(CachedStripImage emoticon) {
        emoticon.load();
        Image canvas = Image.createImage(emoticon.getWidth(), emoticon.getHeight());
        emoticon.draw(canvas.getGraphics(), 0, 0);
        int[] rgb = new int[1];
        canvas.getRGB(rgb, 0, 1, 8, 8, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
