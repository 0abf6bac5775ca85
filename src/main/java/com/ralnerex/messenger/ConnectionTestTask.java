package com.ralnerex.messenger;

import unnamed.ProgressBar;
import unnamed.ProgressPanel;
import unnamed.ServerConnection;

/**
 * The connection test of the first start (screen 6). It opens a connection, waits until the
 * server has answered its check, fetches the list of languages and marks the connection tested;
 * then the language choice is shown, or the "connection test failed" screen. The progress bar of
 * the panel shows the time spent.
 */
final class ConnectionTestTask extends Thread {
    // the longest wait for the server: the socket check (20 s), then the HTTP one
    private static final long TIMEOUT = 60000L;
    private final MessengerApp app;
    private final ProgressBar progressBar;
    private volatile boolean cancelled;

    ConnectionTestTask(final MessengerApp app, final ProgressPanel panel) {
        this.app = app;
        this.progressBar = panel.getProgressBar();
    }

    /**
     * Stops the test; the result is not shown.
     */
    public final void cancel() {
        this.cancelled = true;
    }

    public final void run() {
        this.progressBar.setShown(true);
        this.app.ensureConnection();
        final long start = System.currentTimeMillis();
        ServerConnection connection = this.app.getConnection();
        boolean found = false;
        // a finished socket connection is replaced by an HTTP one
        // (ServerEventHandler.resendQueuedRequests) a moment later, so only a finished HTTP
        // connection ends the wait
        while (!this.cancelled && connection != null && (!connection.isFinished() || connection.getMode() == 2) && System.currentTimeMillis() - start < TIMEOUT) {
            if (connection.getServerHost() != null) {
                found = true;
                break;
            }
            this.progressBar.setProgress((int)((System.currentTimeMillis() - start) * 90 / TIMEOUT));
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
            }
            // the socket check may have failed over to a new HTTP connection
            connection = this.app.getConnection();
        }
        if (found) {
            this.app.getLocaleService().getNames();
        }
        if (this.cancelled) {
            return;
        }
        if (connection != null) {
            connection.stop(true);
        }
        if (found) {
            this.progressBar.setProgress(100);
            this.app.getOptions().markConnectionTested();
            this.app.getOptions().save();
        }
        this.app.getEventHandler().applyLanguage(found);
    }
}
