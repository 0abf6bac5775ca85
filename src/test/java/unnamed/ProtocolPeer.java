package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The "other user" of a test: a raw socket client of the stand-in server (request lines, replies and packet lines),
 * one request at a time. Packets are collected as they come; {@link #waitPacket} waits for one.
 * A packet map holds its fields plus "type", "user" and "service".
 */
public final class ProtocolPeer {

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final List<Map<String, String>> packets = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> replies = new ArrayList<Map<String, String>>();
    private String hash;

    public ProtocolPeer(server.StandInServer server) throws IOException {
        socket = new Socket("localhost", server.getSocketPort());
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                read();
            }
        }, "peer reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Signs up (which also logs in) a user with a valid password, e-mail, gender and birth date. */
    public static ProtocolPeer signUp(server.StandInServer server, String login, String password) throws IOException {
        ProtocolPeer p = new ProtocolPeer(server);
        Map<String, String> r = p.send("ea_create", "e_user", login, "e_password", password, "e_email", login + "@example.com",
                "e_gender", "F", "e_dob", "1-1-1990", "e_network", "MASTER");
        p.hash = r.get("e_hash");
        return p;
    }

    /**
     * Starts the server and the MIDlet (from its first run) and signs the MIDlet in through the
     * sign-in form as the new user me (tips off), whose mutual buddy is the new user buddy; returns
     * once the contact list shows the buddy. The buddy stays signed in: the peer returned.
     */
    public static ProtocolPeer signInWithBuddy(final MidletHarness h, String me, String buddy) throws Exception {
        server.StandInServer server = h.startServer();
        ProtocolPeer mine = signUp(server, me, "secret1");
        ProtocolPeer other = signUp(server, buddy, "secret2");
        mine.befriend(buddy);
        other.befriend(me);
        mine.close();
        h.start();
        h.call(h.call(h.app(), "getOptions"), "setShowDyk", Boolean.FALSE);
        h.script("F L R wait:7 L L wait:24", false).waitFocus();
        h.script("F wait:10 F type:" + me + " D F type:secret1 R wait:0", false);
        h.waitFor(buddy + " in the contact list", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(((Integer) h.call(h.call(h.app(), "getBuddyList"), "getItemCount")).intValue() > 0);
            }
        });
        return other;
    }

    /** Adds the other user as a buddy (mutual at once when the other already lists this user). */
    public void befriend(String login) throws IOException {
        send("add_contact", "e_user", login, "e_network", "RALNEREX");
    }

    /** Sends one request and returns its reply (the fields; raw data follows as "data" ISO-8859-1). */
    public synchronized Map<String, String> send(String action, String... kv) throws IOException {
        StringBuilder line = new StringBuilder("e_action=").append(action).append(';');
        if (hash != null) {
            line.append("e_hash=").append(hash).append(';');
        }
        for (int i = 0; i < kv.length; i += 2) {
            line.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8")).append(';');
        }
        out.write(line.append('\n').toString().getBytes("ISO-8859-1"));
        out.flush();
        long end = System.currentTimeMillis() + 20000;
        while (replies.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("no reply to " + action);
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Map<String, String> r = replies.remove(0);
        if (!"OK".equals(r.get("e_result"))) {
            throw new AssertionError(action + ": " + r);
        }
        return r;
    }

    /** Waits up to 20 s for a packet of that type whose fields hold the given pairs, and takes it. */
    public synchronized Map<String, String> waitPacket(int type, String... kv) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            for (Map<String, String> p : packets) {
                boolean match = p.get("type").equals(String.valueOf(type));
                for (int i = 0; match && i < kv.length; i += 2) {
                    match = kv[i + 1].equals(p.get(kv[i]));
                }
                if (match) {
                    packets.remove(p);
                    return p;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("no packet " + type + " among " + packets);
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** GETs a URL of the server (the files and pictures it serves). */
    public static byte[] get(String url) throws IOException {
        InputStream s = new URL(url).openStream();
        try {
            return readAll(s);
        } finally {
            s.close();
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    private void read() {
        try {
            String line;
            while ((line = readLine()) != null) {
                Map<String, String> m = new LinkedHashMap<String, String>();
                boolean packet = line.length() > 0 && Character.isDigit(line.charAt(0));
                String fields = line;
                if (packet) {
                    String[] head = line.split(":", 5);
                    m.put("type", head[0]);
                    m.put("user", head[2]);
                    m.put("service", head[3]);
                    fields = head.length > 4 ? head[4] : "";
                }
                for (String f : fields.split(";")) {
                    int eq = f.indexOf('=');
                    // the header's type wins over a field "type" (packet 27 has type=xml)
                    if (eq > 0 && !(packet && f.startsWith("type="))) {
                        m.put(f.substring(0, eq), URLDecoder.decode(f.substring(eq + 1), "UTF-8"));
                    }
                }
                if (!packet && m.get("e_length") != null) {
                    byte[] data = new byte[Integer.parseInt(m.get("e_length"))];
                    in.readFully(data);
                    m.put("data", new String(data, "ISO-8859-1"));
                }
                synchronized (this) {
                    (packet ? packets : replies).add(m);
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            b.write(c);
        }
        return c < 0 && b.size() == 0 ? null : b.toString("ISO-8859-1");
    }

    private static byte[] readAll(InputStream s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = s.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }
}
