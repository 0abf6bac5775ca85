/*
 * Stand-in for the program's messaging server (the real one cannot be had). It listens on a socket
 * port (line framing: one request or response line "key=urlEncode(value);...\n", packet lines
 * "type:time:user:service:k=v;...\n") and on an HTTP port (POST: request as a form, response fields
 * as headers, packet lines as body; GET: stored pictures and files, the files of the data folder
 * under the same path, and /diagnostics reports). State and request handling are in Dispatcher.
 * The data folder is the one given to the constructor, stubs/server/data when none is given.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class StandInServer {
    private final String host;
    private final int wantedSocketPort;
    private final int wantedHttpPort;
    private final Dispatcher dispatcher;
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;
    private HttpServer http;
    private ExecutorService httpThreads;
    private ScheduledExecutorService expiry;

    /** host is both the address listened on and the one put into replies and URLs; port 0 = any free port. */
    public StandInServer(String host, int socketPort, int httpPort) {
        this(host, socketPort, httpPort, new File("stubs/server/data"));
    }

    /** With a data folder of its own instead of stubs/server/data. */
    public StandInServer(String host, int socketPort, int httpPort, File data) {
        this.host = host;
        this.wantedSocketPort = socketPort;
        this.wantedHttpPort = httpPort;
        this.dispatcher = new Dispatcher(host, data);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? args[0] : "localhost",
                args.length > 1 ? Integer.parseInt(args[1]) : 8090, args.length > 2 ? Integer.parseInt(args[2]) : 8080);
        server.start();
        System.out.println("Stand-in server listening: socket " + server.host + ":" + server.getSocketPort()
                + ", HTTP http://" + server.host + ":" + server.getHttpPort() + "/");
    }

    public void start() throws IOException {
        InetAddress address = InetAddress.getByName(host);
        serverSocket = new ServerSocket(wantedSocketPort, 50, address);
        http = HttpServer.create(new InetSocketAddress(address, wantedHttpPort), 50);
        httpThreads = Executors.newCachedThreadPool();
        http.setExecutor(httpThreads);
        http.createContext("/", this::exchange);
        http.start();
        dispatcher.setPorts(getSocketPort(), getHttpPort());
        Thread acceptor = new Thread(this::accept, "stand-in socket " + getSocketPort());
        acceptor.start();
        expiry = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in expiry");
            t.setDaemon(true);
            return t;
        });
        expiry.scheduleWithFixedDelay(dispatcher::expire, 5, 5, TimeUnit.SECONDS);
    }

    public int getSocketPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        http.stop(0);
        httpThreads.shutdownNow();
        expiry.shutdownNow();
        for (Conn c : conns) {
            c.close();
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                final Conn c = new Conn(socket);
                conns.add(c);
                Thread writer = new Thread(c, "stand-in writer");
                writer.setDaemon(true);
                writer.start();
                Thread reader = new Thread(() -> read(c), "stand-in reader");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Reads request lines until the socket ends; each line is handled before the next is read. */
    private void read(Conn c) {
        try {
            InputStream in = new BufferedInputStream(c.socket.getInputStream());
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b != '\n') {
                    if (b != '\r') {
                        line.write(b);
                    }
                } else if (line.size() > 0) {
                    Map<String, String> request = parse(line.toString("ISO-8859-1"), ';');
                    line.reset();
                    dispatcher.socketRequest(c, request);
                }
            }
        } catch (IOException e) {
            // connection lost
        } finally {
            c.close();
            conns.remove(c);
            dispatcher.dropped(c);
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            byte[] body;
            int status = 200;
            if ("POST".equals(ex.getRequestMethod())) {
                Map<String, String> request = parse(new String(readAll(ex.getRequestBody()), "ISO-8859-1"), '&');
                Dispatcher.Reply reply = dispatcher.httpRequest(request, ex.getRequestHeaders().getFirst("Cookie"));
                for (Map.Entry<String, String> f : reply.fields.entrySet()) {
                    if (f.getKey().equals("set-cookie")) {
                        ex.getResponseHeaders().add("Set-Cookie", f.getValue() + "; Path=/");
                    } else {
                        ex.getResponseHeaders().set(f.getKey(), f.getValue());
                    }
                }
                body = reply.data != null ? reply.data : new byte[0];
                ex.getResponseHeaders().set("Content-Type", reply.type != null ? reply.type : "text/plain; charset=UTF-8");
            } else if (ex.getRequestURI().getPath().equals("/diagnostics")) {
                // the client's diagnostics report: logged, answered with an empty 200
                System.out.println("Diagnostics: " + ex.getRequestURI().getRawQuery());
                body = new byte[0];
            } else {
                String path = ex.getRequestURI().getPath();
                body = dispatcher.file(path);
                if (body == null) {
                    status = 404;
                    body = "Not found\n".getBytes("UTF-8");
                } else {
                    ex.getResponseHeaders().set("Content-Type", contentType(path));
                }
            }
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                ex.getResponseBody().write(body);
            }
        } finally {
            ex.close();
        }
    }

    static String contentType(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg" : p.endsWith(".png") ? "image/png"
                : p.endsWith(".gif") ? "image/gif" : "application/octet-stream";
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** "k=v<sep>k=v..." with URL-encoded values; a field without '=' is skipped, blank values kept. */
    static Map<String, String> parse(String text, char separator) {
        Map<String, String> fields = new LinkedHashMap<>();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            int eq = text.indexOf('=', start);
            if (eq > start && eq < end) {
                fields.put(text.substring(start, eq), decode(text.substring(eq + 1, end)));
            }
            start = end + 1;
        }
        return fields;
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return value;
        }
    }

    /** One client socket: lines are queued and written in order by its own writer thread. */
    static final class Conn implements Runnable {
        final Socket socket;
        private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        private final List<byte[]> deferred = new ArrayList<>();
        /** Set while this connection's request is handled, so its reply goes out before the packets. */
        boolean deferring;
        Dispatcher.Session session;

        Conn(Socket socket) {
            this.socket = socket;
        }

        void send(byte[] bytes) {
            if (deferring) {
                deferred.add(bytes);
            } else {
                queue.add(bytes);
            }
        }

        void flush() {
            deferring = false;
            queue.addAll(deferred);
            deferred.clear();
        }

        public void run() {
            try {
                OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                for (byte[] bytes = queue.take(); bytes.length > 0; bytes = queue.take()) {
                    out.write(bytes);
                    if (queue.isEmpty()) {
                        out.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // connection lost
            }
            close();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            queue.add(new byte[0]);
        }
    }
}
