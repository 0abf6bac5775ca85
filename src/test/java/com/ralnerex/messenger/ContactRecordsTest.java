/*
 * Checks contact and chat records inside one signed-in MIDlet, which all four tests share through
 * static fields that signIn sets once. Presence and group packets go straight into the event
 * handler as if the server sent them. The buddy list, a tree of ItemGroups, is then read back as
 * text through rows. Other tests fill a chat tab past its history limit, edit its participants,
 * and store and reload recent chats through Storage. Tests that rename buddies or open tabs put
 * them back before they end.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Contact;
import unnamed.ContactItem;
import unnamed.ItemGroup;
import unnamed.Message;
import unnamed.MidletHarness;
import unnamed.Storage;
import unnamed.TwoLineTextItem;
import unnamed.XmlElement;
import unnamed.XmlParser;

/**
 * The records behind the contact list and the chats, through the program's own classes in a
 * MIDlet signed in as alice (buddies bobby and carol): status packets, the order and grouping of
 * the list, a chat's history and participants, and the stored recent chats.
 */
public class ContactRecordsTest {

    /**
     * Static, so the one sign-in in signIn serves every test in the class.
     */
    private static final MidletHarness h = new MidletHarness();
    private static SignedIn s;
    private static MessengerApp app;
    /**
     * The first entry of the app's list after sign-in. It is the owner passed when looking up
     * buddies, opening the chat tab and making a contact, and it is the item whose status the
     * own-status packet changes.
     */
    private static ContactItem key;

    @BeforeClass
    public static void signIn() throws Exception {
        s = new SignedIn(h, "bobby", "carol");
        h.typed();
        s.start();
        app = MessengerApp.getInstance();
        // The cast relies on the first entry of the list being a ContactItem.
        key = (ContactItem) app.getEntries().firstElement();
    }

    @AfterClass
    public static void close() throws Exception {
        s.close();
    }

    /**
     * Builds the data table from alternating key/value arguments, so packet(2, "action", "update",
     * "user", "bobby") delivers {action=update, user=bobby} for alice on RALNEREX. An odd count of
     * arguments throws at kv[i + 1].
     */
    private static void packet(int type, String... kv) {
        Hashtable data = new Hashtable();
        for (int i = 0; i < kv.length; i += 2) {
            data.put(kv[i], kv[i + 1]);
        }
        app.getEventHandler().handleServerEvent(type, "alice", "RALNEREX", data);
    }

    private static Contact buddy(String id) {
        return app.getBuddyList().findItem(id, key);
    }

    /**
     * Walks a group depth-first. A nested group prints as "[name: members]" using its toString,
     * and a contact prints as its display name. An empty group therefore prints as "[Work: ]",
     * because the inner call returns an empty trimmed string.
     */
    private static String rows(ItemGroup group) {
        StringBuffer b = new StringBuffer();
        for (Enumeration e = group.elements(); e.hasMoreElements();) {
            Object n = e.nextElement();
            if (n instanceof ItemGroup) {
                b.append('[').append(n).append(": ").append(rows((ItemGroup) n)).append("] ");
            } else {
                b.append(((Contact) n).getDisplayName()).append(' ');
            }
        }
        return b.toString().trim();
    }

    @Test
    public void statusPacketsParse() {
        // "IDL" with bi=true selects IDLE_BI, whose icon is the busy one, and cs carries the
        // status message.
        packet(2, "action", "update", "user", "bobby", "status", "IDL", "bi", "true", "cs", "away");
        assertSame(AccountStatus.IDLE_BI, buddy("bobby").getStatus());
        assertEquals("status_busy", buddy("bobby").getStatus().getIconName());
        assertEquals("away", buddy("bobby").getStatusMessage());
        packet(2, "action", "update", "user", "bobby", "status", "IDL");
        assertSame(AccountStatus.IDLE, buddy("bobby").getStatus());
        // An unrecognised code falls back to UNKNOWN, not OFFLINE.
        packet(2, "action", "update", "user", "bobby", "status", "XYZ");
        assertSame(AccountStatus.UNKNOWN, buddy("bobby").getStatus());
        // A packet without a status field means OFFLINE, but the earlier status message "away" is
        // kept.
        packet(2, "action", "update", "user", "bobby");
        assertSame(AccountStatus.OFFLINE, buddy("bobby").getStatus());
        assertEquals("away", buddy("bobby").getStatusMessage());
        // Puts bobby back online for the other tests, which share this session.
        packet(2, "action", "update", "user", "bobby", "status", "NLN");
        assertSame(AccountStatus.ONLINE, buddy("bobby").getStatus());

        // With no user field, the update applies to the signed-in account itself, that is, to key.
        packet(2, "action", "update", "status", "HDN", "cs", "hidden");
        assertSame(AccountStatus.INVISIBLE, key.getStatus());
        assertEquals("hidden", key.getStatusMessage());

        // the status choice lists every presence but OFFLINE, in the order of all()
        int i = 0;
        // Each status must round-trip through its code. fromIndex counts only the statuses other
        // than OFFLINE, so an index one past the last of them yields DEFAULT.
        for (Enumeration e = AccountStatus.all(); e.hasMoreElements();) {
            AccountStatus st = (AccountStatus) e.nextElement();
            assertSame(st, AccountStatus.parse(st.getCode()));
            if (st != AccountStatus.OFFLINE) {
                assertSame(st, AccountStatus.fromIndex(i++));
            }
        }
        assertSame(AccountStatus.DEFAULT, AccountStatus.fromIndex(i));
    }

