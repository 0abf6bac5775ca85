package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import server.StandInServer;
import unnamed.MidletHarness;
import unnamed.ProtocolPeer;

/**
 * The main account's jobs through ServerConnection and ServerEventHandler against the stand-in
 * server, over the socket and over HTTP polling (the socket port then has no listener, so the
 * socket check fails and the client falls back to HTTP).
 */
public class AccountJobsTest {

    private final MidletHarness h = new MidletHarness();
    private StandInServer server;

    @After
    public void tearDown() throws Exception {
        h.close();
        if (server != null) {
            server.stop();
        }
    }

    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** Starts the server; over HTTP the client's socket port is one nothing listens on. */
    private void serve(boolean http) throws Exception {
        server = h.startServer();
        if (http) {
            h.jad("Server-Socket-Port", String.valueOf(freePort()));
        }
    }

    /** A user made at the server (not signed in from the client). */
    private void makeUser(String login, String password) throws Exception {
        ProtocolPeer.signUp(server, login, password).close();
    }

    private void waitPopup(final String id) {
        h.waitFor("popup " + id, new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(h.popups().indexOf(id) >= 0);
            }
        });
    }

    /** Calibration, connection test and language, up to the start screen (24) with its focus set. */
    private MidletHarness toStart() throws Exception {
        return h.start().script("F L R wait:7 L L wait:24", false).waitFocus();
    }

    private Object connection() {
        return h.call(h.app(), "getConnection");
    }

    /** Points the client at two ports nothing listens on yet; returns them (socket, HTTP). */
    private int[] noServer() throws Exception {
        int[] ports = {freePort(), freePort()};
        h.jad("Server-Host", "localhost").jad("Server-Socket-Port", String.valueOf(ports[0]))
                .jad("Server-Http-Port", String.valueOf(ports[1]));
        return ports;
    }

    /** Without a server the connection test fails over both transports (19); Retry, with one, passes. */
    @Test
    public void connectionTestFailsWithoutServerAndPassesOnRetry() throws Exception {
        int[] ports = noServer();
        h.start().script("F L R wait:19", false);
        server = new StandInServer("localhost", ports[0], ports[1]);
        server.start();
        h.fire().waitPanel(7);
    }

    /**
     * The server is gone when signing in: both checks fail, the sign-out screen (13) offers
     * Retry, which sends the same sign-in again once the server is back.
     */
    @Test
    public void failedSignInIsRetried() throws Exception {
        int[] ports = noServer();
        server = new StandInServer("localhost", ports[0], ports[1]);
        server.start();
        toStart().script("F F type:alice1 D F type:secret1", false);
        server.stop();
        h.rightSoft().waitPanel(13);
        server = new StandInServer("localhost", ports[0], ports[1]);
        server.start();
        makeUser("alice1", "secret1");
        h.rightSoft().waitPanel(0);
    }

    /** Signs in alice1 (made at the server) over the socket and closes the did-you-know bubble. */
    private void signIn() throws Exception {
        server = h.startServer();
        makeUser("alice1", "secret1");
        toStart().script("F F type:alice1 D F type:secret1 R wait:0", false);
        waitPopup("dyk");
        h.down();
    }

    /**
     * The main account's edit form holds the e-mail the server sent (packet 19); two
     * different new passwords show the invalid-entry dialog, and a new password reaches the
     * server, which then takes it for a sign-in.
     */
    @Test
    public void mainAccountEditReachesTheServer() throws Exception {
        signIn();
        h.script("R RIGHT F", false);
        h.waitFor("the e-mail from the server", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf("alice1@example.com".equals(h.text("email")));
            }
        });
        h.script("F type:secret9 D F type:secret8 L", false);
        assertEquals(h.dump(), "[invalidentry]", h.popups());
        h.script("L F type:secret9 D F type:secret9 L", false);
        h.waitFor("a sign-in with the new password", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                new ProtocolPeer(server).send("ea_login", "e_user", "alice1", "e_password", "secret9", "e_network", "MASTER");
                return Boolean.TRUE;
            }
        });
    }

    /**
     * Right after sign-up, a network account signs out (the server's packet 1 ends the sign-out
     * quietly, state 3) and signs in again (state 2).
     */
    @Test
    public void networkAccountSignsOutAndInAgain() throws Exception {
        signUp(false);
        final Object key = ((Vector) h.call(h.app(), "getEntries")).elementAt(0);
        h.script("R RIGHT D F D F", false);
        h.waitFor("the sign-out", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Integer.valueOf(3).equals(h.call(key, "getState")));
            }
        });
        assertEquals(h.dump(), "[]", h.popups());
        h.script("D F", false);
        assertEquals(h.dump(), "Sign in", h.text("signbutton_pres"));
        h.script("D D F", false);
        h.waitFor("the sign-in", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Integer.valueOf(2).equals(h.call(key, "getState")));
            }
        });
    }

    /**
     * A network account's Delete asks, removes it here and at the server; adding it
     * again (Add, network, name, password, Sign in) signs it in.
     */
    @Test
    public void networkAccountIsRemovedAndAddedAgain() throws Exception {
        signIn();
        h.script("R RIGHT D F D D F", false);
        assertEquals(h.dump(), "[remove_account]", h.popups());
        h.leftSoft();
        // the server's answer to ea_remove_login brings the list back
        h.waitFor("the accounts list", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf("account".equals(h.focusedId()));
            }
        });
        final Vector entries = (Vector) h.call(h.app(), "getEntries");
        assertEquals(0, entries.size());
        assertEquals(h.dump(), null, h.find("RALNEREXalice1"));
        h.script("D F F D F type:alice1 D F type:secret1 L", false);
        h.waitFor("the account signed in", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(entries.size() == 1 && Integer.valueOf(2).equals(h.call(entries.elementAt(0), "getState")));
            }
        });
        // an account added on the second network (its first add sets its password): its buddy there is seen online
        ProtocolPeer bob = ProtocolPeer.signUp(server, "bobby", "secret2");
        bob.send("ea_add_login", "e_user", "bob@fb.com", "e_password", "fbpass2", "e_service", "FACEBOOK", "e_network", "MASTER");
        bob.waitPacket(20, "service", "FACEBOOK");
        h.script("D D F F F D F type:al@fb.com D F type:fbpass1 L", false);
        h.waitFor("bob@fb.com online", new Callable<Boolean>() {
            public Boolean call() {
                for (Object c : (Vector) h.call(h.call(h.app(), "getBuddyList"), "collectItems")) {
                    if ("bob@fb.com".equals(h.call(c, "getId"))) {
                        return Boolean.valueOf("NLN".equals(h.call(h.call(c, "getStatus"), "getCode")));
                    }
                }
                return Boolean.FALSE;
            }
        });
        bob.close();
    }

    /**
     * Ticking "sign in invisibly" warns once ("Don't show again" ends the warnings); the
     * sign-in then announces the account invisible.
     */
    @Test
    public void silentSignInWarnsOnceAndSignsInInvisible() throws Exception {
        server = h.startServer();
        makeUser("alice1", "secret1");
        toStart().script("F F type:alice1 D F type:secret1 D F", false);
        assertEquals(h.dump(), "[silent_warning]", h.popups());
        h.script("R F F", false);
        assertEquals(h.dump(), "[]", h.popups());
        h.script("R wait:0", false);
        assertEquals("HDN", h.call(h.call(h.call(h.app(), "getAccount"), "getStatus"), "getCode"));
    }

    /** Sign-up: a name the server already has is marked taken when the field is left (ea_availability). */
    @Test
    public void takenNameIsRefusedBySignUp() throws Exception {
        server = h.startServer();
        makeUser("alice1", "secret1");
        toStart().script("D F F type:alice1 D", false);
        final Object name = h.call(h.content(9), "find", "username");
        h.waitFor("the name check", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Integer.valueOf(1).equals(h.call(name, "getValidationState")));
            }
        });
        assertTrue(h.dump(), h.dump().indexOf("\"This username is already taken.\"") >= 0);
    }

    /** A refused sign-up (packet 24) clears the account; a main and a network sign-in after it still reach the contacts. */
    @Test
    public void signInsAfterARefusedSignUpReachTheContacts() throws Exception {
        signIn();
        h.call(connection(), "handlePacket", "24:0:alice1:MASTER:operation=create;status=FAIL;msg=KO_taken");
        h.call(connection(), "handlePacket", "0:0:alice1:MASTER:");
        h.call(connection(), "handlePacket", "0:0:alice1:RALNEREX:");
        h.flush();
        assertEquals(h.dump(), 0, h.panel());
    }

    /**
     * Signed in elsewhere, the session gets packet 1 and shows its reason once; it stays out:
     * its next polls, or its recover when the socket breaks, are answered, with no second alert and
     * no new sign-in (which would throw the other one out).
     */
    private void signedInElsewhere(boolean http) throws Exception {
        serve(http);
        makeUser("alice1", "secret1");
        toStart().script("F F type:alice1 D F type:secret1 R wait:0", false);
        new ProtocolPeer(server).send("ea_login", "e_user", "alice1", "e_password", "secret1", "e_network", "MASTER");
        waitPopup("disconnected");
        assertTrue(h.dump(), h.dump().indexOf("Signed in elsewhere") >= 0);
        h.waitFor("its soft key", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf("OK".equals(h.softKeys()[0]));
            }
        });
        h.leftSoft();
        if (http) {
            h.waitFor("a poll after the packet", new Callable<Boolean>() {
                public Boolean call() {
                    return Boolean.valueOf(((Integer) h.get(connection(), "pollDelay")).intValue() > 7000);
                }
            });
        } else {
            breakSocket();
            h.waitFor("the recover answered", new Callable<Boolean>() {
                public Boolean call() {
                    Object c = connection();
                    return Boolean.valueOf(Integer.valueOf(0).equals(h.get(c, "reconnectAttempts"))
                            && h.call(h.get(c, "requestQueue"), "isEmpty").equals(Boolean.TRUE)
                            && h.call(h.get(c, "sentQueue"), "isEmpty").equals(Boolean.TRUE));
                }
            });
        }
        assertEquals(h.dump(), "[]", h.popups());
    }

    /** Signed in elsewhere, the socket session is told once (packet 1) and stays out. */
    @Test
    public void signInElsewhereIsShownOnceOverTheSocket() throws Exception {
        signedInElsewhere(false);
    }

    /** Signed in elsewhere over HTTP, the client is told once and stays out. */
    @Test
    public void signInElsewhereIsShownOnceOverHttp() throws Exception {
        signedInElsewhere(true);
    }

    /** After sign-up, a network the new user fails to add from the settings shows its error there. */
    @Test
    public void failedAddAfterSignUpStaysInTheSettings() throws Exception {
        signUp(false);
        // the address is already taken on that network, with another password
        ProtocolPeer.signUp(server, "bobby", "secret2").send("ea_add_login", "e_user", "fb@xx.com", "e_password", "other1",
                "e_service", "FACEBOOK", "e_network", "MASTER");
        h.script("R RIGHT D D F F F D F type:fb@xx.com D F type:fbpass1 L", false);
        waitPopup("addlogin_error");
        assertEquals(h.dump(), 2, h.panel());
    }

    private void signUp(boolean http) throws Exception {
        serve(http);
        toStart().script("D F F type:alice1 D", false);
        // the name is checked with the server (ea_availability) when the field is left
        final Object name = h.call(h.content(9), "find", "username");
        h.waitFor("the name check", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Integer.valueOf(2).equals(h.call(name, "getValidationState")));
            }
        });
        h.script("F type:secret1 D F type:secret1 D F type:a@bb.com D F type:25 D F D D D F wait:0", false);
    }

    private void signUpSignOutAndSignIn(boolean http) throws Exception {
        signUp(http);
        // the new account is online (it announced NLN; it stayed OFFLINE and sent FLN once in)
        assertEquals("NLN", h.call(h.call(h.call(h.app(), "getAccount"), "getStatus"), "getCode"));
        // a personal message, set as My account sets it, is hers again after the next sign-in
        Object account = h.call(h.app(), "getAccount");
        h.call(account, "setStatusMessage", "Gone fishing", Boolean.TRUE);
        h.call(h.call(h.app(), "getConnection"), "sendStatus", account);
        h.menu("Quit");
        waitPopup("exit");
        h.leftSoft();
        h.waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(h.ended());
            }
        });
        h.restart();
        assertEquals(h.dump(), "alice1", h.text("username"));
        h.rightSoft().waitPanel(0);
        assertEquals("NLN", h.call(h.call(h.call(h.app(), "getAccount"), "getStatus"), "getCode"));
        h.waitFor("her personal message", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf("Gone fishing".equals(h.call(h.call(h.app(), "getAccount"), "getStatusMessage", Boolean.FALSE)));
            }
        });
    }

    /** A new user signs up, quits (signs out), and signs in again. */
    @Test
    public void signUpSignOutAndSignInOverTheSocket() throws Exception {
        signUpSignOutAndSignIn(false);
    }

    @Test
    public void signUpSignOutAndSignInOverHttp() throws Exception {
        signUpSignOutAndSignIn(true);
    }

    private void wrongPassword(boolean http) throws Exception {
        serve(http);
        makeUser("alice1", "secret1");
        toStart().script("F F type:alice1 D F type:wrong99 R", false);
        waitPopup("updatemessage");
        assertEquals(h.dump(), 10, h.panel());
        assertTrue(h.dump(), h.dump().indexOf("\"Invalid username or password\"") >= 0);
    }

    /** A wrong password shows the server's error over the sign-in form. */
    @Test
    public void wrongPasswordShowsTheServerErrorOverTheSocket() throws Exception {
        wrongPassword(false);
    }

    @Test
    public void wrongPasswordShowsTheServerErrorOverHttp() throws Exception {
        wrongPassword(true);
    }

    /** A refused password that starts with a capital is tried once more with a small letter. */
    @Test
    public void capitalisedPasswordIsRetriedInLowerCase() throws Exception {
        server = h.startServer();
        makeUser("alice1", "secret1");
        toStart().script("F F type:alice1 D F type:Secret1 R wait:0", false);
        assertEquals("secret1", h.call(h.call(h.app(), "getAccount"), "getPassword"));
    }

    /** The password request goes out; the server answers it, for a name it does not know with an alert. */
    @Test
    public void forgottenPasswordIsAnsweredOverTheSocket() throws Exception {
        server = h.startServer();
        makeUser("alice1", "secret1");
        toStart().script("F L D F F type:alice1 R", false);
        assertTrue(h.dump(), h.popups().startsWith("[ea_forgot_go"));
        Hashtable request = (Hashtable) ((Vector) h.call(h.app(), "getPendingRequests")).elementAt(0);
        assertEquals("ea_retrieve_password", request.get("e_action"));
        h.leftSoft();
        h.waitFor("the answer", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(h.call(h.get(connection(), "requestQueue"), "isEmpty").equals(Boolean.TRUE)
                        && h.call(h.get(connection(), "sentQueue"), "isEmpty").equals(Boolean.TRUE));
            }
        });
        h.flush();
        assertEquals(h.dump(), "[]", h.popups());
        // the answer brings the server's alert for a name it does not know
        h.script("L D F F type:nobody9 R", false);
        assertTrue(h.dump(), h.popups().startsWith("[ea_forgot_go"));
        h.leftSoft();
        waitPopup("system");
        assertTrue(h.dump(), h.dump().indexOf("Unknown user: nobody9") >= 0);
    }

    /**
     * The connection drops while signed in; the client notices at its next request, sends
     * recover, and the packet the server kept meanwhile (a buddy request) arrives.
     */
    private void droppedConnection(boolean http) throws Exception {
        serve(http);
        makeUser("alice1", "secret1");
        ProtocolPeer bob = ProtocolPeer.signUp(server, "bob22", "secret2");
        toStart().script("F F type:alice1 D F type:secret1 R wait:0", false);
        HttpServer listener = null;
        if (http) {
            listener = (HttpServer) field(server, "http");
            listener.stop(0);
            // the next request at once, not after the poll's grown delay
            nextRequest();
        } else {
            breakSocket();
        }
        h.waitFor("the client to notice", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(!Integer.valueOf(0).equals(h.get(connection(), "reconnectAttempts")));
            }
        });
        bob.befriend("alice1");
        if (http) {
            HttpServer again = HttpServer.create(new InetSocketAddress("localhost", listener.getAddress().getPort()), 50);
            final Method exchange = StandInServer.class.getDeclaredMethod("exchange", HttpExchange.class);
            exchange.setAccessible(true);
            again.setExecutor(Executors.newCachedThreadPool());
            again.createContext("/", new HttpHandler() {
                public void handle(HttpExchange e) {
                    try {
                        exchange.invoke(server, e);
                    } catch (Exception x) {
                        // a request the client gave up on
                    }
                }
            });
            again.start();
            Field f = StandInServer.class.getDeclaredField("http");
            f.setAccessible(true);
            f.set(server, again);
        }
        waitPopup("new");
        assertTrue(h.dump(), h.dump().indexOf("bob22") >= 0);
        bob.close();
    }

    /** The server's end of alice1's sockets closes (bob's stays); the client's next request, a ping, sets off its recover. */
    private void breakSocket() {
        h.waitFor("the end of the stream", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (Object c : (Set<?>) field(server, "conns")) {
                    Object session = field(c, "session");
                    if (session != null && "alice1".equals(field(field(session, "user"), "login"))) {
                        method(c, "close").invoke(c);
                    }
                }
                return Boolean.valueOf(Boolean.FALSE.equals(h.get(connection(), "connected")));
            }
        });
        nextRequest();
    }

    private void nextRequest() {
        Hashtable ping = new Hashtable();
        ping.put("e_action", "ping");
        h.call(connection(), "enqueue", ping);
    }

    @Test
    public void droppedConnectionIsRecoveredOverTheSocket() throws Exception {
        droppedConnection(false);
    }

    @Test
    public void droppedConnectionIsRecoveredOverHttp() throws Exception {
        droppedConnection(true);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Method method(Object o, String name) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m;
    }
}
