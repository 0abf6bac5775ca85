/*
 * Each test signs alice in with named buddies through SignedIn, lets their ProtocolPeer objects
 * send commands or wait for packets of a numbered kind with matching fields, and drives the MIDlet
 * with keys, soft keys and menu picks through the harness h. Changes from the network are awaited
 * with waitFor, and tearDown closes the session each test opens.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import unnamed.MidletHarness;
import unnamed.ProtocolPeer;

/**
 * The contact list of the MIDlet, signed in as alice, and what she does with her buddies (raw
 * protocol peers of the in-process stand-in server): list options, quick search, add, authorize,
 * delete, block, profile and her own status. (Her IM accounts: AccountJobsTest.)
 */
public class ContactListJobsTest {

    private final MidletHarness h = new MidletHarness();
    private SignedIn s;

    @After
    public void tearDown() throws Exception {
        s.close();
    }

    @Test
    public void listOptionsHideOfflineGroupAndSort() throws Exception {
        // Carol's screen name and david's logout are sent before start, so the first list already
        // shows Anna for carol and david offline.
        s = new SignedIn(h, "bobby", "carol", "david");
        s.peer("carol").send("screen", "e_screen", "Anna", "e_network", "RALNEREX");
        s.peer("david").send("logout", "e_network", "MASTER");
        s.start();
        s.waitStatus("carol", "NLN");
        assertEquals(h.dump(), "[[Recent chats], Anna, bobby, david]", s.rows().toString());

        h.rightSoft().fire().leftSoft(); // settings: hide offline contacts, OK
        assertEquals(h.dump(), "[[Recent chats], Anna, bobby]", s.rows().toString());

        h.rightSoft().down().fire().down().fire().leftSoft(); // by group, sorted by username
        // Sorted by username, bobby comes before carol's row Anna, although Anna would come first
        // by display name.
        assertEquals(h.dump(), "[[Recent chats], [Friends], bobby, Anna]", s.rows().toString());

        // the selected row hidden as its buddy goes: the keys are those of the row now selected
        s.select("bobby");
        // Both buddies going offline removes their rows, including the selected one; the soft keys
        // must then be [Options, null, Settings].
        s.peer("carol").send("logout", "e_network", "MASTER");
        s.peer("bobby").send("logout", "e_network", "MASTER");
        s.waitStatus("bobby", "FLN");
        assertEquals(h.dump(), "[[Recent chats], [Friends]]", s.rows().toString());
        assertEquals(h.dump(), "[Options, null, Settings]", Arrays.toString(h.softKeys()));
    }

