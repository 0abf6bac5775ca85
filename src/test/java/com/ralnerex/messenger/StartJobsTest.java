package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import unnamed.MidletHarness;

/** The start jobs: first run (calibration, connection test), start screen, about, help, minimize, quit, sign-out. */
public class StartJobsTest {

    private final MidletHarness h = new MidletHarness();
    private final PrintStream console = System.out;

    @After
    public void tearDown() throws Exception {
        System.setOut(console);
        h.close();
    }

    /** Calibration, connection test and language, up to the start screen (screen 24). */
    private void toStartScreen() throws Exception {
        h.startServer();
        h.start().script("F L R wait:7 L L wait:24", false).waitFocus();
    }

    private void waitUntilEnded() {
        h.waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(h.ended());
            }
        });
    }

    /**
     * 21 OK -> 22 left key -> 23 right key -> 6 connection test, which the server passes -> 7; the
     * device diagnostics reach the server (it prints them).
     */
    @Test
    public void calibrationThenConnectionTestReachTheLanguageChoice() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        h.startServer();
        h.start().fire();
        assertEquals("[Left key, null, null]", Arrays.toString(h.softKeys()));
        h.leftSoft();
        assertEquals("[null, null, Right key]", Arrays.toString(h.softKeys()));
        h.rightSoft();
        assertEquals(6, h.panel());
        h.waitPanel(7);
        assertEquals(h.dump(), "language", h.focusedId());
        assertTrue(out.toString(), out.toString().indexOf("Diagnostics: device=generic&version=1.0.0-1&memtotal=") >= 0);
    }

    /** The start screen's two buttons: sign in (10) and create account (9), both tick "remember". */
    @Test
    public void startScreenLeadsToSignInOrSignUp() throws Exception {
        toStartScreen();
        assertEquals("login_btn", h.focusedId());
        h.fire();
        assertEquals(10, h.panel());
        assertEquals(Boolean.TRUE, h.call(h.find("remember"), "isChecked"));
        h.call(h.find("remember"), "setChecked", Boolean.FALSE);
        h.call(h.screens(), "showPanel", Integer.valueOf(24), Boolean.TRUE);
        h.down().fire();
        assertEquals(h.dump(), 9, h.panel());
        assertEquals(Boolean.TRUE, h.call(h.call(h.content(10), "find", "remember"), "isChecked"));
    }

    /** Keys move the focus over the sign-in form; the left soft key opens the Options menu. */
    @Test
    public void keysMoveTheFocusAndTheSoftKeyOpensItsMenu() throws Exception {
        toStartScreen();
        h.fire().down();
        assertEquals("password", h.focusedId());
        h.down().down().up();
        assertEquals("silentlogin", h.focusedId());
        h.leftSoft();
        assertEquals("[>Create account, Forgot password, About, Handler Menu, Quit]", Arrays.toString(h.softMenu()));
        h.up();
        assertEquals("Quit", h.softMenu()[4].substring(1));
        h.rightSoft();
        assertEquals(null, h.softMenu());
        assertEquals(10, h.panel());
    }

    /** About shows screen 3 with its text focused (keys scroll it); Back returns to the form. */
    @Test
    public void aboutShowsTheCreditsAndBackReturns() throws Exception {
        toStartScreen();
        h.fire().leftSoft().down().down().fire();
        assertEquals(3, h.panel());
        assertTrue(h.text("text").startsWith("Messenger"));
        assertEquals("text", h.focusedId());
        h.fire(); // the sign-in form's field must not open its editor from here
        assertTrue(h.display().getCurrent() instanceof Canvas);
        h.rightSoft();
        assertEquals(10, h.panel());
    }

    /** Quit asks first: No keeps the form; Yes signs out and the MIDlet ends by itself. */
    @Test
    public void quitEndsTheMidlet() throws Exception {
        toStartScreen();
        h.fire().leftSoft().up().fire();
        assertEquals("[exit]", h.popups());
        h.rightSoft();
        assertEquals("[]", h.popups());
        h.leftSoft().up().fire().leftSoft();
        assertFalse(h.ended());
        waitUntilEnded();
    }

    /** No server: the connection test fails (19); its Quit asks, and Yes ends the MIDlet. */
    @Test
    public void quitAfterAFailedConnectionTest() throws Exception {
        ServerSocket none = new ServerSocket(0);
        String port = String.valueOf(none.getLocalPort());
        none.close();
        h.jad("Server-Socket-Port", port).jad("Server-Http-Port", port);
        h.start().fire().leftSoft().rightSoft().waitPanel(19);
        h.rightSoft();
        assertEquals("[terminate]", h.popups());
        h.leftSoft();
        waitUntilEnded();
    }

    /** Signed in, Quit > Yes logs the session out at the server before the MIDlet ends. */
    @Test
    public void quitSignsOut() throws Exception {
        h.signIn("alice1", "secret1");
        String hash = "e_action=ea_get_profile;e_hash=" + h.call(h.call(h.app(), "getAccount"), "getHash");
        assertTrue(h.serverRequest(hash).startsWith("e_result=OK"));
        h.leftSoft().up().fire();
        assertEquals("[exit]", h.popups());
        h.leftSoft();
        waitUntilEnded();
        assertTrue(h.serverRequest(hash).startsWith("e_result=KO;e_error=Not+logged+in"));
    }

    /** With the server gone, Quit > Yes ends the connection once its sign-out cannot go out. */
    @Test
    public void quitWithTheServerGoneEndsTheConnection() throws Exception {
        h.signIn("alice1", "secret1");
        final Object connection = h.call(h.app(), "getConnection");
        ((server.StandInServer) h.get(h, "server")).stop();
        h.leftSoft().up().fire().leftSoft();
        h.waitFor("the connection to end", new Callable<Boolean>() {
            public Boolean call() {
                return (Boolean) h.call(connection, "isFinished");
            }
        });
    }

    /** After signing in, a restart starts on the sign-in form (10) filled from the stored account. */
    @Test
    public void restartWithAStoredAccountStartsOnSignIn() throws Exception {
        h.signIn("alice1", "secret1");
        h.restart();
        assertEquals(h.dump(), 10, h.panel());
        assertEquals("alice1", h.text("username"));
    }

    /** Help (screen 25) from the contacts' Options, Back returns; Minimize keeps the MIDlet running. */
    @Test
    public void helpAndMinimizeFromTheContacts() throws Exception {
        h.signIn("alice1", "secret1");
        h.leftSoft();
        assertEquals(h.dump(), "[>Add contact, Invite a friend, Minimize, Handler Menu, Help, Quit]", Arrays.toString(h.softMenu()));
        h.up().up().fire();
        assertEquals(25, h.panel());
        assertEquals("text", h.focusedId());
        h.rightSoft();
        assertEquals(0, h.panel());
        // MicroEmulator ignores Display.setCurrent(null): the canvas stays; the feature log counts it
        h.leftSoft().down().down().fire();
        assertTrue(h.statics("com.ralnerex.messenger.Analytics", "getInstance").toString().indexOf("minimize:1") >= 0);
        assertFalse(h.ended());
        assertEquals(0, h.panel());
    }
}
