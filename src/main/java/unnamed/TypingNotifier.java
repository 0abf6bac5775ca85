package unnamed;

import java.util.Hashtable;

/**
 * Repeats a typing request every four seconds until cancelled or the connection stops, for
 * networks that know no typing on/off mode (the receiver shows the notice for five seconds).
 */
final class TypingNotifier extends Thread {
    private final ServerConnection connection;
    private final Hashtable request;
    private volatile boolean cancelled;

    TypingNotifier(ServerConnection connection, Hashtable request) {
        this.connection = connection;
        this.request = request;
    }

    public void cancel() {
        this.cancelled = true;
        this.interrupt();
    }

    public void run() {
        while (!this.cancelled && this.connection.enqueue(this.request)) {
            try {
                Thread.sleep(4000L);
            } catch (InterruptedException e) {
            }
        }
    }
}
