package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import unnamed.MidletHarness;

/**
 * Did-you-know tips, the update check and the server's notice, banners and the offers made of
 * them, and the exit survey. The update, notice, banner and survey come from the stand-in
 * server's data files; other replies are fed to the client's ServerConnection as its reader would
 * hand them on.
 */
public class OffersTipsUpdateTest {

    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    private final MidletHarness h = new MidletHarness();
    private String tip;

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    /** Signs in; the tip bubble that comes with it takes the first key and closes. */
    private void signIn() throws Exception {
        h.signIn("alice1", "secret1");
        tip = h.dump();
        h.down();
        assertEquals("[]", h.popups());
    }

    private void waitFor(String what, Callable<Boolean> condition) {
        h.waitFor(what, condition);
        h.flush();
    }

    /** Hands the connection a reply to a request of that action, once nothing else awaits one. */
    private void reply(String action, String... fields) {
        final Object connection = h.call(h.app(), "getConnection");
        waitFor("no request awaiting a reply", new Callable<Boolean>() {
            public Boolean call() {
                return (Boolean) h.call(h.get(connection, "sentQueue"), "isEmpty");
            }
        });
        Hashtable<String, String> request = new Hashtable<String, String>();
        request.put("e_action", action);
        h.call(h.get(connection, "sentQueue"), "add", request);
        Hashtable<String, String> reply = new Hashtable<String, String>();
        reply.put("e_result", "OK");
        for (int i = 0; i < fields.length; i += 2) {
            reply.put(fields[i], fields[i + 1]);
        }
        h.call(connection, "handleResponse", reply);
        h.flush();
    }

    private void packet(String line) {
        h.call(h.call(h.app(), "getConnection"), "handlePacket", line);
        h.flush();
    }

    private void quit() {
        h.leftSoft().up();
        assertEquals(h.dump(), ">Quit", h.softMenu()[h.softMenu().length - 1]);
        h.fire();
    }

    private Object overlay() {
        return h.get(h.call(h.screens(), "getPopups"), "activeOverlay");
    }

    /** Signing in asks for a tip (showdyk is on by default): the server's first tip shows in the "dyk" bubble; a key closes it. */
    @Test
    public void tipFromTheServerShowsInItsBubble() throws Exception {
        signIn();
        assertTrue(tip, tip.contains("\"Did you know? Press 2-9 in the contact list to jump"));
    }

    /**
     * Settings, About, Options, Check for updates: the answer follows the check of the connection.
     * With a newer version and a notice in the server's data, the next sign-in's check shows the
     * notice as the alert, whose OK opens the download, and the update is offered.
     */
    @Test
    public void updateCheckAndNoticeFollowTheServersData() throws Exception {
        File data = data();
        h.serverData(data);
        signIn();
        checkForUpdates();
        assertEquals(h.dump(), "[noupdate]", h.popups());
        h.leftSoft();

        Files.write(new File(data, "check.properties").toPath(),
                "version=1.0.1\ndownload=messenger.jad\nnotice=Maintenance tonight\n".getBytes("UTF-8"));
        h.restart().rightSoft();
        waitFor("the notice", new Callable<Boolean>() {
            public Boolean call() {
                return h.popups().startsWith("[updatemessage");
            }
        });
        assertTrue(h.dump(), h.dump().contains("\"Maintenance tonight\""));
        h.leftSoft();
        assertTrue(h.platformRequest(), h.platformRequest().matches("http://localhost:[0-9]+/messenger.jad"));
        waitFor("the tip", new Callable<Boolean>() {
            public Boolean call() {
                return h.popups().equals("[dyk]");
            }
        });
        h.down();
        checkForUpdates();
        assertEquals(h.dump(), "[updatemessage]", h.popups());
        assertEquals("[OK, null, Cancel]", Arrays.toString(h.softKeys()));
    }

    /** Settings, About, Options, Check for updates. */
    private void checkForUpdates() {
        h.script("R U F", false);
        assertEquals(h.dump(), "aboutpanel", h.call(h.focused(), "getContainer").toString());
        h.key('#').key('#').key('#'); // the connection lines: the text still fits, from its top
        assertEquals(h.dump(), 0, h.get(h.call(h.focused(), "getContainer"), "scrollY"));
        h.leftSoft();
        assertEquals("[>Check for updates]", Arrays.toString(h.softMenu()));
        h.fire();
    }

    /** The server's network list sets the default network of the sign-in and refills the network choices. */
    @Test
    public void networkSupportReplySetsTheDefaultNetwork() throws Exception {
        signIn();
        Object providers = h.call(h.call(h.content(18), "find", "provider"), "getModel");
        h.call(providers, "clear");
        reply("network_support", "e_networks", "FACEBOOK");
        assertEquals("FACEBOOK", h.statics("com.ralnerex.messenger.ClientInfo", "getDefaultService"));
        assertTrue(((Vector<?>) h.call(providers, "getItems")).size() > 1);
    }