    @Test
    public void quickSearchSelectsTheNextContactOfTheLetter() throws Exception {
        s = new SignedIn(h, "bobby", "carol").start();
        h.key('2').key('2').key('2'); // a, b, c
        // The selection is compared by identity with the contact object.
        h.waitFor("carol selected", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(h.call(s.tree(), "getSelected") == s.contact("carol"));
            }
        });
        h.key('2').key('2').key('8'); // b, then t within b's time: b still counts
        h.waitFor("bobby selected", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(h.call(s.tree(), "getSelected") == s.contact("bobby"));
            }
        });
    }

    @Test
    public void addedContactIsAskedAndShowsOnlineOnceAccepted() throws Exception {
        s = new SignedIn(h, "bobby").start();
        // David is signed up apart from alice's buddies and closed in finally even when a wait
        // fails.
        ProtocolPeer david = ProtocolPeer.signUp(s.server, "david", "secret3");
        try {
            s.select("bobby").menu("Add contact");
            // The Add contact form opens with the group Friends.
            assertEquals(h.dump(), "Friends", h.text("buddygroup"));
            h.down().fire().type("david").leftSoft();
            david.waitPacket(2, "action", "new", "user", "alice");
            // David shows as FLN while the request is open and as NLN only after he sends
            // accept_contact.
            s.waitStatus("david", "FLN");
            david.send("accept_contact", "e_user", "alice", "e_add", "true", "e_network", "RALNEREX");
            s.waitStatus("david", "NLN");
        } finally {
            david.close();
        }
    }

    @Test
    public void authorizedRequestAddsTheAsker() throws Exception {
        s = new SignedIn(h, "bobby").start();
        ProtocolPeer david = ProtocolPeer.signUp(s.server, "david", "secret3");
        try {
            david.befriend("alice");
            // The request arrives as a single popup, [new]; the left soft key authorizes it, after
            // which each side sees the other online.
            h.waitFor("the request", new Callable<Boolean>() {
                public Boolean call() {
                    return Boolean.valueOf(h.popups().equals("[new]"));
                }
            });
            h.leftSoft();
            s.waitStatus("david", "NLN");
            david.waitPacket(2, "user", "alice", "status", "NLN");
        } finally {
            david.close();
        }
    }

    @Test
    public void deletedContactLeavesTheList() throws Exception {
        s = new SignedIn(h, "bobby", "carol").start();
        s.select("bobby").menu("Delete");
        // The left soft key confirms the delete.
        h.leftSoft();
        h.waitFor("bobby gone", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(s.contact("bobby") == null);
            }
        });
        assertEquals(h.dump(), "[[Recent chats], carol]", s.rows().toString());
        s.menu("View profile"); // the keys follow the row now selected
        assertEquals(h.dump(), "carol", h.text("displayname"));
        // The deleted buddy then sees alice as FLN.
        s.peer("bobby").waitPacket(2, "user", "alice", "status", "FLN");
    }

    @Test
    public void blockedBuddySeesAliceOfflineUntilUnblocked() throws Exception {
        s = new SignedIn(h, "bobby").start();
        ProtocolPeer bob = s.peer("bobby");
        bob.waitPacket(2, "user", "alice", "status", "NLN");
        // Blocking makes bob see alice as FLN and marks the contact blocked; Unblock makes him see
        // NLN again.
        s.select("bobby").menu("Block");
        bob.waitPacket(2, "user", "alice", "status", "FLN");
        assertEquals(Boolean.TRUE, h.call(s.contact("bobby"), "isBlocked"));
        s.menu("Unblock");
        bob.waitPacket(2, "user", "alice", "status", "NLN");
    }

    @Test
    public void profileShowsTheBuddysStatusAndPersonalMessage() throws Exception {
        s = new SignedIn(h, "bobby").start();
        s.peer("bobby").send("status", "e_status", "BSY", "e_message", "at work", "e_network", "RALNEREX");
        s.waitStatus("bobby", "BSY");
        s.select("bobby").menu("View profile");
        // The status text carries the icon markup `istatus_busy_ralnerex` before the word.
        assertEquals(h.dump(), "`istatus_busy_ralnerex` Busy", h.text("profilestatus"));
        assertEquals(h.dump(), "at work", h.text("pmsg"));
        assertEquals(h.dump(), "pmsg", h.down().focusedId()); // down scrolls to it
        // a longer message while the profile is open: the panel takes the label's whole height,
        // and the focused label stays in view whole
        s.peer("bobby").send("status", "e_status", "BSY", "e_message", "at work till noon, then gone fishing with the kids at the lake behind the old mill", "e_network", "RALNEREX");
        final Object pmsg = h.find("pmsg");
        // bottom is the screen height less the soft key bar's height.
        final int bottom = (Integer) h.statics("unnamed.GameCanvas", "getScreenHeight") - (Integer) h.call(h.call(h.screens(), "getSoftKeys"), "getHeight");
        h.waitFor("the whole message in the panel and in view", new Callable<Boolean>() {
            public Boolean call() {
                // Passes once the longer text has arrived, the container's contentHeight equals
                // the label's y + height, and the label's bottom on screen, height - toLocalY(0),
                // is no lower than bottom.
                return Boolean.valueOf(h.text(pmsg).endsWith("mill") && h.get(h.call(pmsg, "getContainer"), "contentHeight")
                        .equals((Integer) h.get(pmsg, "y") + (Integer) h.get(pmsg, "height"))
                        && (Integer) h.get(pmsg, "height") - (Integer) h.call(pmsg, "toLocalY", 0) <= bottom);
            }
        });
    }

    @Test
    public void ownStatusPersonalMessageAndNicknameReachTheBuddy() throws Exception {
        s = new SignedIn(h, "bobby").start();
        h.up().fire(); // the status bar opens "My account"
        h.down().fire(); // status: Busy
        h.down().fire().type("at lunch");
        h.down().fire().type("Alice A");
        h.leftSoft();
        // Bob must get status BSY, cs "at lunch" and screen "Alice A" together in one packet.
        s.peer("bobby").waitPacket(2, "user", "alice", "status", "BSY", "cs", "at lunch", "screen", "Alice A");
    }
}
