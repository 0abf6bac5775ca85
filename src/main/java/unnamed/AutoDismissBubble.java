/*
 * Shows a popup with an icon and a message label to its right, and leaves its removal to a
 * listener. layoutContent places the label beside the icon, then grows the height to fit the icon.
 * reset repeats this for the current screen width. Once sliding in has finished, the first paint
 * sets a deadline displayTime milliseconds ahead, and each paint after that deadline notifies the
 * listener. dismiss makes the next key notify the listener as well.
 */
package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;
import javax.microedition.lcdui.Graphics;

/**
 * Bubble which will be automatically dismissed after its display time has passed
 *
 */
public final class AutoDismissBubble extends PopupItem implements Dismissable {

    private final Drawable icon;
    private final Label messageLabel;
    private final BubbleListener listener;
    private final Object payload;
    private boolean dismissed = false;
    /**
     * Read only when the first paint after sliding in sets shownAt, so extendDisplayTime takes
     * effect only before that paint.
     */
    private int displayTime = 2000;
    /**
     * Zero means no deadline has been set yet.
     */
    private long shownAt;

    public AutoDismissBubble(String header, String message, String icon, Navigator navigator, BubbleListener listener) {
        super(header, navigator, MessengerApp.getInstance().getScreens());
        setStyle(0xffffff, 0xffffff, 0xffffff, 0, 0x333333, ColorUtil.selectColor(ThemeManager.pastelColors), 0);

        this.payload = null;
        this.listener = listener;
        this.icon = new StateImage(icon, 1);

        this.messageLabel = new Label("", message, navigator);
        messageLabel.setAlignment(2);
        messageLabel.setFocusable(false);
        addItem(messageLabel);
        setX(2);
        setWidth(GameCanvas.getScreenWidth() - 4);
        layoutContent();
    }

    protected final void updateLayout() {
        super.updateLayout();
        // Keeps the height at least the icon width plus 10: a 15 px body with a 20 px icon becomes
        // max(18, 30) = 30.
        height = height + 3 < icon.getWidth() + 10 ? icon.getWidth() + 10 : height + 3;
    }

    public final void layoutContent() {
        messageLabel.setWidth(width - icon.getHeight() - 4);
        messageLabel.setX(icon.getHeight() + 4);
        int textHeight = messageLabel.getHeight();
        if (textHeight < icon.getWidth()) {
            // Text shorter than the icon is centred on it: 10 px of text beside a 20 px icon gets
            // y = 5 + 5 = 10.
            messageLabel.setY(5 + (icon.getWidth() - textHeight) / 2);
        } else {
            messageLabel.setY(3);
        }
        
        updateLayout();
    }

    public final boolean handleKey(int keyCode, int gameAction) {
        // Before dismiss() every key is passed on. After it, the next key notifies the listener and
        // is consumed.
        if (dismissed) {
            listener.onBubbleDismissed(this);
            return false;
        }
        
        return true;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (slideIn) {
            // Moves the icon with the sliding body; the matching translate below undoes the shift
            // so later drawing is not offset.
            g.translate(0, slideOffset);
        }

        icon.draw(g, x + offsetX + 5, y + offsetY + 5);

        if (slideIn) {
            g.translate(0, -slideOffset);
        }
        // schedule auto-destroy
        if (!slideIn && shownAt == 0) {
            shownAt = GameCanvas.getElapsedTime() + displayTime;
        } else if (!slideIn && shownAt < GameCanvas.getElapsedTime()) {
            listener.onBubbleDismissed(this);
        }
    }

    public final Object getData() {
        return null;
    }

    public final void extendDisplayTime() {
        displayTime = 5000;
    }

    public final void dismiss() {
        dismissed = true;
    }

    public final void reset() {
        setX(2);
        setWidth(GameCanvas.getScreenWidth() - 4);
        layoutContent();
    }
}
