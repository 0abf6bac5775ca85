package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import unnamed.MidletHarness;

public class AppMIDletTest {

    private final MidletHarness h = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    /** A first run starts on the soft-key test, its items built from layout.xml "keytest_warning". */
    @Test
    public void firstRunShowsTheSoftKeyTestBuiltFromTheLayout() throws Exception {
        h.start();
        assertEquals(21, h.panel());
        assertEquals("keytest_warning", h.call(h.content(21), "getId"));
        assertEquals("Your soft keys will now be tested. Press OK to start.", h.text(h.call(h.call(h.content(21), "getChildren"), "firstElement")));
        assertEquals("[null, OK, null]", java.util.Arrays.toString(h.softKeys()));
    }

    /** Once the connection test passed, a restart without an account starts on sign-up (9). */
    @Test
    public void restartAfterTheConnectionTestStartsOnSignUp() throws Exception {
        h.startServer();
        h.start().script("F L R wait:7", false);
        h.restart();
        assertEquals(h.dump(), 9, h.panel());
        assertEquals("username", h.focusedId());
    }
}
