package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * Starts the application on its own thread and then keeps the canvas repainting, so animations,
 * time-outs checked while painting and the sign-out run on. Running out of memory shows the
 * low memory screen.
 */
public final class AppHandler implements Runnable {

    private final HandlerUIIFace ui;

    public AppHandler(HandlerUIIFace ui) {
        this.ui = ui;
        new Thread(this).start();
    }

    public final void run() {
        try {
            ui.showCurrentScreen();
            // "fps" frames per second, as the popups animate
            int delay = 1000 / Integer.parseInt(ThemeManager.getInstance().getSetting("fps"));
            MessengerApp app = MessengerApp.getInstance();
            while (!app.isExiting()) {
                app.getCanvas().repaint();
                Thread.sleep(delay);
            }
        } catch (OutOfMemoryError e) {
            showLowMemory();
        } catch (InterruptedException e) {
        }
    }

    private void showLowMemory() {
        ThemeManager theme = ThemeManager.getInstance();
        Command quit = new Command(theme.getStringOr("%TXT_QUIT%", "Quit"), Command.EXIT, 1);
        Command report = new Command(theme.getStringOr("%TXT_REPORT%", "Report"), Command.SCREEN, 2);
        Form form = new Form(theme.getStringOr("%TXT_ALERT%", "Alert"));
        form.append(theme.getStringOr("%TXT_OUT_OF_MEMORY%", "Out of memory."));
        form.addCommand(quit);
        form.addCommand(report);
        form.setCommandListener(new OomCommandListener(quit, report));
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(form);
    }
}
