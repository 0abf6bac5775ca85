/*
 * Paints a full-screen panel that clears the canvas to the theme background and draws a spinner
 * followed by the title, in black, at the screen centre. setTitle only stores the text, which
 * appears at the next paint.
 */
package unnamed;

import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.ThemeManager;

import javax.microedition.lcdui.Graphics;

/**
 * The full-screen panel shown while signing out: a title with a spinner on the background.
 */
public final class Header {

    private String title = "";

    public Header() {
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void paint(Graphics g) {
        ThemeManager theme = ThemeManager.getInstance();
        int width = GameCanvas.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        // The clip is reset to the whole screen so that a smaller clip left by earlier drawing
        // cannot cut the fill short.
        g.setClip(0, 0, width, height);
        g.setColor(theme.getColor(ThemeManager.BACKGROUND));
        g.fillRect(0, 0, width, height);
        theme.setTextColor(0x000000);
        // The spinner is an inline icon token in the RichText markup, placed before the title.
        theme.drawItems(g, new RichText("`ispinner_s.7` " + title).toItems(false), width / 2, height / 2, true, true, 1);
    }
}
