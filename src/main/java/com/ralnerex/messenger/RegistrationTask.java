package com.ralnerex.messenger;

/**
 * Sends the request that creates the current account when run.
 */
final class RegistrationTask implements Runnable {
    public final void run() {
        final MessengerApp app = MessengerApp.getInstance();
        app.getConnection().createAccount(app.getAccount());
    }
}
