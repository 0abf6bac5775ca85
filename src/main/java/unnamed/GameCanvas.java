package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas everything is drawn on. Creating it loads the theme and builds the
 * application; afterwards it hands paint, key, pointer and size events to the screen manager.
 */
public final class GameCanvas extends Canvas {

    private static final long startTime = System.currentTimeMillis();
    private static int screenWidth;
    private static int screenHeight;
    private static boolean touchDevice;

    public GameCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        touchDevice = hasPointerEvents();

        // The theme must be loaded before the first component is created.
        ThemeManager theme = ThemeManager.getInstance();
        theme.loadResources();
        // The English table is the base; the table of the phone's language, when shipped, and the
        // language installed from the server are merged over it.
        theme.loadStrings("lang_en_GB", false);
        theme.loadStrings("lang_" + ThemeManager.getLocale(), false);
        theme.loadStrings("lang", true);

        MessengerApp.createInstance(this);
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Milliseconds since the application started.
     */
    public static int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public static boolean isTouchDevice() {
        return touchDevice;
    }

    protected final void paint(Graphics g) {
        if (MessengerApp.hasInstance()) {
            MessengerApp.getInstance().getScreens().paint(g);
            MessengerApp.getInstance().getScreens().getSoftKeys().paintMenu(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        handleKey(keyCode);
    }

    private void handleKey(int keyCode) {
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // soft keys and other keys the platform does not map
            action = 0;
        }
        MessengerApp.getInstance().getScreens().handleEvent(keyCode, action);
        repaint();
    }

    protected final void pointerPressed(int x, int y) {
        handlePointer(x, y, 1);
    }

    protected final void pointerDragged(int x, int y) {
        handlePointer(x, y, 2);
    }

    protected final void pointerReleased(int x, int y) {
        handlePointer(x, y, 3);
    }

    private void handlePointer(int x, int y, int state) {
        MessengerApp.getInstance().getScreens().handleInput(x, y, state);
        repaint();
    }

    protected final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        if (MessengerApp.hasInstance()) {
            MessengerApp.getInstance().getScreens().onShow();
        }
    }

    protected final void hideNotify() {
        if (MessengerApp.hasInstance()) {
            MessengerApp.getInstance().getScreens().onPause();
        }
    }
}
