package com.ralnerex.messenger;

/**
 * Opens the app dialog for the current account when run.
 */
final class PathSaveTask implements Runnable {
    public final void run() {
        final MessengerApp app = MessengerApp.getInstance();
        // the account takes the status its login announces (packet 0 sends the account status)
        app.getAccount().setStatus(app.getAccount().isSilent() ? AccountStatus.INVISIBLE : AccountStatus.ONLINE);
        app.getConnection().loginRequest(app.getAccount());
    }
}
