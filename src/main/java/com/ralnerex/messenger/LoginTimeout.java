package com.ralnerex.messenger;

import java.util.TimerTask;

import unnamed.AlertDialog;

/**
 * Gives up a login that got no answer in time: the request and its connection are dropped, the
 * screen before the login comes back and the user is told the connection failed. A successful
 * login (packet 20) cancels the timer; a refused one has closed the connection already.
 */
final class LoginTimeout extends TimerTask {
    private final MainController controller;

    LoginTimeout(final MainController controller) {
        this.controller = controller;
    }

    public final void run() {
        // a refused or cancelled login has already dropped its connection
        if (MainController.getSession(this.controller).getConnection() == null) {
            return;
        }
        MainController.cancelPendingRequest(this.controller);
        final ThemeManager strings = MainController.getStrings(this.controller);
        MainController.getDialogs(this.controller).show(new AlertDialog("logintimeout", strings.getText("%TXT_ALERT%"), strings.getText("%TXT_DISCONNECTED%"), "warning", 0, this.controller, null));
    }
}
