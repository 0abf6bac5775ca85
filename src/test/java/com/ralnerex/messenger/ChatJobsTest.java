/*
 * Each test drives alice's MIDlet through the harness h with key presses, soft keys, typing and
 * menu picks, while her buddies are ProtocolPeer objects that send named commands with e_
 * arguments and wait for packets of a numbered kind whose fields match the given pairs. The
 * SignedIn helper s is built from the buddy names, lets those peers act before or after start, and
 * hands out their peers, chat tabs and message lists. Widgets are read through h.call and h.get by
 * member name, and changes that arrive from the network are awaited with waitFor conditions rather
 * than asserted at once.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import unnamed.MidletHarness;
import unnamed.ProtocolPeer;

/**
 * Chats of the MIDlet, signed in as alice, with buddies that are raw protocol peers of the
 * in-process stand-in server: presence, messages both ways with typing, offline messages, closing
 * a chat, nudges, group chat and the recent chats across a restart.
 */
public class ChatJobsTest {

    private final MidletHarness h = new MidletHarness();
    /**
     * Set as the first step of every test, because tearDown closes it for each one.
     */
    private SignedIn s;

    @After
    public void tearDown() throws Exception {
        s.close();
    }

    @Test
    public void buddiesSeeEachOtherAndChatBothWaysWithTyping() throws Exception {
        s = new SignedIn(h, "bobby").start();
        final ProtocolPeer bob = s.peer("bobby");
        // Waiting on both sides for NLN first means the chat starts with each side already seeing
        // the other present.
        s.waitStatus("bobby", "NLN");
        bob.waitPacket(2, "user", "alice", "status", "NLN");

        s.select("bobby");
        h.fire();
        // Opening the chat is seen by bob as a kind-4 packet with mode on; once the text is sent
        // he gets the message and then mode off, awaited in that order.
        bob.waitPacket(4, "from", "alice", "mode", "on");
        h.type("hello bob");
        assertEquals("hello bob", bob.waitPacket(3, "from", "alice").get("msg"));
        bob.waitPacket(4, "from", "alice", "mode", "off");
        s.waitMessage("bobby", "hello bob"); // the next paint adds it

        // Bob's typing notice sets the tab's filter to "typing"; his next message must set it back
        // to null.
        bob.send("typing", "e_user", "alice", "e_mode", "on", "e_network", "RALNEREX");
        h.waitFor("the typing mark on bobby's tab", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf("typing".equals(h.get(s.tab("bobby"), "filter")));
            }
        });
        bob.send("send_message", "e_user", "alice", "e_message", "hi alice", "e_network", "RALNEREX");
        s.waitMessage("bobby", "hi alice");
        h.waitFor("the typing mark gone", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(h.get(s.tab("bobby"), "filter") == null);
            }
        });

        // more than the chat can show: it scrolls to the newest
        for (int i = 0; i < 12; i++) {
            bob.send("send_message", "e_user", "alice", "e_message", "line " + i, "e_network", "RALNEREX");
        }
        s.waitMessage("bobby", "line 11");
        h.waitFor("the newest message in view", new Callable<Boolean>() {
            public Boolean call() {
                Object tab = s.tab("bobby");
                Object last = ((java.util.Vector<?>) h.call(tab, "getChildren")).lastElement();
                int scroll = (Integer) h.get(tab, "scrollY");
                return Boolean.valueOf(scroll > 0 && (Integer) h.get(last, "y") + (Integer) h.get(last, "height")
                        <= scroll + (Integer) h.get(tab, "innerHeight"));
            }
        });
        for (Object m : (java.util.Vector<?>) h.call(s.tab("bobby"), "getChildren")) {
            assertEquals(h.dump(), Boolean.TRUE, h.call(m, "isExpanded")); // whole, with its time
        }
        // the focused message is drawn in its focus box
        java.awt.image.BufferedImage shot = h.shot();
        Object focused = h.focused();
        // toLocalX(0) and toLocalY(0) map screen point 0 into the message's own coordinates, so
        // their negation is the message's position on screen.
        int left = -(Integer) h.call(focused, "toLocalX", 0), top = -(Integer) h.call(focused, "toLocalY", 0);
        boolean box = false;
        // The scan covers the message's bounds clipped to the screenshot, and the alpha byte is
        // masked off before comparing with 0x6DD0F7.
        for (int x = Math.max(left, 0); x < Math.min(left + (Integer) h.call(focused, "getWidth"), shot.getWidth()); x++) {
            for (int y = Math.max(top, 0); y < Math.min(top + (Integer) h.call(focused, "getHeight"), shot.getHeight()); y++) {
                box |= (shot.getRGB(x, y) & 0xffffff) == 0x6DD0F7;
            }
        }
        assertTrue(h.dump(), box);

        // reading an older message, a new one leaves the focus; its lines, emoticon and all, fit
        final Object reading = h.up().focused();
        bob.send("send_message", "e_user", "alice", "e_message", "hi quentin, reply one :) nice", "e_network", "RALNEREX");
        s.waitMessage("bobby", "hi quentin, reply one :) nice");
        h.flush();
        assertTrue(h.dump(), reading == h.focused());
        final java.util.Vector<?> chat = (java.util.Vector<?>) h.call(s.tab("bobby"), "getChildren");
        // Every wrapped line, measured from offset 0, must fit within the message's innerWidth.
        for (Object line : (Object[]) h.get(chat.lastElement(), "wrappedLines")) {
            assertTrue(h.dump(), (Integer) h.call(h.statics("com.ralnerex.messenger.ThemeManager", "getInstance"),
                    "measureTotalWidth", line, 0) <= (Integer) h.get(chat.lastElement(), "innerWidth"));
        }
        // resting on the newest, the next one takes the focus
        h.down().down();
        bob.send("send_message", "e_user", "alice", "e_message", "line 13", "e_network", "RALNEREX");
        h.waitFor("the newest message focused", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(chat.lastElement() == h.focused() && "line 13".equals(h.text(h.focused())));
            }
        });
        // a message of six rows draws them all, with their shadows and descenders, inside its height
        final String rows = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen :) sixteen seventeen and on my phone";
        bob.send("send_message", "e_user", "alice", "e_message", rows, "e_network", "RALNEREX");
        s.waitMessage("bobby", rows);
        h.up();
        Object message = chat.lastElement();
        // The test expects wrappedLines to hold one entry more than the six rows drawn.
        assertEquals(h.dump(), 6, ((Object[]) h.get(message, "wrappedLines")).length - 1);
        java.awt.image.BufferedImage alone = h.paint(message, 8);
        // Every pixel of the lone painting from the message's height downward must be white, so no
        // shadow or descender is drawn below it.
        for (int y = (Integer) h.call(message, "getHeight"); y < alone.getHeight(); y++) {
            for (int x = 0; x < alone.getWidth(); x++) {
                assertEquals(h.dump(), 0xffffff, alone.getRGB(x, y) & 0xffffff);
            }
        }
    }

    @Test
    public void directTextInputSendsWhatIsTypedIntoTheChat() throws Exception {
        s = new SignedIn(h, "bobby").start();
        // Direct text input lets key presses go straight into the chat's input panel.
        h.call(h.call(h.app(), "getOptions"), "setDirectTextInput", Boolean.TRUE);
        // Nine messages fill the chat, so the input panel has to be scrolled into view below them.
        for (int i = 0; i < 9; i++) {
            s.peer("bobby").send("send_message", "e_user", "alice", "e_message", "line " + i, "e_network", "RALNEREX");
        }
        s.waitMessage("bobby", "line 8");
        s.select("bobby");
        h.fire();
        for (String text : new String[] {"hi", "yo"}) {
            // Two key presses type the text; before firing, the field's bottom must lie within
            // scrollY + innerHeight and the middle soft key must read Send.
            h.key(text.charAt(0)).key(text.charAt(1));
            Object tab = s.tab("bobby"), field = h.call(tab, "getInputPanel"); // below the messages, in view
            assertTrue(h.dump(), (Integer) h.get(field, "y") + (Integer) h.get(field, "height")
                    <= (Integer) h.get(tab, "scrollY") + (Integer) h.get(tab, "innerHeight"));
            assertEquals(h.dump(), "Send", h.softKeys()[1]);
            h.fire();
            assertEquals(text, s.peer("bobby").waitPacket(3, "from", "alice").get("msg"));
        }
        s.waitMessage("bobby", "yo");
        // a value wider than the field is drawn with its end in view: blanks, then letters
        for (int i = 0; i < 80; i++) {
            h.key(' ');
        }
        h.key('m').key('m').key('m');
        Object field = h.call(s.tab("bobby"), "getInputPanel");
        // w is the right edge inside the box; ink between w - 30 and w - 2 shows the final m's are
        // drawn there.
        int w = (Integer) h.get(field, "innerWidth") - (Integer) h.get(field, "offsetX") - 1; // the box's
        assertTrue(h.dump(), h.boxInk(field, w - 30, w - 2) > 0);
    }

    @Test
    public void messagesSentWhileOfflineArriveAtTheNextLogin() throws Exception {
        // Built without start, so bob's message and david's logout happen while alice is not
        // signed in.
        s = new SignedIn(h, "bobby", "david");
        s.peer("bobby").send("send_message", "e_user", "alice", "e_message", "while you were away", "e_network", "RALNEREX");
        s.peer("david").send("logout", "e_network", "MASTER");
        s.start();
        s.waitMessage("bobby", "while you were away");
        // The first entry of bob's messages is the notice line, and the contact is starred for the
        // unread offline message.
        assertEquals(h.dump(), "Received while you were offline", s.messages("bobby").firstElement());
        assertEquals(Boolean.TRUE, h.call(s.contact("bobby"), "isStarred"));

        s.waitStatus("david", "FLN");
        s.select("david");
        h.fire();
        h.type("see you later");
        s.waitMessage("david", "see you later");
        // David is offline, so the message waits on the server; a fresh peer then logs in as david
        // and must receive it in a kind-18 packet.
        s.waitAnswered();
        ProtocolPeer david = new ProtocolPeer(s.server);
        try {
            david.send("ea_login", "e_user", "david", "e_password", "secret2", "e_network", "MASTER");
            assertEquals("see you later", david.waitPacket(18, "from", "alice").get("msg"));
        } finally {
            david.close();
        }
    }

    @Test
    public void closingAChatRemovesItsTab() throws Exception {
        s = new SignedIn(h, "bobby").start();
        s.peer("bobby").send("send_message", "e_user", "alice", "e_message", "hi", "e_network", "RALNEREX");
        s.waitMessage("bobby", "hi");
        // Right moves from the contact list to bobby's tab, which must then be the current
        // content.
        h.right();
        assertEquals(h.dump(), s.tab("bobby"), h.call(h.content(0), "getCurrent"));
        s.menu("Close chat");
        assertNull(h.dump(), s.tab("bobby"));
    }

    @Test
    public void nudgesGoBothWays() throws Exception {
        s = new SignedIn(h, "bobby").start();
        ProtocolPeer bob = s.peer("bobby");
        bob.send("buzz", "e_user", "alice", "e_network", "RALNEREX");
        s.waitMessage("bobby", "bobby sent you a nudge.");
        h.right();
        s.menu("Send nudge");
        bob.waitPacket(12, "from", "alice");
        // The own nudge line is stored with its `c808080` prefix as part of the text.
        assertTrue(h.dump(), s.messages("bobby").contains("`c808080`You sent a nudge."));
    }

    @Test
    public void groupChatInvitesBuddiesWhoJoinAndTalk() throws Exception {
        s = new SignedIn(h, "bobby", "carol").start();
        ProtocolPeer bob = s.peer("bobby");
        ProtocolPeer carol = s.peer("carol");
        s.waitStatus("carol", "NLN");
        s.select("bobby");
        s.menu("Start group chat");
        // The invite list opens focused on bobby; down and fire pick the next row, and the left
        // soft key sends.
        assertEquals(h.dump(), "bobby", h.text(h.focused()));
        h.down().fire();
        h.leftSoft();
        String room = bob.waitPacket(17, "user", "alice").get("room");
        // Both invitations must name the same room.
        assertEquals(room, carol.waitPacket(17, "user", "alice").get("room"));

        // Bob accepts and carol declines, so the participants must be bobby alone.
        bob.send("accept_invitation", "e_room", room, "e_network", "RALNEREX");
        carol.send("decline_invitation", "e_room", room, "e_network", "RALNEREX");
        s.waitMessage(room, "bobby has joined the chat.");
        bob.send("send_message_room", "e_room", room, "e_message", "hi all", "e_network", "RALNEREX");
        s.waitMessage(room, "hi all");
        assertEquals(h.dump(), "[bobby]", h.call(h.call(s.tab(room), "getData"), "getParticipants").toString());
        h.right();
        assertEquals(h.dump(), s.tab(room), h.call(h.content(0), "getCurrent"));
        h.fire();
        h.type("hi bob");
        Map<String, String> said = bob.waitPacket(3, "from", "alice");
        assertEquals(room, said.get("room"));
        assertEquals("hi bob", said.get("msg"));

        // carol, invited again from the chat, joins; the participants, left for the contacts and
        // back, then Back: later messages take the focus
        s.menu("Start group chat");
        // Invited again from inside the chat, carol now accepts, and the same room is named.
        h.fire().leftSoft();
        assertEquals(room, carol.waitPacket(17, "user", "alice").get("room"));
        carol.send("accept_invitation", "e_room", room, "e_network", "RALNEREX");
        s.waitMessage(room, "carol has joined the chat.");
        s.menu("View participants");
        h.left().right().rightSoft();
        bob.send("send_message_room", "e_room", room, "e_message", "later", "e_network", "RALNEREX");
        h.waitFor("the focus on the later message", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf("later".equals(h.text(h.focused())));
            }
        });
    }

    @Test
    public void invitationsAreDeclinedOrAccepted() throws Exception {
        s = new SignedIn(h, "bobby").start();
        ProtocolPeer bob = s.peer("bobby");
        bob.send("invite_contact", "e_room", "room1", "e_user", "alice", "e_message", "join us", "e_network", "RALNEREX");
        waitInvitation();
        // The right soft key declines: bob gets a kind-10 packet with action left and no room tab
        // is made; the left soft key below accepts with action joined.
        h.rightSoft();
        assertEquals("room1", bob.waitPacket(10, "action", "left", "user", "alice").get("room"));
        assertNull(h.dump(), s.tab("room1"));

        bob.send("invite_contact", "e_room", "room2", "e_user", "alice", "e_message", "join us", "e_network", "RALNEREX");
        waitInvitation();
        h.leftSoft();
        assertEquals("room2", bob.waitPacket(10, "action", "joined", "user", "alice").get("room"));
        bob.send("send_message_room", "e_room", "room2", "e_message", "welcome", "e_network", "RALNEREX");
        s.waitMessage("room2", "welcome");
    }

    /**
     * Waits until the popup list reads exactly [invitation], so a second popup would keep it
     * waiting.
     */
    private void waitInvitation() {
        h.waitFor("the invitation", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(h.popups().equals("[invitation]"));
            }
        });
    }

    @Test
    public void recentChatsSurviveARestart() throws Exception {
        s = new SignedIn(h, "bobby", "carol").start();
        s.select("carol");
        h.fire();
        h.type("hello carol");
        s.peer("carol").waitPacket(3, "from", "alice");
        h.left();
        // Carol is listed twice, once after the Recent chats header, and the same rows must return
        // after a restart and a new sign-in.
        assertEquals(h.dump(), "[[Recent chats], carol, bobby, carol]", s.rows().toString());

        h.restart();
        s.signIn();
        assertEquals(h.dump(), "[[Recent chats], carol, bobby, carol]", s.rows().toString());
    }
}
