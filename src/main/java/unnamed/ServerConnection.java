/*
 * Turns the messenger's user actions into key/value request tables, queues them, and sends them
 * from a worker thread either as HTTP POSTs (mode 1) or as newline-ended lines over a socket (mode
 * 2). The constructor starts that thread: run first sends a "check" request to the configured
 * domain to learn the dispatch host and port, then runSession queues a handshake and loops in
 * processQueue until stopped. Each request that goes out is parked in sentQueue, and
 * handleResponse pairs the next response with the oldest entry there, so answers must come back in
 * send order. Server pushes arrive as colon-separated text through handlePacket, while cookies,
 * the server time and the credentials that "recover" resends are shared by every send, the cookies
 * and credentials being static.
 */
package unnamed;

import com.ralnerex.messenger.Account;
import com.ralnerex.messenger.AccountStatus;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ClientInfo;
import com.ralnerex.messenger.ChatEntry;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ServerEventHandler;
import com.ralnerex.messenger.Settings;
import com.ralnerex.messenger.ThemeManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * The Runnable body is run, started once from the constructor; reconnect runs the same session
 * loop on the calling thread and skips the check step.
 */
public final class ServerConnection
implements Runnable {
    /**
     * Both addresses below come from ServerConfig when the class loads, with false picking the
     * HTTP host and true the socket host; only checkServer uses them, because later traffic goes
     * to the host and port that the check response names.
     */
    private static final ServerConfig config = ServerConfig.getInstance();
    private static final String httpAddress = new StringBuffer().append("http://").append(config.getDomainAddress(false)).toString();
    private static final String socketAddress = new StringBuffer().append("socket://").append(config.getDomainAddress(true)).toString();
    private final String device;
    private final String operator;
    private final String userAgent;
    /**
     * Pending requests in send order; this object is also the monitor that enqueue, stop,
     * clearQueue and the check response notify, and that processQueue and checkServer wait on. The
     * head is only peeked before sending and removed after a successful send, so a failed send
     * leaves it first in line for the retry.
     */
    private final MessageQueue requestQueue;
    /**
     * Requests already written but not yet answered, oldest first; handleResponse takes them off
     * the front and the processQueue watchdog moves them back into requestQueue after a timeout.
     */
    private final MessageQueue sentQueue;
    // 1 = HTTP polling, 2 = persistent socket
    private int mode;
    /**
     * Once set, enqueue refuses new work, but processQueue keeps running until requestQueue is
     * empty, so stop(false) lets queued requests drain.
     */
    private volatile boolean stopped = false;
    private volatile boolean finished;
    private volatile boolean connected = false;
    private volatile boolean loggedIn = false;
    private ServerEventHandler eventHandler;
    /**
     * Static, so every instance shares it and it outlives a connection; keys are stored
     * lower-cased and trimmed, and loginRequest empties it for a new session.
     */
    private static final Hashtable cookies = new Hashtable();
    /**
     * Empty until the first response carrying e_time or the first packet; once non-empty it is
     * added as e_time to every outgoing request and to each poll.
     */
    private String serverTime;
    /**
     * Milliseconds the HTTP loop waits before queuing a poll. Any non-poll send or incoming packet
     * resets it to 2000, and each idle wait adds 5000 while below 40000, giving 2000, 7000, 12000
     * … 37000, 42000, where it stays.
     */
    private int pollDelay;
    private String serverHost;
    private String serverPort;
    private String updateUrl;
    /**
     * Counts recover calls since the last successful send; only the first one queues the recover
     * and handshake requests, and a non-zero value makes enqueue report reconnecting.
     */
    private int reconnectAttempts = 0;
    /**
     * The credentials and network of the last login or account creation, plus the session hash
     * from a successful login, are all that recover needs to rebuild the session; they are written
     * under this instance's lock but are static.
     */
    private static String loginUser;
    private static String loginPassword;
    private static String loginNetwork;
    private static String sessionHash;
    private boolean reconnectNotified;
    private boolean paused;
    /**
     * -1 while no answer is being timed; otherwise the time the timed request was first written,
     * which processQueue compares against 20000 ms. Successful responses and most failure branches
     * in handleResponse reset it to -1.
     */
    private long lastSendTime = -1L;
    private Connection socketConnection;
    private HttpConnection httpConnection;
    private ResponseReader socketReader;
    private OutputStream socketOutput;
    private ResponseReader httpReader;
    private Random random;
    private TypingNotifier typingNotifier;
    private MessengerApp app;
    private ProgressBar progressBar;
    /**
     * Set by cancelUpload from another thread and read between chunks in writeWithProgress, hence
     * volatile; writeWithProgress clears it when an upload ends.
     */
    private volatile boolean uploadCancelled;
    /**
     * Replaced with a fresh table for every packet, so the table handed to handleServerEvent
     * belongs to that packet alone.
     */
    private Hashtable packetFields = new Hashtable();
    /**
     * Raised after each incoming packet except type 21 and consumed by processQueue, which then
     * queues a ping in socket mode without waiting for the 60-second interval.
     */
    private volatile boolean pingRequested;
    // the last ea_login or ea_create request, see getLoginRequest
    private Hashtable lastLoginRequest;

    /**
     * Every field the worker thread reads is assigned before the thread starts, which is why the
     * start is the last step; device and operator come from theme settings and the user agent from
     * an application property that may be absent.
     */
    public ServerConnection(int mode, ServerEventHandler eventHandler) {
        this.mode = mode;
        this.eventHandler = eventHandler;
        this.app = MessengerApp.getInstance();
        this.requestQueue = new MessageQueue();
        this.sentQueue = new MessageQueue();
        ThemeManager themeManager = ThemeManager.getInstance();
        this.device = themeManager.getSetting("device");
        this.operator = themeManager.getSetting("operator");
        this.userAgent = AppMIDlet.getInstance().getAppProperty("DOWNLOADED_WITH_USER_AGENT");
        this.random = new Random();
        this.serverTime = "";
        new Thread(this).start();
    }

    /**
     * Builds a form-encoded POST from the request, sends it, and reads the reply headers as the
     * response table. It returns true only when a header named e_result came back, and in that
     * case parks the request in sentQueue and runs handleResponse on this thread before returning;
     * IO or security failures and replies without e_result return false, and processQueue then
     * calls recover.
     */
    private boolean sendHttp(Hashtable request, String url) {
        String action = (String)request.get("e_action");
        boolean poll = "poll".equals(action);
        // A non-poll request means user activity, so the poll delay drops back to 2000 ms and the
        // next idle poll comes quickly.
        if (request != null && !poll) {
            this.pollDelay = 2000;
        }
        Hashtable headers = new Hashtable();
        this.eventHandler.hideWaitIndicator();
        if (this.serverTime != null && !this.serverTime.equals("")) {
            request.put("e_time", this.serverTime);
        }
        // Cookies travel three ways on HTTP: as body fields here, appended to the URL path after
        // ';', and in the Cookie header.
        if (!cookies.isEmpty()) {
            Enumeration cookieNames = cookies.keys();
            while (cookieNames.hasMoreElements()) {
                String name = (String)cookieNames.nextElement();
                request.put(name, cookies.get(name));
            }
        }
        StringBuffer body = new StringBuffer();
        boolean first = true;
        boolean sendFile = !poll && "send_file".equals(action);
        // long running requests get a longer connection timeout
        boolean longRequest = poll || sendFile || "set_picture".equals(action);
        Enumeration keys = request.keys();
        while (keys.hasMoreElements()) {
            String value;
            if (!first) {
                body.append('&');
            } else {
                first = false;
            }
            String key = (String)keys.nextElement();
            Object field = request.get(key);
            // A SyncHolder carries a large payload such as Base64 file data; its value is read and
            // the holder cleared right away so the payload is not held twice while the body is
            // built.
            if (field instanceof SyncHolder) {
                SyncHolder syncHolder = (SyncHolder)field;
                value = (String)syncHolder.getValue();
                syncHolder.clear();
                System.gc();
            } else {
                value = (String)field;
            }
            // Only values are URL-encoded, and keys go out as written; field order follows
            // Hashtable enumeration, so it is not the order of the put calls.
            body.append(key).append('=').append(NetUtil.urlEncode(value));
        }
        // The body is converted with the platform's default charset.
        byte[] bytes = body.toString().getBytes();
        ConnectionGuard guard = ConnectionGuard.getInstance();
        Thread thread = Thread.currentThread();
        OutputStream stream = null;
        try {
            // The current thread is registered with ConnectionGuard for the whole request; each
            // refresh after a blocking step and the release in finally pair with this watch.
            guard.watch(thread, null);
            if (longRequest) {
                guard.extendTimeout();
            }
            long counter = this.random.nextLong();
            String cookieHeader = ServerConnection.buildCookies();
            String urlCookies = cookies.isEmpty() ? "" : new StringBuffer().append(";").append(cookieHeader).toString();
            this.httpConnection = (HttpConnection)Connector.open(HttpHelper.prepareUrl(new StringBuffer().append(url).append(urlCookies).append("?cnt=").append(counter).toString()), Connector.READ_WRITE, true);
            this.httpConnection.setRequestMethod("POST");
            this.httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            this.httpConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            this.httpConnection.setRequestProperty("Cache-Control", "no-store, no-cache, no-transform");
            if (!cookies.isEmpty()) {
                this.httpConnection.setRequestProperty("Cookie", cookieHeader);
            }
            HttpHelper.addHeaders(this.httpConnection);
            guard.refresh(thread);
            stream = this.httpConnection.openOutputStream();
            guard.refresh(thread);
            ProgressBar progress;
            synchronized (this) {
                progress = this.progressBar;
            }
            // Progress is reported only for send_file with a registered bar, and uncancellable
            // here, since cancelUpload only accepts cancellation in socket mode.
            if (sendFile && progress != null) {
                this.writeWithProgress(bytes, stream, false);
            } else {
                stream.write(bytes);
            }
            stream.flush();
            stream.close();
            stream = null;
            guard.refresh(thread);
            // The reader is built on the response body but not started for retrieve_file or
            // get_contacts. For retrieve_file, handleResponse first calls expectData with the
            // content-length and only then starts it, and that order is needed for the reader to
            // know how many bytes to take.
            this.httpReader = new ResponseReader(this.httpConnection.openInputStream(), this, this.httpConnection);
            if (!request.get("e_action").equals("retrieve_file") && !request.get("e_action").equals("get_contacts")) {
                this.httpReader.start(false);
            }
            guard.refresh(thread);
            int index = 0;
            Vector setCookies = new Vector();
            String headerKey;
            // Header names are lower-cased before storing, so lookups such as e_result and
            // content-length must use lower case. Set-cookie lines are gathered without duplicates
            // and kept out of the table.
            while ((headerKey = this.httpConnection.getHeaderFieldKey(index)) != null) {
                String name = headerKey.toLowerCase();
                String headerValue = this.httpConnection.getHeaderField(index++);
                if ("set-cookie".equals(name)) {
                    if (!setCookies.contains(headerValue)) {
                        setCookies.addElement(headerValue);
                    }
                    continue;
                }
                headers.put(name, headerValue);
            }
            ServerConnection.storeCookies(setCookies);
            // A reply without e_result is treated as a failed send: the request stays at the head
            // of requestQueue and is not parked in sentQueue.
            if (headers.get("e_result") == null) {
                return false;
            }
            // It must enter sentQueue before handleResponse runs, because handleResponse takes the
            // oldest sentQueue entry as the request that this response answers.
            this.sentQueue.add(request);
            this.handleResponse(headers);
            return true;
        }
        catch (IOException e) {
            return false;
        }
        catch (SecurityException e) {
            return false;
        }
        finally {
            // httpReader is cleared here, so any use of it by handleResponse has to happen inside
            // the try, as it does for retrieve_file.
            guard.release(thread);
            this.httpReader = null;
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e) {}
            }
            if (this.httpConnection != null) {
                try {
                    this.httpConnection.close();
                }
                catch (IOException e) {}
                this.httpConnection = null;
            }
        }
    }

    /**
     * Walks the Set-Cookie values from last to first, so when two values set the same name the
     * first one received is put last and wins. Attributes after the first ';' are dropped, and
     * entries without a name before '=' are skipped. For example "SID=abc; Path=/" stores sid →
     * abc, and a value of "deleted" removes the cookie.
     */
    private static void storeCookies(Vector setCookies) {
        for (int i = setCookies.size() - 1; i >= 0; --i) {
            int separator;
            String value;
            String key;
            String cookie = (String)setCookies.elementAt(i);
            int firstSemicolon = cookie.indexOf(';');
            if (firstSemicolon >= 0) {
                cookie = cookie.substring(0, firstSemicolon);
            }
            if (!((separator = cookie.indexOf('=')) > 0)) continue;
            key = cookie.substring(0, separator).toLowerCase().trim();
            value = cookie.substring(separator + 1);
            if ("deleted".equals(value.trim())) {
                cookies.remove(key);
                continue;
            }
            cookies.put(key, value);
        }
    }

    /**
     * Joins the cookies as name=value pairs separated by ';' with no spaces, for example
     * "a=1;sid=abc"; returns an empty string when none are stored, so callers test
     * cookies.isEmpty() before using the result.
     */
    private static String buildCookies() {
        if (cookies.isEmpty()) {
            return "";
        }
        StringBuffer header = new StringBuffer();
        Enumeration keys = cookies.keys();
        Object firstKey = keys.nextElement();
        header.append(firstKey);
        header.append('=');
        header.append(cookies.get(firstKey));
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            header.append(';');
            header.append(key);
            header.append('=');
            header.append(cookies.get(key));
        }
        return header.toString();
    }

    /**
     * Writes the request as key=value; pairs ended by a newline on the open socket. It returns
     * false without writing when not connected, which makes processQueue call recover. The
     * response arrives through the socket reader, not here.
     */
    private boolean sendSocket(Hashtable request) {
        this.eventHandler.hideWaitIndicator();
        // The 20-second answer watchdog starts only when nothing is already being timed and the
        // reader has been silent for more than 10 s. Login, account creation, check, availability,
        // contacts, profile, logout and the two upload actions never start it, presumably because
        // their answers may take longer.
        boolean readerIdle = this.socketReader == null || System.currentTimeMillis() - this.socketReader.getLastActivity() > 10000L;
        if (this.getLastSendTime() == -1L && readerIdle && !request.get("e_action").equals("ea_login") && !request.get("e_action").equals("get_contacts") && !request.get("e_action").equals("ea_get_profile") && !request.get("e_action").equals("logout") && !request.get("e_action").equals("check") && !request.get("e_action").equals("ea_availability") && !request.get("e_action").equals("send_file") && !request.get("e_action").equals("set_picture") && !request.get("e_action").equals("ea_create")) {
            this.setLastSendTime(System.currentTimeMillis());
        }
        if (!this.connected) {
            return false;
        }
        // The request is parked before writing so an answer read on the reader thread always finds
        // it; on an IO failure removeLast takes it back out and the head stays in requestQueue for
        // the retry.
        this.sentQueue.add(request);
        try {
            if (this.serverTime != null && !this.serverTime.equals("")) {
                request.put("e_time", this.serverTime);
            }
            if (!cookies.isEmpty()) {
                // On the socket, the cookies ride along as a field named Cookie, since there are
                // no headers.
                request.put("Cookie", ServerConnection.buildCookies());
            }
            ProgressBar progress;
            synchronized (this) {
                progress = this.progressBar;
            }
            Enumeration keys = request.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                Object field = request.get(key);
                String value;
                if (field instanceof SyncHolder) {
                    SyncHolder syncHolder = (SyncHolder)field;
                    value = (String)syncHolder.getValue();
                    syncHolder.clear();
                    System.gc();
                } else {
                    value = (String)field;
                }
                // With an upload bar active, the e_data field goes through writeWithProgress,
                // which writes the closing ';' itself, so the plain write below is skipped for it.
                if (progress != null && key.equals("e_data")) {
                    System.gc();
                    byte[] bytes = new StringBuffer().append(key).append("=").append(NetUtil.urlEncode(value)).toString().getBytes();
                    System.gc();
                    this.writeWithProgress(bytes, this.socketOutput, true);
                    continue;
                }
                this.socketOutput.write(new StringBuffer().append(key).append("=").append(NetUtil.urlEncode(value)).append(";").toString().getBytes());
            }
            // The newline ends the request; the server reads one request per line.
            this.socketOutput.write("\n".getBytes());
            this.socketOutput.flush();
            return true;
        }
        catch (IOException e) {
            this.sentQueue.removeLast();
            return false;
        }
    }

    // writes the data in ten chunks, reporting progress after each one
    private void writeWithProgress(byte[] data, OutputStream out, boolean cancellable) throws IOException {
        // The last chunk takes the remainder: for 25 bytes the chunk is 2, chunks 0–8 write 18
        // bytes and chunk 9 writes 7. Below 10 bytes the chunk is 0 and everything goes out in the
        // last write. Progress is reported as 10, 20 … 100.
        int chunk = data.length / 10;
        for (int part = 0; part < 10; part++) {
            int length = part == 9 ? data.length - chunk * 9 : chunk;
            // Cancellation is only honoured when cancellable and never before the first chunk;
            // after it, the loop stops and the bar gets onCancelled instead of onComplete.
            if (this.uploadCancelled && cancellable && part > 0) {
                this.progressBar.onCancelled();
                break;
            }
            out.write(data, part * chunk, length);
            this.progressBar.setProgress(10 * (part + 1));
            // In HTTP mode each chunk re-registers the thread with ConnectionGuard, now naming the
            // HTTP connection, so a long upload is watched chunk by chunk.
            if (this.mode == 1) {
                ConnectionGuard.getInstance().watch(Thread.currentThread(), this.httpConnection);
            }
        }
        if (cancellable) {
            out.write(";".getBytes());
        }
        if (!this.uploadCancelled || !cancellable) {
            this.progressBar.onComplete();
        }
        // Both are reset here so the next request does not pick up this upload's bar or
        // cancellation.
        this.uploadCancelled = false;
        this.progressBar = null;
    }

    /**
     * Only clears the flag; the next sendSocket then returns false and processQueue goes through
     * recover, which reopens the socket.
     */
    public final synchronized void markDisconnected() {
        this.connected = false;
    }

    /**
     * Always closes any previous socket first and restarts the answer watchdog, because requests
     * timed on the old socket cannot be answered on the new one. connected becomes true only when
     * the connection, the started reader and the output stream were all obtained; any failure
     * leaves it false.
     */
    private void openSocket(String url) {
        try {
            String address = HttpHelper.prepareUrl(url);
            this.closeSocket();
            this.setLastSendTime(-1L);
            try {
                this.socketConnection = Connector.open(address);
                this.socketReader = new ResponseReader(((StreamConnection)this.socketConnection).openInputStream(), this, null);
                this.socketReader.start(true);
                this.socketOutput = ((StreamConnection)this.socketConnection).openOutputStream();
            }
            catch (IOException e) {
                this.connected = false;
                return;
            }
            catch (SecurityException e) {
                this.connected = false;
                return;
            }
            this.connected = true;
        }
        catch (Exception exception) {
            this.connected = false;
            System.out.println(exception);
        }
    }

    /**
     * Pairs the response with the oldest request in sentQueue and branches on that request's
     * e_action. Login and account creation share one branch, and every other action has its own;
     * the cookie and server-time handling at the end runs for every response. An OK result, or any
     * answer to recover, stops the answer watchdog.
     */
    public final void handleResponse(Hashtable hashtable) {
        Hashtable request = (Hashtable)this.sentQueue.removeFirst();
        if (hashtable.get("e_result").equals("OK") || request.get("e_action").equals("recover")) {
            this.setLastSendTime(-1L);
        }
        if (!request.get("e_action").equals("ea_login") && !request.get("e_action").equals("ea_create")) {
            // Host and port are stored under the requestQueue lock and waiters are woken, which
            // ends the wait in checkServer. A failed check can leave the host null, and
            // checkServer then reports failure.
            if (request.get("e_action").equals("check")) {
                synchronized (this.requestQueue) {
                    this.serverHost = (String)hashtable.get("e_server");
                    this.serverPort = (String)hashtable.get("e_port");
                    this.requestQueue.notifyAll();
                }
                if (hashtable.get("e_result").equals("OK")) {
                    String status = (String)hashtable.get("e_status");
                    String error = (String)hashtable.get("e_error");
                    boolean updateAvailable = "true".equals(hashtable.get("e_updateavailable"));
                    this.app.setSyncing(updateAvailable);
                    synchronized (this) {
                        this.updateUrl = (String)hashtable.get("e_update");
                    }
                    // Status "1" shows the error only when there is one and passes false to
                    // showAlert, while status "2" always shows it and passes true.
                    if (status.equals("1")) {
                        if (error != null) {
                            this.eventHandler.showAlert(error, false);
                        }
                    } else if (status.equals("2")) {
                        this.eventHandler.showAlert(error, true);
                    }
                }
            } else if (request.get("e_action").equals("recover")) {
                if (!hashtable.get("e_result").equals("OK")) {
                    this.eventHandler.onRecoverFailed();
                }
            } else if (request.get("e_action").equals("poll")) {
                if (!hashtable.get("e_result").equals("OK")) {
                    String error = (String)hashtable.get("e_error");
                    this.eventHandler.showAlert(error, true);
                }
            } else if (request.get("e_action").equals("ea_availability")) {
                // A null argument tells the handler the name is available. Otherwise the server's
                // error goes through, or "-" when it sent none, and the watchdog is cleared.
                if (hashtable.get("e_result").equals("OK") && hashtable.get("e_available").equals("yes")) {
                    this.eventHandler.onAvailabilityResult(null);
                } else {
                    String error;
                    if ((error = (String)hashtable.get("e_error")) == null) {
                        error = "-";
                    }
                    this.eventHandler.onAvailabilityResult(error);
                    this.setLastSendTime(-1L);
                }
            } else if (request.get("e_action").equals("proxy")) {
                // proxy data follows the answer on the socket only; HTTP polling has no socket reader
                if (this.mode == 2 && hashtable.get("e_result").equals("OK")) {
                    // The socket reader is told to take e_length bytes of raw data after this
                    // answer, tagged with the URL and the command name so the data can be routed
                    // to the right caller.
                    int length = Integer.parseInt((String)hashtable.get("e_length"));
                    String url = (String)request.get("e_url");
                    Hashtable data = new Hashtable();
                    data.put("url", url);
                    data.put("command", "proxy");
                    this.socketReader.expectData(length, data);
                } else {
                    this.setLastSendTime(-1L);
                }
            } else if (request.get("e_action").equals("retrieve_file")) {
                if (hashtable.get("e_result").equals("OK")) {
                    String url = (String)request.get("e_url");
                    Hashtable data = new Hashtable();
                    data.put("url", url);
                    data.put("command", "retrieve_file");
                    // Over HTTP the size comes from the content-length header, and the reader that
                    // sendHttp left unstarted is started only after expectData. Over the socket,
                    // e_length gives the size and the running reader picks the data up.
                    if (this.mode == 1) {
                        int length = Integer.parseInt((String)hashtable.get("content-length"));
                        this.httpReader.expectData(length, data);
                        this.httpReader.start(false);
                    } else {
                        int length = Integer.parseInt((String)hashtable.get("e_length"));
                        this.socketReader.expectData(length, data);
                    }
                } else {
                    this.setLastSendTime(-1L);
                    ThemeManager themeManager = ThemeManager.getInstance();
                    // The failure message is the themed prefix, ": " and the server's error;
                    // onFileFailed then gets a table holding only the url.
                    String message = new StringBuffer().append(themeManager.getText("%TXT_REC_FAILED%")).append(": ").append(hashtable.get("e_error")).toString();
                    this.eventHandler.showAlert(message, false);
                    Hashtable failed = new Hashtable();
                    failed.put("url", request.get("e_url"));
                    this.eventHandler.onFileFailed(failed);
                }
            } else if (request.get("e_action").equals("get_banner")) {
                // Banner answers are only acted on when the second entry of HttpHelper.properties
                // parses to 1. A failed banner request clears the banner id.
                if (Integer.parseInt(HttpHelper.properties[1]) == 1) {
                    if (hashtable.get("e_result").equals("OK")) {
                        String timeout = (String)hashtable.get("e_timeout");
                        String bannerId = (String)hashtable.get("e_banner_id");
                        this.app.getSplash().setTimeout(Integer.parseInt(timeout));
                        this.app.getSplash().setBannerId(bannerId);
                    } else {
                        this.app.getSplash().setBannerId(null);
                        this.setLastSendTime(-1L);
                    }
                }
            } else if (request.get("e_action").equals("send_file")) {
                if (!hashtable.get("e_result").equals("OK")) {
                    this.setLastSendTime(-1L);
                    ThemeManager themeManager = ThemeManager.getInstance();
                    String error = (String)hashtable.get("e_error");
                    // A size mismatch has its own callback; every other error is shown with the
                    // themed send-failed prefix.
                    if (!"FILE_TRANSFER_SIZE_MISMATCH".equals(error)) {
                        String message = new StringBuffer().append(themeManager.getText("%TXT_SEND_FAILED%")).append(": ").append(error).toString();
                        this.eventHandler.onSendFileFailed(message);
                    } else {
                        this.eventHandler.onSendFileSizeMismatch();
                    }
                } else {
                    this.eventHandler.onSendFileDone();
                }
            } else if (request.get("e_action").equals("add_contact")) {
                if (!hashtable.get("e_result").equals("OK")) {
                    this.setLastSendTime(-1L);
                    String error = (String)hashtable.get("e_error");
                    this.eventHandler.onAddContactFailed(error);
                }
            } else if (request.get("e_action").equals("request_survey")) {
                if (hashtable.get("e_result").equals("OK")) {
                    if ("true".equals(hashtable.get("e_enabled"))) {
                        String url = (String)hashtable.get("e_url");
                        String name = (String)hashtable.get("e_name");
                        this.app.setSurvey(url, name);
                    }
                } else {
                    this.setLastSendTime(-1L);
                }
            } else if (request.get("e_action").equals("request_dyk")) {
                if (hashtable.get("e_result").equals("OK")) {
                    String didYouKnow = (String)hashtable.get("e_dyk");
                    this.eventHandler.onDidYouKnow(didYouKnow);
                } else {
                    this.setLastSendTime(-1L);
                }
            } else if (request.get("e_action").equals("network_support")) {
                if (hashtable.get("e_result").equals("OK")) {
                    String networks = (String)hashtable.get("e_networks");
                    this.eventHandler.onNetworkSupport(networks);
                } else {
                    this.eventHandler.onNetworkSupport(null);
                    this.setLastSendTime(-1L);
                }
            } else if (request.get("e_action").equals("enable_lifestream")) {
                if (hashtable.get("e_result").equals("OK")) {
                    // the lifestream tab's panel changes under the lock the screen draws with
                    synchronized (this.app.getLock()) {
                        this.app.getLifestream().updatePromo();
                    }
                } else {
                    this.setLastSendTime(-1L);
                }
            } else if (request.get("e_action").equals("ea_remove_login")) {
                // After an account is removed, the view only goes back to the accounts list if the
                // presence editing panel is the one showing.
                if ("OK".equals(hashtable.get("e_result")) && this.app.getScreens().isSettingsPanel("edit_presence")) {
                    this.app.getScreens().showSection("settings_accounts", "settings_accounts_main");
                }
            } else if (request.get("e_action").equals("comment")) {
                if ("OK".equals(hashtable.get("e_result"))) {
                    AutoDismissBubble bubble = new AutoDismissBubble("modal_comment_posted", ThemeManager.getInstance().getText("%TXT_COMMENT_POSTED%"), "Success", this.app.getNavigator(), this.app.getScreens().getPopups());
                    this.app.getScreens().getPopups().show(bubble);
                }
            } else if (request.get("e_action").equals("post_message") && "OK".equals(hashtable.get("e_result"))) {
                AutoDismissBubble bubble = new AutoDismissBubble("modal_comment_posted", ThemeManager.getInstance().getText("%TXT_LIFESTREAM_POSTED%"), "Success", this.app.getNavigator(), this.app.getScreens().getPopups());
                this.app.getScreens().getPopups().show(bubble);
            }
        } else {
            Settings settings;
            String uuid;
            // The phone uuid from the server is stored and saved only when none is stored yet, so
            // the first one received is kept.
            if ((settings = this.app.getOptions()).getUuid() == null && (uuid = (String)hashtable.get("e_phone_uuid")) != null) {
                settings.setUuid(uuid);
                settings.save();
            }
            // The logged-in state is cleared on every login or create answer, and for the master
            // network set again through onLoggedIn only when the answer is OK and carries a hash.
            this.app.setLoggedIn(false);
            if (hashtable.get("e_result").equals("OK")) {
                // A successful answer enables HTTP polling in processQueue and keeps the hash that
                // recover sends.
                this.loggedIn = true;
                synchronized (this) {
                    sessionHash = (String)hashtable.get("e_hash");
                }
            }
            // loginRequest and createAccount always send MASTER; other networks reach the else
            // branch, which closes the session of the matching contact entry on failure.
            if (request.get("e_network").equals("MASTER")) {
                if (hashtable.get("e_result").equals("OK")) {
                    if (hashtable.containsKey("e_hash")) {
                        this.app.onLoggedIn((String)hashtable.get("e_hash"));
                    }
                    // Ads are turned off only when e_paid is exactly "true".
                    this.app.getSplash().setAdsEnabled(!"true".equals((String)hashtable.get("e_paid")));
                } else {
                    this.setLastSendTime(-1L);
                    String error = (String)hashtable.get("e_error");
                    boolean retried = false;
                    if (request.get("e_action").equals("ea_login")) {
                        Account account = this.app.getAccount();
                        StringBuffer password;
                        char firstChar;
                        // retry once with the first letter of the password in lower case
                        if ((password = new StringBuffer(account.getPassword())).length() > 0 && Character.isUpperCase(firstChar = password.charAt(0))) {
                            password.setCharAt(0, Character.toLowerCase(firstChar));
                            account.changePassword(password.toString());
                            this.loginRequest(account);
                            this.app.getOptions().save();
                            retried = true;
                        }
                        account.setSessionReady(retried);
                    } else if (request.get("e_action").equals("ea_create")) {
                        this.eventHandler.showSignupFailure(new StringBuffer().append("KO_").append(error).toString());
                    }
                    // Without a retry the connection is closed before the error is shown, and
                    // account creation failures have already gone to showSignupFailure.
                    if (!retried) {
                        this.app.closeConnection();
                        this.eventHandler.showAlert(error, true);
                    }
                }
            } else {
                ClientInfo clientInfo = ClientInfo.forName((String)request.get("e_network"));
                ContactItem contactItem = this.app.findEntry((String)request.get("e_user"), clientInfo);
                if (!hashtable.get("e_result").equals("OK")) {
                    this.eventHandler.closeSession(contactItem, false);
                }
            }
        }
        String cookie;
        // A set-cookie entry in the response table is parsed the same way as in storeCookies. The
        // HTTP path keeps set-cookie out of the table, so this applies to tables built elsewhere.
        if ((cookie = (String)hashtable.get("set-cookie")) != null) {
            int firstSemicolon = cookie.indexOf(';');
            if (firstSemicolon >= 0) {
                cookie = cookie.substring(0, firstSemicolon);
            }
            int separator;
            if ((separator = cookie.indexOf('=')) > 0) {
                String key = cookie.substring(0, separator).toLowerCase().trim();
                String value = cookie.substring(separator + 1);
                synchronized (this) {
                    if ("deleted".equals(value.trim())) {
                        cookies.remove(key);
                    } else {
                        cookies.put(key, value);
                    }
                }
            }
        }
        synchronized (this) {
            String time;
            // The server time is taken from a response only while it is still empty; after that,
            // only incoming packets move it forward.
            if ((time = (String)hashtable.get("e_time")) != null && this.serverTime.equals("")) {
                this.serverTime = time;
            }
        }
    }

    public final void deliverFileData(byte[] bytes, Hashtable data) {
        this.eventHandler.dispatchFileData(bytes, data);
    }

    /**
     * Asks the configured domain which host and port to use. In HTTP mode the result is whether
     * the POST got an e_result back. In socket mode it is true only if the answer set serverHost
     * within about 20 s; the check socket is closed either way, and runSession later opens one to
     * the named host.
     */
    private boolean checkServer() {
        Hashtable request = new Hashtable();
        request.put("e_action", "check");
        request.put("e_version", "J2ME2");
        this.addClientInfo(request);
        // The user name is sent only when an account exists and is not yet logged in.
        if (this.app.getAccount() != null && !this.app.isLoggedIn()) {
            request.put("e_user", this.app.getAccount().getUser());
        }
        request.put("e_network", "MASTER");
        boolean ok;
        if (this.mode == 1) {
            ok = this.sendHttp(request, httpAddress);
        } else {
            this.openSocket(socketAddress);
            if (ok = this.sendSocket(request)) {
                long start = System.currentTimeMillis();
                long elapsed = 0L;
                // wait for the server address from the "check" response
                synchronized (this.requestQueue) {
                    // Waits for the remaining time each pass, so a wake-up after 5000 ms, for
                    // example from enqueue's notifyAll, waits another 15000 ms. The loop ends once
                    // the host is set, the connection stops, or 19500 ms have passed.
                    for (; !this.stopped && this.serverHost == null && elapsed < 19500L; elapsed = System.currentTimeMillis() - start) {
                        try {
                            this.requestQueue.wait(20000L - elapsed);
                        }
                        catch (InterruptedException e) {}
                    }
                    if (this.serverHost == null) {
                        ok = false;
                    }
                }
            }
            this.closeSocket();
        }
        return ok;
    }

    public final void run() {
        this.runSession(this.checkServer());
    }

    /**
     * Skips the check and reuses the host and port from the last check answer. The raised attempt
     * count makes the next enqueued actions report reconnecting until a send succeeds.
     */
    public final void reconnect() {
        this.setReconnectAttempts(this.getReconnectAttempts() + 1);
        this.pollDelay = 2000;
        this.runSession(true);
    }

    /**
     * After processQueue returns or the check fails, the socket is closed and finished is set. If
     * the connection was not stopped by request, a failed check in socket mode asks the handler to
     * resend queued requests and a failed check over HTTP reports a disconnect. Finally stopped is
     * set so later enqueue calls are refused.
     */
    private void runSession(boolean serverFound) {
        boolean socketFailed = false;
        boolean httpFailed = false;
        if (serverFound) {
            String socketUrl;
            String httpUrl;
            // Read under the requestQueue lock because the check answer writes host and port under
            // the same lock.
            synchronized (this.requestQueue) {
                socketUrl = new StringBuffer().append("socket://").append(this.serverHost).append(":").append(this.serverPort).toString();
                httpUrl = new StringBuffer().append("http://").append(this.serverHost).append("/dispatch").toString();
            }
            if (this.mode == 2 && !this.stopped) {
                this.openSocket(socketUrl);
            }
            // The handshake goes to the tail of the queue, so requests that were already waiting
            // are sent before it.
            this.enqueue(ServerConnection.handshakeRequest("2.14"));
            this.processQueue(httpUrl, socketUrl);
        } else if (this.mode == 2) {
            socketFailed = true;
        } else if (this.mode == 1) {
            httpFailed = true;
        }
        this.closeSocket();
        this.finished = true;
        if (socketFailed && !this.stopped) {
            this.eventHandler.resendQueuedRequests();
        } else if (httpFailed && !this.stopped) {
            this.eventHandler.handleDisconnect();
        }
        this.stopped = true;
    }

    /**
     * One pass queues a due poll or ping, runs the socket watchdog, takes the head request or
     * waits, then sends it. A successful send removes the head and resets reconnect state; a
     * failed send calls recover and drops the parked sentQueue entries, leaving the head to be
     * retried. While paused nothing is sent and each pass sleeps 3 s.
     */
    private void processQueue(String httpUrl, String socketUrl) {
        boolean pollDue = false;
        long lastPing = System.currentTimeMillis();
        while (!this.stopped || !this.requestQueue.isEmpty()) {
            Hashtable request = null;
            // The poll flag is set only after an idle wait in HTTP mode while logged in, so HTTP
            // never polls before login.
            if (pollDue) {
                Hashtable poll = new Hashtable();
                poll.put("e_action", "poll");
                poll.put("e_format", "EMF");
                poll.put("e_timeout", "5000");
                poll.put("e_time", this.serverTime != null && !this.serverTime.equals("") ? this.serverTime : "0");
                this.enqueue(poll);
                pollDue = false;
            }
            long now;
            // A ping is due after 60 s with an empty queue, or right after a packet raised
            // pingRequested. Only the socket mode sends it, but the timer and flag are reset in
            // both modes.
            if ((now = System.currentTimeMillis()) - lastPing >= 60000L && this.requestQueue.isEmpty() || this.pingRequested) {
                if (this.mode == 2) {
                    Hashtable ping = new Hashtable();
                    ping.put("e_action", "ping");
                    this.enqueue(ping);
                }
                lastPing = now;
                this.pingRequested = false;
            }
            if (this.mode == 2) {
                long lastSend = this.getLastSendTime();
                boolean readerIdle = this.socketReader == null || System.currentTimeMillis() - this.socketReader.getLastActivity() > 5000L;
                // no answer to a sent request: reconnect and resend what is pending
                if (lastSend != -1L && now - lastSend > 20000L && readerIdle) {
                    this.recover(socketUrl);
                    while (!this.sentQueue.isEmpty()) {
                        this.enqueue((Hashtable)this.sentQueue.removeFirst());
                    }
                }
            }
            synchronized (this.requestQueue) {
                if (this.stopped && this.requestQueue.isEmpty()) {
                    return;
                }
                if (this.requestQueue.size() > 0) {
                    request = (Hashtable)this.requestQueue.peek();
                } else if (this.mode == 1 && this.loggedIn) {
                    try {
                        // Any enqueue wakes this wait early; otherwise it lasts the current poll
                        // delay, and the delay grows for the next idle round.
                        this.requestQueue.wait(this.pollDelay);
                    }
                    catch (InterruptedException e) {}
                    if (this.pollDelay < 40000) {
                        this.pollDelay += 5000;
                    }
                    pollDue = true;
                } else {
                    try {
                        // Without polling, the loop sleeps up to 20 s or until enqueue, stop or
                        // clearQueue notifies, and then runs the ping and watchdog checks again.
                        this.requestQueue.wait(20000L);
                    }
                    catch (InterruptedException e) {}
                }
            }
            if (!this.isPaused()) {
                if (request != null) {
                    boolean sent;
                    if (this.mode == 1) {
                        sent = this.sendHttp(request, httpUrl);
                    } else {
                        sent = this.sendSocket(request);
                    }
                    // Only now is the head removed, so a request is never lost between a failed
                    // send and the retry.
                    if (sent) {
                        synchronized (this.requestQueue) {
                            if (!this.requestQueue.isEmpty()) {
                                this.requestQueue.removeFirst();
                            }
                        }
                        // A successful send ends a reconnect: the handler hears
                        // onReconnectCancelled only if enqueue had told it reconnecting started.
                        if (this.getReconnectAttempts() > 0) {
                            if (this.reconnectNotified) {
                                this.eventHandler.onReconnectCancelled();
                                this.reconnectNotified = false;
                            }
                            this.setReconnectAttempts(0);
                        }
                        continue;
                    }
                    if (this.stopped) {
                        // stopped, recover opens nothing: the rest of the queue cannot go out
                        return;
                    }
                    // The parked requests are dropped rather than resent, since the head that
                    // failed is still queued and will be retried.
                    this.recover(socketUrl);
                    this.sentQueue.clear();
                }
                continue;
            }
            try {
                Thread.sleep(3000L);
            }
            catch (InterruptedException e) {}
        }
    }

    /**
     * Only acts while not stopped and after a login produced a session hash; otherwise it just
     * sleeps. The first attempt since the last success puts the handshake and then the recover
     * request at the front, in that order. Later attempts only reopen the socket or reset the poll
     * delay. The 7 s sleep spaces out retries.
     */
    private void recover(String socketUrl) {
        if (!this.stopped) {
            if (sessionHash != null) {
                this.setReconnectAttempts(this.getReconnectAttempts() + 1);
                if (this.getReconnectAttempts() == 1) {
                    Hashtable request;
                    synchronized (this) {
                        request = new Hashtable();
                        request.put("e_action", "recover");
                        request.put("e_hash", sessionHash);
                        request.put("e_network", loginNetwork);
                        request.put("e_time", this.serverTime);
                        request.put("e_user", loginUser);
                        request.put("e_password", loginPassword);
                    }
                    // addFirst twice puts the handshake ahead of recover, so the handshake goes
                    // out first.
                    this.requestQueue.addFirst(request);
                    this.requestQueue.addFirst(ServerConnection.handshakeRequest("2.14"));
                }
                if (this.mode == 2) {
                    this.openSocket(socketUrl);
                } else {
                    this.pollDelay = 2000;
                }
            }
            try {
                Thread.sleep(7000L);
            }
            catch (InterruptedException e) {}
        }
    }

    /**
     * Networks with a typing mode get a single on or off request. For the others a TypingNotifier
     * is started with the request while typing and cancelled when it stops; only one notifier
     * exists for contacts and rooms together, so starting one cancels the other.
     */
    public final void setTyping(Contact contact, boolean typing) {
        Hashtable request = new Hashtable();
        request.put("e_action", "typing");
        request.put("e_hash", contact.getKey().getHash());
        request.put("e_user", contact.getId());
        request.put("e_network", contact.getKey().getClientInfo().toString().toUpperCase());
        if (contact.getKey().getClientInfo().supportsTypingMode()) {
            request.put("e_mode", typing ? "on" : "off");
            this.enqueue(request);
            return;
        }
        if (this.typingNotifier != null) {
            this.typingNotifier.cancel();
            this.typingNotifier = null;
        }
        if (typing) {
            this.typingNotifier = new TypingNotifier(this, request);
            this.typingNotifier.start();
        }
    }

    /**
     * Only possible in socket mode with an upload in progress; the flag takes effect at the next
     * chunk boundary in writeWithProgress.
     */
    public final boolean cancelUpload() {
        if (this.progressBar != null && this.mode == 2) {
            this.uploadCancelled = true;
            return true;
        }
        return false;
    }

    /**
     * Does nothing for networks without room typing; otherwise it reuses the shared TypingNotifier
     * like the contact variant.
     */
    public final void setTyping(ChatEntry conversation, boolean typing) {
        if (conversation.getKey().getClientInfo().supportsRoomTyping()) {
            Hashtable request = new Hashtable();
            request.put("e_action", "typing_room");
            request.put("e_hash", conversation.getKey().getHash());
            request.put("e_room", conversation.getRoom());
            request.put("e_network", conversation.getKey().getClientInfo().toString().toUpperCase());
            if (this.typingNotifier != null) {
                this.typingNotifier.cancel();
                this.typingNotifier = null;
            }
            if (typing) {
                this.typingNotifier = new TypingNotifier(this, request);
                this.typingNotifier.start();
            }
        }
    }

    /**
     * A fresh table each time, because sends add e_time and cookies to the table they are given.
     */
    private static Hashtable handshakeRequest(String protocol) {
        Hashtable request = new Hashtable();
        request.put("e_action", "handshake");
        request.put("e_protocol", protocol);
        return request;
    }

    /**
     * Signs the account in; it takes the status that its login announces (packet 0 sends the
     * account status).
     */
    public final void login(Account account) {
        // The local status matches what loginRequest sends: INVISIBLE with the HDN code when
        // silent, ONLINE with NLN otherwise.
        account.setStatus(account.isSilent() ? AccountStatus.INVISIBLE : AccountStatus.ONLINE);
        loginRequest(account);
    }

    /**
     * Clears the shared cookies so a new session starts without old ones, and keeps the
     * credentials for recover. It returns the same table that was queued, so the caller holds the
     * live request rather than a copy.
     */
    public final Hashtable loginRequest(Account account) {
        cookies.clear();
        Hashtable request = new Hashtable();
        request.put("e_action", "ea_login");
        request.put("e_user", account.getUser());
        request.put("e_password", account.getPassword());
        request.put("e_version", "J2ME2");
        request.put("e_status", account.isSilent() ? "HDN" : "NLN");
        request.put("e_network", "MASTER");
        request.put("e_service", ClientInfo.getDefaultService());
        request.put("e_authlogin", "true");
        this.addClientInfo(request);
        String uuid;
        if ((uuid = this.app.getOptions().getUuid()) != null) {
            request.put("e_phone_uuid", uuid);
        }
        synchronized (this) {
            loginUser = account.getUser();
            loginPassword = account.getPassword();
            loginNetwork = "MASTER";
        }
        this.lastLoginRequest = request;
        this.enqueue(request);
        return request;
    }

    /**
     * The ea_login or ea_create request last queued for the account, kept by the caller for a resend.
     */
    public final synchronized Hashtable getLoginRequest() {
        return this.lastLoginRequest;
    }

    /**
     * enabled goes out as "1" or "0"; an OK answer refreshes the lifestream promo in
     * handleResponse.
     */
    public final void setLifestream(ContactItem contactItem, boolean enabled, int limit) {
        Hashtable request = new Hashtable();
        request.put("e_action", "enable_lifestream");
        request.put("e_hash", contactItem.getHash());
        request.put("e_network", contactItem.getClientInfo().toString().toUpperCase());
        request.put("e_enabled", enabled ? "1" : "0");
        request.put("e_format", "xml");
        request.put("e_lifestream_types", "txt");
        request.put("e_limit", String.valueOf(limit));
        this.enqueue(request);
    }

    /**
     * An OK answer shows a self-dismissing "posted" bubble.
     */
    public final void postComment(ContactItem contactItem, String entry, String comment) {
        Hashtable request = new Hashtable();
        request.put("e_action", "comment");
        request.put("e_hash", contactItem.getHash());
        request.put("e_network", contactItem.getClientInfo().toString().toUpperCase());
        request.put("e_comment", comment);
        request.put("e_entry", entry);
        this.enqueue(request);
    }

    public final void setLiked(ContactItem contactItem, String entry, boolean liked) {
        Hashtable request = new Hashtable();
        request.put("e_action", "like");
        request.put("e_hash", contactItem.getHash());
        request.put("e_network", contactItem.getClientInfo().toString().toUpperCase());
        request.put("e_entry", entry);
        request.put("e_enabled", liked ? "1" : "0");
        this.enqueue(request);
    }

    /**
     * An OK answer shows the lifestream-posted bubble, like comment.
     */
    public final void postStatus(ContactItem contactItem, String message) {
        Hashtable request = new Hashtable();
        request.put("e_action", "post_message");
        request.put("e_hash", contactItem.getHash());
        request.put("e_network", contactItem.getClientInfo().toString().toUpperCase());
        request.put("e_message", message);
        this.enqueue(request);
    }

    /**
     * The request itself goes to MASTER; the target network is named in e_service in upper case.
     */
    public final void signIn(ContactItem contactItem, AccountStatus accountStatus) {
        Hashtable request = new Hashtable();
        request.put("e_action", "ea_login_network");
        request.put("e_status", accountStatus.getCode());
        request.put("e_user", contactItem.getUserName());
        request.put("e_service", contactItem.getClientInfo().toString().toUpperCase());
        request.put("e_version", "J2ME2");
        this.addClientInfo(request);
        request.put("e_network", "MASTER");
        this.enqueue(request);
    }

    public final void requestSurvey(Account account) {
        Hashtable request = new Hashtable();
        request.put("e_action", "request_survey");
        request.put("e_version", "J2ME2");
        // The language code is sent with '-' instead of '_', so "en_US" becomes "en-US".
        request.put("e_locale", this.app.getOptions().getLanguage().replace('_', '-'));
        request.put("e_hash", account.getHash());
        request.put("e_network", "MASTER");
        this.addClientInfo(request);
        this.enqueue(request);
    }

    /**
     * e_build and e_feversion both carry the MIDlet-Version property.
     */
    private void addClientInfo(Hashtable request) {
        request.put("e_device", this.device);
        request.put("e_operator", this.operator);
        request.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        request.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    }

    /**
     * Returns the queued table; an OK answer passes e_networks to the handler, and a failure
     * passes null.
     */
    public final Hashtable requestNetworkSupport() {
        Hashtable request = new Hashtable();
        request.put("e_action", "network_support");
        request.put("e_version", "J2ME2");
        this.addClientInfo(request);
        request.put("e_network", "MASTER");
        this.enqueue(request);
        return request;
    }

    public final Hashtable requestDidYouKnow() {
        Hashtable request = new Hashtable();
        request.put("e_action", "request_dyk");
        request.put("e_version", "J2ME2");
        this.addClientInfo(request);
        request.put("e_locale", this.app.getOptions().getLanguage().replace('_', '-'));
        this.enqueue(request);
        return request;
    }

    /**
     * A sign-out is sent only for an online entry that has a non-empty session hash.
     */
    public final void signOut(ContactItem contactItem) {
        if (contactItem.isOnline() && contactItem.getHash() != null && !contactItem.getHash().equals("")) {
            Hashtable request = new Hashtable();
            request.put("e_action", "logout");
            request.put("e_hash", contactItem.getHash());
            request.put("e_network", contactItem.getClientInfo().toString().toUpperCase());
            this.enqueue(request);
        }
    }

    /**
     * Logout is exempt from the reconnecting notice in enqueue and from the answer watchdog in
     * sendSocket.
     */
    public final void logout() {
        Hashtable request = new Hashtable();
        request.put("e_action", "logout");
        request.put("e_network", "MASTER");
        this.enqueue(request);
    }

    public final void sendFeatureLog(Account account, String log) {
        Hashtable request = new Hashtable();
        request.put("e_action", "feature_log");
        request.put("e_log", log);
        request.put("e_version", "J2ME2");
        request.put("e_network", "MASTER");
        request.put("e_hash", account.getHash());
        this.enqueue(request);
    }

    /**
     * The answer arrives through onAvailabilityResult, with null when the name is free.
     */
    public final Hashtable checkAvailability(String user) {
        Hashtable request = new Hashtable();
        request.put("e_action", "ea_availability");
        request.put("e_network", "MASTER");
        request.put("e_user", user);
        this.enqueue(request);
        return request;
    }

    /**
     * Stores the credentials like loginRequest so recover works for the new account, and marks the
     * account new only after queuing. The answer goes through the same branch as a login.
     */
    public final Hashtable createAccount(Account account) {
        Hashtable request = new Hashtable();
        request.put("e_action", "ea_create");
        request.put("e_user", account.getUser());
        request.put("e_password", account.getPassword());
        request.put("e_network", "MASTER");
        request.put("e_email", account.getEmail());
        request.put("e_gender", String.valueOf(account.getGender()));
        request.put("e_dob", account.getBirthDate());
        request.put("e_terms", "true");
        request.put("e_newsletter", account.isNewsletter() ? "true" : "false");
        request.put("e_version", "J2ME2");
        this.addClientInfo(request);
        String uuid;
        if ((uuid = this.app.getOptions().getUuid()) != null) {
            request.put("e_phone_uuid", uuid);
        }
        synchronized (this) {
            loginUser = account.getUser();
            loginPassword = account.getPassword();
            loginNetwork = "MASTER";
        }
        this.lastLoginRequest = request;
        this.enqueue(request);
        account.setNewAccount(true);
        return request;
    }

    /**
     * After queuing, the entry is registered as pending under its prefix and user name.
     */
    public final void addAccount(ContactItem contactItem, Account account) {
        Hashtable request = new Hashtable();
        request.put("e_action", "ea_add_login");
        request.put("e_network", "MASTER");
        request.put("e_user", contactItem.getUserName());
        request.put("e_password", contactItem.getPassword());
        request.put("e_service", contactItem.getClientInfo().toString().toUpperCase());
        request.put("e_initial", contactItem.getStatus().getCode());
        request.put("e_signin", "true");
        request.put("e_version", "J2ME2");
        this.addClientInfo(request);
        request.put("e_hash", account.getHash());
        if (contactItem.getClientInfo().usesAuthLogin()) {
            request.put("e_authlogin", "true");
        }
        this.enqueue(request);
        this.app.putPendingEntry(contactItem.getPrefix(), contactItem.getUserName(), contactItem);
    }

    /**
     * e_newuser is sent only when a new name is given, and the password only when it is non-empty.
     */
    public final void updateAccount(ContactItem contactItem, Account account, String newUser) {
        Hashtable request = new Hashtable();
        request.put("e_action", "ea_update_login");
        request.put("e_network", "MASTER");
        request.put("e_user", contactItem.getUserName());
        if (newUser != null) {
            request.put("e_newuser", newUser);
        }
        if (contactItem.getPassword() != null && !contactItem.getPassword().equals("")) {
            request.put("e_password", contactItem.getPassword());
        }
        request.put("e_service", contactItem.getClientInfo().toString().toUpperCase());
        request.put("e_signin", contactItem.isAutoLogin() ? "true" : "false");
        request.put("e_hash", account.getHash());
        if (contactItem.getClientInfo().usesAuthLogin()) {
            request.put("e_authlogin", "true");
        }
        this.enqueue(request);
    }

    /**
     * Each field is sent only when its flag is set, and the email also needs a non-null value.
     */
    public final void updateProfile(Account account, boolean withEmail, boolean withPassword, boolean withNewsletter) {
        Hashtable request = new Hashtable();
        request.put("e_action", "ea_update_profile");
        request.put("e_network", "MASTER");
        if (withPassword) {
            request.put("e_password", account.getPassword());
        }
        if (withEmail && account.getEmail() != null) {
            request.put("e_email", account.getEmail());
        }
        if (withNewsletter) {
            request.put("e_newsletter", account.isNewsletter() ? "true" : "false");
        }
        this.enqueue(request);
    }

    public final void removeAccount(ContactItem contactItem) {
        Hashtable request = new Hashtable();
        request.put("e_action", "ea_remove_login");
        request.put("e_network", "MASTER");
        request.put("e_user", contactItem.getUserName());
        request.put("e_service", contactItem.getClientInfo().toString().toUpperCase());
        this.enqueue(request);
    }

    public final Hashtable requestPassword(String user) {
        Hashtable request = new Hashtable();
        request.put("e_action", "ea_retrieve_password");
        request.put("e_network", "MASTER");
        request.put("e_user", user);
        this.enqueue(request);
        return request;
    }

    public final void getProfile() {
        Hashtable request = new Hashtable();
        request.put("e_action", "ea_get_profile");
        request.put("e_network", "MASTER");
        this.enqueue(request);
    }

    /**
     * An empty or null nickname sends nothing.
     */
    public final void setNickname(ContactItem contactItem, String nickname) {
        if (nickname != null && nickname.length() > 0) {
            Hashtable request = new Hashtable();
            request.put("e_action", "screen");
            request.put("e_screen", nickname);
            request.put("e_hash", contactItem.getHash());
            request.put("e_network", contactItem.getClientInfo().toString().toUpperCase());
            this.enqueue(request);
        }
    }

    public final void saveProfile(Account account, String profile) {
        Hashtable request = new Hashtable();
        request.put("e_action", "save_profile");
        request.put("e_profile", profile);
        request.put("e_network", "MASTER");
        request.put("e_hash", account.getHash());
        this.enqueue(request);
    }

    /**
     * At the master login, whose request carried the status: a message set in this run follows
     * it, and none otherwise, so that the one the server keeps for the user stays.
     */
    public final void sendChangedStatus(Account account) {
        if (account.hasPmText()) {
            this.sendStatus(account);
        }
    }

    /**
     * getStatusMessage is called with false.
     */
    public final void sendStatus(Account account) {
        Hashtable request = new Hashtable();
        request.put("e_action", "status");
        request.put("e_status", account.getStatus().getCode());
        request.put("e_message", account.getStatusMessage(false));
        request.put("e_network", "MASTER");
        request.put("e_hash", account.getHash());
        this.enqueue(request);
    }

    /**
     * Going offline always sends an empty message, and e_busy is "true" only for a status whose
     * icon is status_busy.
     */
    public final void sendPresence(ContactItem contactItem, AccountStatus accountStatus, String message) {
        Hashtable request = new Hashtable();
        request.put("e_action", "status");
        request.put("e_status", accountStatus.getCode());
        request.put("e_network", contactItem.getClientInfo().toString().toUpperCase());
        request.put("e_hash", contactItem.getHash());
        request.put("e_message", accountStatus == AccountStatus.OFFLINE ? "" : message);
        request.put("e_busy", accountStatus.getIconName().equals("status_busy") ? "true" : "false");
        this.enqueue(request);
    }

    public final void invite(ContactItem contactItem, String room, String user, String message) {
        Hashtable request = new Hashtable();
        request.put("e_action", "invite_contact");
        request.put("e_user", user);
        request.put("e_room", room);
        request.put("e_message", message);
        request.put("e_hash", contactItem.getHash());
        request.put("e_network", contactItem.getClientInfo().toString().toUpperCase());
        this.enqueue(request);
    }

    /**
     * A failed answer reaches onAddContactFailed with the server's error.
     */
    public final void addContact(ContactItem contactItem, String user, String group) {
        Hashtable request = new Hashtable();
        request.put("e_action", "add_contact");
        request.put("e_user", user);
        request.put("e_group", group);
        request.put("e_hash", contactItem.getHash());
        request.put("e_network", contactItem.getClientInfo().toString().toUpperCase());
        this.enqueue(request);
    }

    public final void removeContact(Contact contact) {
        Hashtable request = new Hashtable();
        request.put("e_action", "delete_contact");
        request.put("e_user", contact.getId());
        request.put("e_network", contact.getKey().getClientInfo().toString().toUpperCase());
        request.put("e_hash", contact.getKey().getHash());
        this.enqueue(request);
    }

    /**
     * Accepting sends add=true and block=false; refusing sends the opposite pair.
     */
    public final void authorize(ContactItem contactItem, String user, boolean accept) {
        Hashtable request = new Hashtable();
        request.put("e_action", "accept_contact");
        request.put("e_user", user);
        request.put("e_add", accept ? "true" : "false");
        request.put("e_block", accept ? "false" : "true");
        request.put("e_network", contactItem.getClientInfo().toString().toUpperCase());
        request.put("e_hash", contactItem.getHash());
        this.enqueue(request);
    }

    /**
     * The action follows the contact's current blocked flag, so the flag must be changed before
     * this is called.
     */
    public final void updateBlocked(Contact contact) {
        Hashtable request = new Hashtable();
        request.put("e_action", contact.isBlocked() ? "block_contact" : "unblock_contact");
        request.put("e_user", contact.getId());
        request.put("e_network", contact.getKey().getClientInfo().toString().toUpperCase());
        request.put("e_hash", contact.getKey().getHash());
        this.enqueue(request);
    }

    /**
     * Room chats buzz the room, and others buzz the user named by the conversation.
     */
    public final void sendNudge(ChatEntry conversation) {
        Hashtable request = new Hashtable();
        if (conversation.getRoom() != null) {
            request.put("e_action", "buzz_room");
            request.put("e_room", conversation.getRoom());
        } else {
            request.put("e_action", "buzz");
            request.put("e_user", conversation.getName());
        }
        request.put("e_network", conversation.getKey().getClientInfo().toString().toUpperCase());
        request.put("e_hash", conversation.getKey().getHash());
        this.enqueue(request);
    }

    public final void requestPicture(Contact contact) {
        Hashtable request = new Hashtable();
        request.put("e_action", "request_picture");
        request.put("e_user", contact.getId());
        request.put("e_network", contact.getKey().getClientInfo().toString().toUpperCase());
        request.put("e_hash", contact.getKey().getHash());
        this.enqueue(request);
    }

    /**
     * The user agent is sent only when the application property exists. Area 1 adds e_area LOGOUT,
     * and type 0 leaves e_type out.
     */
    public final void requestBanner(int width, int height, String format, int type, int area) {
        Hashtable request = new Hashtable();
        request.put("e_action", "get_banner");
        request.put("e_width", String.valueOf(width));
        request.put("e_height", String.valueOf(height));
        request.put("e_format", format);
        request.put("e_version", "J2ME2");
        this.addClientInfo(request);
        if (this.userAgent != null) {
            request.put("e_user-agent", this.userAgent);
        }
        if (area == 1) {
            request.put("e_area", "LOGOUT");
        }
        if (type != 0) {
            request.put("e_type", String.valueOf(type));
        }
        this.enqueue(request);
    }

    /**
     * Replaces the raw bytes in the holder with their Base64 text and queues the holder itself, so
     * the send reads and clears it only when it goes out. Clearing before the second gc lets the
     * raw bytes be collected before the string copy is made.
     */
    public final void uploadPicture(SyncHolder syncHolder) {
        Hashtable request = new Hashtable();
        System.gc();
        byte[] encoded = Base64Codec.encode((byte[])syncHolder.getValue());
        syncHolder.clear();
        System.gc();
        syncHolder.setValue(new String(encoded));
        request.put("e_action", "set_picture");
        request.put("e_network", "MASTER");
        request.put("e_data", syncHolder);
        this.enqueue(request);
    }

    /**
     * The progress bar is registered first so the send picks it up. e_length is the encoded
     * length, not the raw file size, and the file is always named image.jpg.
     */
    public final void sendFile(SyncHolder syncHolder, Contact contact, ProgressBar progressBar) {
        synchronized (this) {
            this.progressBar = progressBar;
        }
        System.gc();
        byte[] encoded = Base64Codec.encode((byte[])syncHolder.getValue());
        syncHolder.clear();
        System.gc();
        int length = encoded.length;
        syncHolder.setValue(new String(encoded));
        Hashtable request = new Hashtable();
        request.put("e_action", "send_file");
        request.put("e_file", "image.jpg");
        request.put("e_user", contact.getId());
        request.put("e_network", contact.getKey().getClientInfo().toString().toUpperCase());
        request.put("e_hash", contact.getKey().getHash());
        request.put("e_length", String.valueOf(length));
        request.put("e_data", syncHolder);
        this.enqueue(request);
    }

    /**
     * An OK answer makes the reader take the file data, over HTTP from the response body and over
     * the socket after the answer.
     */
    public final void retrieveFile(String url, String user, int maxSize, String format) {
        Hashtable request = new Hashtable();
        request.put("e_action", "retrieve_file");
        request.put("e_url", url);
        request.put("e_user", user);
        request.put("e_max", String.valueOf(maxSize));
        request.put("e_format", format);
        request.put("e_network", "MASTER");
        this.enqueue(request);
    }

    /**
     * e_data is sent empty; with an OK answer on the socket, the reader then takes e_length bytes
     * of proxied data.
     */
    public final void requestProxy(String url) {
        Hashtable request = new Hashtable();
        request.put("e_action", "proxy");
        request.put("e_url", url);
        request.put("e_data", "");
        this.enqueue(request);
    }

    /**
     * Room chats send to the room, and others to the user named by the conversation.
     */
    public final void sendMessage(ChatEntry conversation, String message) {
        Hashtable request = new Hashtable();
        if (conversation.getRoom() != null) {
            request.put("e_action", "send_message_room");
            request.put("e_room", conversation.getRoom());
        } else {
            request.put("e_action", "send_message");
            request.put("e_user", conversation.getName());
        }
        request.put("e_message", message);
        request.put("e_network", conversation.getKey().getClientInfo().toString().toUpperCase());
        request.put("e_hash", conversation.getKey().getHash());
        this.enqueue(request);
    }

    public final void sendNotice(Contact contact, String message) {
        Hashtable request = new Hashtable();
        request.put("e_action", "send_message");
        request.put("e_user", contact.getId());
        request.put("e_message", message);
        request.put("e_network", contact.getKey().getClientInfo().toString().toUpperCase());
        request.put("e_hash", contact.getKey().getHash());
        this.enqueue(request);
    }

    public final void leaveChat(ChatEntry conversation) {
        Hashtable request = new Hashtable();
        if (conversation.getRoom() != null) {
            request.put("e_action", "leave_room");
            request.put("e_room", conversation.getRoom());
        } else {
            request.put("e_action", "leave");
            request.put("e_user", conversation.getName());
        }
        request.put("e_network", conversation.getKey().getClientInfo().toString().toUpperCase());
        request.put("e_hash", conversation.getKey().getHash());
        this.enqueue(request);
    }

    public final void joinRoom(ContactItem contactItem, String room) {
        Hashtable request = new Hashtable();
        request.put("e_room", room);
        request.put("e_action", "accept_invitation");
        request.put("e_network", contactItem.getClientInfo().toString().toUpperCase());
        request.put("e_hash", contactItem.getHash());
        this.enqueue(request);
    }

    /**
     * A decline always carries the fixed message "Declined.".
     */
    public final void declineRoom(ContactItem contactItem, String room) {
        Hashtable request = new Hashtable();
        request.put("e_room", room);
        request.put("e_action", "decline_invitation");
        request.put("e_network", contactItem.getClientInfo().toString().toUpperCase());
        request.put("e_hash", contactItem.getHash());
        request.put("e_message", "Declined.");
        this.enqueue(request);
    }

    // a packet has five ':'-separated parts: type, time, two arguments and ';'-separated key=value fields
    public final void handlePacket(String packet) {
        // Exactly four ':' are required, so raw colons in values would drop the packet; values
        // arrive URL-encoded. "5:1234:a:b:k=v;x=1;" splits into type 5, time 1234, arguments a and
        // b, and fields k → v and x → 1.
        if (packet == null) {
            return;
        }
        this.eventHandler.showWaitIndicator();
        int separators = 0;
        for (int i = 0; i < packet.length(); ++i) {
            if (packet.charAt(i) == ':') {
                separators++;
            }
        }
        if (separators != 4) {
            return;
        }
        String[] parts = new String[5];
        int start = 0;
        for (int i = 0; i < parts.length; ++i) {
            int end;
            if ((end = packet.indexOf(':', start)) < 0) {
                end = packet.length();
            }
            parts[i] = start < end ? packet.substring(start, end) : "";
            start = end + 1;
        }
        this.packetFields = new Hashtable();
        int fieldEnd;
        // The loop stops once fewer than three characters remain, so in "a=1;b" the short trailing
        // "b" is skipped. A field without '=' is stored with an empty value, and backticks in
        // values become apostrophes after decoding.
        for (int pos = 0; pos < parts[4].length() - 2; pos = fieldEnd + 1) {
            if ((fieldEnd = parts[4].indexOf(';', pos)) < 0) {
                fieldEnd = parts[4].length();
            }
            int equalsIndex = parts[4].indexOf('=', pos);
            if (equalsIndex < 0 || equalsIndex > fieldEnd) {
                equalsIndex = fieldEnd;
            }
            String key = parts[4].substring(pos, equalsIndex);
            String value = NetUtil.urlDecode(equalsIndex < fieldEnd ? parts[4].substring(equalsIndex + 1, fieldEnd) : "").replace('`', '\'');
            this.packetFields.put(key, value);
        }
        // Every packet moves the server time forward and resets the poll delay, so HTTP polling
        // speeds up while the server is active.
        synchronized (this) {
            this.serverTime = parts[1];
            this.pollDelay = 2000;
        }
        // The type must be numeric; a non-numeric type throws NumberFormatException to the caller.
        int type = Integer.parseInt(parts[0]);
        if (type == 36) {
            // encoded batch of packets, one per line
            String content = (String)this.packetFields.get("content");
            // The content field is Base64-decoded and read as text through DecodingInputStream.
            // Each '\n'-ended line is handled recursively as its own packet, and a last line
            // without a newline only if it has more than five characters.
            if (content != null) {
                byte[] bytes = Base64Codec.decode(content.getBytes());
                ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes);
                InputStreamReader reader = null;
                try {
                    DecodingInputStream decoded = new DecodingInputStream(byteInput);
                    // Tries several spellings of the UTF-8 name until the platform accepts one,
                    // and falls back to the default charset.
                    String[] encodings = {"UTF-8", "utf-8", "UTF8", "utf8"};
                    for (int i = 0; i < encodings.length && reader == null; ++i) {
                        try {
                            reader = new InputStreamReader(decoded, encodings[i]);
                        }
                        catch (UnsupportedEncodingException e) {}
                    }
                    if (reader == null) {
                        reader = new InputStreamReader(decoded);
                    }
                    StringBuffer line = new StringBuffer(100);
                    int read;
                    while ((read = reader.read()) != -1) {
                        if (read == '\n') {
                            this.handlePacket(line.toString());
                            line = new StringBuffer(100);
                            continue;
                        }
                        line.append((char)read);
                    }
                    if (line.length() > 5) {
                        this.handlePacket(line.toString());
                    }
                }
                catch (IOException e) {}
                finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        }
                        catch (IOException e) {}
                    }
                    try {
                        byteInput.close();
                    }
                    catch (IOException e) {}
                }
            }
        } else {
            this.eventHandler.handleServerEvent(type, parts[2], parts[3], this.packetFields);
        }
        // Every packet except type 21, including the batch packet itself, asks processQueue for a
        // ping.
        if (type != 21) {
            this.pingRequested = true;
        }
    }

    /**
     * While a reconnect is in progress, any action other than ping, logout or typing tells the
     * handler reconnecting has started. Returns false without queuing once stopped; otherwise it
     * appends the request and wakes the worker.
     */
    public final boolean enqueue(Hashtable request) {
        if (this.getReconnectAttempts() > 0 && !request.get("e_action").equals("ping") && !request.get("e_action").equals("logout") && !request.get("e_action").equals("typing")) {
            this.eventHandler.onReconnecting();
            synchronized (this) {
                this.reconnectNotified = true;
            }
        }
        synchronized (this.requestQueue) {
            if (this.stopped) {
                return false;
            }
            this.requestQueue.add(request);
            this.requestQueue.notifyAll();
            return true;
        }
    }

    /**
     * With clear false, the queued requests are still sent before processQueue exits; with clear
     * true they are dropped.
     */
    public final void stop(boolean clear) {
        synchronized (this.requestQueue) {
            if (clear) {
                this.requestQueue.clear();
            }
            this.stopped = true;
            this.requestQueue.notifyAll();
        }
    }

    /**
     * Waking the worker makes it see the empty queue and go back to waiting.
     */
    public final void clearQueue() {
        synchronized (this.requestQueue) {
            this.requestQueue.clear();
            this.requestQueue.notifyAll();
        }
    }

    public final Hashtable peekQueued() {
        Hashtable request;
        synchronized (this.requestQueue) {
            request = (Hashtable)this.requestQueue.peek();
        }
        return request;
    }

    /**
     * Reader, output and connection are each closed on their own, with errors ignored, so one
     * failure does not keep the others open; connected ends false.
     */
    private void closeSocket() {
        if (this.socketReader != null) {
            this.socketReader.close();
        }
        this.socketReader = null;
        try {
            if (this.socketOutput != null) {
                this.socketOutput.close();
            }
        }
        catch (IOException e) {}
        this.socketOutput = null;
        try {
            if (this.socketConnection != null) {
                this.socketConnection.close();
            }
        }
        catch (IOException e) {}
        this.socketConnection = null;
        this.connected = false;
    }

    public final synchronized boolean isFinished() {
        return this.finished;
    }

    public final int getMode() {
        return this.mode;
    }

    public final synchronized String getUpdateUrl() {
        return this.updateUrl;
    }

    private synchronized boolean isPaused() {
        return this.paused;
    }

    public final synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    private synchronized void setReconnectAttempts(int attempts) {
        this.reconnectAttempts = attempts;
    }

    private synchronized int getReconnectAttempts() {
        return this.reconnectAttempts;
    }

    private synchronized long getLastSendTime() {
        return this.lastSendTime;
    }

    private synchronized void setLastSendTime(long time) {
        this.lastSendTime = time;
    }

    public final String getServerHost() {
        return this.serverHost;
    }

    public final String getServerPort() {
        return this.serverPort;
    }

    public final String getServerTime() {
        return this.serverTime;
    }
}
