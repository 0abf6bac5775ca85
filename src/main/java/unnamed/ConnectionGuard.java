package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connection;

/**
 * Watchdog for blocking network I/O. A thread registers itself (and its connection once it is
 * open) before it blocks and refreshes its deadline after each step; when a deadline passes the
 * connection is closed, so the blocked call fails instead of hanging, and the thread interrupted.
 */
public final class ConnectionGuard extends TimerTask {
    private static final long TIMEOUT = 30000L;
    private static final long LONG_TIMEOUT = 120000L;
    private static ConnectionGuard instance;
    // thread -> {connection or null, Long timeout, Long deadline}
    private final Hashtable watched = new Hashtable();

    private ConnectionGuard() {
    }

    public static synchronized ConnectionGuard getInstance() {
        if (instance == null) {
            instance = new ConnectionGuard();
            new Timer().schedule(instance, 1000L, 1000L);
        }
        return instance;
    }

    /**
     * Watches a thread with the normal timeout; the connection may be null while it is not open.
     */
    public synchronized void watch(Thread thread, Connection connection) {
        Object[] entry = (Object[])this.watched.get(thread);
        Long timeout = entry == null ? new Long(TIMEOUT) : (Long)entry[1];
        this.watched.put(thread, new Object[] {connection, timeout, new Long(System.currentTimeMillis() + timeout.longValue())});
    }

    /**
     * Gives the current thread the long timeout, for requests that may take a while.
     */
    public synchronized void extendTimeout() {
        Object[] entry = (Object[])this.watched.get(Thread.currentThread());
        if (entry != null) {
            entry[1] = new Long(LONG_TIMEOUT);
            entry[2] = new Long(System.currentTimeMillis() + LONG_TIMEOUT);
        }
    }

    public synchronized void refresh(Thread thread) {
        Object[] entry = (Object[])this.watched.get(thread);
        if (entry != null) {
            entry[2] = new Long(System.currentTimeMillis() + ((Long)entry[1]).longValue());
        }
    }

    public synchronized void release(Thread thread) {
        this.watched.remove(thread);
    }

    public void run() {
        long now = System.currentTimeMillis();
        synchronized (this) {
            Enumeration threads = this.watched.keys();
            while (threads.hasMoreElements()) {
                Thread thread = (Thread)threads.nextElement();
                Object[] entry = (Object[])this.watched.get(thread);
                if (((Long)entry[2]).longValue() < now) {
                    this.watched.remove(thread);
                    if (entry[0] != null) {
                        try {
                            ((Connection)entry[0]).close();
                        } catch (IOException e) {
                        }
                    }
                    thread.interrupt();
                }
            }
        }
    }
}
