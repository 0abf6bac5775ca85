package unnamed;

import com.ralnerex.messenger.MessengerApp;

import javax.microedition.lcdui.Canvas;

/**
 * The action button of a popup, e.g. "reconnect now". FIRE closes the popup it belongs to and
 * sends TabEvent id 1 to the listener.
 */
public final class AlertAction extends Label {

    private String ownerId;

    public AlertAction(String id, Navigator navigator) {
        super(id, "", navigator);
        setFocusable(true);
        setStyle(5);
    }

    public final void setLabel(String text) {
        setText(text);
    }

    /** The id of the popup to close. */
    public final void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public final boolean handleKey(int keyCode, int action) {
        if (action == Canvas.FIRE && ownerId != null) {
            MessengerApp.getInstance().getScreens().getPopups().close(ownerId);
        }
        return super.handleKey(keyCode, action);
    }
}
