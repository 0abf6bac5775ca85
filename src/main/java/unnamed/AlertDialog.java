package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A message popup: a title line with an icon, the message, and any items added below. Its kind
 * selects the soft keys PopupStack offers for it (0 OK, 1 yes/no, 2 OK/cancel, ...), and the
 * chosen command reaches the Navigator with the popup's id and data. An optional action item
 * takes FIRE; a timeout closes the popup, or runs its action, once it has passed.
 */
public final class AlertDialog extends PopupItem {

    private final int kind;
    private final Label titleLine;
    private final Label textLine;
    private AlertAction action;
    private int timeoutMs;
    private long deadline;

    public AlertDialog(String id, String title, String text, String icon, int kind, Navigator navigator, Object data) {
        super(id, navigator, MessengerApp.getInstance().getScreens());
        this.kind = kind;
        setStyle(0xffffff, ColorUtil.selectColor(ThemeManager.lightColors), ColorUtil.selectColor(ThemeManager.lightColors), 20,
                0x333333, 0xffffff, 0);
        setData(data);
        titleLine = new Label("", icon != null && icon.length() > 0 ? "`i" + icon + "` " + title : title, null);
        titleLine.setFocusable(false);
        titleLine.setFont(1);
        addItem(titleLine);
        textLine = new Label("", text, null);
        textLine.setFocusable(false);
        addItem(textLine);
        setX(2);
        setWidth(GameCanvas.getScreenWidth() - 4);
    }

    /** A popup whose title and text are the strings %TXT_T_key% and %TXT_key%. */
    public AlertDialog(String id, String textKey, int kind, Navigator navigator) {
        this(id, ThemeManager.getInstance().getText("%TXT_T_" + textKey + "%"),
                ThemeManager.getInstance().getText("%TXT_" + textKey + "%"), "warning", kind, navigator, null);
    }

    public final int getKind() {
        return kind;
    }

    /** The message line. */
    public final Label getPrimaryLine() {
        return textLine;
    }

    public final int getContentWidth() {
        return innerWidth;
    }

    /** Lays the content out again for the given content width. */
    public final void layout(int contentWidth) {
        setWidth(contentWidth + width - innerWidth);
    }

    /** The account the popup is about. */
    public final void setKey(ContactItem key) {
        setData(key);
    }

    public final void setAction(AlertAction action) {
        this.action = action;
        addItem(action);
        updateLayout();
    }

    public final int getTimeoutMs() {
        return timeoutMs;
    }

    /** Starts the countdown; 0 or less means the popup stays. */
    public final void setTimeout(int ms) {
        timeoutMs = ms;
        deadline = ms > 0 ? GameCanvas.getElapsedTime() + ms : 0;
    }

    /**
     * The popup is modal: no key reaches the screen under it. FIRE works the action item, or else
     * the middle soft key; UP and DOWN scroll.
     */
    public final boolean handleKey(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE && action != null) {
            return action.handleKey(keyCode, gameAction);
        }
        if (gameAction == Canvas.FIRE) {
            MessengerApp.getInstance().getScreens().getSoftKeys().pressFire();
        } else {
            super.handleKey(keyCode, gameAction);
        }
        return false;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (deadline > 0 && GameCanvas.getElapsedTime() > deadline) {
            deadline = 0;
            if (action != null) {
                action.handleKey(-1, Canvas.FIRE);
            } else {
                MessengerApp.getInstance().getScreens().getPopups().close(getId());
            }
        }
    }
}
