/*
 * Checks language choice at first start against the harness's server, which supplies both the list
 * and the table. The first test picks German, sees the screens relabelled, and finds the choice
 * still in force after a restart. The second test stops the server after the list arrives, so
 * loading the table fails, a popup appears, and the language panel stays open in English.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import server.StandInServer;
import unnamed.MidletHarness;

/**
 * Choosing a language at the first start: the list and the table come from the stand-in server
 * (stubs/server/data/lang).
 */
public class LanguageLoaderTest {

    private final MidletHarness h = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    @Test
    public void chosenLanguageRedrawsTheScreensAndStaysAfterARestart() throws Exception {
        h.startServer();
        h.start().script("F L R wait:7", false);
        assertEquals("English", h.text("language"));
        h.script("F L L wait:24", false);
        assertEquals("Anmelden", h.text("login_btn"));

        h.restart();
        // Right after the restart, the left soft key is already German, so the choice was stored.
        assertEquals(h.dump(), "Optionen", h.softKeys()[0]);
    }

    @Test
    public void languageTheServerDoesNotDeliverIsReported() throws Exception {
        StandInServer server = h.startServer();
        h.start().script("F L R wait:7 F L", false);
        // The list has arrived by now; stopping the server here makes the table request fail.
        server.stop();
        h.leftSoft().waitFor("the failure", new Callable<Boolean>() {
            public Boolean call() {
                return h.popups().equals("[languagefailed]");
            }
        });
        // The language panel, number 7, stays open and keeps its English prompt.
        assertEquals(7, h.panel());
        assertEquals(h.dump(), "Choose your language.", firstText(7));
    }

    private String firstText(int panel) {
        // Reads the text of the first child of the panel's content by reflection.
        return h.text(((Vector<?>) h.call(h.content(panel), "getChildren")).elementAt(0));
    }
}
