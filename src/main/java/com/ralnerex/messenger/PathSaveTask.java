package com.ralnerex.messenger;

/**
 * Opens the app dialog for the current account when run.
 */
final class PathSaveTask implements Runnable {
    public final void run() {
        final MessengerApp app = MessengerApp.getInstance();
        app.getConnection().show(app.getAccount());
    }
}
