/*
 * Draws a white bar whose gradient-filled part covers a percentage of its width, with optional
 * text centred over it, and notifies the listener on completion or cancellation. Setting the text
 * or progress repaints at once.
 */
package unnamed;

import com.ralnerex.messenger.ThemeManager;

import javax.microedition.lcdui.Graphics;

/**
 * A bar filled from 0 to 100 percent, with an optional text on it. onComplete sends TabEvent id
 * 1 and onCancelled id 2 to the listener.
 */
public final class ProgressBar extends StyledItem {

    private final int barHeight;
    private String text;
    private int progress;
    private int barWidth;
    private boolean shown = true;

    public ProgressBar(String id, String title, Navigator navigator) {
        super(id, navigator);
        hasScrollbar = false;
        text = title;
        // Two pixels of padding above and below the text drawn at top + 2.
        barHeight = ThemeManager.getInstance().getFontHeight(2) + 4;
        // The bar starts 2 pixels below offsetY, so 4 more leaves 2 pixels free under it.
        setHeight(offsetY + barHeight + 4);
    }

    public ProgressBar(String id, Navigator navigator) {
        this(id, "", navigator);
    }

    public final boolean isShown() {
        return shown;
    }

    public final void setShown(boolean shown) {
        this.shown = shown;
        setVisible(shown);
    }

    /** Width of the bar; 0 fills the inner width. */
    public final void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    public final void setText(String text) {
        this.text = text;
        repaint();
    }

    public final void setProgress(int percent) {
        // Out-of-range input is clamped, e.g. 150 becomes 100 and -5 becomes 0.
        progress = percent < 0 ? 0 : percent > 100 ? 100 : percent;
        repaint();
    }

    public final void onComplete() {
        setProgress(100);
        fireEvent(new TabEvent(this, 1, null));
    }

    public final void onCancelled() {
        fireEvent(new TabEvent(this, 2, null));
    }

    public final void paint(Graphics g) {
        super.paint(g);
        ThemeManager theme = ThemeManager.getInstance();
        // With innerWidth 120 and barWidth 80, w is 80 and the bar is indented (120 - 80) / 2 = 20
        // pixels.
        int w = barWidth > 0 && barWidth < innerWidth ? barWidth : innerWidth;
        int left = x + offsetX + (innerWidth - w) / 2;
        int top = y + offsetY + 2;
        g.setColor(0xffffff);
        g.fillRect(left, top, w, barHeight);
        // Multiplying before dividing keeps the fill exact, e.g. w 120 at 45 percent fills 54
        // pixels.
        ThemeManager.drawGradient(g, left, top, w * progress / 100, barHeight,
                ColorUtil.selectColor(ThemeManager.sharedColors), ColorUtil.selectColor(ThemeManager.deepColors));
        g.setColor(0x666666);
        g.drawRect(left, top, w, barHeight);
        if (text != null && text.length() > 0) {
            theme.setTextColor(0x000000);
            theme.drawText(g, text, left + w / 2, top + 2, true, false, null);
        }
    }
}
