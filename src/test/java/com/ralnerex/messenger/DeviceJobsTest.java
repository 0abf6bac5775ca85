/*
 * Exercises the phone-facing jobs end to end, with a fresh harness per test. A raw ProtocolPeer
 * signs in as bobby with alice as his buddy and sends protocol packets. Started clips are
 * collected in TestSoundCard.STARTED and compared with the samples decoded from the program's own
 * sound resources. SMS sends are checked through the URI handed to platformRequest. The console is
 * copied into a buffer to find the diagnostics and feature-log lines.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Test;

import unnamed.MidletHarness;
import unnamed.ProtocolPeer;

/**
 * The alert sounds, SMS and the feature log, with the MIDlet signed in as alice and her buddy
 * bobby a raw protocol peer. The sounds are heard by TestSoundCard.
 */
public class DeviceJobsTest {

    private final MidletHarness h = new MidletHarness();
    /**
     * Set by each test and closed when the harness closes.
     */
    private ProtocolPeer bob;

    @After
    public void tearDown() throws Exception {
        h.close(); // its server's stop closes bob's connection too
    }

    @Test
    public void messageAndNudgePlayTheirSounds() throws Exception {
        bob = ProtocolPeer.signInWithBuddy(h, "alice", "bobby");
        bob.send("send_message", "e_user", "alice", "e_network", "RALNEREX", "e_message", "hi");
        // Both sides are decoded PCM frames, so the file headers of the resources play no part in
        // the comparison.
        assertArrayEquals(samples("/message"), nextSound());
        bob.send("buzz", "e_user", "alice", "e_network", "RALNEREX");
        assertArrayEquals(samples("/buzz"), nextSound());
    }

    @Test
    public void smsInvitationAndTextToAnOfflineBuddyGoToThePhonesMessagingApp() throws Exception {
        bob = ProtocolPeer.signInWithBuddy(h, "alice", "bobby");
        h.menu("Invite a friend").script("D F type:0612345678 L", false);
        // The body is percent-encoded: %2C is the comma, %20 a space and %22 a double quote.
        assertEquals("sms:0612345678?body=Hi%2C%20come%20and%20chat%20with%20me%20on%20%22Messenger%22", h.platformRequest());
        assertEquals("[smsok]", h.popups());
        assertEquals(h.dump(), "contactstree_main", h.focusedId());
        // The SMS confirmation must be gone before the next step, or the next popup check would
        // still see it.
        h.waitFor("the bubble gone", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(h.popups().equals("[]"));
            }
        });

        // A logout on the MASTER network takes bobby offline for alice.
        bob.send("logout", "e_network", "MASTER");
        // the list is rebuilt while the presence comes in, so it is read afresh each time
        h.waitFor("bobby offline", new Callable<Boolean>() {
            public Boolean call() {
                // Reached by reflection through h.call. The first shown contact must report the
                // code "FLN".
                java.util.Vector<?> shown = (java.util.Vector<?>) h.call(h.call(h.app(), "getBuddyList"), "collectItems");
                return Boolean.valueOf(!shown.isEmpty() && h.call(h.call(shown.firstElement(), "getStatus"), "getCode").equals("FLN"));
            }
        });
        h.down().menu("Send text message").script("F type:0611 D F type:call_me L", false);
        assertEquals("sms:0611?body=call%20me", h.platformRequest());
        assertEquals("[smsok]", h.popups());

    }

    @Test
    public void firstRunDiagnosticsAndTheFeatureLogAtSignOutReachTheServer() throws Exception {
        final ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Copies System.out into the buffer while still printing to the real console. Autoflush is
        // on, and the original stream is restored in finally.
        System.setOut(new PrintStream(new TeeOutputStream(out, console), true));
        try {
            bob = ProtocolPeer.signInWithBuddy(h, "alice", "bobby");
            // The diagnostics line is printed at the first sign-in, before any further action.
            assertTrue(console.toString(), console.toString().indexOf("Diagnostics: device=generic&version=1.0.0-1&memtotal=") >= 0);
            viewBobbysProfile();
            // Between the two profile views, the Handler Menu is opened.
            h.up().menu("Handler Menu");
            viewBobbysProfile();
            h.up().menu("Quit");
            assertEquals("[exit]", h.popups());
            h.leftSoft();
            h.waitFor("the feature log", new Callable<Boolean>() {
                public Boolean call() {
                    // the whole line: the server's thread may still be writing it
                    int at = console.toString().indexOf("Feature log of alice: ");
                    return Boolean.valueOf(at >= 0 && console.toString().indexOf('\n', at) >= 0);
                }
            });
            assertTrue(console.toString(), console.toString().indexOf("Feature log of alice: viewprofile:1\n") >= 0);
        } finally {
            System.setOut(out);
        }
    }

    /** From the contact list: bobby's profile and back (the feature "viewprofile"). */
    private void viewBobbysProfile() {
        // Steps down at most five times until the right soft key reads "Chat", that is, until a
        // contact has focus. If that never happens, the menu is opened anyway.
        for (int i = 0; i < 5 && !"Chat".equals(h.softKeys()[1]); i++) {
            h.down();
        }
        h.menu("View profile").rightSoft();
    }

    /** Writes to two streams. */
    private static final class TeeOutputStream extends java.io.OutputStream {
        private final java.io.OutputStream a;
        private final java.io.OutputStream b;

        TeeOutputStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }
    }

    /** Waits for the next clip started on the sound card and returns its samples. */
    private byte[] nextSound() {
        h.waitFor("a sound", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(!TestSoundCard.STARTED.isEmpty());
            }
        });
        // Exactly one clip must have started. Removing it makes the next call wait for a new clip.
        assertEquals(1, TestSoundCard.STARTED.size());
        return TestSoundCard.STARTED.remove(0);
    }

    /** The samples of a sound resource of the program. */
    private static byte[] samples(String resource) throws Exception {
        // AudioSystem needs a stream that supports mark and reset, which BufferedInputStream
        // provides.
        InputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(DeviceJobsTest.class.getResourceAsStream(resource)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