    @Test
    public void listOrderFollowsNamesGroupsAndAccounts() {
        try {
            // Type 13 adds a second buddy group, id 2 named Work, and carol is then moved into it
            // with group=2.
            packet(13, "action", "add", "id", "2", "name", "Work");
            packet(2, "action", "update", "user", "bobby", "screen", "Zed", "status", "NLN");
            packet(2, "action", "update", "user", "carol", "screen", "carol", "status", "NLN", "group", "2");
            app.regroupBuddyList(0, 0);
            // The names sort without regard to case: 'Z' comes before 'c' in plain char order, yet
            // "carol" comes first.
            assertEquals("carol Zed", rows(app.getBuddyList()));
            app.regroupBuddyList(0, 1);
            assertEquals("Zed carol", rows(app.getBuddyList()));
            app.regroupBuddyList(1, 0);
            assertEquals("[Friends: Zed] [Work: carol]", rows(app.getBuddyList()));
            // Moving carol back to group 1 re-sorts the tree with no further regroup call. Work
            // stays as an empty group.
            packet(2, "action", "update", "user", "carol", "screen", "carol", "status", "NLN", "group", "1");
            assertEquals("[Friends: carol Zed] [Work: ]", rows(app.getBuddyList()));
            app.regroupBuddyList(2, 0);
            assertEquals("[" + key.getLabel() + ": carol Zed]", rows(app.getBuddyList()));
        } finally {
            // Runs even when an assertion fails, restoring bobby's screen name and the flat,
            // name-sorted list.
            packet(2, "action", "update", "user", "bobby", "screen", "bobby", "status", "NLN");
            app.regroupBuddyList(0, 0);
        }
    }

    @Test
    public void chatKeepsThirtyMessagesAndItsParticipants() {
        unnamed.MainController screens = app.getScreens();
        TwoLineTextItem tab = screens.addEntry("room7", key, "room7");
        ChatEntry chat = (ChatEntry) tab.getData();
        for (int i = 1; i <= 31; i++) {
            screens.addMessage(tab, "line " + i, buddy("carol"));
        }
        Vector messages = chat.getMessages();
        assertEquals(30, messages.size());
        assertEquals("line 2", ((Message) messages.firstElement()).getText());
        assertEquals(5, ((Message) messages.firstElement()).getType());
        assertEquals(0, ((Message) messages.elementAt(1)).getType());

        // Returns true on adding a participant and false for someone already present, whatever the
        // second argument.
        assertTrue(chat.addParticipant("bobby", "room7"));
        assertFalse(chat.addParticipant("bobby", null));
        assertTrue(chat.addParticipant("carol", null));
        // The lookup by chat name ignores case: "ROOM7" finds the tab opened as "room7".
        assertSame(tab, screens.findEntry(key, "ROOM7"));
        assertTrue(((unnamed.ToggleTab) tab).isGroupChat());
        // Two participants make the tab a group chat, and dropping back to one ends that.
        chat.removeParticipant("bobby");
        assertEquals("[carol]", chat.getParticipants().toString());
        assertFalse(((unnamed.ToggleTab) tab).isGroupChat());
        // Removes the chat and closes its tab, so the other tests see no extra entry.
        screens.getChats().removeElement(chat);
        screens.getChatTabs().close(tab);
    }

    @Test
    public void recentChatsAreStoredPerAccountAndComeBack() throws Exception {
        RecentChats recent = RecentChats.getInstance();
        recent.updateChatTime(buddy("bobby"), 1000L);
        // The later time wins the top place: carol (2000) is listed before bobby (1000).
        recent.updateChatTime(buddy("carol"), 2000L);
        recent.flush();
        assertEquals("carol bobby", rows(recent.getChatList()));

        // Writes the record "recentchats" as XML. It carries the account id, and under the element
        // named by the account key it holds one child per contact with userID and lastChat.
        recent.saveChats(app.getAccount());
        XmlElement doc = XmlParser.parse(new InputStreamReader(new ByteArrayInputStream(Storage.read("recentchats"))));
        assertEquals("alice", doc.getAttribute("accountID"));
        Vector stored = doc.getChild(key.getKey()).getChildren();
        assertEquals(2, stored.size());
        assertEquals("carol", ((XmlElement) stored.elementAt(0)).getAttribute("userID"));
        assertEquals("2000", ((XmlElement) stored.elementAt(0)).getAttribute("lastChat"));

        // a contact made anew (as at the next sign-in) takes its stored time
        recent.loadChats(app.getAccount());
        Contact again = new Contact(key, "bobby");
        recent.touchChat(again);
        assertEquals(1000L, again.getLastChatTime());

        // a record of another account is dropped
        Account other = new Account("somebody", "secret9");
        // Loading for an account other than the one stored deletes the record, so read then
        // returns null.
        recent.loadChats(other);
        assertNull(Storage.read("recentchats"));
    }
}