    /**
     * Without a banner Quit asks plainly; a text banner shows on the splash overlay and then rides
     * the exit dialog as an offer (Visit), an image banner likewise as an image.
     */
    @Test
    public void quitShowsThePlainDialogOrTheBannersOffer() throws Exception {
        signIn();
        quit();
        assertEquals(h.dump(), "[exit]", h.popups());
        assertEquals("[Yes, null, No]", Arrays.toString(h.softKeys()));
        assertFalse(h.dump(), h.dump().contains("#offer"));
        h.rightSoft();
        assertNull(overlay());

        packet("35:1:alice1:MASTER:status=success;type=1;link=http%3A%2F%2Flocalhost%2Fad;text=Cheap+calls;banner_id=7");
        assertNotNull(h.dump(), overlay());
        assertEquals("Cheap calls", h.text(overlay()));
        h.leftSoft();
        assertNull(overlay());
        packet("35:1:alice1:MASTER:status=success;type=1;link=http%3A%2F%2Flocalhost%2Fad;text=Cheap+calls;banner_id=7");
        h.call(h.call(h.screens(), "getPopups"), "dismiss", Boolean.FALSE); // as a menu command closes one layer
        assertNull(overlay());
        assertEquals(h.dump(), "[Options, null, Settings]", Arrays.toString(h.softKeys()));
        quit();
        assertEquals(h.dump(), "[Yes, Visit, No]", Arrays.toString(h.softKeys()));
        assertTrue(h.dump(), h.dump().contains("OfferTextView #offer \"`c0066cc`Cheap calls\""));
        Vector<?> lines = (Vector<?>) h.call(((Vector<?>) h.get(h.call(h.screens(), "getPopups"), "secondaryItems")).elementAt(0), "getChildren");
        assertTrue("the offer sits below the message", (Integer) h.get(lines.elementAt(2), "y") > (Integer) h.get(lines.elementAt(1), "y"));
        h.rightSoft();

        packet("35:2:alice1:MASTER:status=success;type=2;link=http%3A%2F%2Flocalhost%2Fad2;banner_id=8;content_base64="
                + URLEncoder.encode(PNG, "UTF-8"));
        h.leftSoft();
        quit();
        assertTrue(h.dump(), h.dump().contains("OfferImageView #offer"));
        h.fire();
        waitFor("the end after Visit", new Callable<Boolean>() {
            public Boolean call() {
                return h.ended();
            }
        });
    }

    /** A packet field without '=' reads as empty; the fields around it keep their values. */
    @Test
    public void packetFieldWithoutValueIsEmpty() throws Exception {
        signIn();
        packet("35:1:alice1:MASTER:status=success;type=1;link=http%3A%2F%2Flocalhost%2Fad;sticky;text=Cheap+calls;banner_id=7;new");
        assertEquals("Cheap calls", h.text(overlay()));
    }

    /**
     * With a banner and a survey in the server's data, the banner shows after the sign-in, and the
     * survey replaces the exit dialog; Yes exits and opens the survey.
     */
    @Test
    public void bannerAndSurveyOfTheServersData() throws Exception {
        h.serverData(data("banner.properties", "text=Cheap calls\nlink=http://localhost/ad\n",
                "survey.properties", "url=http://localhost/survey\nname=Our survey\n"));
        h.signIn("alice1", "secret1");
        waitFor("the banner", new Callable<Boolean>() {
            public Boolean call() {
                return overlay() != null;
            }
        });
        assertEquals("Cheap calls", h.text(overlay()));
        h.leftSoft();
        quit();
        assertEquals(h.dump(), "[surveyexit]", h.popups());
        assertTrue(h.dump(), h.dump().contains("'Our survey'"));
        h.leftSoft();
        waitFor("the end", new Callable<Boolean>() {
            public Boolean call() {
                return h.ended();
            }
        });
        assertEquals("http://localhost/survey", h.platformRequest());
    }

    /** A data folder for the server: a copy of stubs/server/data with these files (name, content, ...). */
    private static File data(String... files) throws Exception {
        final Path from = Paths.get("stubs/server/data");
        final File folder = Files.createTempDirectory("data").toFile();
        for (Path p : Files.walk(from).toArray(Path[]::new)) {
            if (!p.equals(from)) {
                Files.copy(p, folder.toPath().resolve(from.relativize(p).toString()));
            }
        }
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(folder, files[i]).toPath(), files[i + 1].getBytes("UTF-8"));
        }
        return folder;
    }
}
