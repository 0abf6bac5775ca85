package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A thin horizontal rule between the items of a panel.
 */
public final class Separator extends StyledItem {

    public Separator(String id, Navigator navigator) {
        super(id, navigator);
        hasScrollbar = false;
        setHeight(5);
    }

    public final void paint(Graphics g) {
        g.setColor(0xacacac);
        g.drawLine(x + offsetX, y + 2, x + width - offsetX, y + 2);
    }
}
