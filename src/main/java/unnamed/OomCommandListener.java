package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ThemeManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Simple command listener for custom low memory notification screen.
 */
final class OomCommandListener implements CommandListener {

    private final Command quitCommand;
    private final Command reportCommand;

    /**
     * @param quitCommand command that quits the application
     * @param reportCommand command that opens the out-of-memory report page and quits
     */
    OomCommandListener(Command quitCommand, Command reportCommand) {
        this.quitCommand = quitCommand;
        this.reportCommand = reportCommand;
    }

    public final void commandAction(Command c, Displayable d) {
        // Commands are matched by identity, so the instances added to the screen must be the ones
        // given to this listener.
        if (c == quitCommand) {
            AppMIDlet.getInstance().quit();
            return;
        }
        if (c == reportCommand) {
            // open the out-of-memory report page
            try {
                // The device setting is appended as it is. HttpHelper.prepareUrl receives the whole
                // URL.
                String originUrl = "http://get.messenger.example/index.php"
                        + "?&v=0.94"
                        + "&reason=oom"
                        + "&dev=" + ThemeManager.getInstance().getSetting("device");

                AppMIDlet.getInstance().platformRequest(HttpHelper.prepareUrl(originUrl));
            } catch (Exception e) {
            }

            // Any exception from the request is swallowed, so the application quits whether or not
            // the page opened.
            AppMIDlet.getInstance().quit();
        }
    }
}
