package com.ralnerex.messenger;

/**
 * Sends the login request for the current account when run.
 */
final class LoginRequestTask implements Runnable {
    public final void run() {
        final MessengerApp app = MessengerApp.getInstance();
        app.getConnection().login(app.getAccount());
    }
}
