package com.ralnerex.messenger;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import unnamed.MidletHarness;
import unnamed.ProtocolPeer;

/**
 * Test helper: the MIDlet signed in as "alice" on the in-process stand-in server, with buddies
 * that are raw protocol peers (mutual buddies unless told otherwise), and readers of what her
 * contact list and chats hold.
 */
final class SignedIn {

    final MidletHarness h;
    final server.StandInServer server;
    final Map<String, ProtocolPeer> peers = new HashMap<String, ProtocolPeer>();

    /** Starts the server and makes alice and each buddy there; none of them signed in to the MIDlet yet. */
    SignedIn(MidletHarness h, String... buddies) throws Exception {
        this.h = h;
        server = h.startServer();
        ProtocolPeer alice = ProtocolPeer.signUp(server, "alice", "secret1");
        for (String b : buddies) {
            ProtocolPeer p = ProtocolPeer.signUp(server, b, "secret2");
            p.befriend("alice");
            alice.send("accept_contact", "e_user", b, "e_add", "true", "e_network", "RALNEREX");
            peers.put(b, p);
        }
        alice.send("logout", "e_network", "MASTER");
        alice.close();
    }

    ProtocolPeer peer(String name) {
        return peers.get(name);
    }

    /** Starts the MIDlet (first run: calibration, language, start screen) and signs in as alice. */
    SignedIn start() throws Exception {
        h.start();
        h.call(h.call(h.app(), "getOptions"), "setShowDyk", Boolean.FALSE);
        h.script("F L R wait:7 L L wait:24", false).waitFocus();
        h.script("F wait:10 F type:alice D F type:secret1", false);
        return signIn();
    }

    /** Presses Sign in on the filled sign-in form and waits for every buddy in the contact list. */
    SignedIn signIn() {
        h.script("R wait:0", false);
        for (final String b : peers.keySet()) {
            h.waitFor(b + " in the contact list", new Callable<Boolean>() {
                public Boolean call() {
                    return Boolean.valueOf(contact(b) != null);
                }
            });
        }
        return this;
    }

    /** Waits until the server answered every request the MIDlet sent or queued. */
    void waitAnswered() {
        h.waitFor("the server's answers", new Callable<Boolean>() {
            public Boolean call() {
                Object conn = h.call(h.app(), "getConnection");
                return Boolean.valueOf(Boolean.TRUE.equals(h.call(h.get(conn, "requestQueue"), "isEmpty"))
                        && Boolean.TRUE.equals(h.call(h.get(conn, "sentQueue"), "isEmpty")));
            }
        });
    }

    void close() throws Exception {
        for (ProtocolPeer p : peers.values()) {
            p.close();
        }
        h.close();
    }

    /** The buddy of that id in alice's contact list, or null. */
    Object contact(String id) {
        Vector<?> all = (Vector<?>) h.call(h.call(h.app(), "getBuddyList"), "collectItems");
        for (Object c : all) {
            if (id.equals(h.call(c, "getId"))) {
                return c;
            }
        }
        return null;
    }

    /** The status code (NLN, FLN, BSY...) alice sees for the buddy. */
    String status(String id) {
        return (String) h.call(h.call(contact(id), "getStatus"), "getCode");
    }

    void waitStatus(final String id, final String code) {
        h.waitFor(id + " " + code, new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(contact(id) != null && code.equals(status(id)));
            }
        });
    }

    Object tree() {
        return h.call(h.screens(), "getContactsView");
    }

    /** The rows of the contact list as shown: "[group]" or the contact's display name, top down. */
    Vector<String> rows() {
        // the event thread rebuilds the rows at each paint, and program threads at each change:
        // two copies in a row that agree were not taken in the middle of a rebuild
        Vector<String> last = null;
        for (int i = 0; i < 50; i++) {
            final Vector<String> v = new Vector<String>();
            h.onEventThread(new Runnable() {
                public void run() {
                    h.call(tree(), "layout");
                    for (Object n : ((Vector<?>) h.get(tree(), "rows")).toArray()) {
                        v.addElement(n.getClass().getName().endsWith("Group") || n.getClass().getName().endsWith("List")
                                ? "[" + n + "]" : (String) h.call(n, "getDisplayName"));
                    }
                }
            });
            if (v.equals(last)) {
                break;
            }
            last = v;
        }
        return last;
    }

    /** Moves the selection of the contact list down to the row that shows this text. */
    SignedIn select(String row) {
        int i = rows().indexOf(row);
        if (i < 0) {
            throw new AssertionError(row + " not among " + rows());
        }
        for (int k = 0; k < 20 && ((Integer) h.get(tree(), "selected")).intValue() > i; k++) {
            h.up();
        }
        for (int k = 0; k < 20 && ((Integer) h.get(tree(), "selected")).intValue() < i; k++) {
            h.down();
        }
        if (((Integer) h.get(tree(), "selected")).intValue() != i) {
            throw new AssertionError("cannot select " + row + ": " + h.dump());
        }
        return this;
    }

    /** The chat tab with that name (the buddy's id or the room), or null. */
    Object tab(String name) {
        for (Object t : ((Vector<?>) h.call(h.content(0), "getTabs")).toArray()) {
            if (name.equals(h.call(t, "getId"))) {
                return t;
            }
        }
        return null;
    }

    /** The texts of the messages of a chat tab. */
    Vector<String> messages(String name) {
        Vector<String> v = new Vector<String>();
        for (Object m : ((Vector<?>) h.call(tab(name), "getChildren")).toArray()) { // a copy: replies add to it
            v.addElement(h.text(m));
        }
        return v;
    }

    void waitMessage(final String name, final String text) {
        h.waitFor("'" + text + "' in the chat " + name, new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(tab(name) != null && messages(name).contains(text));
            }
        });
    }

    /** Opens the soft-key menu and chooses the entry with that label. */
    SignedIn menu(String label) {
        h.menu(label);
        return this;
    }
}
