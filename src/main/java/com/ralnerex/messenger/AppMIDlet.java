/*
 * MIDP entry point that records itself for static lookup, creates one AppHandler on the first
 * startApp, and switches the display. The first showCurrentScreen call shows a new GameCanvas;
 * later calls show the MessengerApp canvas when one can be had. destroyApp signs out only when
 * MessengerApp exists, and quit ends the MIDlet.
 */
package com.ralnerex.messenger;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppHandler;
import unnamed.GameCanvas;
import unnamed.HandlerUIIFace;

public class AppMIDlet extends MIDlet implements HandlerUIIFace {
    private static AppMIDlet instance;
    private static boolean firstRun = true;
    private AppHandler handler;

    public AppMIDlet() {
        instance = this;
    }

    public static AppMIDlet getInstance() {
        return instance;
    }

    public final void showCurrentScreen() {
        GameCanvas screen;
        if (firstRun) {
            screen = new GameCanvas();
            Display.getDisplay(this).setCurrent(screen);
            firstRun = false;
            return;
        }
        try {
            // When MessengerApp.getInstance throws IllegalStateException the display is left as it
            // is.
            screen = MessengerApp.getInstance().getCanvas();
        } catch (IllegalStateException e) {
            return;
        }
        if (screen != null) {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        MessengerApp messenger = null;
        try {
            messenger = MessengerApp.getInstance();
        } catch (IllegalStateException e) {
        }
        if (messenger == null) {
            // MessengerApp was never created; nothing to cleanup
            return;
        }
        messenger.getScreens().signOut();
    }

    public final void quit() {
        notifyDestroyed();
    }

    public void startApp() {
        // startApp runs again after a pause, so this check keeps a single handler.
        if (handler == null) {
            handler = new AppHandler(this);
        }
    }
}
