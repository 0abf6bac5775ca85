package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.Settings;
import com.ralnerex.messenger.ThemeManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar at the bottom of the screen: slot 0 is the left soft key, 1 the fire key in
 * the middle and 2 the right soft key. A key sends TabEvent(screens, command, label, target) to
 * the Navigator, or opens its menu of TabEvents, of which the chosen one is sent. A key with
 * command -1 and no menu is left to the focused component.
 */
public final class SoftKeys {

    private final MainController screens;
    private final MessengerApp app;
    private final String[] labels = new String[3];
    private final int[] commands = { -1, -1, -1 };
    private final TabEvent[][] menus = new TabEvent[3][];
    private final Object[] targets = new Object[3];
    private boolean separator;
    private boolean shown;
    private int height;
    /** Key codes of the left and right soft keys; the calibration screens may change them. */
    private int leftKey = -6;
    private int rightKey = -7;
    private TabEvent[] openMenu;
    private int menuIndex;

    public SoftKeys(MainController screens, MessengerApp app) {
        this.screens = screens;
        this.app = app;
    }

    public final void setKey(int slot, String label, int command, TabEvent[] menu) {
        setKeyWithTarget(slot, label, command, menu, null);
    }

    /**
     * @param target extra data sent with the key's event
     */
    public final void setKeyWithTarget(int slot, String label, int command, TabEvent[] menu, Object target) {
        labels[slot] = label;
        commands[slot] = command;
        menus[slot] = menu;
        targets[slot] = target;
    }

    /**
     * Draws a divider between the left key and the others.
     */
    public final void addSeparator() {
        separator = true;
    }

    public final void clear() {
        for (int i = 0; i < 3; i++) {
            setKey(i, null, -1, null);
        }
        separator = false;
        openMenu = null;
    }

    /**
     * Makes the bar take its place at the bottom of the screen.
     */
    public final void show() {
        shown = true;
        layout();
    }

    /**
     * True while the bar takes no room.
     */
    public final boolean isEmpty() {
        return getHeight() == 0;
    }

    public final int getHeight() {
        return shown ? height : 0;
    }

    public final void layout() {
        height = ThemeManager.getInstance().getFontHeight(1) + 6;
    }

    /**
     * Takes the soft-key codes found by the calibration from the settings.
     */
    public final void refresh() {
        Settings options = app.getOptions();
        if (options.getLeftKey() != 0) {
            leftKey = options.getLeftKey();
        }
        if (options.getRightKey() != 0) {
            rightKey = options.getRightKey();
        }
        layout();
    }

    /**
     * Handles a key pressed while the bar is shown.
     *
     * @return true when the key was not used by the bar
     */
    public final boolean allowsKey(int keyCode) {
        int action = gameAction(keyCode);
        if (openMenu != null) {
            if (keyCode == rightKey) {
                openMenu = null;
            } else if (keyCode == leftKey || action == Canvas.FIRE) {
                TabEvent chosen = openMenu[menuIndex];
                openMenu = null;
                app.getNavigator().handleEvent(chosen);
            } else if (action == Canvas.UP) {
                menuIndex = (menuIndex + openMenu.length - 1) % openMenu.length;
            } else if (action == Canvas.DOWN) {
                menuIndex = (menuIndex + 1) % openMenu.length;
            }
            return false;
        }
        // With nothing focused and no popup, nothing takes the fire key: it works the middle key.
        if (action == Canvas.FIRE && screens.getFocused() == null && !screens.getPopups().isShowing() && labels[1] != null) {
            press(1);
            return false;
        }
        if (keyCode == leftKey) {
            press(0);
            return false;
        }
        if (keyCode == rightKey) {
            press(2);
            return false;
        }
        // On the key test screens only one side key is offered: an unknown soft key pressed there
        // becomes that key.
        if (keyCode < 0 && action == 0 && labels[1] == null && (labels[0] == null) != (labels[2] == null)) {
            Settings options = app.getOptions();
            if (labels[0] != null) {
                leftKey = keyCode;
                options.setLeftKey(keyCode);
                press(0);
            } else {
                rightKey = keyCode;
                options.setRightKey(keyCode);
                press(2);
            }
            return false;
        }
        return true;
    }

    /**
     * The fire key was not used by the focused component: it works the middle key.
     */
    public final void pressFire() {
        press(1);
    }

