package com.ralnerex.messenger;

/**
 * Sends the request that creates the current account when run.
 */
final class RegistrationTask implements Runnable {
    public final void run() {
        final MessengerApp app = MessengerApp.getInstance();
        // a new account starts online (packet 0 sends the account status)
        app.getAccount().setStatus(AccountStatus.ONLINE);
        app.getConnection().createAccount(app.getAccount());
    }
}
