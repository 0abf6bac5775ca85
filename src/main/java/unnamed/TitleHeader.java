/*
 * Draws a fixed label in black at the top of the clip area through the shared ThemeManager, one
 * theme padding down. With no theme or no label, paint draws nothing; init can set the theme
 * later.
 */
package unnamed;

import com.ralnerex.messenger.ThemeManager;

import javax.microedition.lcdui.Graphics;

/**
 * The title a progress panel draws at the top of its area, centred, in the bold font.
 */
public final class TitleHeader {

    private final String label;
    private ThemeProvider theme;

    public TitleHeader(ThemeProvider theme, String label) {
        this.theme = theme;
        this.label = label;
    }

    public final boolean isInitialized() {
        return theme != null;
    }

    public final void init(ThemeProvider theme) {
        this.theme = theme;
    }

    public final void paint(Graphics g) {
        if (theme == null || label == null) {
            return;
        }
        ThemeManager tm = ThemeManager.getInstance();
        int padding = theme.getPadding();
        tm.setTextColor(0x000000);
        // x is the middle of the clip (clip x 10, width 200 gives 110).
        tm.drawItems(g, new com.ralnerex.messenger.RichText(label).toItems(false),
                g.getClipX() + g.getClipWidth() / 2, g.getClipY() + padding, true, false, 1);
    }
}