    /**
     * A touch on the bar or on an open menu works the key or entry under it.
     *
     * @return true when the touch was used
     */
    public final boolean handlePointer(int x, int y, int state) {
        int top = GameCanvas.getScreenHeight() - getHeight();
        if (openMenu != null) {
            int itemHeight = ThemeManager.getInstance().getFontHeight(0) + 4;
            int menuTop = top - openMenu.length * itemHeight;
            if (state == 1) {
                if (y >= menuTop && y < top && x < menuWidth(openMenu)) {
                    TabEvent chosen = openMenu[(y - menuTop) / itemHeight];
                    openMenu = null;
                    app.getNavigator().handleEvent(chosen);
                } else {
                    openMenu = null;
                }
            }
            return true;
        }
        if (y < top) {
            return false;
        }
        int slot = x * 3 / GameCanvas.getScreenWidth();
        if (labels[slot] == null || (commands[slot] == -1 && menus[slot] == null)) {
            return false;
        }
        if (state == 1) {
            press(slot);
        }
        return true;
    }

    public final void paint(Graphics g) {
        int width = GameCanvas.getScreenWidth();
        int top = GameCanvas.getScreenHeight() - getHeight();
        if (!shown) {
            return;
        }
        ThemeManager theme = ThemeManager.getInstance();
        g.setClip(0, 0, width, GameCanvas.getScreenHeight());
        ThemeManager.drawGradient(g, 0, top, width, height, theme.getColor(ThemeManager.sharedColors), theme.getColor(ThemeManager.deepColors));
        int middle = top + height / 2;
        theme.setTextColor(0xffffff);
        Object[][] items = new Object[3][];
        for (int i = 0; i < 3; i++) {
            items[i] = labels[i] == null ? new Object[0] : new RichText(labels[i]).toItems(false);
        }
        // Labels too wide together for the bar are drawn in the small font; the middle one stays
        // between the other two.
        int font = theme.measureTotalWidth(items[0], 1) + theme.measureTotalWidth(items[1], 1) + theme.measureTotalWidth(items[2], 1) + 26 > width ? 2 : 1;
        int left = 3 + theme.measureTotalWidth(items[0], font) + 10;
        int right = width - 3 - theme.measureTotalWidth(items[2], font);
        int mid = theme.measureTotalWidth(items[1], font);
        theme.drawItems(g, items[0], 3, middle, false, true, font);
        int x = Math.max(left, Math.min((width - mid) / 2, right - 10 - mid));
        if (x + mid > right - 10) {
            // too little room for the gaps: centred between the other two and cut at their edges
            x = Math.max(left - 8, (left - 10 + right - mid) / 2);
            g.clipRect(left - 8, top, right - left + 6, height);
        }
        theme.drawItems(g, items[1], x, middle, false, true, font);
        g.setClip(0, 0, width, GameCanvas.getScreenHeight());
        theme.drawItems(g, items[2], right, middle, false, true, font);
        if (separator) {
            g.setColor(0xffffff);
            g.drawLine(width / 3, top + 2, width / 3, top + height - 3);
        }
    }

    /**
     * Draws the open menu, if any, above the bar; the canvas calls it once the screen is painted,
     * so the menu lies over the screen.
     */
    public final void paintMenu(Graphics g) {
        TabEvent[] openMenu = this.openMenu;
        if (openMenu == null || !shown) {
            return;
        }
        ThemeManager theme = ThemeManager.getInstance();
        int itemHeight = theme.getFontHeight(0) + 4;
        int menuWidth = menuWidth(openMenu);
        int bottom = GameCanvas.getScreenHeight() - getHeight();
        int top = bottom - openMenu.length * itemHeight;
        g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        g.setColor(0xffffff);
        g.fillRect(0, top, menuWidth, bottom - top);
        for (int i = 0; i < openMenu.length; i++) {
            int y = top + i * itemHeight;
            if (i == menuIndex) {
                ThemeManager.drawGradient(g, 0, y, menuWidth, itemHeight, theme.getColor(ThemeManager.sharedColors), theme.getColor(ThemeManager.deepColors));
                theme.setTextColor(0xffffff);
            } else {
                theme.setTextColor(0x000000);
            }
            theme.drawItems(g, new RichText((String) openMenu[i].getData()).toItems(false), 4, y + itemHeight / 2, false, true, 0);
        }
        g.setColor(theme.getColor(ThemeManager.deepColors));
        g.drawRect(0, top, menuWidth - 1, bottom - top - 1);
    }

    /** As wide as the widest entry, at least three quarters of the screen and at most all of it. */
    private int menuWidth(TabEvent[] menu) {
        int width = GameCanvas.getScreenWidth() * 3 / 4;
        for (int i = 0; i < menu.length; i++) {
            width = Math.max(width, ThemeManager.getInstance().measureTotalWidth(new RichText((String) menu[i].getData()).toItems(false), 0) + 8);
        }
        return Math.min(width, GameCanvas.getScreenWidth());
    }

    private void press(int slot) {
        if (menus[slot] != null) {
            openMenu = menus[slot];
            menuIndex = 0;
        } else if (commands[slot] != -1) {
            app.getNavigator().handleEvent(new TabEvent(screens, commands[slot], labels[slot], targets[slot]));
        }
    }

    private int gameAction(int keyCode) {
        try {
            return app.getCanvas().getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
