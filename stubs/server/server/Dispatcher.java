/*
 * Stand-in for the program's messaging server (the real one cannot be had): the in-memory state
 * (users, passwords, profiles, sessions, buddy lists with groups, pending requests, blocks, offline
 * messages, rooms, stored pictures and files, lifestream entries) and the handler of every request
 * the client sends. Each request gets exactly one reply; packets go to the sessions they concern.
 * An update, a notice, a banner and a survey are offered when the data folder holds their
 * properties files (check.properties, banner.properties, survey.properties; see README).
 * Besides the built-in network it serves the program's second network, whose sign-in service cannot
 * be had here: its accounts (e-mail addresses) are kept here too, the first add of an address sets
 * its password, and all of them are each other's buddies.
 * One lock (this object) guards everything.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

final class Dispatcher {
    /** The one built-in IM network; its login is the master login. */
    static final String NET = "RALNEREX";
    /** The second network, whose logins are e-mail addresses. */
    static final String MAIL_NET = "FACEBOOK";
    private static final String MASTER = "MASTER";
    /** A session whose socket broke, or an HTTP session that stopped polling, lives this long. */
    private static final long GRACE = 120000L;
    /** Replies over HTTP to these carry no packets (the client reads the body before the headers). */
    private static final Set<String> NO_BODY = new HashSet<>(Arrays.asList(
            "check", "ea_login", "ea_create", "recover", "retrieve_file", "proxy", "get_contacts"));
    private static final Set<String> NEED_SESSION = new HashSet<>(Arrays.asList(
            "status", "screen", "ea_get_profile", "save_profile", "ea_update_profile", "ea_login_network",
            "ea_add_login", "ea_update_login", "ea_remove_login", "add_contact", "accept_contact",
            "delete_contact", "block_contact", "unblock_contact", "send_message", "send_message_room",
            "typing", "typing_room", "buzz", "buzz_room", "invite_contact", "accept_invitation",
            "decline_invitation", "leave_room", "set_picture", "request_picture", "send_file",
            "enable_lifestream", "comment", "like", "post_message", "poll"));

    private final String host;
    private final Path dataDir;
    private int socketPort;
    private int httpPort;
    private long clock;
    private int counter;
    private int tipCount;
    private final Random random = new Random();
    private final Map<String, User> users = new HashMap<>();
    private final Map<User, Session> online = new HashMap<>();
    private final Map<String, Session> byKey = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Entry> entries = new ArrayList<>();

    Dispatcher(String host, File dataDir) {
        this.host = host;
        this.dataDir = dataDir.toPath().toAbsolutePath().normalize();
    }

    synchronized void setPorts(int socketPort, int httpPort) {
        this.socketPort = socketPort;
        this.httpPort = httpPort;
    }

    // ---- transports -------------------------------------------------------------------------

    synchronized void socketRequest(StandInServer.Conn c, Map<String, String> q) {
        c.deferring = true;
        Reply r = handle(q, c, null);
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> f : r.fields.entrySet()) {
            line.append(f.getKey()).append('=').append(StandInServer.encode(f.getValue())).append(';');
        }
        byte[] head = line.append('\n').toString().getBytes();
        if (r.data != null) {
            byte[] block = Arrays.copyOf(head, head.length + r.data.length);
            System.arraycopy(r.data, 0, block, head.length, r.data.length);
            head = block;
        }
        c.deferring = false;
        c.send(head);
        c.flush();
    }

    /** Handles an HTTP request; poll waits up to e_timeout (at most 5 s) for packets. */
    synchronized Reply httpRequest(Map<String, String> q, String cookieHeader) {
        Reply r = handle(q, null, cookie(cookieHeader));
        String action = q.get("e_action");
        Session s = r.session;
        if (s != null && !s.dead && !NO_BODY.contains(action) && "OK".equals(r.fields.get("e_result"))) {
            if ("poll".equals(action)) {
                long end = System.currentTimeMillis() + Math.min(number(q.get("e_timeout"), 5000L), 5000L);
                long left;
                while (s.outbox.isEmpty() && !s.dead && (left = end - System.currentTimeMillis()) > 0) {
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Out o : s.outbox) {
                body.write(o.line, 0, o.line.length);
            }
            r.data = body.toByteArray();
        }
        return r;
    }

    synchronized void dropped(StandInServer.Conn c) {
        Session s = c.session;
        if (s != null && s.conn == c) {
            s.conn = null;
            s.droppedAt = System.currentTimeMillis();
        }
        c.session = null;
    }

    /** Ends sessions past their grace time; their unread chat messages become offline messages. */
    synchronized void expire() {
        long t = System.currentTimeMillis();
        for (Session s : new HashSet<>(byKey.values())) {
            if (s.main == null && (s.http ? t - s.lastSeen > GRACE : s.conn == null && t - s.droppedAt > GRACE)) {
                keepUnread(s);
                end(s, true);
            }
        }
    }

    /** The chat messages the session's client has not acknowledged become offline messages. */
    private static void keepUnread(Session s) {
        for (Out o : s.outbox) {
            if (o.type == 3 && o.get("room") == null) {
                o.to.offline.add(new String[] {o.get("from"), o.get("msg"), Long.toString(o.time)});
            }
        }
    }

    /** Stored picture or file, else a file of the data folder; null when absent. */
    byte[] file(String path) {
        synchronized (this) {
            byte[] stored = files.get(path);
            if (stored != null) {
                return stored;
            }
        }
        Path p = dataDir.resolve(path.replaceFirst("^/+", "")).normalize();
        try {
            return p.startsWith(dataDir) && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ---- requests ---------------------------------------------------------------------------

    static final class Reply {
        final Map<String, String> fields = new LinkedHashMap<>();
        byte[] data;
        String type;
        Session session;

        Reply put(String key, Object value) {
            fields.put(key, String.valueOf(value));
            return this;
        }
    }

    private Reply handle(Map<String, String> q, StandInServer.Conn conn, String headerSid) {
        String a = q.containsKey("e_action") ? q.get("e_action") : "";
        // taken before any packet this request causes, so it never acknowledges one unseen
        long time = now();
        Session s = conn != null ? conn.session : null;
        for (String key : new String[] {headerSid, q.get("sid"), cookie(q.get("Cookie")), q.get("e_hash")}) {
            if (s == null && key != null) {
                s = byKey.get(key);
            }
        }
        // a request of a network session names it by its hash; the rest is kept by the main session
        Session n = byKey.get(q.get("e_hash"));
        s = s != null && s.main != null ? s.main : s;
        Reply r = new Reply();
        r.session = s;
        if (s != null) {
            s.lastSeen = System.currentTimeMillis();
            ack(s, q.get("e_time"));
        }
        if (s == null && NEED_SESSION.contains(a)) {
            r.put("e_result", "KO").put("e_error", "poll".equals(a) ? "Session expired" : "Not logged in");
        } else {
            r.put("e_result", "OK");
            if (s != null && s.replaced && a.equals("ea_login_network")) {
                // signing in again here takes the account back from the session that replaced this one
                if (online.get(s.user) != null) {
                    replace(online.get(s.user));
                }
                s.replaced = false;
                online.put(s.user, s);
            }
            String error = null;
            try {
                if (s == null) {
                    error = action(a, q, conn, r);
                } else if (!s.replaced || !NEED_SESSION.contains(a)) {
                    // signed in elsewhere, the session's other requests are answered without effect
                    error = action(a, q, n != null && n.main == s ? n : s, conn, r);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                error = "Server error: " + e;
            }
            if (error != null) {
                r.put("e_result", "KO").put("e_error", error);
            }
        }
        r.put("e_time", time);
        return r;
    }

    /** Actions that need no session; returns the error text of a KO reply, or null. */
    private String action(String a, Map<String, String> q, StandInServer.Conn conn, Reply r) {
        switch (a) {
            case "check": {
                // the data folder's check.properties: an update (version, download: a file of the
                // folder) and a notice shown as the program's alert (notice, status 1 or 2)
                Properties check = data("check.properties");
                String notice = check.getProperty("notice");
                boolean update = check.getProperty("download") != null && newer(check.getProperty("version"), q.get("e_build"));
                r.put("e_status", notice == null ? "0" : "2".equals(check.getProperty("status")) ? "2" : "1")
                        .put("e_updateavailable", update);
                if (notice != null) {
                    r.put("e_error", notice);
                }
                if ((update || notice != null) && check.getProperty("download") != null) {
                    // the program's alert is the update dialog: its OK opens this address too
                    r.put("e_update", "http://" + host + ":" + httpPort + "/" + check.getProperty("download"));
                }
                r.put("e_server", conn != null ? host : host + ":" + httpPort).put("e_port", socketPort);
                return null;
            }
            case "ea_availability": {
                String error = loginError(q.get("e_user"));
                if (error == null && users.containsKey(lower(q.get("e_user")))) {
                    error = "LOGINNAME_TAKEN";
                }
                r.put("e_available", error == null ? "yes" : "no");
                if (error != null) {
                    r.put("e_error", error);
                }
                return null;
            }
            case "ea_create":
                return create(q, conn, r);
            case "ea_login": {
                User u = users.get(lower(q.get("e_user")));
                if (u == null || !u.password.equals(q.get("e_password"))) {
                    return "Invalid username or password";
                }
                login(u, q, conn, r);
                return null;
            }
            case "recover":
                return recover(q, conn, r);
            case "retrieve_file":
            case "proxy":
                return retrieve(a, q, conn, r);
            case "request_dyk": {
                // tips are content: one per line in the data folder's dyk.txt, served in turn
                byte[] list = file("dyk.txt");
                String[] tips = list == null ? new String[0] : new String(list, StandardCharsets.UTF_8).trim().split("\\s*\\n\\s*");
                if (tips.length == 0 || tips[0].isEmpty()) {
                    return "NO_TIP";
                }
                r.put("e_dyk", tips[tipCount++ % tips.length]);
                return null;
            }
            case "request_survey": {
                // the data folder's survey.properties: the survey's address (url) and name
                Properties survey = data("survey.properties");
                r.put("e_enabled", survey.getProperty("url") != null);
                if (survey.getProperty("url") != null) {
                    r.put("e_url", survey.getProperty("url")).put("e_name", survey.getProperty("name", ""));
                }
                return null;
            }
            case "network_support":
                r.put("e_networks", NET + "," + MAIL_NET);
                return null;
            case "ea_retrieve_password":
                if (!users.containsKey(lower(q.get("e_user")))) {
                    // the client shows no reply to this, but the server's alert (packet 15); a refused
                    // reply would only set off its watchdog
                    byte[] alert = line(now(), 15, q.get("e_user"), MASTER, new String[] {"message", "Unknown user: " + q.get("e_user")});
                    if (conn != null) {
                        conn.send(alert);
                    } else {
                        r.data = alert;
                    }
                }
                return null;
            default:
                // handshake, ping, feature_log, leave, logout without session, unknown
                return null;
        }
    }

    /** Actions of a logged-in session. */
    private String action(String a, Map<String, String> q, Session s, StandInServer.Conn conn, Reply r) {
        User u = s.user;
        User b = users.get(userKey(u.network, q.get("e_user")));
        String room = q.get("e_room");
        switch (a) {
            case "logout":
                if (MASTER.equals(q.get("e_network"))) {
                    end(s, true);
                } else {
                    netOffline(s);
                    // the client's sign-out waits for this to mark the account signed out
                    net(s, 1);
                }
                return null;
            case "status":
                if (q.get("e_status") != null) {
                    u.status = q.get("e_status");
                }
                if (q.get("e_message") != null) {
                    u.pm = q.get("e_message");
                }
                presence(s);
                return null;
            case "screen":
                u.screen = q.get("e_screen");
                presence(s);
                return null;
            case "ea_get_profile":
                master(s, 19, "email", u.email, "newsletter", u.newsletter ? "1" : "0");
                return null;
            case "save_profile":
                u.profile = q.get("e_profile");
                return null;
            case "ea_update_profile": {
                String password = q.get("e_password");
                if (password != null && (password.length() < 6 || password.length() > 16)) {
                    master(s, 24, "operation", "update_ea", "status", "FAIL", "msg", "PASSWORD_LENGTH");
                    return null;
                }
                u.password = password != null ? password : u.password;
                u.email = q.containsKey("e_email") ? q.get("e_email") : u.email;
                u.newsletter = q.containsKey("e_newsletter") ? "true".equals(q.get("e_newsletter")) : u.newsletter;
                master(s, 24, "operation", "update_ea", "status", "OK");
                return null;
            }
            case "ea_login_network": {
                Session n = account(s, q);
                if (n == null) {
                    master(s, 15, "message", "Network not supported: " + q.get("e_service"));
                    return null;
                }
                n.user.removed = false;
                setStatus(n.user, q.get("e_status"));
                net(n, 20, "hash", n.netHash);
                netOnline(n);
                return null;
            }
            case "ea_add_login": {
                User f = users.get(userKey(q.get("e_service"), q.get("e_user")));
                if (f == null && MAIL_NET.equalsIgnoreCase(q.get("e_service"))) {
                    f = mailAccount(q.get("e_user"), q.get("e_password"));
                }
                boolean mine = f != null && (f == u || !f.network.equals(NET));
                if (!mine || !f.password.equals(q.get("e_password"))) {
                    master(s, 24, "operation", "add_login", "status", "FAIL", "user", q.get("e_user"), "service",
                            q.get("e_service"), "msg", mine ? "Invalid username or password" : "Network not supported");
                    return null;
                }
                Session n = netSession(s, f);
                f.removed = false;
                f.signIn = !"false".equals(q.get("e_signin"));
                if (f.signIn && !n.netOnline) {
                    setStatus(f, q.get("e_initial"));
                    net(n, 20, "hash", n.netHash);
                }
                master(s, 24, "operation", "add_login", "status", "OK", "user", f.login, "service", f.network);
                if (f.signIn && !n.netOnline) {
                    netOnline(n);
                }
                return null;
            }
            case "ea_update_login": {
                Session n = account(s, q);
                if (n != null) {
                    n.user.signIn = !"false".equals(q.get("e_signin"));
                }
                return null;
            }
            case "ea_remove_login": {
                Session n = account(s, q);
                if (n != null) {
                    n.user.removed = true;
                    netOffline(n);
                }
                master(s, 24, "operation", "remove_login", "status", "OK", "user", q.get("e_user"), "service", q.get("e_service"));
                return null;
            }
            case "add_contact": {
                if (b == null || b == u) {
                    return b == null ? "Unknown user: " + q.get("e_user") : "You cannot add yourself";
                }
                String group = q.get("e_group");
                u.contacts.put(b, group != null && u.groups.containsKey(group) ? group : u.groups.keySet().iterator().next());
                // adding someone who asked to be added answers the request
                u.pending.remove(b);
                net(s, 2, buddy(u, b, "add"));
                Session bs = online.get(b);
                if (b.contacts.containsKey(u)) {
                    if (bs != null && bs.netOnline) {
                        net(bs, 2, buddy(b, u, "update"));
                    }
                } else if (!b.blocked.contains(u) && b.pending.add(u) && bs != null && bs.netOnline) {
                    net(bs, 2, "action", "new", "user", u.login, "screen", screen(u));
                }
                return null;
            }
            case "accept_contact":
                if (b != null) {
                    b.pending.remove(u);
                    u.pending.remove(b);
                    if ("true".equals(q.get("e_add"))) {
                        u.blocked.remove(b);
                        if (!u.contacts.containsKey(b)) {
                            u.contacts.put(b, u.groups.keySet().iterator().next());
                        }
                        net(s, 2, buddy(u, b, "add"));
                        watchers(u);
                    } else if ("true".equals(q.get("e_block"))) {
                        u.blocked.add(b);
                    }
                }
                return null;
            case "delete_contact":
                if (b != null) {
                    u.contacts.remove(b);
                    b.pending.remove(u);
                    net(s, 2, "action", "del", "user", b.login);
                    watchers(u);
                }
                return null;
            case "block_contact":
            case "unblock_contact":
                if (b != null) {
                    if (a.equals("block_contact")) {
                        u.blocked.add(b);
                    } else {
                        u.blocked.remove(b);
                    }
                    watchers(u);
                }
                return null;
            case "send_message":
                deliver(u, b, q.get("e_message"));
                return null;
            case "typing":
            case "buzz":
                if (reaches(u, b)) {
                    net(online.get(b), a.equals("typing") ? 4 : 12, "from", u.login, "mode", q.get("e_mode"));
                }
                return null;
            case "invite_contact": {
                if (room == null) {
                    return "No room";
                }
                Room rm = rooms.get(room);
                if (rm == null) {
                    rooms.put(room, rm = new Room());
                }
                rm.members.add(u);
                String message = q.get("e_message") != null ? q.get("e_message") : "";
                for (String id : String.valueOf(q.get("e_user")).split(",")) {
                    User guest = users.get(userKey(u.network, id.trim()));
                    if (reaches(u, guest) && !rm.members.contains(guest)) {
                        rm.invited.add(guest);
                        net(online.get(guest), 17, "user", u.login, "room", room, "msg", message);
                    }
                }
                return null;
            }
            case "accept_invitation": {
                Room rm = rooms.get(room);
                if (rm != null && rm.invited.remove(u) && rm.members.add(u)) {
                    for (User m : rm.members) {
                        Session ms = online.get(m);
                        if (m != u && ms != null && ms.netOnline) {
                            net(ms, 10, "action", "joined", "user", u.login, "room", room);
                            net(s, 10, "action", "joined", "user", m.login, "room", room);
                        }
                    }
                }
                return null;
            }
            case "decline_invitation":
            case "leave_room": {
                Room rm = rooms.get(room);
                if (rm != null && (rm.invited.remove(u) | rm.members.contains(u))) {
                    leave(rm, room, u);
                }
                return null;
            }
            case "send_message_room":
            case "buzz_room":
            case "typing_room": {
                Room rm = rooms.get(room);
                if (rm != null && rm.members.contains(u)) {
                    for (User m : rm.members) {
                        if (reaches(u, m)) {
                            if (a.equals("send_message_room")) {
                                net(online.get(m), 3, "from", u.login, "room", room, "msg", q.get("e_message"));
                            } else if (a.equals("buzz_room")) {
                                net(online.get(m), 12, "from", u.login, "room", room);
                            } else {
                                net(online.get(m), 4, "from", u.login, "mode", "on");
                            }
                        }
                    }
                }
                return null;
            }
            case "set_picture": {
                byte[] image = base64(q.get("e_data"));
                if (image == null || image.length == 0) {
                    return "No picture data";
                }
                u.picture = store("/dp/" + u.lower + "/" + (++counter), image);
                if (s.netOnline) {
                    net(s, 14, "type", "3", "user", u.login, "file", u.picture);
                }
                for (Session w : online.values()) {
                    if (w.netOnline && w.user.contacts.containsKey(u) && !u.blocked.contains(w.user)) {
                        net(w, 14, "type", "3", "user", u.login, "file", u.picture);
                    }
                }
                return null;
            }
            case "request_picture":
                if (b != null && b.picture != null && !b.blocked.contains(u)) {
                    net(s, 14, "type", "3", "user", b.login, "file", b.picture);
                }
                return null;
            case "send_file": {
                String data = q.get("e_data");
                if (data == null || data.length() != number(q.get("e_length"), -1L)) {
                    return "FILE_TRANSFER_SIZE_MISMATCH";
                }
                byte[] content = base64(data);
                if (content == null) {
                    return "Invalid file data";
                }
                deliver(u, b, store("/files/" + (++counter), content));
                return null;
            }
            case "enable_lifestream":
                s.lifestream = "1".equals(q.get("e_enabled"));
                if (s.lifestream) {
                    List<Entry> seen = new ArrayList<>();
                    for (Entry e : entries) {
                        if (sees(u, e)) {
                            seen.add(e);
                        }
                    }
                    for (Entry e : seen.subList(Math.max(0, seen.size() - (int) number(q.get("e_limit"), 20L)), seen.size())) {
                        net(s, 27, "type", "xml", "from", e.author.login, "content", xml(e, u));
                    }
                }
                return null;
            case "post_message":
            case "comment":
            case "like": {
                Entry e = null;
                if (a.equals("post_message")) {
                    entries.add(e = new Entry("e" + (++counter), now(), u, q.get("e_message")));
                } else {
                    for (Entry x : entries) {
                        if (x.id.equals(q.get("e_entry")) && sees(u, x)) {
                            e = x;
                        }
                    }
                    if (e == null) {
                        return "Unknown entry";
                    } else if (a.equals("comment")) {
                        e.comments.add(new String[] {u.login, q.get("e_comment"), Long.toString(now())});
                    } else if ("1".equals(q.get("e_enabled"))) {
                        e.likes.add(u);
                    } else {
                        e.likes.remove(u);
                    }
                }
                for (Session w : online.values()) {
                    if (w.netOnline && w.lifestream && sees(w.user, e)) {
                        net(w, 27, "type", "xml", "from", e.author.login, "content", xml(e, w.user));
                    }
                }
                return null;
            }
            case "recover":
                return recover(q, conn, r);
            case "feature_log":
                // the client's feature log, sent at sign-out: logged like the diagnostics
                System.out.println("Feature log of " + u.login + ": " + q.get("e_log"));
                return null;
            default:
                return action(a, q, conn, r);
        }
    }

    private String create(Map<String, String> q, StandInServer.Conn conn, Reply r) {
        String login = q.get("e_user");
        String password = q.get("e_password");
        String email = q.get("e_email") != null ? q.get("e_email") : "";
        List<String> errors = new ArrayList<>();
        if (login == null || login.length() < 5 || login.length() > 20) {
            errors.add("LOGINNAME_LENGTH");
        }
        if (password == null || password.length() < 6 || password.length() > 16) {
            errors.add("PASSWORD_LENGTH");
        }
        int at = email.indexOf('@');
        if (email.length() == 0) {
            errors.add("EMAIL_EMPTY");
        } else if (email.length() < 5 || email.length() >= 100) {
            errors.add("EMAIL_WRONG_LENGTH");
        } else if (at <= 0 || at != email.lastIndexOf('@') || email.indexOf('.', at) < 0 || email.endsWith(".")) {
            errors.add("EMAIL_INVALID");
        }
        if (!"M".equals(q.get("e_gender")) && !"F".equals(q.get("e_gender"))) {
            errors.add("ILLEGAL_GENDER");
        }
        try {
            String[] dmy = String.valueOf(q.get("e_dob")).split("-");
            if (LocalDate.of(Integer.parseInt(dmy[2]), Integer.parseInt(dmy[1]), Integer.parseInt(dmy[0])).isAfter(LocalDate.now())) {
                errors.add("DOB_IN_FUTURE");
            }
        } catch (RuntimeException e) {
            errors.add("DOB_ILLEGAL_FORMAT");
        }
        String head = !errors.isEmpty() || login == null ? "Sign-up failed"
                : loginError(login) != null ? "Login name may hold only letters digits . - _"
                : users.containsKey(lower(login)) ? "Login name taken" : null;
        if (head != null) {
            // the client shows the first item as text and marks the fields of the codes after it
            errors.add(0, head);
            return String.join(",", errors);
        }
        User u = new User(login, NET);
        u.password = password;
        u.email = email;
        u.gender = q.get("e_gender");
        u.dob = q.get("e_dob");
        u.newsletter = "true".equals(q.get("e_newsletter"));
        users.put(u.lower, u);
        login(u, q, conn, r);
        return null;
    }

    private void login(User u, Map<String, String> q, StandInServer.Conn conn, Reply r) {
        Session old = online.get(u);
        if (old != null && (old.conn != null && old.conn != conn || old.http)) {
            replace(old);
        } else if (old != null) {
            // a client that lost its socket signs in anew: what it missed comes as offline
            keepUnread(old);
            end(old, true);
        }
        if (conn != null && conn.session != null) {
            end(conn.session, true);
        }
        Session s = new Session(u, key(), key(), key());
        s.conn = conn;
        s.http = conn == null;
        if (conn != null) {
            conn.session = s;
        }
        online.put(u, s);
        byKey.put(s.hash, s);
        byKey.put(s.netHash, s);
        byKey.put(s.sid, s);
        r.session = s;
        u.status = "NLN";
        setStatus(u, q.get("e_status"));
        if (q.get("e_phone_uuid") != null) {
            u.uuid = q.get("e_phone_uuid");
        } else if (u.uuid == null) {
            u.uuid = UUID.randomUUID().toString();
        }
        r.put("e_hash", s.hash).put("e_paid", "false").put("e_phone_uuid", u.uuid).put("set-cookie", "sid=" + s.sid);
        boolean signIn = !u.removed && u.signIn;
        if (!u.removed) {
            master(s, 23, "user", u.login, "service", NET, "signin", String.valueOf(u.signIn), "valid", "true");
        }
        if (signIn) {
            net(s, 20, "hash", s.netHash);
        }
        // the user's accounts on the second network
        List<Session> nets = new ArrayList<>();
        for (User f : new ArrayList<>(users.values())) {
            if (f.owner == u && !f.removed) {
                master(s, 23, "user", f.login, "service", f.network, "signin", String.valueOf(f.signIn), "valid", "true");
                if (f.signIn) {
                    Session n = netSession(s, f);
                    f.status = u.status;
                    net(n, 20, "hash", n.netHash);
                    nets.add(n);
                }
            }
        }
        master(s, 0);
        if (signIn) {
            netOnline(s);
        }
        for (Session n : nets) {
            netOnline(n);
        }
        banner(s);
    }

    /**
     * The data folder's banner.properties, pushed as a banner: a picture file of the folder
     * (picture), else a text (text); link is the address the banner opens (the program needs one:
     * this server's when none is given).
     */
    private void banner(Session s) {
        Properties banner = data("banner.properties");
        byte[] picture = banner.getProperty("picture") != null ? file(banner.getProperty("picture")) : null;
        if (picture != null || banner.getProperty("text") != null) {
            master(s, 35, "status", "success", "type", picture != null ? "2" : "1",
                    "text", picture != null ? null : banner.getProperty("text"),
                    "content_base64", picture != null ? Base64.getEncoder().encodeToString(picture) : null,
                    "link", banner.getProperty("link", "http://" + host + ":" + httpPort + "/"), "banner_id", Integer.toString(++counter));
        }
    }

    private String recover(Map<String, String> q, StandInServer.Conn conn, Reply r) {
        Session t = byKey.get(q.get("e_hash"));
        if (t == null || t.dead || !t.user.lower.equals(lower(q.get("e_user"))) || !t.user.password.equals(q.get("e_password"))) {
            return "Session expired";
        }
        if (conn != null) {
            if (t.conn != null && t.conn != conn) {
                t.conn.session = null;
                t.conn.close();
            }
            t.conn = conn;
            conn.session = t;
        }
        t.http = conn == null;
        t.lastSeen = System.currentTimeMillis();
        ack(t, q.get("e_time"));
        r.session = t;
        r.put("set-cookie", "sid=" + t.sid);
        if (conn != null) {
            for (Out o : t.outbox) {
                conn.send(o.line);
            }
        }
        return null;
    }

    private String retrieve(String a, Map<String, String> q, StandInServer.Conn conn, Reply r) {
        String base = "http://" + host + ":" + httpPort;
        String url = q.get("e_url");
        byte[] data = url != null && url.startsWith(base + "/") ? file(url.substring(base.length()).replaceFirst("[?#].*", "")) : null;
        if (a.equals("proxy") && conn == null) {
            return "proxy works over the socket only";
        } else if (data == null) {
            return "Not found";
        }
        if (conn != null) {
            r.put("e_length", data.length);
        }
        r.data = data;
        r.type = StandInServer.contentType(url);
        return null;
    }

    // ---- presence and delivery ---------------------------------------------------------------

    /** The network session comes online: 0, own data, groups, buddies, requests, offline messages. */
    private void netOnline(Session s) {
        User u = s.user;
        s.netOnline = true;
        net(s, 0);
        net(s, 2, "action", "update", "screen", screen(u), "status", u.status, "cs", u.pm, "dp", u.picture);
        for (Map.Entry<String, String> g : u.groups.entrySet()) {
            net(s, 13, "action", "add", "id", g.getKey(), "name", g.getValue());
        }
        for (User b : u.contacts.keySet()) {
            net(s, 2, buddy(u, b, "add"));
        }
        for (User p : u.pending) {
            net(s, 2, "action", "new", "user", p.login, "screen", screen(p));
        }
        for (String[] m : u.offline) {
            net(s, 18, "from", m[0], "msg", m[1], "time", m[2]);
        }
        u.offline.clear();
        watchers(u);
    }

    private void netOffline(Session s) {
        if (s.netOnline) {
            s.netOnline = false;
            for (Map.Entry<String, Room> e : new ArrayList<>(rooms.entrySet())) {
                if (e.getValue().members.contains(s.user)) {
                    leave(e.getValue(), e.getKey(), s.user);
                }
            }
            watchers(s.user);
        }
    }

    private void end(Session s, boolean goOffline) {
        endNetworks(s, goOffline);
        if (goOffline) {
            netOffline(s);
        }
        s.dead = true;
        s.netOnline = false;
        online.remove(s.user, s);
        byKey.values().removeIf(x -> x == s);
        if (s.conn != null && s.conn.session == s) {
            s.conn.session = null;
        }
        notifyAll();
    }

    /**
     * The account signed in elsewhere: the session is told once and loses its networks, but stays
     * known, so that its client's requests, and its recover, are answered and it stays out.
     */
    private void replace(Session s) {
        master(s, 1, "reason", "Signed in elsewhere");
        endNetworks(s, true);
        netOffline(s);
        online.remove(s.user, s);
        s.replaced = true;
    }

    /** Ends the sessions on the second network that use main session s. */
    private void endNetworks(Session s, boolean goOffline) {
        for (Session n : new ArrayList<>(online.values())) {
            if (n.main == s) {
                end(n, goOffline);
            }
        }
    }

    /**
     * The session of network account f under main session s: s itself for the built-in account;
     * for an address, its session, taken from another main session that had it.
     */
    private Session netSession(Session s, User f) {
        if (f == s.user) {
            return s;
        }
        Session n = online.get(f);
        if (n != null && n.main != s) {
            if (n.netOnline) {
                net(n, 1, "reason", "Signed in elsewhere");
            }
            end(n, true);
            n = null;
        }
        if (n == null) {
            n = new Session(f, null, key(), null);
            n.main = s;
            online.put(f, n);
            byKey.put(n.netHash, n);
        }
        f.owner = s.user;
        return n;
    }

    /** The session of the network account a request of s names (e_service, e_user) if it is s's, else null. */
    private Session account(Session s, Map<String, String> q) {
        User f = users.get(userKey(q.get("e_service"), q.get("e_user")));
        return f == null || f != s.user && f.owner != s.user ? null : netSession(s, f);
    }

    /** A new address on the second network, with its password, and buddy of the network's other users. */
    private User mailAccount(String login, String password) {
        User f = new User(login, MAIL_NET);
        f.password = password;
        for (User o : users.values()) {
            if (o.network.equals(MAIL_NET)) {
                o.contacts.put(f, "1");
                f.contacts.put(o, "1");
                if (online.get(o) != null && online.get(o).netOnline) {
                    net(online.get(o), 2, buddy(o, f, "add"));
                }
            }
        }
        users.put(userKey(MAIL_NET, login), f);
        return f;
    }

    private void leave(Room rm, String id, User u) {
        rm.members.remove(u);
        for (User m : rm.members) {
            if (reaches(u, m)) {
                net(online.get(m), 10, "action", "left", "user", u.login, "room", id);
            }
        }
        if (rm.members.isEmpty()) {
            rooms.remove(id);
        }
    }

    /** Own status to the session itself, then to everyone who lists the user. */
    private void presence(Session s) {
        User u = s.user;
        if (s.netOnline) {
            net(s, 2, "action", "update", "screen", screen(u), "status", u.status, "cs", u.pm, "dp", u.picture);
        }
        watchers(u);
    }

    /** Tells every online session that lists u how it now sees u. */
    private void watchers(User u) {
        for (Session w : new ArrayList<>(online.values())) {
            if (w.netOnline && w.user != u && w.user.contacts.containsKey(u)) {
                net(w, 2, buddy(w.user, u, "update"));
            }
        }
    }

    /** A buddy line as viewer sees b: status FLN unless both list each other, b has not blocked viewer and b is on. */
    private String[] buddy(User viewer, User b, String action) {
        Session bs = online.get(b);
        boolean visible = bs != null && bs.netOnline && b.contacts.containsKey(viewer) && viewer.contacts.containsKey(b)
                && !b.blocked.contains(viewer) && !"HDN".equals(b.status);
        String status = visible ? b.status : "FLN";
        String dp = b.blocked.contains(viewer) ? null : b.picture;
        if (action.equals("update")) {
            return new String[] {"action", action, "user", b.login, "screen", screen(b), "status", status,
                    "cs", visible ? b.pm : "", "dp", dp};
        }
        return new String[] {"action", action, "user", b.login, "screen", screen(b), "status", status,
                "cs", visible ? b.pm : "", "group", viewer.contacts.get(b), "blocked", String.valueOf(viewer.blocked.contains(b)), "dp", dp};
    }

    /** A chat message (or picture URL) from u to b: at once when b is on, else kept for b's next login. */
    private void deliver(User u, User b, String message) {
        if (b == null || b == u || b.blocked.contains(u) || message == null) {
            return;
        }
        if (reaches(u, b)) {
            net(online.get(b), 3, "from", u.login, "msg", message);
        } else {
            b.offline.add(new String[] {u.login, message, Long.toString(now())});
        }
    }

    /** True when b's network session is on and b has not blocked u. */
    private boolean reaches(User u, User b) {
        Session bs = b == null ? null : online.get(b);
        return bs != null && bs.netOnline && b != u && !b.blocked.contains(u);
    }

    private boolean sees(User viewer, Entry e) {
        User a = e.author;
        return a == viewer || a.contacts.containsKey(viewer) && viewer.contacts.containsKey(a) && !a.blocked.contains(viewer);
    }

    private String xml(Entry e, User viewer) {
        StringBuilder x = new StringBuilder("<entry>");
        tag(x, "id", e.id);
        tag(x, "date", Long.toString(e.date));
        tag(x, "message", e.message);
        tag(x, "user_likes", String.valueOf(e.likes.contains(viewer)));
        tag(x, "likes_count", Integer.toString(e.likes.size()));
        tag(x, "comments_count", Integer.toString(e.comments.size()));
        if (!e.comments.isEmpty()) {
            x.append("<comments>");
            for (String[] c : e.comments) {
                x.append("<comment>");
                tag(x, "body", c[1]);
                tag(x, "date", c[2]);
                x.append("<from>");
                tag(x, "name", c[0]);
                x.append("</from></comment>");
            }
            x.append("</comments>");
        }
        StringBuilder likes = new StringBuilder();
        for (User l : e.likes) {
            if (l != viewer) {
                likes.append("<from>");
                tag(likes, "name", l.login);
                likes.append("</from>");
            }
        }
        if (likes.length() > 0) {
            x.append("<likes>").append(likes).append("</likes>");
        }
        return x.append("</entry>").toString();
    }

    private static void tag(StringBuilder x, String name, String text) {
        x.append('<').append(name).append('>');
        String t = text == null ? "" : text;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            x.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : String.valueOf(c));
        }
        x.append("</").append(name).append('>');
    }

    // ---- packets ------------------------------------------------------------------------------

    private void net(Session s, int type, String... kv) {
        emit(s, type, s.user.network, kv);
    }

    private void master(Session s, int type, String... kv) {
        emit(s, type, MASTER, kv);
    }

    /**
     * Packet line type:time:user:service:k=v;... to the session, through its main session for a
     * network session (written at once on a socket, kept until acknowledged).
     */
    private void emit(Session s, int type, String service, String[] kv) {
        long time = now();
        Session m = s.main != null ? s.main : s;
        Out o = new Out(time, line(time, type, s.user.login, service, kv), type, kv, s.user);
        m.outbox.add(o);
        if (m.conn != null) {
            m.conn.send(o.line);
        }
        notifyAll();
    }

    private static byte[] line(long time, int type, String user, String service, String[] kv) {
        StringBuilder line = new StringBuilder().append(type).append(':').append(time).append(':')
                .append(user).append(':').append(service).append(':');
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                line.append(kv[i]).append('=').append(StandInServer.encode(kv[i + 1])).append(';');
            }
        }
        return line.append('\n').toString().getBytes();
    }

    /** The client sends back the time of the last packet it handled: those up to it are dropped. */
    private static void ack(Session s, String time) {
        long t = number(time, -1L);
        for (Iterator<Out> i = s.outbox.iterator(); i.hasNext();) {
            if (i.next().time <= t) {
                i.remove();
            }
        }
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A properties file of the data folder; empty when there is none. */
    private Properties data(String name) {
        Properties p = new Properties();
        byte[] bytes = file(name);
        if (bytes != null) {
            try {
                p.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
            } catch (IOException e) {
                // read from memory
            }
        }
        return p;
    }

    /** True when dotted version a is above b, e.g. 1.1.0 above 1.0.0. */
    private static boolean newer(String a, String b) {
        String[] x = String.valueOf(a).split("\\."), y = String.valueOf(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long d = number(i < x.length ? x[i] : "0", 0L) - number(i < y.length ? y[i] : "0", 0L);
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    /** Server clock: ms since the epoch, strictly increasing. */
    private long now() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    private String key() {
        String k;
        do {
            k = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        } while (byKey.containsKey(k));
        return k;
    }

    private String store(String path, byte[] content) {
        boolean png = content.length > 3 && content[0] == (byte) 0x89 && content[1] == 'P';
        boolean gif = content.length > 3 && content[0] == 'G' && content[1] == 'I' && content[2] == 'F';
        String full = path + (png ? ".png" : gif ? ".gif" : ".jpg");
        files.put(full, content);
        return "http://" + host + ":" + httpPort + full;
    }

    private void setStatus(User u, String status) {
        if (status != null && status.length() > 0) {
            u.status = status;
        }
    }

    /** The key of users: the login (lower case) on the built-in network, else network:login. */
    private static String userKey(String network, String login) {
        return NET.equalsIgnoreCase(network) ? lower(login) : String.valueOf(network).toUpperCase(Locale.ROOT) + ":" + lower(login);
    }

    private static String screen(User u) {
        return u.screen != null && u.screen.length() > 0 ? u.screen : u.login;
    }

    private static String loginError(String login) {
        return login == null || login.length() < 5 || login.length() > 20 || !login.matches("[A-Za-z0-9._-]+")
                ? "LOGINNAME_INVALID" : null;
    }

    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    private static long number(String s, long otherwise) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static byte[] base64(String s) {
        try {
            return s == null ? null : Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The sid value of a "name=value;name=value" cookie string, or null. */
    private static String cookie(String cookies) {
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                if (c.trim().startsWith("sid=")) {
                    return c.trim().substring(4);
                }
            }
        }
        return null;
    }

    // ---- state --------------------------------------------------------------------------------

    static final class User {
        final String login;
        final String lower;
        final String network;
        /** Of an account on the second network: the main user who added it last. */
        User owner;
        String password;
        String email;
        String gender;
        String dob;
        String uuid;
        String profile;
        String screen;
        String picture;
        boolean newsletter;
        /** The network account: signed in at login unless turned off or removed. */
        boolean signIn = true;
        boolean removed;
        String status = "NLN";
        String pm = "";
        /** group id -> name; every user starts with group "1". */
        final Map<String, String> groups = new LinkedHashMap<>();
        /** buddy -> group id */
        final Map<User, String> contacts = new LinkedHashMap<>();
        /** users who asked to be added */
        final Set<User> pending = new LinkedHashSet<>();
        final Set<User> blocked = new HashSet<>();
        /** from, message, time (ms) */
        final List<String[]> offline = new ArrayList<>();

        User(String login, String network) {
            this.login = login;
            this.lower = lower(login);
            this.network = network;
            groups.put("1", "Friends");
        }
    }

    static final class Session {
        final User user;
        final String hash;
        final String netHash;
        final String sid;
        /** Of a session on the second network: the main session whose connection it uses. */
        Session main;
        /** Signed in elsewhere (the account has another session now). */
        boolean replaced;
        /** Socket the session is bound to; null over HTTP or while the socket is lost. */
        StandInServer.Conn conn;
        boolean http;
        boolean netOnline;
        boolean lifestream;
        boolean dead;
        long lastSeen = System.currentTimeMillis();
        long droppedAt;
        final List<Out> outbox = new ArrayList<>();

        Session(User user, String hash, String netHash, String sid) {
            this.user = user;
            this.hash = hash;
            this.netHash = netHash;
            this.sid = sid;
        }
    }

    static final class Room {
        final Set<User> members = new LinkedHashSet<>();
        final Set<User> invited = new HashSet<>();
    }

    static final class Entry {
        final String id;
        final long date;
        final User author;
        final String message;
        /** from, body, date */
        final List<String[]> comments = new ArrayList<>();
        final Set<User> likes = new LinkedHashSet<>();

        Entry(String id, long date, User author, String message) {
            this.id = id;
            this.date = date;
            this.author = author;
            this.message = message;
        }
    }

    /** A packet kept until the client acknowledges it. */
    static final class Out {
        final long time;
        final byte[] line;
        final int type;
        final String[] kv;
        final User to;

        Out(long time, byte[] line, int type, String[] kv, User to) {
            this.time = time;
            this.line = line;
            this.type = type;
            this.kv = kv;
            this.to = to;
        }

        String get(String key) {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (kv[i].equals(key)) {
                    return kv[i + 1];
                }
            }
            return null;
        }
    }
}
