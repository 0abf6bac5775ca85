package unnamed;

import com.ralnerex.messenger.Account;
import com.ralnerex.messenger.ClientInfo;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.ThemeManager;

import javax.microedition.lcdui.Graphics;

/**
 * The bar at the top of the screen. It shows the screen's text, or else the user's own status;
 * on the contact list it can take the focus, and fire then opens the status settings. While a
 * server answer is awaited it shows a spinner.
 */
public final class StatusBar {

    private final MainController screens;
    private boolean visible = true;
    private boolean focused;
    private boolean waiting;
    private String text = "";
    private Account account;
    private int height;

    public StatusBar(MainController screens) {
        this.screens = screens;
        layout();
    }

    public final int getHeight() {
        return visible ? height : 0;
    }

    public final void layout() {
        height = ThemeManager.getInstance().getFontHeight(1) + 8;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public final boolean isFocused() {
        return focused;
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
    }

    public final void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Shows that a server answer is awaited.
     */
    public final void startWaiting() {
        waiting = true;
    }

    public final void stopWaiting() {
        waiting = false;
    }

    /**
     * Handles a game action while the bar has the focus.
     *
     * @return true when the key was not used
     */
    public final boolean handleKey(int action) {
        if (action == 8) {
            screens.loadSettings();
            screens.showSection("settings_ea", "settings_ea_main");
            return false;
        }
        return true;
    }

    /**
     * @return true, as the bar always paints when shown
     */
    public final boolean paint(Graphics g) {
        ThemeManager theme = ThemeManager.getInstance();
        int width = GameCanvas.getScreenWidth();
        g.setClip(0, 0, width, height);
        ThemeManager.drawGradient(g, 0, 0, width, height, theme.getColor(focused ? ThemeManager.deepColors : ThemeManager.sharedColors), theme.getColor(ThemeManager.deepColors));
        String shown = text;
        if (shown.length() == 0 && account != null) {
            shown = "`i" + account.getStatus().getIconName() + "_" + ClientInfo.RALNEREX.getIconName() + "` " + account.getUser() + " - " + account.getStatus().getLabel();
        }
        int right = width - 3;
        if (waiting) {
            Object[] spinner = new RichText("`ispinner_s.7`").toItems(false);
            right -= theme.measureTotalWidth(spinner, 1);
            theme.drawItems(g, spinner, right, height / 2, false, true, 1);
        }
        g.setClip(0, 0, right, height);
        theme.setTextColor(0xffffff);
        theme.drawItems(g, new RichText(shown).toItems(false), 3, height / 2, false, true, 1);
        g.setClip(0, 0, width, height);
        return true;
    }
}
